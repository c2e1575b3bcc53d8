/*
 * Decides whether location scanning may run. It needs a registered id, the GPS metadata flag, the
 * stored location-enabled preference, a LocationManager and location permission. Then at least one
 * provider must be both allowed by the stored mode string and enabled on the device.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;
import android.location.LocationManager;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.events.PopinfoRegistrar;

/**
 * <p>位置情報関連の機能に関しての施設を提供します。</p>
 */
public final class LocationChecker {

    public static boolean isLocationScanEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // If any of these five gates fails, false is returned without querying any provider.
        if (PopinfoRegistrar.hasPopinfoId(context) &&
                MetaDataReader.usesGps(context) &&
                PopinfoPrefs.getBoolean(context, "popinfo_location_enabled") &&
                locationManager != null &&
                SdkUtils.hasLocationPermission(context)) {
            boolean gpsScanEnabled = isProviderModeEnabled(context, "gps") &&
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkScanEnabled = isProviderModeEnabled(context, "network") &&
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return gpsScanEnabled || networkScanEnabled;
        }
        return false;
    }

    public static boolean isProviderModeEnabled(Context context, String provider) {
        String mode = PopinfoPrefs.getStringOrNull(context, "popinfo_location_mode");
        // Mode "all" allows every provider; otherwise the name must appear between pipes, so
        // "|gps|network|" allows "gps" but a bare "gps" matches nothing, and a missing mode allows
        // none.
        return mode != null && (mode.equals("all") || mode.contains("|" + provider + "|"));
    }
}
