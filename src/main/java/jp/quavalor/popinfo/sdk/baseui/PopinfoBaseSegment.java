/*
 * Base activity for the segment form screen. loadData puts HTML into a WebView under a base URL
 * built from the stored popinfo id, and showSegmentErrorDialog shows an error dialog through
 * DialogFactory.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import jp.quavalor.popinfo.sdk.api.ApiUrlResolver;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

public class PopinfoBaseSegment extends PopinfoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected final void loadData(Context context, WebView webView, String data) {
        // If no id is stored, String.format writes the text "null" into the URL path.
        String id = PopinfoPrefs.getStringOrNull(context, "popinfo_id");
        // The base URL lets relative links in the HTML resolve against the user's segment form
        // path; the history URL is null.
        webView.loadDataWithBaseURL(
                String.format(ApiUrlResolver.resolveDomain(context, "https://users.pushservice.example/api/3.0/users/segment_form/android/%s/"), id),
                data,
                "text/html",
                "UTF-8", null);
    }

    protected final void showSegmentErrorDialog() {
        DialogFactory.createDialog(this, 13);
    }

}
