/*
 * Decides whether beacon scanning may run and, when the scan alarm fires, starts it. A BLU300 scan
 * runs on a HandlerThread and stops itself after five seconds; an iBeacon LE scan runs on a worker
 * thread. The scan interval is read from preferences, falls back to a string resource, and must
 * lie between 5 and 60 seconds. Setting a new interval stores it and reschedules the alarm.
 * Beacons that are found are matched against triggers, uploaded and recorded as stays.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.sdk.storage.StayTracker;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.events.AlarmScheduler;
import jp.quavalor.popinfo.sdk.events.PopinfoRegistrar;

public final class BluetoothManager {

    public static long getScanInterval(Context context) {
        PLog.d("<BLT_DBG> getBluetoothScanInterval()");
        // The 10 000 ms default is kept when the stored and resource values are missing,
        // unparsable or out of range.
        long scanInterval = 10000; // default
        try {
            String intervalValue = PopinfoPrefs.getStringOrNull(context,  "popinfo_bluetooth_scan_interval");
            if (TextUtils.isEmpty(intervalValue)) {
                intervalValue = SdkUtils.getStringResource(context, "popinfo_bluetooth_scan_interval");
            }

            // Integer.valueOf throws NumberFormatException for null or non-numeric text, which is
            // caught below. For example, "15" passes and becomes 15 * 1000 = 15 000 ms, while "3"
            // fails the range check and the default stays.
            if (isValidScanInterval(Integer.valueOf(intervalValue))) {
                scanInterval = Long.valueOf(intervalValue) * 1000L;
            }
        } catch (Resources.NotFoundException e) {
            PLog.e(e);
        } catch (NumberFormatException e) {
            PLog.e(e);
        }

        PLog.i("<BLT_DBG> getBluetoothScanInterval: " + scanInterval + " sec");

        return scanInterval;
    }

    /**
     * An out-of-range value returns false and leaves the stored value and the alarm untouched.
     * Otherwise the value is stored as a string, which getScanInterval reads back, and the alarm
     * is cancelled and set again so the new interval applies.
     */
    public static boolean setScanInterval(Context context, int scanIntervalSec) {
        if (!isValidScanInterval(scanIntervalSec)) {
            return false;
        }

        PopinfoPrefs.putString(context, "popinfo_bluetooth_scan_interval", String.valueOf(scanIntervalSec));
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
        AlarmScheduler.setBluetoothScanAlarm(context);

        return true;
    }

    private static boolean isValidScanInterval(int scanInterval) {
        // Both bounds are inclusive: 5 and 60 are accepted, while 4 and 61 are rejected.
        if (scanInterval < 5 || scanInterval > 60) {
            String errorDetails = "popinto Bluetooth's scan interval value is invalid (" + scanInterval + "). Please set between 5 and 60.";
            PLog.e(errorDetails);
            return false;
        }
        return true;
    }

    public static boolean isBluetoothScanEnabled(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Every condition must hold. The null check on the adapter comes before isEnabled, and &&
        // short-circuits, so devices without Bluetooth return false instead of failing.
        return PopinfoRegistrar.hasPopinfoId(context) &&
                isBluetoothLocationEnabled(context) &&
                bluetoothAdapter != null &&
                bluetoothAdapter.isEnabled() &&
                SdkUtils.hasLocationPermission(context) &&
                SdkUtils.isLocationEnabled(context);
    }

    public static boolean isBluetoothLocationEnabled(Context context) {
        return MetaDataReader.usesBeacon(context) &&
                PopinfoPrefs.getBoolean(context, "popinfo_location_enabled") &&
                LocationChecker.isProviderModeEnabled(context, "bluetooth");
    }

    public static void scheduleBluetoothScan(final Context context) {
        PLog.d("<BLT_DBG> PBluetoothManager.BluetoothScanAlarm()");

        // delete old results
        float interval = BluetoothManager.getScanInterval(context);
        // Stays older than one and a half scan intervals are removed, for example 15 000 ms for a
        // 10 000 ms interval. This happens even when scanning turns out to be disabled below.
        long activeMillis = (long) (interval * 1.5f);
        StayTracker.deleteStaleStays(context, "bluetooth", activeMillis);

        if (!BluetoothManager.isBluetoothScanEnabled(context)) {
            PLog.d("<BLT_DBG> BluetoothScanAlarm Cancelled");
            // Cancelling the alarm stops the periodic calls until something schedules the alarm
            // again.
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
            return;
        }

        if (MetaDataReader.usesBlu300(context)) {
            if (!MetaDataReader.hasMetaData(context, "POPINFO_BLU300_DECRYPT_KEY")) {
                PLog.ee("Meta-data POPINFO_BLU300_DECRYPT_KEY is not defined in the manifest");
            } else {
                PLog.d("<BLT_DBG> BLU300 scan start");

                HandlerThread handlerThread = new HandlerThread("popinfo");
                handlerThread.start();
                final Context appContext = context.getApplicationContext();

                final String decryptKey = MetaDataReader.getMetaString(context, "POPINFO_BLU300_DECRYPT_KEY");
                final BluetoothScanner scanner = new BluetoothScanner(appContext, decryptKey);
                Handler scannerHandler = new Blu300ScanHandler(handlerThread.getLooper(), appContext, scanner);
                // The handler is given to the scanner before startSearch. Message 2, sent later to
                // the same handler, quits the looper and releases the scanner.
                scanner.setHandler(scannerHandler);
                scanner.startSearch();

                // stop the BLU300 scan after 5 seconds
                Message msg = new Message();
                msg.what = 2;
                // After 5 000 ms, message 2 ends the BLU300 scan and stops the HandlerThread's
                // looper.
                scannerHandler.sendMessageDelayed(msg, 5 * 1000);
            }
        }

        if (MetaDataReader.usesIBeacon(context)) {
            // Below API 18 (Android 4.3) the method returns here. Because this is the last block,
            // nothing else is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                PLog.e("<BLT_DBG> iBeaconScan does support Android 4.3 or higher");
                return;
            }

            PLog.d("<BLT_DBG> iBeacon scan start");
            Context appContext = context.getApplicationContext();
            // When BLU300 is also in use, IBeaconScanTask first waits for the BLU300 scan to end.
            new Thread(new IBeaconScanTask(appContext)).start();
        }
    }

    /**
     * Handles each LE advertisement seen during a scan. A record that parses as an iBeacon is
     * matched against triggers for upload and recorded as a stay. A new instance is made for each
     * scan, so the list of seen addresses starts empty every time.
     */
    static final class IBeaconScanCallback implements BluetoothAdapter.LeScanCallback {
        private Context context;
        private List<String> foundAddresses = new ArrayList();

        public IBeaconScanCallback(Context context) {
            this.context = context;
        }

        @Override
        public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String address = device.getAddress();
            // The address is added before parsing. Repeated advertisements from one device are
            // therefore ignored, even when its first record did not parse as an iBeacon.
            if (foundAddresses.contains(address)) {
                return;
            }
            foundAddresses.add(address);
            IBeacon iBeacon = IBeacon.parse(rssi, scanRecord);
            if (iBeacon != null) {
                if (PopinfoPrefs.getBoolean(context, "popinfo_enabled") &&
                        PopinfoPrefs.isRegistered(context)) {
                    HashMap<Integer, TriggerInfo> results = iBeacon.findMatchingTriggers(context);
                    if (results.size() > 0) {
                        new Thread(new UploadTask(context, results)).start();
                    }
                }

                if (MetaDataReader.usesAnalytics(context)) {
                    StayTracker.recordStay(context, iBeacon);
                }
            }
        }
    }
}
