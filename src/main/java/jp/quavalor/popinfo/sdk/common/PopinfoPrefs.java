package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the default shared preferences. The preferences and a single Editor are cached
 * on first use, and every put commits at once.
 */
public final class PopinfoPrefs {

    private static SharedPreferences preferences;
    /**
     * One editor is shared by all writers. Each put method commits right after its change.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Preferencesを取得する
     *
     * @param context context
     * @return PreferenceManager
     */
    private static SharedPreferences getPreferences(Context context) {
        // Built from the first context passed in and reused after that.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    /**
     * Editorを取得する
     *
     * @param context context
     * @return Editor
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        if (editor == null) {
            editor = getPreferences(context).edit();
        }
        return editor;
    }

    /**
     * プリファレンスに通知が有効か無効かの情報を保持する
     *
     * @param context context
     * @param enabled 通知が有効かどうか
     */
    static void setEnabled(Context context, boolean enabled) {

        putBoolean(context, "popinfo_enabled", enabled);
    }

    /**
     * intの値を取得する
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @return value
     */
    public static int getInt(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        try {
            // Getters catch exceptions, such as a stored value of another type, and return the
            // default: 0, false, true or null.
            return prefs.getInt(key, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * intへの値を設定する
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @param value   値
     */
    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value);
        // commit() writes synchronously before returning.
        editor.commit();
    }

    /**
     * Stringの値を取得する
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @return value
     */
    public static String getString(Context context, String key, String defValue) {
        SharedPreferences prefs = getPreferences(context);
        try {
            return prefs.getString(key, defValue);
        } catch (Exception e) {
            // On an exception this returns null, not defValue.
            return null;
        }
    }

    /**
     * Stringへの値を設定する
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @param value   値
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * longの値を取得する
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @return value
     */
    public static long getLong(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        try {
            return prefs.getLong(key, 0L);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * longへの値を設定する
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @param value   値
     */
    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * booleanの値を取得する
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @return value
     */
    public static boolean getBoolean(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        try {
            return prefs.getBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * booleanの値を取得する。キーが存在しない場合はデフォルト値trueを返す
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @return value
     */
    public static boolean getBooleanOrTrue(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        try {
            return prefs.getBoolean(key, true);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * booleanへの値を設定する
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @param value   値
     */
    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 指定したキーの値を削除する
     *
     * @param context context
     * @param key     shredPreferenceのkey
     */
    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key);
        editor.commit();
    }

    /**
     * idをプリファレンスに保持する
     *
     * @param context context
     * @param id      popinfo-id
     */
    public static void setId(Context context, String id) {
        putString(context, "popinfo_id", id);
    }

    /**
     * Stringの値を取得する(データがない場合はnull)
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @return value
     */
    public static String getStringOrNull(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        try {
            return prefs.getString(key, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 指定したキーが存在するかどうか
     *
     * @param context context
     * @param key     shredPreferenceのkey
     * @return 存在する場合はtrue
     */
    public static boolean hasKey(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.contains(key);
    }

    /**
     * サーバに登録済みのregistration IDを設定する
     *
     * @param context context
     * @param sentId  サーバに登録済みのregistration ID
     */
    public static void setServerRegisteredId(Context context, String sentId) {
        putString(context, "popinfo_server_registered_id", sentId);
    }

    /**
     * registration IDを保持する
     *
     * @param context            context
     * @param registrationId c2dm(registration)ID
     */
    public static void setRegistrationId(Context context, String registrationId) {
        putString(context, "popinfo_registration_id", registrationId);
    }

    /**
     * setC2dmAvailable (true/false)をプリファレンスに保持する
     *
     * @param context        context
     * @param isC2dmAvailable setC2dmAvailable値
     */
    public static void setC2dmAvailable(Context context, boolean isC2dmAvailable) {
        putBoolean(context, "popinfo_c2dm_available", isC2dmAvailable);
    }

    /**
     * register済みならtrue
     *
     * @param context Context
     * @return register済みか？
     */
    public static boolean isRegistered(Context context) {
        // popinfo_idがnullなら未登録状態
        if (getStringOrNull(context, "popinfo_id") == null) {
            return false;
        }

        // C2DMが使える場合はサーバに登録済みのIDと端末上のregistration IDが一致しているかを確認する
        final String registeredId = getStringOrNull(context, "popinfo_server_registered_id");
        final boolean registered;
        // When C2DM is available, the server-registered ID must equal the current registration ID,
        // so a changed registration ID counts as unregistered. Otherwise any stored server ID is
        // enough.
        if (getBoolean(context, "popinfo_c2dm_available")) {
            registered = registeredId != null && registeredId.equals(getStringOrNull(context, "popinfo_registration_id"));
        } else {
            registered = registeredId != null;
        }
        return registered;
    }

    /**
     * getInfo設定間隔（ミリ秒）を取得する
     *
     * @param context context
     * @return getInfo設定間隔（ミリ秒）
     */
    public static long getGetInfoIntervalMillis(Context context) {
        // The default interval comes from a string resource, in minutes.
        String defaultInterval = SdkUtils.getStringResource(context, "popinfo_getinfo_interval_default");

        long millis;
        try {
            String interval = getString(context, "popinfo_getinfo_interval", defaultInterval);
            // Stored in minutes: "5" gives 5 * 60 * 1000 = 300000 ms. A non-numeric or null value
            // falls back to 300000.
            millis = Integer.parseInt(interval) * 60 * 1000;
        } catch (NumberFormatException ex) {
            millis = 300000; // 5分
        }
        return millis;
    }

    /**
     * GetInfoAlarmTimeを設定する
     *
     * @param context       context
     * @param getInfoAlarmTime GetInfoAlarmTime
     */
    public static void setGetInfoAlarmTime(Context context, long getInfoAlarmTime) {
        putLong(context, "popinfo_getinfo_alarm_time", getInfoAlarmTime);
    }

    /**
     * 位置情報のリクエスト時間（time）を設定
     *
     * @param context context
     * @param time    位置情報のリクエスト時間（time）
     */
    public static void setLocationRequestTime(Context context, long time) {
        putLong(context, "popinfo_location_request_time", time);
    }

    /**
     * 位置情報取得間隔を取得する
     *
     * @param context context
     * @return 位置情報取得間隔（ミリ秒）
     */
    public static int getLocationIntervalMillis(Context context) {
        String defaultInterval = SdkUtils.getStringResource(context, "popinfo_location_interval_default");
        long millis;
        try {
            String interval = getString(context, "popinfo_location_interval", defaultInterval);
            // Same conversion as the getInfo interval: "10" gives 600000 ms.
            millis = Integer.parseInt(interval) * 60 * 1000;
        } catch (NumberFormatException ex) {
            millis = 300000; // 5分
        }
        // Returned as int for the caller.
        return (int) millis;
    }

    /**
     * 位置情報のアラーム時間を設定する
     *
     * @param context            context
     * @param locationAlarmTime LocationAlarmTime
     */
    public static void setLocationAlarmTime(Context context, long locationAlarmTime) {
        putLong(context, "popinfo_location_alarm_time", locationAlarmTime);
    }

    /**
     * 位置情報の利用状態を設定する
     *
     * @param context  context
     * @param enabled 状態
     */
    static void setLocationEnabled(Context context, boolean enabled) {
        putBoolean(context, "popinfo_location_enabled", enabled);
    }

    /**
     * Push通知と位置情報の利用同意がすべて済んでいるかどうか
     *
     * @param context context
     * @return 同意済みならtrue
     */
    public static boolean isAgreed(Context context) {
        // True only when push agreement is recorded and no location agreement is pending.
        return !isPushAgreementRejected(context) && !needsLocationAgreement(context);
    }

    /**
     * 位置情報利用の同意が必要かどうかを判定する
     *
     * @param context context
     * @return 位置情報を利用する設定で、位置情報(またはAnalytics)の利用規約に同意していない場合はtrue
     */
    static boolean needsLocationAgreement(Context context) {
        // 位置情報を利用しない場合は処理しない
        if (!MetaDataReader.usesLocation(context)) {
            // Apps with no location source never need location agreement.
            return false;
        }

        // 旧形式(int)で保存されている場合はbooleanに変換する
        if (getPreferences(context).getAll().get("popinfo_agreement_location") instanceof Integer) {
            // Older data stored this flag as an int, where any value above 0 means agreed. It is
            // rewritten as a boolean, so this branch runs at most once.
            int locationAgreed = getInt(context, "popinfo_agreement_location");
            boolean locationAgreementBln = locationAgreed > 0;
            putBoolean(context, "popinfo_agreement_location", locationAgreementBln);
            if (!locationAgreementBln) {
                // A legacy 0 returns here without the analytics check.
                return true;
            }
        } else {
            if (!getBoolean(context, "popinfo_agreement_location")) {
                return true;
            }
        }

        // Analyticsを使う場合はAnalyticsの利用規約への同意も確認する
        if (MetaDataReader.getMetaBoolean(context, "POPINFO_USES_ANALYTICS")) {
            // Analytics agreement matters only once location agreement is given and analytics is
            // enabled in the manifest.
            return !getBoolean(context, "popinfo_agreement_analytics");
        }
        return false;
    }

    /**
     * push 利用に同意していない場合にtrueを返す
     *
     * @param context context
     * @return 拒否ならtrue
     */
    static boolean isPushAgreementRejected(Context context) {

        // 旧形式(int)で保存されている場合はbooleanに変換する
        if (getPreferences(context).getAll().get("popinfo_agreement_push") instanceof Integer) {
            // Legacy int value: above 0 means agreed. It is rewritten as a boolean, so later calls
            // take the else branch.
            int pushAgreementInt = getInt(context, "popinfo_agreement_push");
            boolean pushAgreementBln = pushAgreementInt > 0;
            putBoolean(context, "popinfo_agreement_push", pushAgreementBln);
            return !pushAgreementBln;
        } else {
            return !getBoolean(context, "popinfo_agreement_push");
        }
    }

    /**
     * 受信可能なメッセージがあるか否かを記憶する
     *
     * @param context  context
     * @param exists メッセージ存在可否
     */
    public static void setMessagesReceived(Context context, boolean exists) {
        putBoolean(context, "popinfo_messages_received", exists);
    }
}
