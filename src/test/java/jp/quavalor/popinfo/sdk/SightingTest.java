/*
 * Tests how the SDK turns Wi-Fi and Bluetooth sightings into trigger reports. The stub server
 * serves a trigger list and a whitelist, and the service stores them in the trigger and event
 * databases. Scans are matched against those tables, send trigger/send requests, and record in and
 * out events. Helpers build the list JSON, fake scan results and an iBeacon advertisement, and
 * sentInfoIds gathers every info_id sent. Stays are timed by the updated column of stay_list, so
 * shifting it back stands in for time passing. Bluetooth steps finish on other threads and are
 * polled with await.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.quavalor.popinfo.sdk.scan.BluetoothManager;
import jp.quavalor.popinfo.sdk.scan.TriggerDatabase;
import jp.quavalor.popinfo.sdk.storage.EventDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SightingTest extends PopinfoTestBase {
    /**
     * Shared by the iBeacon trigger, the iBeacon whitelist entry and the advertisement built by
     * iBeacon().
     */
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /**
     * Builds a watch from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException, and numeric fields such as rssi are added afterwards with
     * put.
     */
    private static JSONObject watch(String... pairs) throws Exception {
        JSONObject watch = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            watch.put(pairs[i], pairs[i + 1]);
        }
        return watch;
    }

    private static JSONObject info(int id, JSONObject watch) throws Exception {
        return new JSONObject().put("info_id", id).put("watch", new JSONArray().put(watch));
    }

    /** The operator's trigger list and whitelist, fetched by the device. */
    private void lists() throws Exception {
        // Four triggers: Wi-Fi 101 by ESSID, Wi-Fi 102 by BSSID with interval 600, iBeacon 201 and
        // BLU300 301. Each of the three whitelist entries has an rssi and a weaker rssi_out.
        server.setTriggers(new JSONArray()
                .put(info(101, watch("type", "WiFi", "essid", "KabuSmart-Shop").put("rssi", -70)))
                .put(info(102, watch("type", "WiFi", "bssid", "AA:BB:CC:DD:EE:FF").put("rssi", -60)).put("interval", 600))
                .put(info(201, watch("type", "iBeacon", "uuid", UUID, "major", "1", "minor", "2").put("rssi", -80)))
                .put(info(301, watch("type", "BLU300", "decrypt_key", "kabusmart-blu300",
                        "device_id", "00:11:22:33:44:55").put("rssi", -80))));
        server.setWhitelist(new JSONArray()
                .put(watch("type", "ESSID", "name", "KabuSmart-Shop").put("rssi", -80).put("rssi_out", -90))
                .put(watch("type", "BSSID", "name", "AA:BB:CC:DD:EE:FF").put("rssi", -80).put("rssi_out", -90))
                .put(watch("type", "iBeacon", "name", UUID).put("rssi", -90).put("rssi_out", -100)));
        // The trigger list must be stored before any scan can match.
        runAction(PopinfoService.ACTION_TRIGGER_LIST);
        runAction(PopinfoService.ACTION_WHITELIST);
    }

    private static long rows(SQLiteDatabase db, String table) {
        // queryNumEntries appends the table string to a count query, so callers can put a WHERE
        // clause inside it, as the daily-alarm test does.
        return DatabaseUtils.queryNumEntries(db, table);
    }

    private Set<Integer> sentInfoIds() throws Exception {
        // A set merges the ids from every trigger/send request, so an id sent twice counts once.
        Set<Integer> ids = new HashSet<>();
        for (JSONObject send : server.received("trigger/send")) {
            JSONArray triggers = send.getJSONArray("triggers");
            for (int i = 0; i < triggers.length(); i++) {
                ids.add(triggers.getJSONObject(i).getInt("info_id"));
            }
        }
        return ids;
    }

    @Test
    public void triggerListAndWhitelistAreStoredAndSkippedWhenUnchanged() throws Exception {
        registeredDevice();
        lists();
        SQLiteDatabase triggers = TriggerDatabase.openWritable(app);
        SQLiteDatabase events = EventDatabaseHelper.writeDatabase(app);
        // The two Wi-Fi triggers share the wifi table, the other types have their own tables, and
        // the three whitelist entries go to the event database.
        assertEquals(2, rows(triggers, "wifi"));
        assertEquals(1, rows(triggers, "ibeacon"));
        assertEquals(1, rows(triggers, "blu300"));
        assertEquals(3, rows(events, "whitelist"));

        // the same lists again: nothing is rewritten
        triggers.delete("wifi", null, null);
        events.delete("whitelist", null, null);
        // The rows were deleted by hand. Unchanged lists leave them at zero, which proves the
        // write was skipped.
        runAction(PopinfoService.ACTION_TRIGGER_LIST);
        runAction(PopinfoService.ACTION_WHITELIST);
        assertEquals(0, rows(triggers, "wifi"));
        assertEquals(0, rows(events, "whitelist"));

        server.setWhitelist(new JSONArray().put(watch("type", "BLU300", "name", "kabusmart-blu300")
                .put("rssi", -90).put("rssi_out", -100)));
        // A changed whitelist is written again and leaves only the single BLU300 row.
        runAction(PopinfoService.ACTION_WHITELIST);
        assertEquals(1, rows(events, "whitelist"));
    }

    /** Time passes: the stays were last seen that long ago. */
    private void lastSeenSecondsAgo(int seconds) {
        // updated is in milliseconds, so 20 seconds moves every stay back by 20000.
        EventDatabaseHelper.writeDatabase(app).execSQL("UPDATE stay_list SET updated = updated - " + seconds * 1000);
    }

    private static ScanResult network(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    private void wifiScan(ScanResult... results) {
        // The shadow WifiManager hands these results to the SDK when the scan action runs.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
        runAction(PopinfoService.ACTION_WIFI_SCAN);
    }

    @Test
    public void wifiScanSendsMatchingNetworksOnceAndTracksStays() throws Exception {
        registeredDevice();
        locationOn();
        lists();

        // The shop network at -50 passes 101's -70, and the BSSID in lower case still matches 102
        // at -55 against -60. Both networks are whitelisted, so two _wifi.in events follow.
        wifiScan(network("KabuSmart-Shop", "11:22:33:44:55:66", -50), network("Other", "aa:bb:cc:dd:ee:ff", -55));
        assertEquals(new HashSet<>(Arrays.asList(101, 102)), sentInfoIds());
        assertTrue(alarms().containsKey(PopinfoService.ACTION_WIFI_SCAN));
        assertEquals(2, Collections.frequency(events(), "_wifi.in"));

        // "sent" and "do_not_retry": not sent again; the stays go on
        wifiScan(network("KabuSmart-Shop", "11:22:33:44:55:66", -50), network("Other", "aa:bb:cc:dd:ee:ff", -55));
        // Still one trigger/send in total, and the in-event count stays at two.
        assertEquals(1, server.received("trigger/send").size());
        assertEquals(2, Collections.frequency(events(), "_wifi.in"));

        // 20 s later: one weaker than its rssi_out, the other gone
        lastSeenSecondsAgo(20);
        // -95 is weaker than the shop's rssi_out of -90, and the other network is absent, so both
        // stays end.
        wifiScan(network("KabuSmart-Shop", "11:22:33:44:55:66", -95));
        assertEquals(2, Collections.frequency(events(), "_wifi.out"));
    }

    private BluetoothAdapter.LeScanCallback scanCallback(String className) {
        // The prefix also matches nested or anonymous classes. Returns null when no registered
        // callback's class name starts with it.
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            if (callback.getClass().getName().startsWith(className)) {
                return callback;
            }
        }
        return null;
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with the UUID, major and minor. */
    private static byte[] iBeacon(int major, int minor) {
        // Layout: 9 header bytes, the 16-byte UUID at indices 9 to 24, then major at 25 and 26 and
        // minor at 27 and 28, both big-endian. iBeacon(1, 2) puts 0,1 and 0,2 there.
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 21};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte, so the 32 digits fill 16 bytes.
            record[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        return record;
    }

    @Test
    public void bluetoothScanSendsBlu300AndIBeaconSightings() throws Exception {
        registeredDevice();
        locationOn();
        lists();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // The BLU300 receiver scans first. The SDK's own callback appears only after that search
        // ends, so the test polls for it before feeding the iBeacon advertisement.
        runAction(PopinfoService.ACTION_BLUETOOTH_SCAN);
        // the BLU300 receiver listens at once
        scanCallback("jp.co.erii.bluetus.library.BluReceive")
                .onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, new byte[0]);
        // An empty record from trigger 301's address is fed to the receiver, and await polls until
        // 301 has been sent.
        await(() -> sentInfoIds().contains(301));

        // iBeacon listens once the BLU300 search is over
        await(() -> scanCallback(BluetoothManager.class.getName()) != null);
        // Major 1, minor 2 at -70 match trigger 201, whose threshold is -80.
        scanCallback(BluetoothManager.class.getName())
                .onLeScan(adapter.getRemoteDevice("66:55:44:33:22:11"), -70, iBeacon(1, 2));
        await(() -> sentInfoIds().contains(201));
        assertTrue(events().contains("_bluetooth.in"));
        assertTrue(callbacks.contains("onFindIBeaconDeviceIn " + UUID + " 1 2"));
        // Waiting for the callback to go makes sure the scan is over before the stays are aged.
        await(() -> scanCallback(BluetoothManager.class.getName()) == null);

        // not seen for longer than one and a half scan intervals: out
        lastSeenSecondsAgo(20);
        // 20 s is more than one and a half times the 10 s default interval, which is 15 s, so the
        // stay must end.
        runAction(PopinfoService.ACTION_BLUETOOTH_SCAN);
        assertTrue(events().contains("_bluetooth.out"));
        // Both waits let the rescan start and finish, so the test ends with no scan callback
        // registered.
        await(() -> scanCallback(BluetoothManager.class.getName()) != null);
        await(() -> scanCallback(BluetoothManager.class.getName()) == null);
    }

    @Test
    public void bluetoothScanIntervalIsFiveToSixtySeconds() {
        registeredDevice();
        locationOn();

        // 4 and 61 fall outside 5 to 60 and are refused, so the interval stays at the default
        // 10000 ms. 30 is stored as 30000 ms and sets a scan alarm.
        assertFalse(BluetoothManager.setScanInterval(app, 4));
        assertFalse(BluetoothManager.setScanInterval(app, 61));
        assertEquals(10000, BluetoothManager.getScanInterval(app));
        assertTrue(BluetoothManager.setScanInterval(app, 30));
        assertEquals(30000, BluetoothManager.getScanInterval(app));
        assertTrue(alarms().containsKey(PopinfoService.ACTION_BLUETOOTH_SCAN));
    }

    @Test
    public void bluetoothSwitchedOnFetchesTriggerListAndSetsScanAlarm() throws Exception {
        registeredDevice();
        locationOn();
        lists();
        // The iBeacon table is emptied and the server now offers only 202, so the one row found
        // after the broadcast shows the list was fetched again.
        TriggerDatabase.openWritable(app).delete("ibeacon", null, null);
        server.setTriggers(new JSONArray().put(info(202, watch("type", "iBeacon", "uuid", UUID).put("rssi", -90))));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        runServices();

        assertEquals(1, rows(TriggerDatabase.openWritable(app), "ibeacon"));
        assertTrue(alarms().keySet().containsAll(Arrays.asList(
                PopinfoService.ACTION_BLUETOOTH_SCAN, PopinfoService.ACTION_TRIGGER_LIST)));
    }

    @Test
    public void dailyAlarmTrimsSentAndExpiredDoNotRetry() {
        registeredDevice();
        SQLiteDatabase db = TriggerDatabase.openWritable(app);
        // One transaction keeps the 10003 inserts from each committing on its own.
        db.beginTransaction();
        for (int id = 1; id <= 10003; id++) {
            db.execSQL("INSERT INTO sent (info_id) VALUES (" + id + ")");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        long now = System.currentTimeMillis();
        // Row 1's last value lies an hour in the past and row 2's an hour ahead. Only row 2 is
        // expected to survive.
        db.execSQL("INSERT INTO do_not_retry VALUES (1, " + (now - 7200000) + ", " + (now - 3600000) + ")");
        db.execSQL("INSERT INTO do_not_retry VALUES (2, " + (now - 3600000) + ", " + (now + 3600000) + ")");

        runAction(PopinfoService.ACTION_DAILY_ALARM);

        // The sent table is cut to 10000 rows, and the three removed rows are the lowest ids, 1 to
        // 3.
        assertEquals(10000, rows(db, "sent"));
        assertEquals(0, rows(db, "sent WHERE info_id <= 3"));
        assertEquals(1, rows(db, "do_not_retry WHERE info_id = 2"));
        assertEquals(1, rows(db, "do_not_retry"));
        assertTrue(alarms().containsKey(PopinfoService.ACTION_DAILY_ALARM));
    }
}
