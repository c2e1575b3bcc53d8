/*
 * Activates a given ID on the server and stores the returned latest_wakeup_time in preferences.
 * The constructor only keeps the ID. fetchData builds the id_activate URL from the app ID in
 * manifest metadata and that ID, then posts with a null payload and keeps the JSON reply in a
 * field. saveWakeupTime then reads that field, so the two must run in that order.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.CommunicationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ID Activate API のリクエスト処理。
 * IDを使用してアクティベートし、
 * レスポンスの latest_wakeup_time を保存する。
 */
public final class IdActivateApiRequest extends ApiRequest {

    /** ID */
    private String popinfoId;
    /** APIレスポンス保持用 */
    private JSONObject response;

    /**
     * コンストラクタ。
     *
     * @param context     コンテキスト
     * @param popinfoId ID
     * @throws JSONException JSON生成時の例外
     */
    public IdActivateApiRequest(Context context, String popinfoId)
            throws JSONException {
        super(context);
        this.popinfoId = popinfoId;
    }

    /**
     * APIレスポンスの latest_wakeup_time を保存する。
     *
     * @param context コンテキスト
     * @return true: 保存成功
     * @throws CommunicationException 必要な値が入っていない場合
     */
    private boolean saveWakeupTime(Context context) throws CommunicationException {
        try {
            // Needs response to be set by fetchData first; a reply without latest_wakeup_time
            // throws CommunicationException and leaves the stored value untouched.
            PopinfoPrefs.putString(context, "popinfo_latest_wakeup_time",
                    response.getString("latest_wakeup_time"));
        } catch (JSONException e) {
            throw new CommunicationException(e);
        }
        return true;
    }

    @Override
    protected final Object fetchData(final Context context) throws IOException {
        String app_id = MetaDataReader.getMetaString(context, "POPINFO_APP_ID");
        // The domain is resolved on the raw template so the prefix match still works, and the
        // placeholders are filled afterwards: app ID first, then the ID.
        String url = ApiUrlResolver.resolveDomain(
                context, "https://users.pushservice.example/api/3.0/users/id_activate/android/%s/%s/");
        url = String.format(url, app_id, popinfoId);
        response = postJsonChecked(url, null);
        // The result is Boolean true on success; a missing key surfaces as an exception rather
        // than false.
        return saveWakeupTime(context);
    }
}
