/*
 * Handles messages from a BluetoothScanner on a dedicated looper. A "what" of 1 carries a BLU300
 * reading as a String array; it is matched against stored triggers for upload and recorded as a
 * stay when analytics is configured. A "what" of 2 ends the scan by quitting this handler's looper
 * and then releasing the scanner.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

import jp.quavalor.popinfo.sdk.storage.StayTracker;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

final class Blu300ScanHandler extends Handler {
    private final Context context;
    private final BluetoothScanner scanner;

    Blu300ScanHandler(Looper looper, Context context, BluetoothScanner scanner) {
        super(looper);
        this.context = context;
        this.scanner = scanner;
    }

    @Override
    public final void handleMessage(Message msg) {
        Blu300Beacon blu300Beacon;
        switch (msg.what) {
            case 1:
                blu300Beacon = new Blu300Beacon(context, (String[])msg.obj);
                if (PopinfoPrefs.getBoolean(context, "popinfo_enabled") &&
                        PopinfoPrefs.isRegistered(context)) {
                    HashMap results = blu300Beacon.findMatchingTriggers(context);
                    if (results.size() > 0) {
                        // UploadTask runs on its own thread, so this looper stays free to handle
                        // further scanner messages.
                        new Thread(new UploadTask(context, results)).start();
                    }
                }
                if (MetaDataReader.usesAnalytics(context)) {
                    StayTracker.recordStay(context, blu300Beacon);
                }
                PLog.d("Notice BLUETUS infomation.");
                break;
            case 2:
                // Once the looper quits, any messages still queued are dropped. The scanner is
                // released only after the quit request.
                Looper.myLooper().quit();
                scanner.release();
                PLog.d("Notice BLUETUS searchStop().");
                break;
        }
    }
}
