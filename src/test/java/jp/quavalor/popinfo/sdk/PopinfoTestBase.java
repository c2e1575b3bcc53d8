/*
 * Gives every test a device in a known starting state, plus helpers to drive and inspect it.
 * Before each test, newDevice advances the clock, resets the server and makes host tasks run in
 * line. It then uses reflection to clear or replace the SDK's static state, closing any database
 * helper it drops. Last, it installs a callback that records each call in the shared callbacks
 * list. Helpers then build up a device step by step (agree, locationOn, startSdk,
 * registeredDevice), run service intents, and read back stored events, sent events, scheduled
 * alarms and meta-data.
 */
package jp.quavalor.popinfo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import dalvik.system.CloseGuard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.OptInFragment;
import jp.quavalor.popinfo.sdk.common.PopinfoDatabaseHelper;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.common.SessionLifecycleCallbacks;
import jp.quavalor.popinfo.sdk.events.PopinfoSettings;
import jp.quavalor.popinfo.sdk.scan.LocationFinder;
import jp.quavalor.popinfo.sdk.scan.TriggerDatabase;
import jp.quavalor.popinfo.sdk.scan.WifiScanManager;
import jp.quavalor.popinfo.sdk.storage.EventDatabaseHelper;
import jp.quavalor.popinfo.sdk.storage.EventTracking;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stub.host.AppHost;
import stub.server.PopinfoStubServer;

