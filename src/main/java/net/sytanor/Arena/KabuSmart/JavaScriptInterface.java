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

}
