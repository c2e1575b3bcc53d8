/*
 * Robolectric tests of what happens once a push reaches the app: the notification, the popup, the
 * home-screen widget, the message screen and the events and callbacks the SDK records. Each test
 * sets up device state through the base-class helpers, then delivers a push as an ordered RECEIVE
 * broadcast and drains the started services before asserting. Every push goes through the same
 * helper, so the receiver and the services it starts have finished by the time a test checks
 * notifications, started activities or recorded events. Message content comes from the stub
 * server, and a test that stops that server clears the static field in a finally block.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.MessagesContract;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.ui.PopinfoMessageView;
import jp.quavalor.popinfo.sdk.ui.PopinfoPopup;

import net.sytanor.Arena.KabuSmart.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.host.AppHost;

public class PushTest extends PopinfoTestBase {

    /** A popinfo push as Google's push service delivers it to the app. */
    private void push(String id, String text) {
        // The popup test asserts the popinfo_no_icon drawable after a push sent through this
        // overload.
        push(id, text, "");
    }

    private void push(String id, String text, String icon) {
        // Uses the cloud messaging RECEIVE action. The message text travels Base64-encoded, so the
        // receiver has to decode it before showing it.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("id", id);
        // Base64.DEFAULT appends line breaks. With a UTF-8 default charset, the nine-character
        // Japanese text becomes 27 bytes and then 36 Base64 characters plus a newline.
        intent.putExtra("message", Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
        intent.putExtra("icon", icon);
        app.sendOrderedBroadcast(intent, null);
        // Without draining the started services here, the notification, popup and widget update
        // would not exist yet when the caller asserts.
        runServices();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads EXTRA_TEXT from the notification's extras and throws NullPointerException if the
     * notification carries no text.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A device's widget host shows what a provider sends to all its widgets; Robolectric's doesn't. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Fans the provider-wide update out to each widget ID bound to the provider. This lets
         * getViewFor read the message from any widget, including one created after the push.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Follows one push through each surface in order: the receive event, the notification, the
     * callback with the message ID, the widget text, the popup, and the message screen opened from
     * the popup. The widget checks depend on the WidgetHost shadow.
     */
    @Test
    @Config(shadows = WidgetHost.class)
    public void pushIsNotifiedShownInPopupAndWidget() {
        registeredDevice();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(PopinfoWidget.class, R.layout.popinfo_widget);
        // Drains whatever creating the widget queued, so the assertions after the push see the
        // push's own work.
        runServices();

        push("11", "本日限定のお知らせ");

        assertTrue(events().contains("_push.receive"));
        assertEquals("本日限定のお知らせ", text(shadowOf(notifications()).getNotification(0)));
        assertTrue(callbacks.contains("onReceivedPushMessage 11"));
        assertEquals("本日限定のお知らせ",
                ((TextView) widgets.getViewFor(widget).findViewById(R.id.message)).getText().toString());
        // a widget added later shows the last message again
        int later = widgets.createWidget(PopinfoWidget.class, R.layout.popinfo_widget);
        // The stored last message reaches the newly created widget only after services run.
        runServices();
        assertEquals("本日限定のお知らせ",
                ((TextView) widgets.getViewFor(later).findViewById(R.id.message)).getText().toString());

        // The push started the popup. Its intent is rebuilt into a live activity so that its views
        // can be read.
        Intent popupIntent = shadowOf(app).getNextStartedActivity();
        PopinfoPopup popup = Robolectric.buildActivity(PopinfoPopup.class, popupIntent).setup().get();
        assertEquals("KabuSmart", ((TextView) popup.findViewById(R.id.app_name)).getText().toString());
        assertEquals("本日限定のお知らせ", ((TextView) popup.findViewById(R.id.message)).getText().toString());
        // getCreatedFromResId names the resource the drawable was made from, so any other image
        // fails the check.
        assertEquals(R.drawable.popinfo_no_icon,
                shadowOf(((ImageView) popup.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // "show" opens the message screen the way the notification does
        popup.findViewById(R.id.show).performClick();
        runServices();
        // The message screen is keyed by the push ID, which here is "11".
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(PopinfoMessageView.class.getName(), screen.getComponent().getClassName());
        assertEquals("11", screen.getStringExtra("id"));

        // the same message again is only counted
        push("11", "本日限定のお知らせ");
        // The repeat raises the receive count to two, but no new activity is started. Earlier
        // started intents were already consumed, so getNextStartedActivity is null.
        assertEquals(2, Collections.frequency(events(), "_push.receive"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Covers two icon failures: a download cut off mid-body, and a stored file that the decoder
     * refuses.
     */
    @Test
    public void notificationIconBrokenOffOrNoImageIsLeftOut() throws Exception {
        registeredDevice();
        metaData().putBoolean("POPINFO_USES_POPUP", false);

        // the icon's server breaks the download off partway: no part of it is kept
        ServerSocket iconServer = new ServerSocket(0);
        // Port 0 lets the system pick a free port. The thread reads only the request line,
        // announces a chunk of 0x100 (256) bytes, writes four of them, and closes the socket, so
        // the client sees the stream end inside the chunk.
        new Thread(() -> {
            try (Socket socket = iconServer.accept()) {
                new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                        + "Transfer-Encoding: chunked\r\n\r\n100\r\n\u0089PNG").getBytes("ISO-8859-1"));
            } catch (IOException ignored) {
            }
        }).start();
        String broken = "http://localhost:" + iconServer.getLocalPort() + "/icon.png";
        push("41", "a", broken);
        iconServer.close();
        // The cache file name is derived from the URL with SdkUtils.toSafeFileName, the same name
        // the next step writes to by hand. After the cut-off download the file must not exist.
        assertFalse(app.getFileStreamPath(SdkUtils.toSafeFileName(broken)).exists());

        // a stored icon that is no image, which the device's decoder refuses: the notification is shown without it
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String stored = "https://kabusmart.example/icon.png";
        // Puts the bytes into the exact file the SDK looks up for this URL, so the SDK finds a
        // stored icon that is not an image.
        FileOutputStream file = app.openFileOutput(SdkUtils.toSafeFileName(stored), Context.MODE_PRIVATE);
        file.write("not an image".getBytes());
        file.close();
        push("42", "b", stored);
        assertEquals("b", text(shadowOf(notifications()).getNotification(0)));
        // The text is still shown, while getLargeIcon is null.
        assertNull(shadowOf(notifications()).getNotification(0).getLargeIcon());
    }

    /**
     * Checks each gate with its own push: first push turned off, then push agreement withdrawn.
     * Both pushes must still count as receive events, yet produce no notification and start no
     * activity.
     */
    @Test
    public void pushWithPushOffOrWithoutAgreementIsOnlyCounted() {
        registeredDevice();
        PopinfoPrefs.putBoolean(app, "popinfo_enabled", false);
        push("21", "a");
        PopinfoPrefs.putBoolean(app, "popinfo_enabled", true);
        PopinfoPrefs.putBoolean(app, "popinfo_agreement_push", false);
        push("22", "b");

        assertEquals(2, Collections.frequency(events(), "_push.receive"));
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tappingNotificationOpensMessageFetchedFromServer() throws Exception {
        registeredDevice();
        // The message is created on the stub server first, so the pushed ID matches a message that
        // the screen can fetch.
        JSONObject info = server.postMessage(new JSONObject().put("title", "決算速報")
                .put("content", "<p>本文</p>").put("url", "https://kabusmart.example/ir"));
        String id = info.getString("id");
        push(id, "決算速報");
        shadowOf(app).getNextStartedActivity(); // the popup

        // The content intent is a PendingIntent for a service. Its saved intent is started
        // directly, and running services then starts the message screen.
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent();
        app.startService(tap);
        runServices();
        Intent screen = shadowOf(app).getNextStartedActivity();
        PopinfoMessageView view = Robolectric.buildActivity(PopinfoMessageView.class, screen).setup().get();
        // Idling the main looper lets posted work, such as the fetched message, reach the views
        // before the title is read.
        ShadowLooper.idleMainLooper();

        assertEquals("決算速報", ((TextView) view.findViewById(R.id.popinfo_message_title)).getText().toString());
        // Opening the message must set the read column of its row to 1.
        Cursor row = app.getContentResolver().query(MessagesContract.getMessagesUri(app), null,
                "_id = " + id, null, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex("read")));
        row.close();
        // containsAll checks that both events were recorded, not the order they were recorded in.
        assertTrue(events().containsAll(java.util.Arrays.asList("_S.push.open", "_S.detail.appear")));

        // a page in the message asks for the device location: only the user's answer is given
        List<Boolean> allowed = new ArrayList<>();
        // The lambda records each answer. The list stays empty until the dialog is answered, and
        // the negative button must add exactly one false.
        shadowOf((WebView) view.findViewById(R.id.popinfo_html_message)).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt("https://kabusmart.example", (origin, allow, retain) -> allowed.add(allow));
        assertTrue(allowed.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(false), allowed);

        // The open-URL button must start ACTION_VIEW for the message's url field and record
        // _S.detail.openUrl.
        view.findViewById(R.id.popinfo_open_url).performClick();
        Intent browser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://kabusmart.example/ir", browser.getDataString());
        assertTrue(events().contains("_S.detail.openUrl"));
    }

    /**
     * With messages marked as received, an unknown ID shows "not found" at once. With that flag
     * false and the server stopped, the fetch fails and the network error appears after the looper
     * idles.
     */
    @Test
    public void messageScreenShowsNotFoundAndNetworkErrors() throws Exception {
        registeredDevice();
        PopinfoPrefs.putBoolean(app, "popinfo_messages_received", true);
        Robolectric.buildActivity(PopinfoMessageView.class, screen("999")).setup();
        assertEquals(SdkUtils.getStringResource(app, "popinfo_message_not_found"), latestAlertMessage());

        PopinfoPrefs.putBoolean(app, "popinfo_messages_received", false);
        server.stop();
        try {
            Robolectric.buildActivity(PopinfoMessageView.class, screen("998")).setup();
            ShadowLooper.idleMainLooper();
            assertEquals(SdkUtils.getStringResource(app, "popinfo_message_error_network"), latestAlertMessage());
        } finally {
            // Clearing AppHost's static server in finally runs even when an assertion fails, so
            // the stopped server is not left behind.
            resetStatic(AppHost.class, "server", null);
        }
    }

    private Intent screen(String id) {
        // Builds the screen intent with src _notification, matching the source the notification
        // path uses.
        return new Intent(app, PopinfoMessageView.class).putExtra("id", id).putExtra("src", "_notification");
    }

    private static String latestAlertMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
