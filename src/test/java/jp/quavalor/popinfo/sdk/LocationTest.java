/*
 * Checks location reporting end to end. The location alarm uploads a cached or newly found fix,
 * ignores a repeat within a minute and sets its next alarm. A synchronize request from another app
 * is acted on only when the sender, age and hash pass. The status check sends only what changed,
 * and the location finder's own rules are tested directly. Fixes are built with fix and fed
 * through the shadow location manager, and work on other threads is waited for with await.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.scan.LocationFinder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class LocationTest extends PopinfoTestBase {

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The fix's wall-clock time is set ageMillis in the past, so 0 gives a fresh fix and 10 * 60 *
     * 1000 gives one ten minutes old.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy, long ageMillis) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    /**
     * Counts the location uploads the server has received. Tests wait on this count because the
     * upload finishes on another thread.
     */
    private int upserts() {
        return server.received("location/upsert").size();
    }

    @Test
    public void locationAlarmReportsCachedFixAndSetsNextAlarm() throws Exception {
        registeredDevice();
        locationOn();
        // A GPS fix 10 seconds old and accurate to 12 m, which the alarm reports without waiting
        // for a new one.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 35.681236, 139.767125, 12f, 10000));
        long now = SystemClock.elapsedRealtime();

        runAction(PopinfoService.LOCATION_ALARM);
        await(() -> upserts() == 1);

        JSONObject sent = server.received("location/upsert").get(0);
        assertEquals(35.681236, sent.getDouble("latitude"), 1e-9);
        assertEquals(139.767125, sent.getDouble("longitude"), 1e-9);
        assertEquals(12.0, sent.getDouble("accuracy"), 1e-9);
        await(() -> callbacks.contains("onUpdateLocation 35.681236,139.767125"));
        // The last location is stored as latitude, longitude and accuracy joined by commas.
        assertEquals("35.681236,139.767125,12.0", PopinfoPrefs.getStringOrNull(app, "popinfo_last_location"));
        // The next location alarm is set five minutes (300,000 ms) after the run, allowing up to 5
        // seconds more.
        long next = alarms().get(PopinfoService.LOCATION_ALARM) - now;
        assertTrue(next > 5 * 60 * 1000 && next <= 5 * 60 * 1000 + 5000);

        // a second alarm within a minute is ignored; after it, one goes through again
        runAction(PopinfoService.LOCATION_ALARM);
        // Gives the ignored run time to upload if it were going to, so a stray upload would show
        // in the counts below.
        Thread.sleep(500);
        // Moves the clock on 61 seconds, past the one-minute window, so the next alarm is acted
        // on.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        runAction(PopinfoService.LOCATION_ALARM);
        await(() -> upserts() == 2);
        // Waits again to show that no third upload arrives.
        Thread.sleep(500);
        assertEquals(2, upserts());
    }

    @Test
    public void locationAlarmWaitsForNewFix() throws Exception {
        registeredDevice();
        locationOn();

        runAction(PopinfoService.LOCATION_ALARM);
        // With no cached fix, the alarm starts GPS updates. The test waits until a listener is
        // registered, so the simulated fix has somewhere to go.
        await(() -> !shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // A fresh fix accurate to 8 m, which the waiting finder reports.
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 34.702485, 135.495951, 8f, 0));

        await(() -> upserts() == 1);
        assertEquals(34.702485, server.received("location/upsert").get(0).getDouble("latitude"), 1e-9);
    }

    @Test
    public void locationAlarmWithLocationDisabledIsCancelled() {
        registeredDevice();
        locationOn();
        // An alarm set one minute ahead, which the run must cancel once location is switched off
        // in the preferences.
        AlarmUtils.setAlarm(app, SystemClock.elapsedRealtime() + 60000, PopinfoService.LOCATION_ALARM);
        PopinfoPrefs.putBoolean(app, "popinfo_location_enabled", false);

        runAction(PopinfoService.LOCATION_ALARM);

        assertFalse(alarms().containsKey(PopinfoService.LOCATION_ALARM));
    }

    /** Another app's request, sent to the service that the action alone resolves to. */
    private void synchronize(String senderPackage, long time, String hash, String flag) {
        // The intent names only an action, so the package manager resolves which service handles
        // it. The intent is then made explicit with that service's package and class name.
        Intent intent = new Intent("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE");
        ServiceInfo service = app.getPackageManager().resolveService(intent, 0).serviceInfo;
        // The flag extra names the outcome being reported, location_received or location_timeout
        // in these tests. The package, time and hash identify the sender and vouch for it.
        app.startService(intent.setClassName(service.packageName, service.name).putExtra("package", senderPackage)
                .putExtra("time", time).putExtra("hash", hash).putExtra(flag, true));
        runServices();
    }

    @Test
    public void synchronizeFromAnotherAppUsesCachedFixOrSetsNextAlarm() throws Exception {
        registeredDevice();
        locationOn();
        // a fix another app just got: too coarse for a scan of our own, fine for a cached-only one
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 43.068661, 141.350755, 900f, 1000));
        // The request time is elapsed-realtime based, and the hash is built from the sender
        // package and that time, matching what the receiving side checks.
        long time = SystemClock.elapsedRealtime();
        String hash = SdkUtils.buildDeviceHash(app, "jp.example.other", time);

        // A received report from another app makes this app upload the cached 900 m fix.
        synchronize("jp.example.other", time, hash, "location_received");
        await(() -> upserts() == 1);
        assertEquals(43.068661, server.received("location/upsert").get(0).getDouble("latitude"), 1e-9);

        // Cleared first, so the assertion below shows that the timeout report itself sets the
        // location alarm.
        AlarmUtils.cancelAlarm(app, PopinfoService.LOCATION_ALARM);
        synchronize("jp.example.other", time, hash, "location_timeout");
        assertTrue(alarms().containsKey(PopinfoService.LOCATION_ALARM));
    }

    @Test
    public void synchronizeFromItselfExpiredOrWithWrongHashIsIgnored() {
        registeredDevice();
        locationOn();
        long time = SystemClock.elapsedRealtime();
        // Six seconds pass, so a request stamped with the earlier time is six seconds old, old
        // enough to be refused.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        long now = SystemClock.elapsedRealtime();
        String own = app.getPackageName();

        // Three requests that must each be ignored: one from this app's own package, one six
        // seconds old and one whose hash does not match. None of them sets the location alarm.
        synchronize(own, now, SdkUtils.buildDeviceHash(app, own, now), "location_timeout");
        synchronize("jp.example.other", time, SdkUtils.buildDeviceHash(app, "jp.example.other", time),
                "location_timeout");
        synchronize("jp.example.other", now, "0123", "location_timeout");

        assertFalse(alarms().containsKey(PopinfoService.LOCATION_ALARM));
    }

    @Test
    public void checkUpdateStatusSendsWhatChanged() throws Exception {
        registeredDevice();
        locationOn();
        // Counts the updates already sent, such as while registering, so only this check's update
        // is compared.
        int sent = server.received("users/update").size();

        runAction(PopinfoService.ACTION_CHECK_UPDATE_STATUS);

        assertTrue(events().contains("_update.status"));
        List<JSONObject> updates = server.received("users/update");
        assertEquals(sent + 1, updates.size());
        // Location was switched on, so the update carries location_enabled as true.
        assertTrue(updates.get(sent).getBoolean("location_enabled"));
        // A second check with nothing changed sends no further update.
        runAction(PopinfoService.ACTION_CHECK_UPDATE_STATUS);
        assertEquals(sent + 1, server.received("users/update").size());
    }

    /** LocationFinder's own rules: cache age and accuracy, cached-only, accuracy while GPS runs, timeout. */
    @Test
    public void finderRules() {
        // No registered device is needed. The finder is driven directly with a callback that
        // records provider, accuracy and whether each result is final.
        locationOn();
        final List<String> results = new ArrayList<>();
        LocationFinder.LocationCallback callback = new LocationFinder.LocationCallback() {
            @Override
            public void onReceiveLocation(LocationFinder finder, Location location, boolean complete) {
                results.add(location.getProvider() + " " + location.getAccuracy() + " " + complete);
            }

            @Override
            public void onTimeout(LocationFinder finder) {
                results.add("timeout");
            }
        };
        // The cache holds a GPS fix 10 minutes old at 5 m and a network fix 1 second old at 300 m.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 35, 139, 5f, 10 * 60 * 1000));
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 35, 139, 300f, 1000));

        // a stale GPS fix and a coarse network fix are not used ...
        LocationFinder cachedOnly = LocationFinder.create(app, callback);
        // A cached-only request answers at once from the cache and marks the result complete.
        cachedOnly.setUseGps(true);
        cachedOnly.setCachedOnly(true);
        assertTrue(cachedOnly.requestLocation());
        // ... except the coarse one when only the cache may be used
        assertEquals("network 300.0 true", results.remove(0));

        // A finder with default settings finds no usable cached fix, so it reports nothing yet and
        // waits for new fixes.
        LocationFinder finder = LocationFinder.create(app, callback);
        assertTrue(finder.requestLocation());
        assertTrue(results.isEmpty());
        // while GPS runs, a coarse network fix is kept but not final; at the timeout it is taken
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 35, 139, 250f, 0));
        // Lets the update reach the finder. The 250 m network fix arrives while GPS still runs, so
        // it is passed on as not complete.
        ShadowLooper.idleMainLooper();
        assertEquals("network 250.0 false", results.remove(0));
        // After 15 seconds the timeout has passed, and the kept 250 m fix is delivered as final
        // instead of a timeout.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("network 250.0 true", results.remove(0));

        // nothing at all: the timeout
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        // The network cache is emptied and network use is turned off, leaving only the stale GPS
        // fix. Nothing is reported, and the finder times out.
        LocationFinder nothing = LocationFinder.create(app, callback);
        nothing.setUseNetwork(false);
        assertTrue(nothing.requestLocation());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("timeout", results.remove(0));
    }
}
