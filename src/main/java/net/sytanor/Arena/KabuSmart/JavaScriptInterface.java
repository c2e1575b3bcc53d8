/*
 * Exposes two methods to WebView JavaScript, each passing its call and arguments straight to the
 * MSMainActivity it was built with.
 */
package net.sytanor.Arena.KabuSmart;

import android.webkit.JavascriptInterface;

final class JavaScriptInterface {
    MSMainActivity activity;

    JavaScriptInterface(MSMainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openKouzaApp() {
        activity.openKouzaApp();
    }

    @JavascriptInterface
    public void openOuterPage(String url, String title, String uid) {
        activity.openOuterPage(url, title, uid);
    }

}
