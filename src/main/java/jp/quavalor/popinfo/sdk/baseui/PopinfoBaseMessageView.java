/*
 * Base activity that shows one message chosen by the intent's "id" extra. It first looks the
 * message up in local storage. On a hit, it copies the message fields into the intent, marks the
 * message read and calls onInitialized. On a miss, it shows an error dialog if messages were
 * already received. Otherwise it fetches the list in the background behind a progress dialog and
 * then retries the lookup. The activity also tracks appear and disappear events with the same
 * configuration-change guard. It supplies WebView setup with a geolocation prompt, and a client
 * that resizes the view to scaled content and logs link taps.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.PopinfoMessageProvider;
import jp.quavalor.popinfo.sdk.PopinfoUtils;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.sdk.events.MessageRepository;
import jp.quavalor.popinfo.sdk.events.NotificationHelper;
import jp.quavalor.popinfo.sdk.storage.EventTracking;

/**
 * 通知表示ベース
 */

public class PopinfoBaseMessageView extends PopinfoActivity {

    /**
     * Stays -1 until initialize parses the "id" extra; every tracked event reports this value.
     */
    private long messageId = -1;
    /**
     * Static so it outlives recreation; onPause sets it and onResume reads it to skip events
     * across configuration changes.
     */
    private static int changingConfigs = 0;

    protected void onInitialized(PopinfoMessage msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationHelper.cancelNotifications(this);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 画面切り替え時はイベント送信しない
        if (changingConfigs == 0) {
            EventTracking.addEventTracking(this, "_S.detail.appear", EventTracking.makeEventValue("id", String.valueOf(messageId)));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        changingConfigs = getChangingConfigurations();
        if (changingConfigs == 0) {
            EventTracking.addEventTracking(this, "_S.detail.disappear", EventTracking.makeEventValue("id", String.valueOf(messageId)));
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    protected void initialize() {
        // The launching intent must carry a decimal "id" string; a missing or non-numeric value
        // makes parseLong throw NumberFormatException.
        messageId = Long.parseLong(getIntent().getStringExtra("id"));

        if (loadLocalMessage()) return;

        // Once a list has been received, a local miss means the id is absent, so no fetch is
        // attempted.
        if (PopinfoPrefs.getBoolean(this, "popinfo_messages_received")) {
            // 通知が存在しない(前回の受信時にメッセージは受信しているが、自分のIDがないときはここに入る)
            DialogFactory.createDialog(this, 8);
            return;
        }

        // メッセージを取得
        setDialog(DialogFactory.createDialog(this, 4));

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the UI thread; any non-null list counts as success, even an empty one.
                return (MessageRepository.getInfoList(PopinfoBaseMessageView.this) != null);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                dismissDialog();

                // After a good fetch the local lookup is retried: dialog 8 if the id is still
                // missing, dialog 7 if the fetch failed.
                if (success) {
                    // IDがもう存在しないときはここに入る
                    if (!loadLocalMessage()) {
                        // こちらはID間違い
                        DialogFactory.createDialog(PopinfoBaseMessageView.this, 8);
                    }
                } else {
                    // データ取得失敗
                    DialogFactory.createDialog(PopinfoBaseMessageView.this, 7);
                }
            }
        }.execute((Void) null);
    }

    /**
     * Returns true only on a hit. The fields are written into the activity's own intent so
     * subclasses can read them via getIntent() in onInitialized. The read flag is set to 1 before
     * the hook runs.
     */
    final boolean loadLocalMessage() {
        PopinfoMessage msg = PopinfoUtils.getPopinfoMessage(this, messageId);
        if (msg != null) {
            // 保存済みのメッセージを表示
            Intent intent = getIntent();
            intent.putExtra("icon", msg.icon);
            intent.putExtra("shop", msg.shop);
            intent.putExtra("title", msg.title);
            intent.putExtra("content-type", msg.contentType);
            intent.putExtra("content", msg.content);
            intent.putExtra("url", msg.url);
            intent.putExtra("time", msg.sentTime);

            PopinfoMessageProvider.updateReadFlag(this, String.valueOf(msg.id), 1);

            onInitialized(msg);

            return true;
        } else {
            return false;
        }
    }

    protected WebView setPopinfoMessageWebViewSettings(WebView messageWebView, String url) {
        messageWebView.setVisibility(WebView.VISIBLE);
        // 余分なスクロールバーを表示しない
        messageWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The string passed as url is loaded as HTML markup with no base URL, not fetched as an
        // address.
        messageWebView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        WebSettings settings = messageWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Overview mode with a wide viewport zooms the page out to fit the view width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setGeolocationEnabled(true);

        messageWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // ユーザーが許可した時だけ許可
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Access is granted only for the OK button; the final false means the
                        // choice is not remembered for later requests.
                        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                    }
                };
                // Not cancelable, so one of the two buttons always answers the callback.
                new AlertDialog.Builder(PopinfoBaseMessageView.this)
                        .setTitle(SdkUtils.getResourceId(PopinfoBaseMessageView.this, "popinfo_init_location_title", "string"))
                        .setMessage(origin)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(SdkUtils.getStringResource(PopinfoBaseMessageView.this, "popinfo_init_dont_allow"), listener)
                        .show();
            }
        });
        return messageWebView;
    }

    public class PopinfoMessageWebViewClient extends WebViewClient {

        /**
         * Unscaled content height, -1 until measured.
         */
        private int contentHeight = -1;

        protected PopinfoMessageWebViewClient() {
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // The height is measured once, on the first scale change whose old scale equals the
            // screen density. Later changes reuse it: for example, height 500 at newScale 2.0 sets
            // the view to 1000 px tall.
            if (!(contentHeight >= 0) && getResources().getDisplayMetrics().density == oldScale) {
                contentHeight = view.getContentHeight();
            }
            if (contentHeight >= 0) {
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (contentHeight * newScale)));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Before default handling, an openUrl event is logged with the message id, source
            // "link" and the target URL.
            List<PopinfoEventItem> items = new ArrayList<>();
            items.add(new PopinfoEventItem("id", String.valueOf(messageId)));
            items.add(new PopinfoEventItem("src", "link"));
            items.add(new PopinfoEventItem("url", url));
            // リンク開封要求送信
            EventTracking.addEventTracking(PopinfoBaseMessageView.this, "_S.detail.openUrl", EventTracking.makeEventValuesFromList(items));
            // The decision on loading the URL is left to the default WebViewClient behaviour.
            return super.shouldOverrideUrlLoading(view, url);
        }


    }
}
