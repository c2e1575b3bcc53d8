/*
 * Tests device registration in PopinfoService: obtaining and activating an ID, registering a push
 * token once the user agrees, retrying or migrating when the server fails or refuses, and sending
 * status updates. Each test either starts the main activity or calls runAction with a service
 * action. It then reads PopinfoPrefs, the scheduled alarms and the requests the stub server
 * received. No users/update is sent until the opt-in dialog is accepted and the permission result
 * arrives, so the first test drives those steps in that order.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

import net.sytanor.Arena.KabuSmart.MSMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.host.AppHost;

public class RegistrationTest extends PopinfoTestBase {

    @Test
    public void appStartGetsIdAndRegistersTokenOnceAgreed() throws Exception {
        // Starting the main screen kicks off initialization, and runServices carries out the ID
        // request and activation it starts.
        MSMainActivity activity = Robolectric.buildActivity(MSMainActivity.class).setup().get();
        runServices();

        // a new install: default settings and the install event
        assertTrue(PopinfoPrefs.getBoolean(app, "popinfo_enabled"));
        assertEquals("all", PopinfoPrefs.getStringOrNull(app, "popinfo_location_mode"));
        assertTrue(sentEvents().contains("_install.sdk"));
        // id_request, then id_activate
        String popinfoId = PopinfoPrefs.getStringOrNull(app, "popinfo_id");
        assertNotNull(popinfoId);
        assertTrue(server.user(popinfoId).getBoolean("activated"));
        assertTrue(callbacks.contains("onGotPopinfoId " + popinfoId));
        // Only containsAll is checked, so other alarms may also be scheduled.
        assertTrue(alarms().keySet().containsAll(Arrays.asList(
                PopinfoService.ACTION_DAILY_ALARM, PopinfoService.ACTION_CHECK_ALARM_STATAUS,
                PopinfoService.ACTION_CHECK_USER_STATUS)));
        // nothing is registered before the user agrees
        assertTrue(server.received("users/update").isEmpty());

        // the opt-in dialog on the main screen: push allowed, then location permission granted
        AlertDialog push = (AlertDialog) ShadowDialog.getLatestDialog();
        // The opt-in dialog must already be showing before its positive button is clicked.
        assertTrue(push.isShowing());
        push.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The grant is made on the shadow app, and the result is delivered straight to the
        // fragment, because no system prompt runs in the test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.getFragmentManager().findFragmentByTag("DialogV23Fragment").onRequestPermissionsResult(1,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();

        // no Google services: a generated token is registered with the device's states
        List<JSONObject> updates = server.received("users/update");
        // Only the last update is taken as the registration; any earlier ones are ignored.
        JSONObject registration = updates.get(updates.size() - 1);
        assertEquals(PopinfoPrefs.getStringOrNull(app, "popinfo_registration_id"), registration.getString("token"));
        assertFalse(registration.getBoolean("c2dm"));
        assertTrue(registration.getBoolean("push_enabled"));
        assertTrue(registration.has("location_enabled") && registration.has("wifi_enabled")
                && registration.has("bluetooth_enabled"));
        assertTrue(PopinfoPrefs.isRegistered(app));
        assertTrue(callbacks.contains("onTokenRegistered " + popinfoId));
    }

    /**
     * With the server stopped, no ID is stored and the request is rescheduled 5 × 60 × 1000 =
     * 300000 ms after the reading taken before. The exact equality relies on the test clock not
     * moving during runAction.
     */
    @Test
    public void unreachableServerRetriesIdRequestByAlarm() throws Exception {
        server.stop();
        try {
            long before = SystemClock.elapsedRealtime();
            runAction(PopinfoService.ACTION_GET_POPINFO_ID);

            assertNull(PopinfoPrefs.getStringOrNull(app, "popinfo_id"));
            assertEquals(before + 5 * 60 * 1000, (long) alarms().get(PopinfoService.ACTION_GET_POPINFO_ID));
        } finally {
            // Runs even if an assertion fails, so the stopped server stays out of AppHost's static
            // field.
            resetStatic(AppHost.class, "server", null);
        }
    }

    /**
     * A registered token with its ID removed must lead the ID request to recover the same ID, not
     * a new one.
     */
    @Test
    public void registeredTokenWithoutIdIsMigrated() throws Exception {
        String popinfoId = registeredDevice();
        PopinfoPrefs.remove(app, "popinfo_id");

        runAction(PopinfoService.ACTION_GET_POPINFO_ID);

        assertEquals(popinfoId, PopinfoPrefs.getStringOrNull(app, "popinfo_id"));
    }

    @Test
    public void migrateRefusedResetsRegistrationAndAsksAgain() throws Exception {
        String popinfoId = registeredDevice();
        PopinfoPrefs.remove(app, "popinfo_id");
        server.reset(); // the server no longer knows the token: E27021

        // After the refused migration, the SDK must request and activate a fresh ID, which
        // therefore differs from the old one.
        runAction(PopinfoService.ACTION_GET_POPINFO_ID);

        String newId = PopinfoPrefs.getStringOrNull(app, "popinfo_id");
        assertNotNull(newId);
        assertNotEquals(popinfoId, newId);
        assertTrue(server.user(newId).getBoolean("activated"));
    }

    /**
     * A server wakeup time one minute in the future makes the status update refused. The SDK must
     * then mark itself inactive and cancel every alarm.
     */
    @Test
    public void updateRefusedAsWokenElsewhereMakesSdkInactive() throws Exception {
        String popinfoId = registeredDevice();
        assertFalse(alarms().isEmpty());
        // the same ID woke up on another device since
        server.user(popinfoId).put("latest_wakeup_time", String.valueOf(System.currentTimeMillis() + 60000));

        runAction(PopinfoService.ACTION_SEND_USER_STATUS);

        assertFalse(PopinfoPrefs.getBooleanOrTrue(app, "popinfo_active"));
        assertTrue(alarms().isEmpty());
    }

    /**
     * The server value is set to "0" first. The action must change it, and the stored pref must
     * equal the new value.
     */
    @Test
    public void timestampStoresServerTime() throws Exception {
        String popinfoId = registeredDevice();
        server.user(popinfoId).put("latest_wakeup_time", "0");

        runAction(PopinfoService.ACTION_GET_TIME_STAMP);

        String time = PopinfoPrefs.getStringOrNull(app, "popinfo_latest_wakeup_time");
        assertEquals(server.user(popinfoId).getString("latest_wakeup_time"), time);
        assertNotEquals("0", time);
    }

    @Test
    public void statusActionsSendCurrentState() throws Exception {
        registeredDevice();
        PopinfoPrefs.putBoolean(app, "popinfo_enabled", false);

        for (String action : new String[]{PopinfoService.ACTION_SEND_USER_STATUS,
                PopinfoService.ACTION_CHECK_USER_STATUS}) {
            // The count taken before each action finds that action's update at index sent. Each
            // action must send exactly one update, carrying push_enabled false from the pref set
            // above.
            int sent = server.received("users/update").size();
            runAction(action);
            List<JSONObject> updates = server.received("users/update");
            assertEquals(action, sent + 1, updates.size());
            assertFalse(action, updates.get(sent).getBoolean("push_enabled"));
        }

        // With version 2 stored, the version-changed action sends one update and the stored
        // version becomes 3.
        PopinfoPrefs.putInt(app, "popinfo_updated_api_version", 2);
        int sent = server.received("users/update").size();
        runAction(PopinfoService.ACTION_SEND_API_VERSION_CHANGED);
        assertEquals(sent + 1, server.received("users/update").size());
        assertEquals(3, PopinfoPrefs.getInt(app, "popinfo_updated_api_version"));
    }
}
