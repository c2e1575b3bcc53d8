/*
 * Runs one iBeacon scan window on a worker thread. When BLU300 is also in use, it first sleeps six
 * seconds so the five-second BLU300 scan can finish. It then starts an LE scan with a new
 * IBeaconScanCallback, lets it run for three seconds, and stops it with that same callback.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;

final class IBeaconScanTask implements Runnable {
    private final Context context;

    IBeaconScanTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        if (MetaDataReader.usesBlu300(context)) {
            // Wait 6 seconds while a BLU300 scan is running as well
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the scan still goes ahead.
                PLog.e(e);
            }
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scanForDevices(bluetoothAdapter);

        // Let the scan run for 3 seconds
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            PLog.e(e);
        }
        // stopLeScan must receive the same callback instance that startLeScan was given, which is
        // why scanForDevices stores it in a field.
        bluetoothAdapter.stopLeScan(scanCallback);
        PLog.d("<BLT_DBG> iBeacon scan stop");
    }

    private void scanForDevices(BluetoothAdapter bluetoothAdapter) {
        scanCallback = new BluetoothManager.IBeaconScanCallback(context);
        bluetoothAdapter.startLeScan(scanCallback);
    }

    private BluetoothAdapter.LeScanCallback scanCallback;
}
