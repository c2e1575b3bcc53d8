/*
 * Receives GPS updates for a LocationFinder and ends its request on the first fix, stopping the
 * finder's listeners and pending timeout before reporting the location as complete; the other
 * callbacks do nothing.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * {@link LocationFinder} でGPSから位置情報を取得するためのリスナー.
 */
final class GpsListener implements LocationListener {
	final LocationFinder owner;
	
	/**
	 * コンストラクタ.
	 * @param finder このクラスを持つ {@link LocationFinder} のインスタンス
	 */
	GpsListener(final LocationFinder finder) {
		owner = finder;
	}

	@Override
	public void onLocationChanged(final Location location) {
		owner.stopUpdates();
		owner.callback.onReceiveLocation(owner, location, true);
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
