/*
 * Sends changed user settings to the server's update endpoint for the stored popinfo_id. A
 * constructor puts one key/value pair or a list of them into params and always adds
 * latest_wakeup_time. It then merges any push, location, wifi and bluetooth flags into the
 * previously stored send value and holds the result in memory. sendUpdate posts params and writes
 * that merged value to preferences only after the post succeeds. On error E22049 it either asks
 * for a time stamp or marks the SDK inactive and cancels its alarms, depending on timeStampMode.
 * It then rethrows the error.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.KeyValuePair;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.events.AlarmScheduler;
import jp.quavalor.popinfo.sdk.exception.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users Update API のリクエスト処理。
 * ユーザー情報の更新をサーバーへ送信する。
 * 送信成功後、ローカルへ送信値を保持する。
 */
public final class UsersUpdateApiRequest extends ApiRequest {

    /** 送信するJSONパラメータ */
    private JSONObject params;
    /** 前回送信値 */
    private String oldSendValue;

    /** タイムスタンプモードフラグ */
    private boolean timeStampMode = false;

    /**
     * コンストラクタ。
     * 単一のキーバリューペアを追加した場合に用いる。
     *
     * @param context コンテキスト
     * @param key     送信データのキー
     * @param value   送信データの値
     * @throws JSONException JSON生成時の例外
     */
    public UsersUpdateApiRequest(Context context, String key, Object value) throws JSONException {
        // saveOldValues reads params, so it must run after putParam and putLatestWakeupTime have
        // filled it.
        super(context);
        params = new JSONObject();
        putParam(context, key, value);
        putLatestWakeupTime(context);
        saveOldValues(context, params);
    }

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param kvValues データキーとバリューのリスト (KeyValuePair型)
     * @throws JSONException JSON生成時の例外
     */
    public UsersUpdateApiRequest(Context context, List<KeyValuePair> kvValues) throws JSONException {
        this(context, kvValues, false);
    }

    /**
     * コンストラクタ。
     *
     * @param context       コンテキスト
     * @param kvValues      データキーとバリューのリスト (KeyValuePair型)
     * @param timeStampMode E22049 エラー時に非アクティブ化せずタイムスタンプ取得を行うかどうか
     * @throws JSONException JSON生成時の例外
     */
    public UsersUpdateApiRequest(Context context, List<KeyValuePair> kvValues,
                                 boolean timeStampMode)
            throws JSONException {
        super(context);
        this.timeStampMode = timeStampMode;
        params = new JSONObject();
        // A null list is allowed and gives params holding only latest_wakeup_time.
        if (kvValues != null) {
            for (KeyValuePair kv : kvValues) {
                // JSONObject.put replaces an existing key, so when a key appears twice in the
                // list, the later pair wins.
                putParam(context, kv.first, kv.second);
            }
        }
        putLatestWakeupTime(context);
        saveOldValues(context, params);
    }

    /**
     * ユーザー情報追加パラメータ挿入処理
     *
     * @param context コンテキスト
     * @param key     セットするユーザー情報のキー
     * @param value   ユーザー情報のバリュー
     * @throws JSONException JSON生成時の例外
     */
    private void putParam(Context context, String key, Object value) throws JSONException {
        params.put(key, value);

        // token を送る場合は c2dm の利用可否も一緒に渡す
        if (key.equals("token")) {
            params.put("c2dm", PopinfoPrefs.getBoolean(context, "popinfo_c2dm_available"));
        }
    }

    /**
     * 送信値の保存処理
     * 送信リクエスト後に値を保存するためにメンバーに保持
     *
     * @param params 送信値
     * @throws JSONException JSON生成時の例外
     */
    private void saveOldValues(Context context, JSONObject params) throws JSONException {
        if (null == params) {
            return;
        }

        // The merge starts from the stored JSON and overwrites only the four flags present in
        // params. For example, stored {"push_enabled":true,"wifi_enabled":false} plus params
        // wifi_enabled=true gives {"push_enabled":true,"wifi_enabled":true}.
        String oldValue = PopinfoPrefs.getStringOrNull(context, "popinfo_old_send_value");
        JSONObject outJson = new JSONObject();
        // A stored string that is not valid JSON makes the constructor throw JSONException.
        if (!TextUtils.isEmpty(oldValue)) {
            outJson = new JSONObject(oldValue);
        }

        if (params.has("push_enabled")) {
            outJson.put("push_enabled", params.get("push_enabled"));
        }
        if (params.has("location_enabled")) {
            outJson.put("location_enabled", params.get("location_enabled"));
        }
        if (params.has("wifi_enabled")) {
            outJson.put("wifi_enabled", params.get("wifi_enabled"));
        }
        if (params.has("bluetooth_enabled")) {
            outJson.put("bluetooth_enabled", params.get("bluetooth_enabled"));
        }
        // toString yields at least "{}", so oldSendValue is never empty once this line runs.
        oldSendValue = outJson.toString();
    }

    private void putLatestWakeupTime(Context context) throws JSONException {
        String wakeUpTime = PopinfoPrefs.getStringOrNull(context, "popinfo_latest_wakeup_time");
        // When no wakeup time is stored, the string "0" is sent.
        if (null == wakeUpTime) {
            wakeUpTime = "0";
        }
        params.put("latest_wakeup_time", wakeUpTime);
    }

    /**
     * HTTP 通信を行う。
     *
     * @param context コンテキスト
     * @return 常に null
     * @throws IOException 通信処理時の例外
     */
    private JSONObject sendUpdate(Context context) throws IOException {
        String popinfo_id = PopinfoPrefs.getStringOrNull(context, "popinfo_id");
        String url = ApiUrlResolver.resolveDomain(
                context, "https://users.pushservice.example/api/3.0/users/update/android/%s/");
        // The stored popinfo_id fills the %s path segment of the resolved URL.
        url = String.format(url, popinfo_id);
        try {
            postJson(url, params);
            // This runs only when postJson returns without throwing, so a failed request leaves
            // the stored send value unchanged.
            if(!TextUtils.isEmpty(oldSendValue)){
                PopinfoPrefs.putString(context, "popinfo_old_send_value", oldSendValue);
            }
        } catch (IOException e) {
            if (e instanceof ApiException) {
                ApiException ae = (ApiException) e;
                String errorCode = ae.getCode();
                PLog.e("UsersUpdateApiRequest errorCode: " + errorCode);
                // Only E22049 triggers extra handling. Other API error codes are just logged and
                // rethrown.
                if ("E22049".equals(errorCode)) {
                    // With timeStampMode a time stamp fetch is started instead. Otherwise
                    // popinfo_active is set to false and all alarms are cancelled.
                    if(timeStampMode) {
                        SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.GET_TIME_STAMP");
                    }else {
                        // Set the Inactive status
                        PopinfoPrefs.putBoolean(context, "popinfo_active", false);
                        AlarmScheduler.cancelAllAlarms(context);

                        PLog.d("<INACTIVATE_DBG> popinfo inactivate!");
                    }
                }
            }
            // Every failure is rethrown after any handling, so the caller always sees the error.
            throw e;
        }

        // The update response is not parsed, so fetchData always yields null on success.
        return null;
    }

    @Override
    protected final Object fetchData(final Context context) throws IOException {
        return sendUpdate(context);
    }
}
