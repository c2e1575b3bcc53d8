/*
 * Receives network-provider updates for a LocationFinder and decides whether a fix ends the
 * request. When GPS also runs, a fix less accurate than the owner's accuracyMeters is stored in
 * lastLocation, only the network updates are removed, and it is reported as incomplete while GPS
 * and the timeout keep going. Otherwise all updates stop and the fix is reported as complete.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * {@link LocationFinder} でキャリアネットワークから位置情報を取得するためのリスナー.
 */
final class NetworkListener implements LocationListener {
	final LocationFinder owner;
	private final boolean accuracyRequired;
	
	/**
	 * コンストラクタ.
	 * @param finder このクラスを持つ {@link LocationFinder} のインスタンス
	 * @param accuracyRequired 精度を必須とする場合はtrue
	 * <br>trueの場合は精度が十分でない位置情報を保持し、GPSによる取得を待つ
	 */
	NetworkListener(final LocationFinder finder, final boolean accuracyRequired) {
		this.owner = finder;
		this.accuracyRequired = accuracyRequired;
	}

	@Override
	public void onLocationChanged(final Location location) {
		// With accuracyMeters at 100 and GPS in use, a 150 m fix is reported as provisional, while
		// an 80 m fix ends the request.
		if (accuracyRequired &&
				!(location.getAccuracy() <= owner.accuracyMeters)) {
			// GPSを使う場合、ネットワークが十分な精度でなければ一旦否定する
			owner.lastLocation = location;
			// owner.networkListener is this instance once the owner has created it, so this stops
			// only further network fixes.
			owner.locationManager.removeUpdates(owner.networkListener);
			owner.callback.onReceiveLocation(owner, location, false);
		} else {
			// GPSを使わない場合、ネットワークの位置情報取得の取得が早く取れたことになるので終了する
			owner.stopUpdates();
			owner.callback.onReceiveLocation(owner, location, true);
		}
	}

	@Override
	public void onProviderDisabled(final String provider) {
		// ignore
	}

	@Override
	public void onProviderEnabled(final String provider) {
		// ignore
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		// ignore
	}
}
