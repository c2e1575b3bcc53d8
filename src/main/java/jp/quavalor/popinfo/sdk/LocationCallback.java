package jp.quavalor.popinfo.sdk;

import android.location.Location;

import jp.quavalor.popinfo.sdk.scan.LocationFinder;

/**
 * {@link LocationFinder} が位置情報の取得を完了したときに、緯度・経度・精度を受け取る。
 */
public abstract class LocationCallback implements LocationFinder.LocationCallback {

    /**
     * 位置情報を取得した。
     *
     * @param latitude  緯度
     * @param longitude 経度
     * @param accuracy  精度 (m)
     */
    public abstract void onLocationResult(double latitude, double longitude, double accuracy);

    @Override
    public void onReceiveLocation(LocationFinder finder, Location location, boolean complete) {
        // 精度が足りない途中経過は、タイムアウトまで待ってから complete で届く
        if (complete) {
            onLocationResult(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
    }

    @Override
    public void onTimeout(LocationFinder finder) {
        // 取得できなかった。次のアラームで再度取得する
    }
}
