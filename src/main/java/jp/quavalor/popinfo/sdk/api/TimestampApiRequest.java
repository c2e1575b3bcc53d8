/*
 * Reads the server's current time and saves it as latest_wakeup_time. fetchData only performs a
 * GET to the timestamp URL built from the app ID and the stored ID, and returns the parsed JSON.
 * onDataReceived casts that same object back to JSONObject, reads its time field and writes it to
 * preferences.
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
 * Time Stamp API のリクエスト処理。
 * サーバーの時刻を取得し、latest_wakeup_time として保存する。
 */
public final class TimestampApiRequest extends ApiRequest {

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @throws JSONException JSON生成時の例外
     */
    public TimestampApiRequest(Context context) throws JSONException {
        super(context);
    }

    @Override
    protected final Object fetchData(final Context context) throws IOException {
        String popinfo_id = PopinfoPrefs.getStringOrNull(context, "popinfo_id");

        String app_id = MetaDataReader.getMetaString(context, "POPINFO_APP_ID");
        String url = ApiUrlResolver.resolveDomain(
                context, "https://users.pushservice.example/api/3.0/users/timestamp/android/%s/%s/");
        // The argument order matches the template: app ID first, then popinfo_id; a missing stored
        // ID becomes the text null.
        url = String.format(url, app_id, popinfo_id);
        return getJson(url);
    }

    @Override
    protected final void onDataReceived(final Context context, final Object data)
            throws CommunicationException {
        JSONObject response = (JSONObject) data;
        try {
            // A reply without time throws CommunicationException and leaves the previous wakeup
            // time in place.
            PopinfoPrefs.putString(context, "popinfo_latest_wakeup_time", response.getString("time"));
        } catch (JSONException e) {
            throw new CommunicationException(e);
        }
    }
}
