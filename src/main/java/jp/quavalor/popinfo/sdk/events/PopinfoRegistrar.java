package jp.quavalor.popinfo.sdk.events;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.IdActivateApiRequest;
import jp.quavalor.popinfo.sdk.api.IdRequestApiRequest;
import jp.quavalor.popinfo.sdk.api.MigrateApiRequest;
import jp.quavalor.popinfo.sdk.api.UsersUpdateApiRequest;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.KeyValuePair;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.scan.BluetoothManager;
import jp.quavalor.popinfo.sdk.scan.LocationChecker;
import jp.quavalor.popinfo.sdk.scan.WifiScanManager;
import jp.quavalor.popinfo.sdk.storage.EventTracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles popinfo identifier activation, migration, and periodic status checks.
 */
public final class PopinfoRegistrar {

    /**
     * Checks whether push, location, Wi-Fi, or Bluetooth settings changed since
     * the previous persisted snapshot and emits matching tracking events.
     *
     * @param context application or UI context used for preferences and service lookup
     */
    public static void checkUserStatus(Context context) {
        PLog.d("<DAILY_DBG> PUserManager.onCheckUpdateStatus()");
        boolean statusChanged = sendChangedStatusEvents(context);
        if (statusChanged) {
            // 前回送信値から変化しているのでサーバに送信
            PLog.d("<DAILY_DBG> UserStatus changed.");
            sendUserStatus(context);
        }
    }

    /**
     * Sends the current push, location, Wi-Fi, and Bluetooth status through
     * the blocking users-update API path.
     *
     * @param context context used for preferences and IO
     */
    public static void notifyUserStatus(Context context) {
        PLog.d("<SEND_USERSTATUS_DBG> PUserManager.onSendUserStatus()");
        boolean isSuccess = sendUserStatus(context);
        if (!isSuccess) {
            PLog.d("<SEND_USERSTATUS_DBG> sendUserStatus Failed.");
        }
    }

    /**
     * ユーザステータスを送信する.
     *
     * @return 送信に成功したらtrue、失敗したらfalse.
     */
    public static boolean sendUserStatus(Context context) {
        String strToken = PopinfoPrefs.getStringOrNull(context, "popinfo_registration_id");
        boolean bPush = PopinfoPrefs.getBoolean(context, "popinfo_enabled");
        boolean bLocationEnabled = LocationChecker.isLocationScanEnabled(context);
        boolean bWifiEnabled = WifiScanManager.isWifiScanEnabled(context);
        boolean bBeaconEnabled = BluetoothManager.isBluetoothScanEnabled(context);
        List<KeyValuePair> values = new ArrayList<>();
        if (strToken != null) {
            values.add(new KeyValuePair("token", strToken));
            // サーバへ状態を転送
        }
        values.add(new KeyValuePair("push_enabled", bPush));
        values.add(new KeyValuePair("location_enabled", bLocationEnabled));
        values.add(new KeyValuePair("wifi_enabled", bWifiEnabled));
        values.add(new KeyValuePair("bluetooth_enabled", bBeaconEnabled));
        try {
            new UsersUpdateApiRequest(context, values).fetch();
            PopinfoPrefs.setServerRegisteredId(context, strToken);
            return true;
        } catch (IOException e) {
            PLog.e(e);
            return false;
        } catch (JSONException e) {
            PLog.e(e);
            return false;
        }
    }

