package net.sytanor.Arena.KabuSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.PopinfoTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class NewsPushTest extends PopinfoTestBase {

    private Intent receive(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendOrderedBroadcast(intent, null);
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newsPushNotifiesAndOpensNewsPage() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        receive("message", "決算発表のお知らせ", "news_id", "n1");
        Intent popupIntent = receive("message", "新しい銘柄情報", "news_id", "n2");

        // each news push takes the next stored notification id, tagged with its news id
        assertNotNull(shadowOf(notifications).getNotification("n1", 1));
        assertNotNull(shadowOf(notifications).getNotification("n2", 2));
        assertEquals(MSNewsPopup.class.getName(), popupIntent.getComponent().getClassName());

        MSNewsPopup popup = Robolectric.buildActivity(MSNewsPopup.class, popupIntent).setup().get();
        assertEquals("KabuSmart", ((TextView) popup.findViewById(R.id.app_name)).getText().toString());
        assertEquals("新しい銘柄情報", ((TextView) popup.findViewById(R.id.message)).getText().toString());

        popup.findViewById(R.id.show).performClick();
        assertTrue(popup.isFinishing());
        Intent news = shadowOf(popup).getNextStartedActivity();
        assertEquals(MSMainActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("net.sytanor.Arena.KabuSmart.action.SHOW_NEWS", news.getAction());

        MSMainActivity main = Robolectric.buildActivity(MSMainActivity.class, news).setup().get();
        assertNull(shadowOf(notifications).getNotification("n2", 2));
        assertNotNull(shadowOf(notifications).getNotification("n1", 1));
        assertEquals("https://kabusmart.example/news?id=n2",
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());

        MSNewsPopup closed = Robolectric.buildActivity(MSNewsPopup.class, popupIntent).setup().get();
        closed.findViewById(R.id.finish).performClick();
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void registrationAndPopinfoPushGoToPopinfoService() {
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "token"), null);
        ShadowLooper.idleMainLooper();
        receive("id", "7", "message", "cG9waW5mbw==", "icon", "");

        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(PopinfoService.class.getName(), registration.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.RECEIVE", push.getAction());
        assertEquals("7", push.getStringExtra("id"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
