/*
 * Sends a token migration to the server, moving the user from an old push token to a new one. The
 * constructor builds the JSON payload from the app ID metadata and both tokens. fetchData runs
 * migrate, which posts that payload to the migrate URL. onDataReceived stores the popinfo_id from
 * the JSON object it is given. When the server answers with E27021 or E27022, migrate wipes the
 * stored registration, starts an ID fetch and still rethrows the error.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.exception.ApiException;
import jp.quavalor.popinfo.sdk.exception.CommunicationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Migrate API のリクエスト処理。
 * 旧トークンと新トークンを送信してIDを移行する。
 * エラー（E27021/E27022）発生時は登録情報をリセットする。
 */
public final class MigrateApiRequest extends ApiRequest {

    /** 送信するペイロード */
    private JSONObject payload = new JSONObject();

    /**
     * コンストラクタ。
     *
     * @param context      コンテキスト
     * @param oldGcmToken 既存のトークン
     * @param newGcmToken 新しいトークン
     * @throws JSONException JSON生成時の例外
     */
    public MigrateApiRequest(Context context, String oldGcmToken, String newGcmToken)
            throws JSONException {
        super(context);
        // The app ID is read from the metadata key POPINFO_APP_ID; the old token goes under
        // "token" and the new one under "new_token".
        payload.put("appli_id", MetaDataReader.getMetaString(context, "POPINFO_APP_ID"));
        payload.put("token", oldGcmToken);
        payload.put("new_token", newGcmToken);
    }

    /**
     * トークン移行を実行する。
     * E27021/E27022 の場合は登録情報をリセットし、
     * IDの再取得を開始する。
     *
     * @param context コンテキスト
     * @return レスポンス結果
     * @throws IOException 通信処理時の例外
     */
    private JSONObject migrate(Context context) throws IOException {
        try {
            String url = ApiUrlResolver.resolveDomain(
                    context, "https://users.pushservice.example/api/3.0/users/migrate/android/");
            return postJsonChecked(url, payload);
        } catch (IOException e) {
            // Only an ApiException carries a server error code, so any other IOException is
            // rethrown without touching stored state.
            if (e instanceof ApiException) {
                ApiException ae = (ApiException) e;
                String error = ae.getCode();
                if ("E27021".equals(error) || "E27022".equals(error)) {
                    PLog.i("Migrate failed. Resetting registration.");
                    // The IDs, the received flag, the segment, last-message and last-location keys
                    // are all cleared, so the ID fetch started below begins from an unregistered
                    // state.
                    PopinfoPrefs.setId(context, null);
                    PopinfoPrefs.setRegistrationId(context, null);
                    PopinfoPrefs.setServerRegisteredId(context, null);
                    PopinfoPrefs.setMessagesReceived(context, false);
                    PopinfoPrefs.remove(context, "popinfo_segment_initialized");
                    PopinfoPrefs.remove(context, "popinfo_last_message_time");
                    PopinfoPrefs.remove(context, "popinfo_last_location");

                    // IDの再取得を開始する
                    SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID");
                }
            }
            // The exception is rethrown in every case, including after a reset, so the caller
            // still sees the migration as failed.
            throw e;
        }
    }

    @Override
    protected final Object fetchData(final Context context) throws IOException {
        return migrate(context);
    }

    @Override
    protected final void onDataReceived(final Context context, final Object data)
            throws CommunicationException {
        // The cast requires data to be a JSONObject, which is the type migrate returns.
        JSONObject response = (JSONObject) data;
        try {
            // If the response has no popinfo_id, the JSONException is logged and wrapped in a
            // CommunicationException.
            PopinfoPrefs.setId(context, response.getString("popinfo_id"));
        } catch (JSONException e) {
            PLog.e(e);
            throw new CommunicationException(e);
        }
    }
}
