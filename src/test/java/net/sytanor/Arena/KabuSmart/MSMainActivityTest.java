package net.sytanor.Arena.KabuSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import jp.quavalor.popinfo.sdk.PopinfoTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MSMainActivityTest extends PopinfoTestBase {

    @Test
    public void showsStartPageWithBridgeThatOpensStorePage() {
        MSMainActivity activity = Robolectric.buildActivity(MSMainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);

        assertEquals("https://kabusmart.example/", shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        assertTrue(bridge instanceof JavaScriptInterface);

        ((JavaScriptInterface) bridge).openKouzaApp();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.sytanor.Arena.Kouza", store.getDataString());
    }

    @Test
    public void bridgeOpensOuterPage() {
        MSMainActivity activity = Robolectric.buildActivity(MSMainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);

        ((JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android"))
                .openOuterPage("https://kabusmart.example/outer", "外部ページ", "u1");
        Intent outer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MSOuterPageActivity.class.getName(), outer.getComponent().getClassName());
        assertEquals("https://kabusmart.example/outer", outer.getStringExtra("url"));
        assertEquals("外部ページ", outer.getStringExtra("title"));
        assertEquals("u1", outer.getStringExtra("uid"));
    }

    @Test
    public void opensInstalledKouzaApp() throws Exception {
        ComponentName kouza = new ComponentName("net.sytanor.Arena.Kouza", "net.sytanor.Arena.Kouza.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(kouza);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(kouza, launcher);
        MSMainActivity activity = Robolectric.buildActivity(MSMainActivity.class).setup().get();

        activity.openKouzaApp();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(kouza, started.getComponent());
        assertNull(started.getData());
    }
}
