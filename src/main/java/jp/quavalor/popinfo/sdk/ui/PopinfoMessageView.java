/*
 * Message screen built on the base message view. onInitialized gets the loaded message, sets the
 * layout, shows the title and the HTML content in a WebView, and wires the open-URL button.
 * Layouts and views are found by resource name through SdkUtils, so the host app's resources must
 * define these names.
 */
package jp.quavalor.popinfo.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseMessageView;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.sdk.events.MessageActions;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;

/**
 * メッセージ画面（popinfo_class_messageview）。タイトルと本文を表示し、URLがあれば開くボタンを出す。
 */
public class PopinfoMessageView extends PopinfoBaseMessageView {

    @Override
    protected void onInitialized(final PopinfoMessage msg) {
        setContentView(SdkUtils.getResourceId(this, "popinfo_message_view", "layout"));

        ((TextView) findViewById(SdkUtils.getResourceId(this, "popinfo_message_title", "id"))).setText(msg.title);
        WebView webView = (WebView) findViewById(SdkUtils.getResourceId(this, "popinfo_html_message", "id"));
        setPopinfoMessageWebViewSettings(webView, msg.content);
        webView.setWebViewClient(new PopinfoMessageWebViewClient() { });

        View openUrl = findViewById(SdkUtils.getResourceId(this, "popinfo_open_url", "id"));
        // With no URL the button is hidden and the method returns before any listener is set.
        if (TextUtils.isEmpty(msg.url)) {
            openUrl.setVisibility(View.GONE);
            return;
        }
        openUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An InvalidArgumentException from openUrl is only logged, and the screen
                    // stays open.
                    MessageActions.openUrl(PopinfoMessageView.this, msg.url, msg.id);
                } catch (InvalidArgumentException e) {
                    PLog.e(e);
                }
            }
        });
    }
}
