/*
 * Checks how tracked events are recorded and sent: session events from activities starting and
 * stopping, and the split of stored events into plain events and closed sessions on send. It also
 * covers dropping old events, the cases where nothing is sent or stored, the app-alive check, the
 * restoring of alarms and the debug toast. Each test starts from the base class's fresh device and
 * drives the SDK's service through runAction.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoDatabaseHelper;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.events.AlarmScheduler;
import jp.quavalor.popinfo.sdk.storage.EventTracking;
import jp.quavalor.popinfo.sdk.ui.PopinfoMessageView;
import jp.quavalor.popinfo.sdk.ui.PopinfoPopup;

import net.sytanor.Arena.KabuSmart.MSMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class EventTrackingTest extends PopinfoTestBase {

    @Test
    public void sessionsAreTrackedFromTheFirstActivityButNotThePopup() throws Exception {
        registeredDevice();
        String id = server.postMessage(new JSONObject().put("title", "t")).getString("id");
        Intent popup = new Intent(app, PopinfoPopup.class).putExtra("id", id)
                .putExtra("message", Base64.encodeToString("t".getBytes(), Base64.DEFAULT)).putExtra("icon", "");

        // The main activity opens a session and going to the background closes it. The popup in
        // between records nothing. The message view then opens a second session and adds its own
        // appear and disappear events to it.
        ActivityController<MSMainActivity> main = Robolectric.buildActivity(MSMainActivity.class).setup();
        main.pause().stop();
        Robolectric.buildActivity(PopinfoPopup.class, popup).setup().pause().stop();
        ActivityController<PopinfoMessageView> message = Robolectric.buildActivity(PopinfoMessageView.class,
                new Intent(app, PopinfoMessageView.class).putExtra("id", id)).setup();
        message.pause();

        assertEquals(Arrays.asList("_S.app.active", "_S.app.background",
                "_S.app.active", "_S.detail.appear", "_S.detail.disappear"), events());
    }

    @Test
    public void eventSendGroupsSessionsAndKeepsTheOpenOne() throws Exception {
        registeredDevice();
        int logs = server.received("event/log").size();
        // Only the first name is a plain event. The rest form one closed session (active, detail,
        // background) and one session still open (active, list).
        for (String name : new String[]{"_push.receive", "_S.app.active", "_S.detail.appear", "_S.app.background",
                "_S.app.active", "_S.list.appear"}) {
            EventTracking.addEventTracking(app, name, null);
        }

        runAction(PopinfoService.ACTION_EVENT_SEND);

        // Indexing by the earlier count picks the log this send produced, skipping any sent while
        // the device registered.
        JSONObject log = server.received("event/log").get(logs);
        JSONArray events = log.getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("_push.receive", events.getJSONObject(0).getString("name"));
        JSONArray sessions = log.getJSONArray("sessions");
        assertEquals(1, sessions.length());
        // The closed session holds its three events and ends with the background event that closed
        // it.
        assertEquals(3, sessions.getJSONArray(0).length());
        assertEquals("_S.app.background", sessions.getJSONArray(0).getJSONObject(2).getString("name"));
        // the session still open stays for the next send
        assertEquals(Arrays.asList("_S.app.active", "_S.list.appear"), events());
        assertTrue(alarms().containsKey(PopinfoService.ACTION_EVENT_SEND));
    }

    @Test
    public void oldEventsAreDroppedAndThatIsReported() throws Exception {
        registeredDevice();
        // 41 days in milliseconds is 41 × 24 × 3600 × 1000 = 3,542,400,000, beyond the int range,
        // hence the long literal. The test expects events this old to be dropped.
        long fortyOneDaysAgo = System.currentTimeMillis() - 41L * 24 * 3600 * 1000;
        // Writing through the database helper lets the test set the event's time, which the call
        // below has no parameter for.
        PopinfoDatabaseHelper.addEventTracking(app, "_old.event", null, fortyOneDaysAgo);
        EventTracking.addEventTracking(app, "_push.receive", null);

        runAction(PopinfoService.ACTION_EVENT_SEND);

        // The dropped event is not sent. An _event.delete event is sent that reports the deletion.
        assertTrue(sentEvents().containsAll(Arrays.asList("_push.receive", "_event.delete")));
        assertFalse(sentEvents().contains("_old.event"));
    }

    @Test
    public void nothingSentWithoutIdNothingRecordedWhenOffOrWithBadKey() throws Exception {
        // There is no registeredDevice here, so there is no popinfo ID: the send reaches no server
        // and the event stays stored.
        EventTracking.addEventTracking(app, "_push.receive", null);
        runAction(PopinfoService.ACTION_EVENT_SEND);
        assertTrue(server.received("event/log").isEmpty());
        assertEquals(Collections.singletonList("_push.receive"), events());

        // An event key containing a space is rejected. The call returns false and nothing is
        // stored, so the count stays at one.
        assertFalse(EventTracking.addEventWithItems(app, "bad key",
                Collections.singletonList(new PopinfoEventItem("id", "1"))));
        assertEquals(1, events().size());

        // With tracking switched off in the meta-data the call still returns true, but stores
        // nothing.
        metaData().putBoolean("POPINFO_USES_EVENT_TRACKING", false);
        assertTrue(EventTracking.addEventWithItems(app, "_update.status", null));
        assertEquals(1, events().size());
    }

    @Test
    public void appAliveAndAlarmUpkeep() {
        registeredDevice();
        locationOn();
        // Elapsed time before the check, the base that the next alarm's delay is measured from.
        long now = SystemClock.elapsedRealtime();

        runAction(PopinfoService.ACTION_CHECK_APP_ALIVE);
        assertTrue(events().contains("_app.alive"));
        long next = PopinfoPrefs.getLong(app, "popinfo_next_app_alive");
        // The next app-alive check falls in a 24-hour window from 207 to 231 hours ahead. Its
        // alarm is set at exactly the time kept in the preferences.
        assertTrue(next - now >= 207L * 3600000 && next - now < 231L * 3600000);
        assertEquals(next, (long) alarms().get(PopinfoService.ACTION_CHECK_APP_ALIVE));

        // With every alarm cancelled, the alarm-status check sets all twelve listed alarms again.
        // It reuses the stored app-alive time rather than drawing a new one.
        AlarmScheduler.cancelAllAlarms(app);
        runAction(PopinfoService.ACTION_CHECK_ALARM_STATAUS);
        Set<String> expected = new HashSet<>(Arrays.asList(PopinfoService.ACTION_CHECK_ALARM_STATAUS,
                PopinfoService.ACTION_DAILY_ALARM, PopinfoService.ACTION_CHECK_UPDATE_STATUS,
                PopinfoService.ACTION_EVENT_SEND, PopinfoService.ACTION_CHECK_APP_ALIVE,
                PopinfoService.ACTION_CHECK_USER_STATUS, PopinfoService.LOCATION_ALARM,
                PopinfoService.ACTION_TRIGGER_LIST, PopinfoService.ACTION_WHITELIST,
                PopinfoService.ACTION_WIFI_SCAN, PopinfoService.ACTION_BLUETOOTH_SCAN, PopinfoService.GET_INFO_ALARM));
        assertEquals(expected, alarms().keySet());
        assertEquals(next, (long) alarms().get(PopinfoService.ACTION_CHECK_APP_ALIVE));

        // Once the SDK is marked inactive, the same check leaves no alarm set.
        PopinfoPrefs.putBoolean(app, "popinfo_active", false);
        runAction(PopinfoService.ACTION_CHECK_ALARM_STATAUS);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void debugToastShowsTheText() throws Exception {
        // Switches debug on in the meta-data so that PLog.toast shows its text.
        metaData().putBoolean("POPINFO_DEBUG", true);

        PLog.toast(app, "GCM message received");
        // The queued service work and then the main looper are both run before the toast's text is
        // read.
        runServices();
        ShadowLooper.idleMainLooper();

        assertEquals("GCM message received", ShadowToast.getTextOfLatestToast());
    }
}
