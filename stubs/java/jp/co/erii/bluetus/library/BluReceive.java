/*
 * Stand-in for the BLUETUS library's BluReceive (the BLU300 beacon receiver), a device
 * library that can't be had here. It listens with the Bluetooth adapter's LE scan, hands
 * each device it sees on to discoveredMsg() as a message whose [3] is the RSSI and [11]
 * the device id, and calls searchStop() when the search time is over.
 */
package jp.co.erii.bluetus.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BluReceive {
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String[] message = new String[12];
            message[3] = String.valueOf(rssi);
            message[11] = device.getAddress();
            discoveredMsg(message);
        }
    };

    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            adapter.stopLeScan(scanCallback);
            searchStop();
        }
    };

    /**
     * @param context context
     * @param ownerId the owner code of the beacons (the real library decrypts with it)
     */
    public BluReceive(Context context, String ownerId) {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Starts searching.
     * @param searchSeconds how long the search runs
     * @param intervalSeconds how often the real library repeats a search; one search here
     */
    public void searchStart(int searchSeconds, int intervalSeconds) {
        adapter.startLeScan(scanCallback);
        handler.postDelayed(stopTask, searchSeconds * 1000L);
    }

    /** Stops searching and lets go of the adapter. */
    public void releaseBluReceive() {
        handler.removeCallbacks(stopTask);
        adapter.stopLeScan(scanCallback);
    }

    /** Called for each device found. */
    public void discoveredMsg(String[] message) {
    }

    /** Called when the search time is over. */
    public void searchStop() {
    }
}
