/*
 * Turns raw coordinates into a platform Location and sends it to the server through the location
 * upsert request. Only if that request returns without an IO or JSON error is the location saved
 * to preferences and passed to the update-location callbacks. A failed send is logged and dropped,
 * so neither the stored last location nor any listener reflects a location the request did not
 * complete.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.location.Location;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.api.LocationUpsertApiRequest;
import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

import org.json.JSONException;

/**
 * 取得した位置情報をサーバへ送信する。
 */
public final class LocationReporter {

    /**
     * Private constructor: only the static report method is meant to be used.
     */
    private LocationReporter() { }

    /**
     * 位置情報を location/upsert へ送信し、送信できたら popinfo_last_location に保存して
     * onUpdateLocation を通知する。
     *
     * @param cachedOnly 他アプリの同期要求によりキャッシュのみから取得した位置情報の場合は true
     */
    public static void report(Context context, double latitude, double longitude, double accuracy,
                              boolean cachedOnly) {
        PLog.d("<GPS_DBG> report location: cachedOnly=" + cachedOnly);
        Location location = new Location("popinfo");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy((float) accuracy);
        // The timestamp is the moment of reporting, since callers pass only coordinates and
        // accuracy.
        location.setTime(System.currentTimeMillis());
        try {
            new LocationUpsertApiRequest(context, location).fetch();
            // Stored as "latitude,longitude,accuracy", for example "35.68,139.76,20.0". This runs
            // only after fetch returns normally.
            PopinfoPrefs.putString(context, "popinfo_last_location", latitude + "," + longitude + "," + accuracy);
            CallbackDispatcher.dispatchUpdateLocation(context, location);
        } catch (IOException | JSONException e) {
            PLog.e(e);
        }
    }
}
