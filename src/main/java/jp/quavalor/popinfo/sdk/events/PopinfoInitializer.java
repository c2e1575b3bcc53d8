package jp.quavalor.popinfo.sdk.events;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.UsersUpdateApiRequest;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.OptInFragment;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.scan.BluetoothManager;
import jp.quavalor.popinfo.sdk.scan.LocationChecker;
import jp.quavalor.popinfo.sdk.scan.WifiScanManager;
import jp.quavalor.popinfo.sdk.storage.EventTracking;

import org.json.JSONException;

/**
 * Contains lifecycle startup helpers.
 */
public final class PopinfoInitializer {

    /**
     * 状態確認（アラーム設定、ID取得、同意確認）
     *
     * @param context context
     */
    public static void checkStatus(Context context) {
        PLog.i("Checking status");
        // setting alarm
        AlarmScheduler.scheduleAllAlarms(context);

        // ID request
        if (!PopinfoRegistrar.hasPopinfoId(context)) {
            SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID");
            // 未レジの場合10秒まで待って落とす
            if (MetaDataReader.getMetaBoolean(context, "POPINFO_SHOW_SEGMENT_SETTINGS")
                    && !PopinfoPrefs.getBoolean(context, "popinfo_segment_initialized")) {

                if (context instanceof Activity && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                    long deadline = System.currentTimeMillis() + 10 * 1000;
                    Handler handler = new Handler();
                    handler.postDelayed(new SegmentSettingsWaiter(context, deadline), 1000L);
                }
            }
        } else if (PopinfoInitializer.hasApiVersionChanged(context)) {
            SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED");
        }

        //
        // ユーザからの確認の為の機構
        //
        if (!PopinfoPrefs.isAgreed(context)) {
            // メインUIスレッドで実行されていない場合は抜ける
            if (context instanceof Activity && Thread.currentThread().equals(context.getMainLooper().getThread())) {
                if (SdkUtils.isTargetSdkAtLeast23(context)) {
                    OptInFragment optInFragment = new OptInFragment();
                    optInFragment.attachToActivity((Activity) context);
                } else {
                    DialogFactory.createDialog((Activity) context, 0);
                }
            }
        } else {
            if (!PopinfoPrefs.getBoolean(context, "popinfo_recorded_install_status")) {
                List<PopinfoEventItem> popinfoEventItems = new ArrayList<>();
                popinfoEventItems.add(new PopinfoEventItem("pushEnabled", String.valueOf(PopinfoPrefs.getBoolean(context, "popinfo_enabled"))));
                popinfoEventItems.add(new PopinfoEventItem("locationEnabled", String.valueOf(LocationChecker.isLocationScanEnabled(context))));
                popinfoEventItems.add(new PopinfoEventItem("wifiEnabled", String.valueOf(WifiScanManager.isWifiScanEnabled(context))));
                popinfoEventItems.add(new PopinfoEventItem("bluetoothEnabled", String.valueOf(BluetoothManager.isBluetoothScanEnabled(context))));
                EventTracking.addEventWithItems(context, "_install.status", popinfoEventItems);
                // record INSTALL.status finished
                PopinfoPrefs.putBoolean(context, "popinfo_recorded_install_status", true);
                // request event send
                SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");
            }
            // register or send User Info: Google GCM PUSH ID
            if (PopinfoPrefs.getBoolean(context, "popinfo_enabled") && !PopinfoPrefs.isRegistered(context)) {
                SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.REGISTER_GCM_TOKEN");
            }

            if (SdkUtils.isTargetSdkAtLeast23(context)) {
                OptInFragment.endTransaction();
            }
        }

        PopinfoRegistrar.showSegmentSettingsIfNeeded(context);
    }

    /**
     * 新規インストール・アプリ更新を検知し、環境情報のイベントを記録する
     *
     * @param context The context.
     */
    public static void checkAppStatus(Context context) {
        PLog.d("<INIT_DBG> check APP Status");

        int appVersion;
        String appVersionName;
        String carrier;

        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
            carrier = (carrier == null) ? "<unknown carrier>" : carrier;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = -1;
            appVersionName = "<unknown version>";
            carrier = "";
        }