    /**
     * Runs first-time registration, id retrieval, migration, or retry logic.
     *
     * @param context application or service context
     */
    public static void initialize(Context context) {
        if (PopinfoPrefs.getStringOrNull(context, "popinfo_id") != null) {

            PLog.d("<INIT_DBG> popinfo ID is already activated (popinfo is available)");
        } else if (PopinfoPrefs.getStringOrNull(context, "popinfo_server_registered_id") != null) {
            PLog.d("<INIT_DBG> popinfo ID migrate Start.");
            try {
                new MigrateApiRequest(context, PopinfoPrefs.getStringOrNull(context, "popinfo_server_registered_id"), "").fetch();
                CallbackDispatcher.dispatchGotPopinfoId(context, PopinfoPrefs.getStringOrNull(context, "popinfo_id"));

                SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.WHITELIST");

                // アクティベーションフラグを立てる
                PopinfoInitializer.markActive(context);

                // 2計測目以降計測用情報
                PopinfoPrefs.setRegistrationId(context, null);

                // ステータス確認 (check) 未設定の場合ここで設定
                PopinfoInitializer.checkStatus(context);

            } catch (Exception e) {
                // ID払い出し失敗時に300秒後に開始する
                scheduleIdRetry(context);

                PLog.e(e);
                PLog.d("<INIT_DBG> popinfo ID migrate Failed.");
                PLog.toast(context, "popinfo ID migrate Failed.");
            }
        } else {
            String popinfoId = requestId(context);
            if (popinfoId == null) {
                return;
            }
            if (!activateId(context, popinfoId)) {
                return;
            }

            // for initial setting
            PopinfoPrefs.putInt(context, "popinfo_updated_api_version", 3);
            // ホワイトリスト送信サービスの登録
            SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.WHITELIST");
            // 2計測目以降計測用情報
            PopinfoPrefs.putBoolean(context, "popinfo_active", true);

            PLog.d("<INIT_DBG> Finish.");
            // ステータス確認 (check) 未設定の場合ここで設定
            PopinfoInitializer.checkStatus(context);
        }
    }

    /**
     * Activates the given popinfo ID.
     *
     * @param context app context
     * @return whether the activation succeeded
     */
    private static boolean activateId(Context context, String popinfoId) {
        PLog.d("<INIT_DBG> popinfo ID Activate Start.");
        boolean bSucceed;
        try {
            bSucceed = (boolean) new IdActivateApiRequest(context, popinfoId).fetch();
        } catch (IOException | JSONException e) {
            PLog.e(e);
            bSucceed = false;
        }

        if (!bSucceed) {
            // ID払い出し失敗時に300秒後に開始する
            scheduleIdRetry(context);

            PLog.d("<INIT_DBG> popinfo ID Activate Failed.");
            PLog.toast(context, "popinfo ID Activate Failed.");
            // retry request id after some time
            return false;
        }

        // success
        PopinfoPrefs.setId(context, popinfoId);
        CallbackDispatcher.dispatchGotPopinfoId(context, popinfoId);
        SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");

        return true;
    }

    /**
     * Requests a new popinfo ID.
     *
     * @param context context
     * @return popinfoId
     */
    private static String requestId(Context context) {
        PLog.d("<INIT_DBG> popinfo ID Request Start.");
        String popinfoId;
        try {
            popinfoId = (String) new IdRequestApiRequest(context).fetch();
        } catch (IOException | JSONException e) {
            PLog.e(e);
            popinfoId = null;
        }

        if (popinfoId == null) {
            // ID払い出し失敗時に300秒後に開始する
            scheduleIdRetry(context);

            PLog.d("<INIT_DBG> popinfo ID Request Failed.");
            PLog.toast(context, "popinfo ID Request Failed.");
            // error ID does not exists
            return null;
        }

        // success
        PLog.i("<INIT_DBG> popinfo ID: " + popinfoId);
        PLog.toast(context, "popinfo ID: " + popinfoId);

        return popinfoId;
    }

    private static void scheduleIdRetry(Context context) {
        PLog.d("<INIT_DBG> retry popinfo ID request.");
        AlarmUtils.setAlarm(context, SystemClock.elapsedRealtime() + 60 * 1000 * 5, "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID");
    }

