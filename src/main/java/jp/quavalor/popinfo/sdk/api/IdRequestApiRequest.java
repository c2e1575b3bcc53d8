/*
 * Asks the server for a new ID. fetchData delegates to fetchPopinfoId, which builds the id_request
 * URL from the app ID in manifest metadata, posts with a null payload, and returns the popinfo_id
 * string from the JSON reply. Nothing is stored here; the ID is only handed back as the result.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.exception.CommunicationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ID Request API のリクエスト処理。
 * サーバーから新しいIDを取得する。
 */
public final class IdRequestApiRequest extends ApiRequest {

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @throws JSONException JSON生成時の例外
     */
    public IdRequestApiRequest(Context context) throws JSONException {
        super(context);
    }

    /**
     * APIレスポンスからIDを取得する。
     *
     * @param context コンテキスト
     * @return 取得したID
     * @throws IOException 通信処理時の例外
     */
    private String fetchPopinfoId(Context context) throws IOException {
        String app_id = MetaDataReader.getMetaString(context, "POPINFO_APP_ID");
        String url = ApiUrlResolver.resolveDomain(
                context, "https://users.pushservice.example/api/3.0/users/id_request/android/%s/");
        url = String.format(url, app_id);
        // The reply is local to this call, so no state carries over between requests.
        JSONObject result = postJsonChecked(url, null);

        try {
            // A reply lacking popinfo_id becomes a CommunicationException rather than a null
            // result.
            return result.getString("popinfo_id");
        } catch (JSONException e) {
            throw new CommunicationException(e);
        }
    }

    @Override
    protected final Object fetchData(final Context context) throws IOException {
        return fetchPopinfoId(context);
    }
}
