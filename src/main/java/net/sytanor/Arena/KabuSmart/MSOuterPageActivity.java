/*
 * Shows one web page in a WebView with JavaScript enabled. The url, title and uid come from intent
 * extras. With no uid the page is loaded by GET and the title is set. Otherwise it is fetched by
 * POST with the form body uid=<value>, and the title is left as it is. The attached clients
 * swallow console messages and leave dialogs, navigation and errors to the WebView's defaults.
 */
package net.sytanor.Arena.KabuSmart;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MSOuterPageActivity extends AppCompatActivity {
    /**
     * Each field becomes null if its intent extra is missing.
     */
    private String _url   = "";
    private String _title = "";
    private String _uid   = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msouter_page);

        Intent intent = getIntent();
        _url   = intent.getStringExtra("url");
        _title = intent.getStringExtra("title");
        _uid   = intent.getStringExtra("uid");

        WebView webView = (WebView)findViewById(R.id.webview);
        // Passing true also deletes the cached files on disk, so the page is fetched fresh.
        webView.clearCache(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Starts the page at 100 percent scale.
        webView.setInitialScale(100);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks console output as handled, so it is not logged.
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Returning false from the three dialog callbacks leaves prompts, confirms and
                // alerts to the WebView's default handling.
                return false;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                return false;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false from both overloads lets the WebView load links itself, so
                // navigation stays inside this screen.
                return false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            // Both error overloads are empty, so only the WebView's default error handling
            // applies.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
            }
        });
        loadWebView();
    }

    /**
     * WebViewにリンクを表示する
     */
    private void loadWebView() {
        WebView webView = (WebView)findViewById(R.id.webview);
        if (TextUtils.isEmpty(_uid)) {
            // The title is set only on the GET path.
            setTitle(_title);
            webView.loadUrl(_url);
        } else {
            // The body is exactly uid= followed by the raw value, for example uid=abc123, encoded
            // by getBytes with the platform default charset.
            String postData = "uid=" + _uid;
            webView.postUrl(_url, postData.getBytes());
        }
    }

}