    public static JSONObject buildStatusJson(Context context, String strjson) throws JSONException {
        if (strjson != null) {
            return new JSONObject(strjson);
        }
        JSONObject oldInfo = new JSONObject();
        oldInfo.put("push_enabled", PopinfoPrefs.getBoolean(context, "popinfo_enabled"));
        @SuppressWarnings("ConstantConditions") boolean bLocationEnabled = (MetaDataReader.usesGps(context)
                && PopinfoPrefs.getBoolean(context, "popinfo_location_enabled")
                && (LocationChecker.isProviderModeEnabled(context, LocationManager.GPS_PROVIDER)
                || LocationChecker.isProviderModeEnabled(context, LocationManager.NETWORK_PROVIDER)));
        oldInfo.put("location_enabled", bLocationEnabled);
        boolean bWifiEnabled = (WifiScanManager.isWifiLocationEnabled(context));
        oldInfo.put("wifi_enabled", bWifiEnabled);
        boolean bBeaconEnabled = (BluetoothManager.isBluetoothLocationEnabled(context));
        oldInfo.put("bluetooth_enabled", bBeaconEnabled);
        return oldInfo;
    }

    private static boolean sendChangedStatusEvents(Context context) {
        List<PopinfoEventItem> vals = new ArrayList<>();
        String strjson = PopinfoPrefs.getStringOrNull(context, "popinfo_old_send_value");
        boolean bPushEnabled = PopinfoPrefs.getBoolean(context, "popinfo_enabled");
        boolean bLocationEnabled = LocationChecker.isLocationScanEnabled(context);
        boolean bWifiEnabled = WifiScanManager.isWifiScanEnabled(context);
        boolean bBeaconEnabled = BluetoothManager.isBluetoothScanEnabled(context);

        try {
            // 変化が認められたら送信済み値も追記して送信
            JSONObject oldInfo = buildStatusJson(context, strjson);
            if (isStatusChanged(oldInfo, "push_enabled", bPushEnabled)) {
                vals.add(new PopinfoEventItem("pushEnabled", String.valueOf(bPushEnabled)));
            }

            if (isStatusChanged(oldInfo, "location_enabled", bLocationEnabled)) {
                vals.add(new PopinfoEventItem("locationEnabled", String.valueOf(bLocationEnabled)));
                AlarmScheduler.setLocationAlarm(context, PopinfoPrefs.getLong(context, "popinfo_location_alarm_time"));
            }

            if (isStatusChanged(oldInfo, "wifi_enabled", bWifiEnabled)) {
                vals.add(new PopinfoEventItem("wifiEnabled", String.valueOf(bWifiEnabled)));
                AlarmScheduler.setWifiScanAlarm(context);
            }

            if (isStatusChanged(oldInfo, "bluetooth_enabled", bBeaconEnabled)) {
                vals.add(new PopinfoEventItem("bluetoothEnabled", String.valueOf(bBeaconEnabled)));
                AlarmScheduler.setBluetoothScanAlarm(context);
            }

            if (vals.size() > 0) {
                EventTracking.addEventWithItems(context, "_update.status", vals);
                return true;
            }
            return false;
        } catch (JSONException e) {
            PLog.e(e);
            return true;
        }

    }

    public static boolean isStatusChanged(JSONObject oldInfo, String key, boolean enabled) throws JSONException {
        return oldInfo.has(key) && Boolean.valueOf(oldInfo.getBoolean(key)).compareTo(enabled) != 0;
    }

    public static void showSegmentSettingsIfNeeded(Context context) {
        if (MetaDataReader.getMetaBoolean(context, "POPINFO_SHOW_SEGMENT_SETTINGS")
                && !PopinfoPrefs.getBoolean(context, "popinfo_segment_initialized")
                && hasPopinfoId(context) && PopinfoPrefs.isAgreed(context)) {

            if (context instanceof Activity && Thread.currentThread().equals(context.getMainLooper().getThread())) {
                DialogFactory.createDialog((Activity) context, 3);
            }
        }
    }

    public static boolean hasPopinfoId(Context context) {
        return PopinfoPrefs.getStringOrNull(context, "popinfo_id") != null;
    }
}
