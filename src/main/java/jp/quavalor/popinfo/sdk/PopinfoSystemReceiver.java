/*
 * Turns two system broadcasts into PopinfoService actions and starts the service with them: Wi-Fi
 * scan results available and Bluetooth adapter state changed. Any other action returns before a
 * service intent is sent.
 */
package jp.quavalor.popinfo.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * システムの Wi-Fi スキャン結果と Bluetooth の状態変化を PopinfoService へ渡す。
 */
public final class PopinfoSystemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, PopinfoService.class);
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            service.setAction(PopinfoService.ACTION_WIFI_SCAN_RESULTS);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            service.setAction(PopinfoService.ACTION_BLUETOOTH_STATE_CHANGED);
            // The broadcast extras, including the new adapter state, are copied so the service can
            // read them. The Wi-Fi case forwards no extras.
            service.putExtras(intent);
        } else {
            return;
        }
        context.startService(service);
    }
}
