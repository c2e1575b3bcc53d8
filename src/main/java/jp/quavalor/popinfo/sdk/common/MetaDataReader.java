/*
 * Answers SDK configuration questions from the app's manifest meta-data. The meta-data is loaded
 * into a static Bundle on the first call and reused by every later call. Most boolean switches
 * default to true when absent; analytics and the plain key lookups default to false or null.
 * Location sources come from the comma-separated POPINFO_LOCATION_SOURCES list when it is present,
 * and otherwise from older per-feature flags. Each per-source answer is written back into the
 * cached bundle under its own key, so later calls read that key directly.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public final class MetaDataReader {

    /**
     * Null until the first lookup and never reset afterwards, so the meta-data is read once per
     * process. The per-source location keys are also added to this same bundle.
     */
    private static Bundle metaData;

    /**
     * meta-data(POPINFO_SENDER_ID)から project:123 もしくは c2dm:123を読み込み、
     * PROJECT_NUMBERを返却する
     *
     * @param context context
     * @return project number
     */
    public static String getSenderId(Context context) {
        Bundle bundle = loadMetaData(context);
        // This message is the one logged when the key is missing entirely; the branches below
        // replace it when the value is present but unusable.
        String errorMessage = "Meta-data POPINFO_SENDER_ID is not defined";
        String sender = null;
        if (bundle.containsKey("POPINFO_SENDER_ID")) {
            sender = bundle.getString("POPINFO_SENDER_ID");
            if (sender != null) {
                // The index is the length of the prefix. For example, "project:123" gives index 8
                // and "c2dm:123" gives index 5, and both return "123".
                int index = 0;
                if (sender.startsWith("project:")) {
                    index = 8;
                } else if (sender.startsWith("c2dm:")) {
                    index = 5;
                } else {
                    sender = null;
                    errorMessage = "Meta-data POPINFO_SENDER_ID must start with \"project:\"";
                }
                if (sender != null) {
                    sender = sender.substring(index);
                }
            } else {
                // The key exists but holds no String. A purely numeric manifest value is stored as
                // a number, which is why the value must carry a prefix.
                errorMessage = "Meta-data POPINFO_SENDER_ID must start with \"project:\"";
            }
        }
        if (sender == null) {
            // Logged only when null is returned: the key is missing, the value is not a String, or
            // the prefix is unknown.
            PLog.e(errorMessage);
        }
        return sender;
    }

    /**
     * meta-dataに指定したキーが存在するかどうか
     *
     * @param context context
     * @param key     meta-dataのキー
     * @return 存在する場合はtrue
     */
    public static boolean hasMetaData(Context context, String key) {
        Bundle bundle = loadMetaData(context);
        return bundle.containsKey(key);
    }

    /**
     * 事前利用規約を表示しない設定か否か
     *
     * @param context context
     * @return 表示しない場合はtrue
     */
    public static boolean isSkipInitAgreement(Context context) {
        // Defaults to true, so the initial agreement dialog is skipped unless the manifest sets
        // this key to false.
        return loadMetaData(context).getBoolean("POPINFO_SKIP_INIT_AGREEMENT", true);
    }

    /**
     * Bundle.getBoolean without a default returns false when the key is missing or holds another
     * type.
     */
    public static boolean getMetaBoolean(Context context, String key) {
        return loadMetaData(context).getBoolean(key);
    }

    public static String getMetaString(Context context, String key) {
        return loadMetaData(context).getString(key);
    }

    /**
     * Pushポップアップを表示するか
     *
     * @param context context
     * @return ポップアップ表示可否
     */
    public static boolean usesPopup(Context context) {
        return loadMetaData(context).getBoolean("POPINFO_USES_POPUP", true);
    }

    /**
     * イベントトラッキングを使うか否か
     *
     * @param context context
     * @return true：使う false:使わない
     */
    public static boolean usesEventTracking(Context context) {
        return loadMetaData(context).getBoolean("POPINFO_USES_EVENT_TRACKING", true);
    }

    /**
     * meta-dataから位置情報サービスの使用チェック
     * 指定がない場合GPS、Wi-Fiも利用しないという設定にする
     *
     * @param context  コンテキスト
     * @param serviceName GPS、Wi-Fi、BLU300、iBeaconのいずれかの名称文字列
     * @return サービスごとの許可設定
     */
    private static boolean isLocationSourceEnabled(Context context, String serviceName) {
        Bundle bundle = loadMetaData(context);
        String key = "POPINFO_LOCATION_SOURCES_" + serviceName;
        // An explicit per-source key wins over the list, and the same key is also used to cache
        // the result of the earlier scan.
        if (bundle.containsKey(key)) {
            return bundle.getBoolean(key);
        }

        String sources = bundle.getString("POPINFO_LOCATION_SOURCES");
        if (sources != null) {
            // Tokens are compared exactly and case-sensitively with no trimming. For example, with
            // "GPS,iBeacon", "GPS" matches, but with "GPS, iBeacon" the token " iBeacon" does not
            // match "iBeacon".
            for (String s : TextUtils.split(sources, ",")) {
                if (s.equals(serviceName)) {
                    bundle.putBoolean(key, true);
                    return true;
                }
            }
        }

        // A miss is cached as false, so the list is only scanned once per source.
        bundle.putBoolean(key, false);
        return false;
    }

    /**
     * HTTPSポーリングを使う設定かどうか
     * meta-data(AndroidManifest.xml)は以下のように設定する。
     * <meta-data android:name="POPINFO_USES_POLLING_MODE" android:value="false" />
     *
     * @param context context
     * @return ポーリングを使う場合はtrue
     */
    public static boolean usesPollingMode(Context context) {
        return loadMetaData(context).getBoolean("POPINFO_USES_POLLING_MODE", true);
    }

    /**
     * 位置情報が使用される設定かどうか
     * meta-data(AndroidManifest.xml)は以下のように設定する。
     * <meta-data android:name="POPINFO_USES_LOCATION" android:value="true" />
     *
     * @param context context
     * @return 位置情報を使う場合はtrue
     */
    public static boolean usesLocation(Context context) {
        // True when any one source is enabled; the checks stop at the first true.
        return usesGps(context) || usesWifi(context) || usesBeacon(context);
    }

    /**
     * GPS が使用される設定かどうか
     * meta-data(AndroidManifest.xml)は以下のように設定する。
     * <meta-data android:name="POPINFO_LOCATION_SOURCES" android:value="GPS" />
     *
     * @param context context
     * @return GPSを使う場合はtrue
     */
    public static boolean usesGps(Context context) {
        Bundle bundle = loadMetaData(context);
        // The source list takes precedence. Without it, the legacy POPINFO_USES_LOCATION flag
        // decides, and when neither key is present the answer is false.
        if (bundle.containsKey("POPINFO_LOCATION_SOURCES")) {
            return isLocationSourceEnabled(context, "GPS");
        } else if (bundle.containsKey("POPINFO_USES_LOCATION")) {
            return bundle.getBoolean("POPINFO_USES_LOCATION");
        }
        return false;
    }

    /**
     * Wi-Fi が使用される設定かどうか
     * meta-data(AndroidManifest.xml)は以下のように設定する。
     * <meta-data android:name="POPINFO_LOCATION_SOURCES" android:value="Wi-Fi" />
     *
     * @param context context
     * @return Wi-Fiを使う場合はtrue
     */
    public static boolean usesWifi(Context context) {
        Bundle bundle = loadMetaData(context);
        if (bundle.containsKey("POPINFO_LOCATION_SOURCES")) {
            return isLocationSourceEnabled(context, "Wi-Fi");
        } else {
            // Without the source list, the answer falls back to POPINFO_USES_WIFI, which is false
            // when absent.
            return bundle.getBoolean("POPINFO_USES_WIFI");
        }
    }

    /**
     * iBeacon もしくは BLU300が使用される設定かどうか
     * meta-data(AndroidManifest.xml)は以下のように設定する。
     * <meta-data android:name="POPINFO_LOCATION_SOURCES" android:value="BLU300,iBeacon" />
     *
     * @param context context
     * @return iBeacon を使う場合はtrue
     */
    public static boolean usesBeacon(Context context) {
        // Beacons have no legacy flag. The iBeacon lookup runs only when BLU300 is not enabled.
        return isLocationSourceEnabled(context, "BLU300") || isLocationSourceEnabled(context, "iBeacon");
    }

    /**
     * BLU300 が使用される設定かどうか
     * meta-data(AndroidManifest.xml)は以下のように設定する。
     * <meta-data android:name="POPINFO_LOCATION_SOURCES" android:value="BLU300" />
     *
     * @param context context
     * @return BLU300を使う場合はtrue
     */
    public static boolean usesBlu300(Context context) {
        return isLocationSourceEnabled(context, "BLU300");
    }

    /**
     * iBeacon が使用される設定かどうか
     * meta-data(AndroidManifest.xml)は以下のように設定する。
     * <meta-data android:name="POPINFO_LOCATION_SOURCES" android:value="iBeacon" />
     *
     * @param context context
     * @return iBeaconを使う場合はtrue
     */
    public static boolean usesIBeacon(Context context) {
        return isLocationSourceEnabled(context, "iBeacon");
    }

    /**
     * Analyticsが使用される設定かどうか
     * meta-data(AndroidManifest.xml)は以下のように設定する。
     * <meta-data android:name="POPINFO_USES_ANALYTICS" android:value="true" />
     *
     * @param context context
     * @return Analyticsを使う場合はtrue
     */
    public static boolean usesAnalytics(Context context) {
        // Unlike most switches here, analytics is off unless the manifest explicitly sets it to
        // true.
        return getMetaBoolean(context, "POPINFO_USES_ANALYTICS");
    }

    /**
     * Bundleにmeta-dataを読み込む
     *
     * @param context context
     * @return metadata metadata
     */
    private static Bundle loadMetaData(Context context) {
        try {
            if (metaData == null) {
                String packageName = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                // ApplicationInfo.metaData is null when the manifest declares no meta-data. An
                // empty Bundle stands in, so every reader gets its default value.
                metaData = ai.metaData == null ? new Bundle() : ai.metaData;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // When the package lookup fails, an empty Bundle is cached, and every later call falls
            // back to the defaults without retrying the lookup.
            metaData = new Bundle();
        }
        return metaData;
    }

}
