/*
 * Changes the SDK's push and location settings, stores them in preferences and shares one progress
 * dialog with SettingsUpdateTask. The location setters turn their input into a mode string or flag
 * and call applyLocationChange, which checks consent and registration, compares old and new
 * LocationState, and either stores the value at once or calls sendSettings. sendSettings shows a
 * progress dialog kept in the static dialog field and starts a SettingsUpdateTask, which sends the
 * changes, writes the preference on success and dismisses that dialog. Message count and info
 * interval are plain preference reads and writes with numeric fallbacks.
 */
package jp.quavalor.popinfo.sdk.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.KeyValuePair;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;

public final class PopinfoSettings {

    /**
     * Set only by showDialog with showProgress true; SettingsUpdateTask.onPostExecute dismisses it
     * and sets it to null.
     */
    static AlertDialog dialog;

    public static void setLocationModes(Context context, boolean gps, boolean network, boolean wifi, boolean beacon,
                                        PopinfoAsyncCallback<Boolean> callback) {
        String oldValue = PopinfoPrefs.getStringOrNull(context, "popinfo_location_mode");
        List<KeyValuePair> list = new ArrayList<>();
        // Only sources the app declares are included, and gps and network both depend on usesGps.
        if (MetaDataReader.usesGps(context)) {
            list.add(new KeyValuePair("gps", gps));
            list.add(new KeyValuePair("network", network));
        }
        if (MetaDataReader.usesWifi(context)) {
            list.add(new KeyValuePair("wifi", wifi));
        }
        if (MetaDataReader.usesBeacon(context)) {
            list.add(new KeyValuePair("bluetooth", beacon));
        }
        String newValue;
        // With no declared source the mode is "||", which LocationState reads as every source off.
        if (list.size() == 0) {
            newValue = "||";
        } else {
            boolean allTrue = true;
            List<String> onList = new ArrayList<>();
            for (KeyValuePair item : list) {
                if ((Boolean) item.second) {
                    onList.add(item.first);
                } else {
                    allTrue = false;
                }
            }
            // Example: gps, wifi and beacon all declared with gps=true, network=false, wifi=true,
            // beacon=false gives "|gps|wifi|"; if every listed value is true the mode is "all". A
            // non-empty list with every value false also gives "||".
            newValue = allTrue ? "all" : '|' + TextUtils.join("|", onList) + '|';
        }
        applyLocationChange(context, "popinfo_location_mode", newValue, oldValue, newValue, callback);
    }

    private static void applyLocationChange(Context context, String prefKey, Object newValue,
                                            String oldLocationMode, String newLocationMode, PopinfoAsyncCallback<Boolean> callback) {
        // Consent is checked before registration, so an unregistered user without consent sees
        // only dialog type 14. Both early exits answer false and store nothing.
        if (!PopinfoPrefs.isAgreed(context)) {
            showDialog(context, 14, false);
            callback.onResponse(false);
            return;
        }
        if (!PopinfoRegistrar.hasPopinfoId(context)) {
            showDialog(context, 11, false);
            callback.onResponse(false);
            return;
        }
        LocationState oldState = new LocationState(context, oldLocationMode);
        LocationState newState = new LocationState(context, newLocationMode);
        List<KeyValuePair> changed = new ArrayList<>();
        // gps and network are merged into one location_enabled change, sent as true when either
        // source is on in the new state.
        if (oldState.gps != newState.gps || oldState.network != newState.network) {
            changed.add(new KeyValuePair("location_enabled", newState.gps || newState.network));
        }
        if (oldState.wifi != newState.wifi) {
            changed.add(new KeyValuePair("wifi_enabled", newState.wifi));
        }
        if (oldState.beacon != newState.beacon) {
            changed.add(new KeyValuePair("bluetooth_enabled", newState.beacon));
        }
        // When no server-side flag would change, the value is stored straight away and no request
        // or progress dialog is made; the preference's type depends on the key.
        if (changed.size() == 0) {
            if (prefKey.equals("popinfo_location_mode")) {
                PopinfoPrefs.putString(context, prefKey, (String) newValue);
            } else {
                PopinfoPrefs.putBoolean(context, prefKey, (Boolean) newValue);
            }
            callback.onResponse(true);
            return;
        }
        sendSettings(context, prefKey, newValue, changed, callback);
    }

    private final static class LocationState {

        public boolean gps;

        public boolean network;

        public boolean wifi;

        public boolean beacon;

