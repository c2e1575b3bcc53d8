/*
 * Runs a settings change on the server, then stores the result locally and refreshes dependent
 * state. doInBackground rebuilds each requested flag from current device conditions, keeps only
 * the flags that differ from the status built by PopinfoRegistrar, and sends them in one
 * UsersUpdateApiRequest. onPostExecute closes the progress dialog PopinfoSettings put in its
 * static field and, on success, writes the preference, logs an "_update.status" event, may refresh
 * the trigger list, calls PopinfoInitializer.checkStatus and answers true. On failure it shows
 * dialog type 10 and answers false without writing the preference.
 */
package jp.quavalor.popinfo.sdk.events;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.KeyValuePair;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.api.UsersUpdateApiRequest;
import jp.quavalor.popinfo.sdk.scan.TriggerListUpdater;
import jp.quavalor.popinfo.sdk.scan.WifiScanManager;
import jp.quavalor.popinfo.sdk.storage.EventTracking;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsUpdateTask extends AsyncCallbackTask {

    private final Context context;
    /**
     * Raw list of KeyValuePair requests, each cast back when read; keys are push_enabled,
     * location_enabled, wifi_enabled or bluetooth_enabled.
     */
    private final List items;
    private final PopinfoAsyncCallback resultCallback;

    private final String key;
    /**
     * Value written under key on success: a String for popinfo_location_mode, otherwise a Boolean.
     */
    private final Object value;

    SettingsUpdateTask(PopinfoAsyncCallback callback, Context context, List items,
                       PopinfoAsyncCallback resultCallback, String key, Object value) {
        super(callback);
        this.context = context;
        this.items = items;
        this.resultCallback = resultCallback;
        this.key = key;
        this.value = value;
    }

    /**
     * Null until buildChanges runs; holds only the flags actually sent, for the event logged in
     * onPostExecute.
     */
    private List<KeyValuePair> savedList;

    @Override
    protected Object doInBackground(Object... params) {
        return buildChanges();
    }

    /**
     * Returns true when the send succeeds or when nothing needs sending; false only on IOException
     * or JSONException, and onPostExecute relies on this Boolean.
     */
    private Boolean buildChanges() {
        try {
            String oldSendValue = PopinfoPrefs.getStringOrNull(context,
                    "popinfo_old_send_value");
            List<KeyValuePair> changes = new ArrayList<>();
            JSONObject status = PopinfoRegistrar.buildStatusJson(context, oldSendValue);
            for (Object item : items) {
                KeyValuePair kv = (KeyValuePair) item;
                // push_enabled is sent as requested, with no comparison against the current
                // status.
                if (kv.first.equals("push_enabled")) {
                    changes.add(new KeyValuePair("push_enabled", kv.second));
                    continue;
                } else if (kv.first.equals("location_enabled")) {
                    boolean value = (Boolean) kv.second;
                    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // The request only allows location; it is effective only with a popinfo id,
                    // declared gps use, a LocationManager, location permission and GPS or network
                    // provider on. Example: a request of true with both providers off gives false,
                    // and if the status already says false nothing is sent.
                    boolean flag = PopinfoRegistrar.hasPopinfoId(context)
                            && MetaDataReader.usesGps(context) && value
                            && manager != null
                            && SdkUtils.hasLocationPermission(context)
                            && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
                    boolean changed = PopinfoRegistrar.isStatusChanged(status, "location_enabled", flag);
                    if (changed) {
                        changes.add(new KeyValuePair("location_enabled", flag));
                    }
                } else if (kv.first.equals("wifi_enabled")) {
                    // The effective wifi value comes from WifiScanManager.isWifiScanAllowed given
                    // the requested value.
                    boolean isScanAllowed = WifiScanManager.isWifiScanAllowed(context, (Boolean) kv.second);
                    boolean changed = PopinfoRegistrar.isStatusChanged(status, "wifi_enabled", isScanAllowed);
                    if (changed) {
                        changes.add(new KeyValuePair("wifi_enabled", isScanAllowed));
                    }
                } else if (kv.first.equals("bluetooth_enabled")) {
                    boolean value = (Boolean) kv.second;
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // Bluetooth counts as on only with an id, declared beacon use, an enabled
                    // default adapter, location permission and location turned on.
                    boolean flag = PopinfoRegistrar.hasPopinfoId(context)
                            && MetaDataReader.usesBeacon(context) && value
                            && adapter != null && adapter.isEnabled()
                            && SdkUtils.hasLocationPermission(context)
                            && SdkUtils.isLocationEnabled(context);
                    boolean changed = PopinfoRegistrar.isStatusChanged(status, "bluetooth_enabled", flag);
                    if (changed) {
                        changes.add(new KeyValuePair("bluetooth_enabled", flag));
                    }
                }
            }
            savedList = changes;
            // With no differing flag no request is made, but the task still reports success so the
            // preference is still written.
            if (savedList.size() > 0) {
                UsersUpdateApiRequest request = new UsersUpdateApiRequest(this.context, savedList, true);
                request.fetch();
            }
            return true;
        } catch (IOException | JSONException e) {
            PLog.e(e);
            return false;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {

        boolean success = (Boolean) result;
        // The shared dialog is closed and cleared before either branch, so the next sendSettings
        // starts with an empty field.
        if (PopinfoSettings.dialog != null && PopinfoSettings.dialog.isShowing()) {
            PopinfoSettings.dialog.dismiss();
        }
        PopinfoSettings.dialog = null;
        if (success) {
            if (key.equals("popinfo_location_mode")) {
                PopinfoPrefs.putString(this.context, key, (String) value);
            } else {
                PopinfoPrefs.putBoolean(this.context, key, (Boolean) value);
            }
            List<PopinfoEventItem> eventItems = new ArrayList<>();
            if (savedList != null) {
                for (KeyValuePair kv : savedList) {
                    // Event item keys are the flag names in camel case, e.g. location_enabled
                    // becomes locationEnabled, with values as "true" or "false".
                    String rawKey = kv.first.replace("_enabled", "Enabled");
                    eventItems.add(new PopinfoEventItem(rawKey, kv.second.toString()));
                }
            }
            if (eventItems.size() > 0) {
                EventTracking.addEventWithItems(this.context,
                        "_update.status",
                        eventItems);
            }
            // location_enabled requests are excluded here; the trigger list is refreshed at most
            // once, when any push, wifi or bluetooth request asked for true.
            for (Object item : items) {
                KeyValuePair kv = (KeyValuePair) item;
                if (kv.first.equals("push_enabled")
                        || kv.first.equals("wifi_enabled")
                        || kv.first.equals("bluetooth_enabled")) {
                    if ((boolean) kv.second) {
                        TriggerListUpdater.updateTriggerList(this.context);
                        break;
                    }
                }
            }
            PopinfoInitializer.checkStatus(this.context);
            resultCallback.onResponse(true);
        } else {
            // On failure the preference is left as it was and dialog type 10 is shown; from an
            // Activity it becomes the new shared dialog.
            PopinfoSettings.showDialog(this.context, 10, true);
            resultCallback.onResponse(false);
        }
    }

}
