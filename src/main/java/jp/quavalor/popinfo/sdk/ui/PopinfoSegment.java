/*
 * Fetches a segment form from the server asynchronously and shows it in this screen's WebView,
 * hiding the loading view once the fetch answers. JavaScript is enabled and a plain WebViewClient
 * is set before the fetch starts, so the form and its submission load inside this WebView. If no
 * form comes back, the base class's segment error dialog opens instead.
 */
package jp.quavalor.popinfo.sdk.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSegment;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.events.PopinfoAsyncTasks;

/**
 * セグメント設定画面（popinfo_class_segment）。サーバのセグメント設定フォームを WebView に表示する。
 */
public class PopinfoSegment extends PopinfoBaseSegment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SdkUtils.getResourceId(this, "popinfo_segment", "layout"));

        final WebView webView = (WebView) findViewById(SdkUtils.getResourceId(this, "webview_segment", "id"));
        final View loading = findViewById(SdkUtils.getResourceId(this, "loading", "id"));
        webView.getSettings().setJavaScriptEnabled(true);
        // フォームの送信をこの画面の中で行う
        webView.setWebViewClient(new WebViewClient());

        PopinfoAsyncTasks.fetchSegmentFormAsync(this, new PopinfoAsyncCallback<String>() {
            @Override
            public void onResponse(String form) {
                loading.setVisibility(View.GONE);
                // A null form is how the callback reports that nothing could be fetched, as when
                // the server does not know the device's ID. The loading view is hidden first in
                // both cases.
                if (form == null) {
                    showSegmentErrorDialog();
                } else {
                    loadData(PopinfoSegment.this, webView, form);
                }
            }
        });
    }
}
