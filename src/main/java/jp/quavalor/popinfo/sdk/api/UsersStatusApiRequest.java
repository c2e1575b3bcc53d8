/*
 * Fetches the user's status JSON for the stored ID. The one-argument constructor delegates with an
 * empty suffix. fetchData resolves the status URL, fills in popinfo_id from preferences, and
 * appends the suffix.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

import org.json.JSONException;

/**
 * Users Status API のリクエスト処理。
 * サーバーからユーザー状態を取得する。
 */
public final class UsersStatusApiRequest extends ApiRequest {

    /** URL接尾辞 */
    private String suffix;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @throws JSONException JSON生成時の例外
     */
    public UsersStatusApiRequest(Context context) throws JSONException {
        this(context, "");
    }

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param suffix  URL接尾辞
     * @throws JSONException JSON生成時の例外
     */
    public UsersStatusApiRequest(Context context, String suffix) throws JSONException {
        super(context);
        PLog.d("UsersStatusApiRequest()");
        this.suffix = suffix;
    }

    @Override
    protected final Object fetchData(final Context context) throws IOException {
        String popinfo_id = PopinfoPrefs.getStringOrNull(context, "popinfo_id");
        String url = ApiUrlResolver.resolveDomain(
                context, "https://users.pushservice.example/api/3.0/users/status/android/%s/");
        url = String.format(url, popinfo_id);
        // The suffix is added after domain resolution and String.format. It is therefore never
        // prefix-matched or parsed as a format string, and any % in it passes through literally.
        return getJson(url + suffix);
    }
}
