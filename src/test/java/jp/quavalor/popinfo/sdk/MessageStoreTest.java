package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.sdk.events.MessageRepository;
import jp.quavalor.popinfo.sdk.events.PopinfoAsyncTasks;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public class MessageStoreTest extends PopinfoTestBase {

    private String post(String type, String time, String title) throws Exception {
        // Every message has the same date, so the time of day alone orders them.
        return server.postMessage(new JSONObject().put("type", type).put("time", "2026/12/01 " + time)
                .put("title", title)).getString("id");
    }

    private List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        for (PopinfoMessage message : MessageRepository.getMessages(app, false)) {
            titles.add(message.title);
        }
        return titles;
    }

    @Test
    public void infoListSyncsNewMessagesAndKeepsConfiguredCount() throws Exception {
        registeredDevice();
        // The stored count setting is a string. Only the newest two messages are kept.
        PopinfoPrefs.putString(app, "popinfo_messages_num", "2");
        post("push", "10:00:00", "A");
        post("push", "11:00:00", "B");
        post("push", "12:00:00", "C");

        runAction("jp.quavalor.popinfo.sdk.intent.GET_INFO");
        assertEquals(java.util.Arrays.asList("C", "B"), storedTitles());

        // the next sync asks only for what came since the last one
        post("push", "13:00:00", "D");
        // Only D comes back. Storing it pushes out B, keeping the newest two.
        assertEquals(1, MessageRepository.getInfoList(app).length());
        assertEquals(java.util.Arrays.asList("D", "C"), storedTitles());

        // a full list again adds nothing twice
        PopinfoPrefs.remove(app, "popinfo_last_message_time");
        // With the last time removed the server returns all four. Storing them adds no duplicates,
        // and the two-message limit still holds.
        assertEquals(4, MessageRepository.getInfoList(app).length());
        assertEquals(java.util.Arrays.asList("D", "C"), storedTitles());
    }

    @Test
    public void unreadCountComesFromTheStore() throws Exception {
        registeredDevice();
        String first = post("push", "10:00:00", "A");
        post("push", "11:00:00", "B");
        final List<Integer> counts = new ArrayList<>();
        PopinfoAsyncCallback<Integer> callback = new PopinfoAsyncCallback<Integer>() {
            @Override
            public void onResponse(Integer count) {
                counts.add(count);
            }
        };

        PopinfoAsyncTasks.fetchMessagesAsync(app, callback);
        // The count is delivered through the main looper, so it is idled before the next call.
        ShadowLooper.idleMainLooper();
        PopinfoMessageProvider.updateReadFlag(app, first, 1);
        PopinfoAsyncTasks.fetchMessagesAsync(app, callback);
        ShadowLooper.idleMainLooper();
        PopinfoPrefs.putBoolean(app, "popinfo_enabled", false);
        PopinfoAsyncTasks.fetchMessagesAsync(app, callback);

        // No idle follows the third call, yet its -1 is recorded, so with push off the answer is
        // given without going through the main looper.
        assertEquals(java.util.Arrays.asList(2, 1, -1), counts);
    }

    @Test
    public void pollingNotifiesGpsMessageElseTheLatest() throws Exception {
        registeredDevice();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        post("push", "10:00:00", "朝の相場");
        post("push", "11:00:00", "昼の相場");
        // Advancing one interval makes the poll due.
        ShadowSystemClock.advanceBy(PopinfoPrefs.getGetInfoIntervalMillis(app), TimeUnit.MILLISECONDS);
        runAction(PopinfoService.GET_INFO_ALARM);
        assertEquals("昼の相場", text(shadowOf(notifications).getNotification(0)));
        // the next poll is one interval on
        assertEquals(SystemClock.elapsedRealtime() + PopinfoPrefs.getGetInfoIntervalMillis(app),
                (long) alarms().get(PopinfoService.GET_INFO_ALARM));

        // The gps message is dated earlier than the new push one, yet it is the one notified. GPS
        // messages win regardless of time.
        post("gps", "09:00:00", "近くの店舗");
        post("push", "12:00:00", "午後の相場");
        runAction(PopinfoService.GET_INFO_ALARM);
        assertEquals("近くの店舗", text(shadowOf(notifications).getNotification(0)));
    }

    @Test
    public void getInfoAlarmWithPushOffLeavesLocationAlarm() {
        registeredDevice();
        // A location alarm is set to show that a poll with push off cancels only its own alarm.
        AlarmUtils.setAlarm(app, SystemClock.elapsedRealtime() + 60000, PopinfoService.LOCATION_ALARM);
        PopinfoPrefs.putBoolean(app, "popinfo_enabled", false);

        runAction(PopinfoService.GET_INFO_ALARM);

        assertTrue(alarms().containsKey(PopinfoService.LOCATION_ALARM));
        assertFalse(alarms().containsKey(PopinfoService.GET_INFO_ALARM));
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
