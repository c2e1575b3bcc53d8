/*
 * Schedules and cancels the SDK's periodic background alarms through AlarmUtils, each alarm
 * identified by an action string. scheduleAllAlarms is the entry point: it either clears every
 * alarm when the SDK is inactive, or calls the individual setters. Each setter decides from
 * MetaDataReader flags, PopinfoPrefs values or scanner state whether its alarm should run, and
 * cancels it otherwise. The location, get-info and app-alive alarms keep their trigger times in
 * PopinfoPrefs, so later calls can reuse or inspect them.
 */
package jp.quavalor.popinfo.sdk.events;

import android.content.Context;
import android.os.SystemClock;

import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.scan.BluetoothManager;
import jp.quavalor.popinfo.sdk.scan.LocationChecker;
import jp.quavalor.popinfo.sdk.scan.WifiScanManager;

public final class AlarmScheduler {

    /**
     * Arms or refreshes every alarm from the current settings, so it can be called again whenever
     * those settings change.
     */
    public static void scheduleAllAlarms(final Context context) {

        // 非アクティブの場合は全アラームを解除
        if (!PopinfoPrefs.getBooleanOrTrue(context, "popinfo_active")) {
            // Cancelling here, rather than just skipping the setters, clears alarms that an
            // earlier active run already registered.
            cancelAllAlarms(context);
            return;
        }

        setAlarmStatusCheckAlarm(context);
        setDailyAlarm(context);
        setCheckUpdateStatusAlarm(context);
        setEventSendAlarm(context);

        // アプリ生存チェックアラーム
        long nextTime = PopinfoPrefs.getLong(context, "popinfo_next_app_alive");
        // A stored time above zero is reused as is, so calling this repeatedly does not keep
        // pushing the app-alive check further into the future; only a missing or non-positive
        // value gets a fresh randomized time.
        if (nextTime <= 0) {
            AlarmUtils.setRandomizedAlarm(context, 828000000L, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");
        } else {
            // 保存済みの時刻にセット
            AlarmUtils.setAlarm(context, nextTime, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");
        }

        setCheckUserStatusAlarm(context);
        setGetInfoAlarm(context);
        // Passes the previously saved trigger time instead of computing a new one, so rescheduling
        // keeps the pending location check where it was.
        setLocationAlarm(context, PopinfoPrefs.getLong(context, "popinfo_location_alarm_time"));
        setTriggerListAlarm(context);
        setWhitelistAlarm(context);
        setWifiScanAlarm(context);
        setBluetoothScanAlarm(context);
    }

    /**
     * Each action string must match, character for character, the one used when the alarm was set,
     * or the cancel does not reach it. This list also covers the SDK-version-changed action, which
     * scheduleAllAlarms never sets.
     */
    public static void cancelAllAlarms(final Context context) {
        // 全アラームをキャンセル
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.TRIGGER_LIST");

        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WHITELIST");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");

        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.DAILY_ALARM");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS");

        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_ALARM_STATAUS");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS");
    }

    /**
     * Beacon-only setups count as scanning setups here. When neither Wi-Fi nor beacon use is
     * configured, this method neither sets nor cancels the alarm.
     */
    public static void setTriggerListAlarm(final Context context) {
        // Beaconだけの場合も探索系に含める
        if (MetaDataReader.usesWifi(context) || MetaDataReader.usesBeacon(context)) {
            AlarmUtils.setRandomizedAlarm(context, 1800000L, "jp.quavalor.popinfo.sdk.action.TRIGGER_LIST");
        }
    }

    /**
     * The whitelist is only needed while at least one scanner runs, so its alarm follows the
     * combined Wi-Fi and Bluetooth scan state.
     */
    public static void setWhitelistAlarm(final Context context) {
        final boolean wifiScanEnabled = WifiScanManager.isWifiScanEnabled(context);
        final boolean bluetoothScanEnabled = BluetoothManager.isBluetoothScanEnabled(context);

        // Wi-FiもBluetoothもスキャンしない場合はスケジュール解除
        if (!wifiScanEnabled && !bluetoothScanEnabled) {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WHITELIST");
            return;
        }
        AlarmUtils.setRandomizedAlarm(context, 10800000L, "jp.quavalor.popinfo.sdk.action.WHITELIST");
    }


    public static void setWifiScanAlarm(final Context context) {
        if (WifiScanManager.isWifiScanEnabled(context)) {
            // Uses a repeating alarm at the scanner's own interval, so a changed interval takes
            // effect only after this method runs again.
            AlarmUtils.setRepeatingAlarm(context, WifiScanManager.getScanIntervalMillis(), "jp.quavalor.popinfo.sdk.action.WIFI_SCAN");
        } else {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN");
        }
    }


    public static void setBluetoothScanAlarm(final Context context) {
        PLog.d("<BLT_DBG> setBluetoothScanAlarm()");

        // Bluetoothスキャンの実行が無効になっている場合はアラームをセットしない.
        if (BluetoothManager.isBluetoothScanEnabled(context)) {
            PLog.i("<BLT_DBG> setBluetoothScanAlarm: Set Bluetooth scan alarm.");
            AlarmUtils.setRepeatingAlarm(context, BluetoothManager.getScanInterval(context), "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
        } else {
            PLog.i("<BLT_DBG> setBluetoothScanAlarm: Cancel Bluetooth scan alarm.");
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN");
        }
    }

    /**
     * 次のロケーションアラームをセットします。
     */
    public static void setNextLocationAlarm(final Context context) {
        long interval = PopinfoPrefs.getLocationIntervalMillis(context);
        // Adds a random delay of 1000 up to just under 5000 ms: Math.random() in [0,1) gives (1 +
        // 0..4) * 1000. This spreads out devices that would otherwise wake at the same moment.
        int jitter = (int) ((1.0 + (Math.random() * 4.0)) * 1000.0);
        // Uses elapsedRealtime, the clock since boot. Example: boot time 10,000,000 ms, interval
        // 600,000 ms, jitter 2,500 gives 10,602,500.
        long time = SystemClock.elapsedRealtime() + interval + jitter;

        setLocationAlarm(context, time);
    }


    /**
     * time is an elapsedRealtime value; it is handed to AlarmUtils even when negative.
     */
    public static void setLocationAlarm(final Context context, final long time) {
        if (LocationChecker.isLocationScanEnabled(context)) {
            // 毎回アラームに登録
            AlarmUtils.setAlarm(context, time, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM");
            // Only non-negative times are saved, so a negative argument never overwrites the
            // stored value that scheduleAllAlarms passes back in.
            if (time >= 0) {
                // 有効な時間の時だけ保存
                PopinfoPrefs.setLocationAlarmTime(context, time);
            }
        } else {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM");
        }
    }

    /**
     * Polling runs only when all four hold: polling mode is configured, push is unavailable, the
     * user is enabled and registration is done. If any one fails, the alarm is cancelled.
     */
    public static void setGetInfoAlarm(final Context context) {

        // pollingモードでC2DMが無効な場合のみ
        if (!MetaDataReader.usesPollingMode(context)
                || PopinfoPrefs.getBoolean(context, "popinfo_c2dm_available")
                || !PopinfoPrefs.getBoolean(context, "popinfo_enabled")
                || !PopinfoPrefs.isRegistered(context)) {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM");
            return;
        }


        final long interval = PopinfoPrefs.getGetInfoIntervalMillis(context);

        long newTime = SystemClock.elapsedRealtime() + interval;

        // The trigger time is saved before the alarm is set, so the stored value matches the
        // pending alarm.
        PopinfoPrefs.setGetInfoAlarmTime(context, newTime);
        AlarmUtils.setAlarm(context, newTime, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM");
    }

    public static void setDailyAlarm(final Context context) {
        AlarmUtils.setRandomizedAlarm(context, 82800000L, "jp.quavalor.popinfo.sdk.action.DAILY_ALARM");
    }


    public static void setEventSendAlarm(final Context context) {
        if (MetaDataReader.usesEventTracking(context)) {
            AlarmUtils.setRandomizedAlarm(context, 3600000L, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
        } else {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
        }
    }

    public static void setCheckUserStatusAlarm(final Context context) {
        AlarmUtils.setRandomizedAlarm(context, 579600000L, "jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS");
    }


    /**
     * Requires location in the manifest metadata, the user's location preference, and at least one
     * of the gps or network providers; otherwise any pending update-status alarm is removed.
     */
    public static void setCheckUpdateStatusAlarm(final Context context) {
        // location情報の自動更新有効化
        if (MetaDataReader.usesLocation(context) && PopinfoPrefs.getBoolean(context, "popinfo_location_enabled") && (LocationChecker.isProviderModeEnabled(context, "gps") || LocationChecker.isProviderModeEnabled(context, "network"))) {
            AlarmUtils.setRandomizedAlarm(context, 180000L, "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS");
        } else {
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS");
        }
    }


    public static void setAlarmStatusCheckAlarm(final Context context) {
        // Unlike most alarms here this one is not randomized: it always fires the same fixed
        // offset after the current elapsedRealtime.
        long time = SystemClock.elapsedRealtime() + 3600000L;
        AlarmUtils.setAlarm(context, time, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_ALARM_STATAUS");
    }
}
