/*
 * Host app's main screen: a JavaScript-enabled WebView that starts the popinfo SDK during
 * onCreate. It then loads either a news page, when launched with the show-news action, or the
 * start page. The package-private helpers open the account app, falling back to its store page, or
 * open an outer page in MSOuterPageActivity with url, title and uid extras.
 */
package net.sytanor.Arena.KabuSmart;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.quavalor.popinfo.sdk.Popinfo;

public class MSMainActivity extends AppCompatActivity {
    private WebView _webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msmain);

        _webView = (WebView)findViewById(R.id.webview);
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // a browser.
        _webView.setWebViewClient(new WebViewClient());
        _webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");

        // popinfo SDK 開始
        Popinfo.start(this);

        Intent intent = getIntent();
        // The action name comes from a string resource, so the sender and this check must use the
        // same resource.
        if (getString(R.string.intent_action_show_news).equals(intent.getAction())) {
            showNews(intent);
        } else {
            _webView.loadUrl(getString(R.string.url_start_page));
        }
    }

    /**
     * お知らせの通知を消して、お知らせ画面を表示する
     * @param intent MSNewsPopup・通知からのintent
     */
    private void showNews(Intent intent) {
        // Without extras the ID defaults to 0 and newsId is null. Cancelling uses the tag and ID
        // pair, so it matches only a notification posted with the news ID as its tag.
        int    notificationId = intent.getIntExtra(getString(R.string.intent_ext_name_news_notification_id), 0);
        String newsId         = intent.getStringExtra(getString(R.string.intent_ext_name_news_id));
        NotificationManagerCompat.from(this).cancel(newsId, notificationId);
        _webView.loadUrl(getString(R.string.url_news_page, newsId));
    }

    /**
     * 口座アプリを開く。インストールされていなければストアのページを開く
     */
    void openKouzaApp() {
        String packageName = getString(R.string.kouza_app_package);
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity. In that case the store page for that package is opened instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_store_page, packageName)));
        }
        startActivity(intent);
    }

    /**
     * 外部ページを開く
     */
    void openOuterPage(String url, String title, String uid) {
        startActivity(new Intent(this, MSOuterPageActivity.class)
                .putExtra("url", url).putExtra("title", title).putExtra("uid", uid));
    }

}
