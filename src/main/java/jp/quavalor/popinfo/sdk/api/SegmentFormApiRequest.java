/*
 * Fetches the segment registration form as plain text. fetchData reads the stored popinfo_id,
 * fills it into the resolved segment_form URL and returns the result of getText.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

/**
 * Segment Form API のリクエスト処理。
 * ユーザーセグメント登録用のフォーム情報を取得する。
 */
public final class SegmentFormApiRequest extends ApiRequest {

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     */
    public SegmentFormApiRequest(Context context) {
        super(context);
    }

    @Override
    protected final Object fetchData(final Context context) throws IOException {
        String popinfo_id = PopinfoPrefs.getStringOrNull(context, "popinfo_id");
        String url = ApiUrlResolver.resolveDomain(
                context, "https://users.pushservice.example/api/3.0/users/segment_form/android/%s/");
        // If no ID is stored, String.format writes the text null into the path.
        url = String.format(url, popinfo_id);
        return getText(url);
    }
}