        if (!PopinfoPrefs.hasKey(context, "popinfo_enabled")) {
            // application is firstly installed
            PLog.d("<INIT_DBG> New Install");
            PopinfoPrefs.putString(context, "popinfo_app_version_name", appVersionName);
            PopinfoPrefs.putInt(context, "popinfo_evt_app_version", appVersion);
            PopinfoPrefs.putInt(context, "popinfo_sdk_version", 357);
            PopinfoPrefs.putString(context, "popinfo_os_version", Build.VERSION.RELEASE);
            PopinfoPrefs.putString(context, "popinfo_model", Build.MODEL);
            PopinfoPrefs.putString(context, "popinfo_vender", Build.MANUFACTURER);
            PopinfoPrefs.putString(context, "popinfo_carrier", carrier);

            // デフォルト設定値を反映
            PreferenceManager.setDefaultValues(context, SdkUtils.getResourceId(context, "popinfo_prefs_default_values", "xml"), true);

            List<PopinfoEventItem> vals = new ArrayList<>();
            vals.add(new PopinfoEventItem("appVer", String.valueOf(appVersion)));
            vals.add(new PopinfoEventItem("appVerName", appVersionName));
            vals.add(new PopinfoEventItem("vendor", Build.MANUFACTURER));
            vals.add(new PopinfoEventItem("model", Build.MODEL));
            vals.add(new PopinfoEventItem("osVer", Build.VERSION.RELEASE));
            vals.add(new PopinfoEventItem("popinfoVer", String.valueOf(357)));
            vals.add(new PopinfoEventItem("carrier", carrier));
            EventTracking.addEventWithItems(context, "_install.sdk", vals);
        } else {
            PLog.d("<INIT_DBG> App UPDATE");
            // application is updated
            // SDK更新検知
            if (PopinfoPrefs.getInt(context, "popinfo_sdk_version") != 357) {
                PLog.d("PopinfoManager.onSendApiVersionChanged()");
                if (PopinfoPrefs.hasKey(context, "popinfo_initialized")) {
                    PopinfoPrefs.putInt(context, "popinfo_agreement_push", 1);
                    PopinfoPrefs.putInt(context, "popinfo_agreement_location", 1);
                    PopinfoPrefs.remove(context, "popinfo_initialized");
                }

                String mode = PopinfoPrefs.getStringOrNull(context, "popinfo_location_mode");
                if (mode == null) {
                    PopinfoPrefs.putString(context, "popinfo_location_mode", SdkUtils.getStringResource(context, "popinfo_location_mode_default"));
                    mode = SdkUtils.getStringResource(context, "popinfo_location_mode_default");
                }
                boolean bPrevExists = (mode.contains("network") || PopinfoPrefs.hasKey(context, "popinfo_wifi_enabled"));
                if (bPrevExists) {
                    boolean bLocationEnabled = true;
                    List<String> array = new ArrayList<>();
                    if (MetaDataReader.usesGps(context)) {
                        if (mode.equals("all")) {
                            array.add(LocationManager.NETWORK_PROVIDER);
                            array.add(LocationManager.GPS_PROVIDER);
                        } else if (mode.equals(LocationManager.NETWORK_PROVIDER)) {
                            array.add(LocationManager.NETWORK_PROVIDER);
                            bLocationEnabled = false;
                        }
                    }
                    if (MetaDataReader.usesWifi(context)) {
                        if (PopinfoPrefs.hasKey(context, "popinfo_wifi_enabled") && !PopinfoPrefs.getBoolean(context, "popinfo_wifi_enabled")) {
                            // ユーザがオプトアウトしている場合
                            bLocationEnabled = false;
                        } else {
                            array.add("wifi");
                        }
                    }

                    if (MetaDataReader.usesBeacon(context)) {
                        array.add("bluetooth");
                    }
                    PopinfoPrefs.putString(context, "popinfo_location_mode", bLocationEnabled ? "all" : "|" + TextUtils.join("|", array) + "|");
                    PopinfoPrefs.remove(context, "popinfo_wifi_enabled");
                }
                PopinfoPrefs.putBoolean(context, "popinfo_recorded_install_status", true);

                applyDefaultSettings(context);
            }

            List<PopinfoEventItem> vals = new ArrayList<>();
            int evtVersion = PopinfoPrefs.getInt(context, "popinfo_evt_app_version");
            String strAppVerName = PopinfoPrefs.getStringOrNull(context, "popinfo_app_version_name");
            int sdkVersion = PopinfoPrefs.getInt(context, "popinfo_sdk_version");
            String strOsVersion = PopinfoPrefs.getStringOrNull(context, "popinfo_os_version");
            String strModel = PopinfoPrefs.getStringOrNull(context, "popinfo_model");
            String strVender = PopinfoPrefs.getStringOrNull(context, "popinfo_vender");
            String strCarrier = PopinfoPrefs.getStringOrNull(context, "popinfo_carrier");
            if (appVersion != evtVersion || !appVersionName.equals(strAppVerName)) {
                PopinfoPrefs.putInt(context, "popinfo_evt_app_version", appVersion);
                PopinfoPrefs.putString(context, "popinfo_app_version_name", appVersionName);
                vals.add(new PopinfoEventItem("appVer", String.valueOf(appVersion)));
                vals.add(new PopinfoEventItem("appVerName", appVersionName));
                applyDefaultSettings(context);
            }
            if (strModel != null && !strModel.equals(Build.MODEL) || strVender != null && !strVender.equals(Build.MANUFACTURER)) {
                PopinfoPrefs.putString(context, "popinfo_vender", Build.MANUFACTURER);
                PopinfoPrefs.putString(context, "popinfo_model", Build.MODEL);
                vals.add(new PopinfoEventItem("model", Build.MODEL));
                vals.add(new PopinfoEventItem("vendor", Build.MANUFACTURER));
            }
            if (strOsVersion != null && !strOsVersion.equals(Build.VERSION.RELEASE)) {
                vals.add(new PopinfoEventItem("osVer", Build.VERSION.RELEASE));
                PopinfoPrefs.putString(context, "popinfo_os_version", Build.VERSION.RELEASE);
            }
            if (sdkVersion != 357) {
                vals.add(new PopinfoEventItem("popinfoVer", String.valueOf(357)));
                PopinfoPrefs.putInt(context, "popinfo_sdk_version", 357);
            }
            if (strCarrier != null && !strCarrier.equals(carrier)) {
                vals.add(new PopinfoEventItem("carrier", carrier));
                PopinfoPrefs.putString(context, "popinfo_carrier", carrier);
            }
            if (vals.size() > 0) {
                // update application version
                EventTracking.addEventWithItems(context, "_update.env", vals);
                // 2計測済み情報の削除
                PopinfoPrefs.setRegistrationId(context, null);
            }
        }
    }

    public static boolean hasApiVersionChanged(Context context) {
        return PopinfoPrefs.getInt(context, "popinfo_updated_api_version") != 3;
    }

    public static void markActive(Context context) {
        // time stampの取得
        SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.GET_TIME_STAMP");
        if (!PopinfoPrefs.getBooleanOrTrue(context, "popinfo_active")) {
            // was inactive
            SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.action.SEND_USER_STATUS");
        }
        // アクティベーションフラグを立てる
        PopinfoPrefs.putBoolean(context, "popinfo_active", true);
        PLog.d("<INACTIVATE_DBG> popinfo active!");
    }

    /**
     * ステータス送信
     *
     * @param context app context
     * @return 送信に成功したらtrue
     */
    public static boolean sendUserInfo(Context context) {
        try {
            new UsersUpdateApiRequest(context, null).fetch();
            return true;
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }
        return false;
    }

    /**
     * バージョンアップ時のデフォルト設定
     */
    private static void applyDefaultSettings(Context context) {
        // set default message count
        try {
            int num = Integer.parseInt(SdkUtils.getStringResource(context, "popinfo_messages_num_default"));
            PopinfoSettings.setMessageCount(context, num);
        } catch (NumberFormatException e) {
            PLog.e(e);
            PopinfoSettings.setMessageCount(context, 1000);
        }

        // set default interval
        try {
            int interval = Integer.parseInt(SdkUtils.getStringResource(context, "popinfo_location_interval_default"));

            if (interval > 0 && interval <= 999) {
                PopinfoPrefs.putString(context, "popinfo_location_interval", String.valueOf(interval));
            } else {
                PopinfoPrefs.putString(context, "popinfo_location_interval", String.valueOf(5));
            }

        } catch (NumberFormatException e) {
            PLog.e(e);
            PopinfoPrefs.putString(context, "popinfo_location_interval", String.valueOf(5));
        }
    }

}