        /**
         * Each token is matched with its surrounding pipes, so "|gps|" cannot match inside another
         * name. Example: mode "|gps|wifi|" with gps and wifi declared gives gps=true,
         * network=false, wifi=true, beacon=false; "" or "||" gives all false.
         */
        LocationState(Context context, String mode) {
            // "all" means every declared source is on, so undeclared sources stay false.
            if (mode.equals("all")) {
                gps = MetaDataReader.usesGps(context);
                network = MetaDataReader.usesGps(context);
                wifi = MetaDataReader.usesWifi(context);
                beacon = MetaDataReader.usesBeacon(context);
            } else {
                gps = MetaDataReader.usesGps(context) && mode.contains("|gps|");
                network = MetaDataReader.usesGps(context) && mode.contains("|network|");
                wifi = MetaDataReader.usesWifi(context) && mode.contains("|wifi|");
                beacon = MetaDataReader.usesBeacon(context) && mode.contains("|bluetooth|");
            }
        }
    }

    public static void setLocationEnabled(
            Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        // Asking for the value already stored answers false and sends nothing.
        if (PopinfoPrefs.getBoolean(context, "popinfo_location_enabled") == enabled) {
            callback.onResponse(false);
        } else {
            String mode = PopinfoPrefs.getStringOrNull(context, "popinfo_location_mode");
            // Enabling compares an empty mode (all off) against the stored mode, and disabling
            // compares the stored mode against an empty one. Example: stored mode "all" with gps
            // declared, disabled, yields location_enabled=false.
            if (enabled) {
                applyLocationChange(context, "popinfo_location_enabled", enabled, "", mode, callback);
            } else {
                applyLocationChange(context, "popinfo_location_enabled", enabled, mode, "", callback);
            }
        }
    }

    public static void setLocationMode(Context context,
                                       String value,
                                       PopinfoAsyncCallback<Boolean> callback) {
        String oldValue = PopinfoPrefs.getStringOrNull(context, "popinfo_location_mode");
        applyLocationChange(context, "popinfo_location_mode", value, oldValue, value, callback);
    }

    public static void setPushEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        if (!PopinfoPrefs.isAgreed(context)) {
            showDialog(context, 14, false);
            callback.onResponse(false);
            return;
        }
        if (!PopinfoRegistrar.hasPopinfoId(context)) {
            // Before registration, enabling only stores the flag and calls
            // PopinfoInitializer.checkStatus, answering true; disabling shows dialog type 11 and
            // answers false.
            if (enabled) {
                PopinfoPrefs.putBoolean(context, "popinfo_enabled", true);
                PopinfoInitializer.checkStatus(context);
                callback.onResponse(true);
            } else {
                showDialog(context, 11, false);
                callback.onResponse(false);
            }
            return;
        }
        // Unlike setLocationEnabled, a request matching the stored value answers true here.
        if (PopinfoPrefs.getBoolean(context, "popinfo_enabled") == enabled) {
            callback.onResponse(true);
            return;
        }
        List<KeyValuePair> list = new ArrayList<>();
        list.add(new KeyValuePair("push_enabled", enabled));
        sendSettings(context, "popinfo_enabled", enabled, list, callback);
    }

    private static void sendSettings(Context context, String key, Object newValue,
                                     List<KeyValuePair> list, PopinfoAsyncCallback<Boolean> callback) {
        // The progress dialog is opened before the task starts so that onPostExecute can find it
        // in the static field and dismiss it.
        showDialog(context, 9, true);
        new SettingsUpdateTask(callback, context, list, callback, key, newValue).execute();
    }

    static void showDialog(Context context, int type, boolean showProgress) {
        Activity activity;
        // A non-Activity context shows no dialog and leaves the static dialog field unchanged.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        if (activity != null) {
            // Only a progress dialog is kept in the field; other dialog types are shown and not
            // tracked.
            if (showProgress) {
                dialog = DialogFactory.createDialog(activity, type);
            } else {
                DialogFactory.createDialog(activity, type);
            }
        }
    }

    public static int getMessageCount(Context context) {
        // The stored value is a string, with the default from a string resource; an unparseable
        // value, including a bad resource default, gives 1000.
        String defaultMessageCountString = SdkUtils.getStringResource(context, "popinfo_messages_num_default");
        int messageCount;
        try {
            messageCount = Integer.parseInt(PopinfoPrefs.getString(
                    context, "popinfo_messages_num", defaultMessageCountString));
        } catch (NumberFormatException e) {
            messageCount = 1000;
        }
        return messageCount;
    }

    public static void setMessageCount(Context context, int messageCount) {
        // Zero or a negative count is stored as 1000, the same value getMessageCount uses for
        // unparseable input.
        if (messageCount <= 0) {
            messageCount = 1000;
        }
        PopinfoPrefs.putString(context, "popinfo_messages_num", String.valueOf(messageCount));
    }

    public static int getInfoInterval(Context context) {
        String defaultIntervalString = SdkUtils.getStringResource(context, "popinfo_getinfo_interval_default");
        int interval;
        try {
            interval = Integer.parseInt(PopinfoPrefs.getString(
                    context, "popinfo_getinfo_interval", defaultIntervalString));
        } catch (NumberFormatException e) {
            // -1 is returned when neither the stored value nor the resource default parses as an
            // integer.
            interval = -1;
        }

        return interval;
    }

}
