/*
 * Asks for a trigger-list refresh by starting the SDK service with the TRIGGER_LIST action. It
 * does so only when Wi-Fi or Bluetooth scanning is enabled and the stored popinfo_enabled
 * preference is true; otherwise nothing happens.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;

import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;

public final class TriggerListUpdater {
    public static void updateTriggerList(Context context) {
        PLog.d("updateTriggerList()");

        boolean isScanEnabled = WifiScanManager.isWifiScanEnabled(context) ||
                        BluetoothManager.isBluetoothScanEnabled(context);
        boolean triggerEnabled = PopinfoPrefs.getBoolean(context, "popinfo_enabled");
        if (isScanEnabled && triggerEnabled) {
            SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.TRIGGER_LIST");
        }
    }
}