/**
 * Runs each test on a new device: the SDK's static caches are emptied, the stand-in server forgets
 * everything, and the app's callback class records what it is told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PopinfoTestBase {
    protected Application app;
    protected PopinfoStubServer server;
    /**
     * Shared with RecordingCallback, so tests can assert on calls recorded as strings such as
     * "onOptInEnded true true".
     */
    protected final List<String> callbacks = new ArrayList<>();

    @Before
    public void newDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the device has been up for a while
        ShadowSystemClock.advanceBy(1, TimeUnit.HOURS);
        // The server comes from the host and is reset, so received() lists only this test's
        // requests.
        server = AppHost.server();
        server.reset();
        AppHost.runTasksInLine();
        // each test's content provider keeps its database open for the life of its process, as on a device
        CloseGuard.setEnabled(false);
        // Each static is set back so that cached preferences, meta-data, database helpers, locks
        // and dialog references from an earlier test are not reused.
        resetStatic(PopinfoPrefs.class, "preferences", null);
        resetStatic(PopinfoPrefs.class, "editor", null);
        resetStatic(MetaDataReader.class, "metaData", null);
        resetStatic(PopinfoDatabaseHelper.class, "instance", null);
        resetStatic(EventDatabaseHelper.class, "instance", null);
        resetStatic(TriggerDatabase.class, "instance", null);
        // Session IDs get a fresh empty list rather than null.
        resetStatic(EventTracking.class, "sessionIds", new ArrayList<String>());
        resetStatic(OptInFragment.class, "activity", null);
        resetStatic(PopinfoSettings.class, "dialog", null);
        resetStatic(PopinfoService.class, "wakeLock", null);
        resetStatic(LocationFinder.class, "wakeLock", null);
        resetStatic(WifiScanManager.class, "wifiLock", null);
        ((Map<?, ?>) field(AlarmUtils.class, "lastTriggerTimes").get(null)).clear();
        // SessionLifecycleCallbacks keeps one instance, so lastActivityName is reset on that
        // object rather than as a static.
        Object sessions = field(SessionLifecycleCallbacks.class, "instance").get(null);
        field(SessionLifecycleCallbacks.class, "lastActivityName").set(sessions, null);
        // Replaces the dispatcher's callback with a recorder, so the SDK's callbacks land in the
        // callbacks list.
        resetStatic(CallbackDispatcher.class, "callback", new RecordingCallback(callbacks));
    }

    /** Starts the SDK the way the app does and runs the service intents it sends. */
    protected void startSdk() {
        Popinfo.start(app);
        // Executes the service intents Popinfo.start queued, so the start's effects are in place
        // when this returns.
        runServices();
    }

    /** The user's answers to the opt-in: push and location agreed and allowed. */
    protected void agree() {
        PopinfoPrefs.putBoolean(app, "popinfo_agreement_push", true);
        PopinfoPrefs.putBoolean(app, "popinfo_agreement_location", true);
        PopinfoPrefs.putBoolean(app, "popinfo_agreement_analytics", true);
        PopinfoPrefs.putBoolean(app, "popinfo_location_enabled", true);
    }

    /** The device: location permission granted, location, Wi-Fi and Bluetooth switched on. */
    protected void locationOn() {
        // GPS and network providers are both enabled, since LocationTest feeds fixes through each
        // of them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A device that agreed, got its popinfo ID and registered its token. */
    protected String registeredDevice() {
        // The agreement is stored before start, so the start runs with the answers already given.
        // Returns the stored ID, or null if none was stored.
        agree();
        startSdk();
        return PopinfoPrefs.getStringOrNull(app, "popinfo_id");
    }

    protected void runServices() {
        AppHost.runServices();
    }

    protected void runAction(String action) {
        // Sends the action as a service intent, then runs it and any service work it queues.
        SdkUtils.startServiceAction(app, action);
        runServices();
    }

    /** Names of the tracked events that are stored, oldest first. */
    protected List<String> events() {
        List<String> names = new ArrayList<>();
        // Reads the SDK's events table directly. Ordering by id gives the order the events were
        // inserted.
        Cursor c = PopinfoDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT name FROM events ORDER BY id", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        // The cursor is closed here because the helper's database stays open for the whole test.
        c.close();
        return names;
    }

    /** Names of the events the server received, plain and in sessions, in the order sent. */
    protected List<String> sentEvents() throws Exception {
        List<String> names = new ArrayList<>();
        // Within each log, plain events come before session events, so the result is ordered by
        // log, then plain events, then sessions.
        for (JSONObject log : server.received("event/log")) {
            JSONArray events = log.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                names.add(events.getJSONObject(i).getString("name"));
            }
            JSONArray sessions = log.getJSONArray("sessions");
            for (int i = 0; i < sessions.length(); i++) {
                for (int j = 0; j < sessions.getJSONArray(i).length(); j++) {
                    names.add(sessions.getJSONArray(i).getJSONObject(j).getString("name"));
                }
            }
        }
        return names;
    }

    /** The actions of the alarms that are set, each with the elapsed time it fires at. */
    protected Map<String, Long> alarms() {
        Map<String, Long> alarms = new HashMap<>();
        // Keyed by action, so two alarms with the same action would keep only the last one listed.
        // triggerAtTime is compared with SystemClock.elapsedRealtime in the tests.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.triggerAtTime);
        }
        return alarms;
    }

    /** The manifest's meta-data as the SDK read it, for a test to change. */
    protected Bundle metaData() throws Exception {
        // The result is unused: the call is made for its effect on the cached Bundle, which is
        // read back next. Values put into that Bundle are what the SDK then reads, as
        // EventTrackingTest relies on.
        MetaDataReader.hasMetaData(app, "POPINFO_APP_ID");
        return (Bundle) field(MetaDataReader.class, "metaData").get(null);
    }

    /** Waits for work on other threads, letting the main thread run meanwhile. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Uses real wall-clock time, not the shadowed SystemClock, so the 20-second limit runs out
        // even while the looper's clock stands still.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Each pass runs posted main-thread work, since the awaited result may be delivered
            // there, then sleeps 50 ms to let other threads progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    protected static void resetStatic(Class<?> type, String name, Object value) throws Exception {
        // An old SQLiteOpenHelper is closed before it is dropped, so its database does not stay
        // open into the next test.
        Object old = field(type, name).get(null);
        if (old instanceof SQLiteOpenHelper) {
            ((SQLiteOpenHelper) old).close();
        }
        field(type, name).set(null, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class, private ones included.
        // setAccessible lets the test read and write them.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The app's callback class (POPINFO_CALLBACK_CLASS), recording each call. */
    public static class RecordingCallback extends PopinfoBaseCallback {
        /**
         * The same list as the base class's callbacks field.
         */
        private final List<String> calls;

        RecordingCallback(List<String> calls) {
            this.calls = calls;
        }

        @Override
        public void onGotPopinfoId(Context context, String popinfoId) {
            calls.add("onGotPopinfoId " + popinfoId);
        }

        @Override
        public void onTokenRegistered(Context context, String popinfoId) {
            calls.add("onTokenRegistered " + popinfoId);
        }

        @Override
        public void onReceivedPushMessage(Context context, Intent intent) {
            calls.add("onReceivedPushMessage " + intent.getStringExtra("id"));
        }

        @Override
        public void onUpdateLocation(Context context, Location location) {
            // Records only latitude and longitude, giving strings such as "onUpdateLocation
            // 35.681236,139.767125".
            calls.add("onUpdateLocation " + location.getLatitude() + "," + location.getLongitude());
        }

        @Override
        public void onOptInStarted(Context context) {
            calls.add("onOptInStarted");
        }

        @Override
        public void onOptInEnded(Context context, boolean enablePush, boolean enableLocation) {
            calls.add("onOptInEnded " + enablePush + " " + enableLocation);
        }

        @Override
        public void onFindIBeaconDeviceIn(Context context, String uuid, int rssi, int major, int minor) {
            // rssi is left out of the recorded string.
            calls.add("onFindIBeaconDeviceIn " + uuid + " " + major + " " + minor);
        }
    }
}
