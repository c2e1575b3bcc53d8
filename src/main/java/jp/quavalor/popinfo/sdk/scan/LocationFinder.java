/*
 * Obtains one device location and delivers it through LocationCallback, preferring a recent cached
 * fix over a live request. requestLocation checks which providers are usable, tries the last known
 * GPS fix and then the network one, and otherwise registers GpsListener and NetworkListener and
 * posts a TimeoutTask. The listeners call back into stopUpdates and use the package-private fields
 * callback, locationManager, lastLocation and accuracyMeters. A partial WakeLock shared by all
 * instances can be held around a request and is dropped by releaseWakeLock.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;

/**
 * 位置情報を取得するためのクラス.
 */
public final class LocationFinder {
	private Context context;
	/**
	 * Locking on the class object guards creation and release of the static wakeLock across all
	 * instances.
	 */
	private static final Object lock = LocationFinder.class;
	/**
	 * Shared by every LocationFinder and not reference counted, so one release drops it however
	 * many acquisitions came before.
	 */
	private static PowerManager.WakeLock wakeLock;
	LocationManager locationManager;
	LocationCallback callback;

	// オプション
	private int maxAgeMs = 120000; // 有効なキャッシュの最大の経過時間 (ms)
	private int timeoutMs = 15000; // 精度の高い位置情報の取得を試みる時間 (ms)
	/**
	 * A network fix whose accuracy radius is at or below this many meters counts as good enough;
	 * NetworkListener reads it as well.
	 */
	int accuracyMeters = 100; // 最低限必要な位置情報の精度 (m)
	private boolean useGps = true; // GPSを使用するかどうか
	private boolean useNetwork = true; // キャリアネットワークを使用するかどうか
	private boolean cachedOnly = false; // キャッシュの使用のみを許可するかどうか
	
	// タイムアウト時に使用する変数
	Location lastLocation;
	private LocationListener gpsListener;
	LocationListener networkListener;
	private Handler handler;
	private Runnable timeoutTask;

	/**
	 * 位置情報を取得する同時の応答を処理するためのコールバックインタフェース.
	 */
	public interface LocationCallback {
		/**
		 * 位置情報を取得したときの応答をする.
		 * @param finder このオブジェクト
		 * @param location 位置情報
		 * @param complete true:取得済みの位置情報、もしくは完全な情報で取得できた
		 * <br>false:取得した位置情報の精度が設定した値に満たなかったため、継続して取得を待つ
		 */
		void onReceiveLocation(LocationFinder finder, Location location, boolean complete);
		
		/**
		 * 位置情報に関する処理がタイムアウトしたときの応答をする.
		 * @param finder このオブジェクト
		 */
		void onTimeout(LocationFinder finder);
	}

	/** コンストラクタ. */
	private LocationFinder(final Context context, final LocationManager manager, final LocationCallback callback) {
		this.context = context;
		locationManager = manager;
		this.callback = callback;
	}
	
	/**
	 * {@link LocationFinder} のインスタンスを取得する.
	 * @param context コンテキスト
	 * @param callback 取得した位置情報を扱うためのコールバックインタフェース
	 * @return インスタンス、LocationManagerが取得できない場合はnull
	 */
	public static LocationFinder create(final Context context, final LocationCallback callback) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) return null;
		return new LocationFinder(context, manager, callback);
	}

	/**
	 * 位置情報取得のためにかけていた WakeLock を解除する.<br>
	 * WakeLock はすべての {@link LocationFinder} で共有される.
	 */
	public static void releaseWakeLock() {
		// 参照カウントは行わないため、保持されていれば直ちに解除される
		synchronized (lock) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
	
	/**
	 * 位置情報の取得のために WakeLock をかける.<br>
	 * WakeLock はすべての {@link LocationFinder} で共有される.<br>
	 * 最後に {@link #releaseWakeLock()} で解除するようにすること.
	 */
	public void acquireWakeLock() {
		// 位置情報を取得するまでスリープにしないようにする
		// WakeLock が未作成のときのみ作成する
		synchronized (lock) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationRequest");
				wakeLock.setReferenceCounted(false);
			}
		}
		// The timeout caps the hold at the request timeout plus 30000 ms, 45000 ms at the
		// defaults, so the lock lapses even without releaseWakeLock.
		wakeLock.acquire(timeoutMs + 30000);
	}
	
	/**
	 * 有効なキャッシュとする最大の経過時間.<br>
	 * デフォルトは 120000 ms.
	 * @param ms 時間 (ms)
	 */
	public void setMaxAgeMs(final int ms) {
		maxAgeMs = ms;
	}
	
	/**
	 * GPSを使用するかを設定する.
	 * @param enabled 使用する場合はtrue
	 */
	public void setUseGps(final boolean enabled) {
		useGps = enabled;
	}
	
	/**
	 * キャリアネットワークを使用するかを設定する.
	 * @param enabled 使用する場合はtrue
	 */
	public void setUseNetwork(final boolean enabled) {
		useNetwork = enabled;
	}
	
	/**
	 * キャッシュのみ許可する.<br>
	 * 取得試行は行わず、キャッシュのみが使用可能になる.
	 * @param cache trueの場合はキャッシュのみが有効
	 */
	public void setCachedOnly(final boolean cache) {
		cachedOnly = cache;
	}

	/**
	 * 位置情報の取得を要求し、{@link LocationCallback} を介して応答を返す.
	 * @return 取得の試行を開始できた場合はtrue
	 */
	public boolean requestLocation() {
		// Cleared so a provisional fix from an earlier request does not carry into this one.
		lastLocation = null;
		
		// A provider counts only if the options allow it, it exists on the device and it is
		// enabled; with neither usable the method returns false without any callback.
		boolean gpsEnabled = useGps && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
				&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = useNetwork && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
				&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gpsEnabled && !networkEnabled) {
			// すべて無効
			return false;
		}

		Location location;
		// A maxAgeMs of 0 or less skips both caches and goes straight to live updates.
		if (maxAgeMs > 0) {
			long now = System.currentTimeMillis();
			if (gpsEnabled) {
				// GPSから位置情報のキャッシュを使用する
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// A cached GPS fix is used if younger than maxAgeMs and at most 5 minutes ahead of
				// the clock, with no accuracy check; at the default, a fix 60000 ms old is used
				// and one 130000 ms old is not.
				if (location != null && now - location.getTime() < maxAgeMs
						&& now - location.getTime() > -1000 * 60 * 5) {
					callback.onReceiveLocation(this, location, true);
					return true;
				}
			}

			if (networkEnabled) {
				// ネットワークから位置情報のキャッシュを使用する
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// A cached network fix must also meet accuracyMeters unless cachedOnly is set, in
				// which case any fix young enough is accepted.
				if (location != null && now - location.getTime() < maxAgeMs
							&& (cachedOnly || location.getAccuracy() <= accuracyMeters)) {
					callback.onReceiveLocation(this, location, true);
					return true;
				}
			}
		}
		
		// キャッシュのみに設定されている場合、取得ができないので終了する
		if (cachedOnly) return false;

		// GPSを使用して最新の位置情報を取得
		if (gpsEnabled) {
			// Listeners are created once and reused, so stopUpdates can always remove the objects
			// that were registered.
			if (gpsListener == null) {
				gpsListener = new GpsListener(this);
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
		}

		// ネットワークを使用して最新の位置情報を取得
		if (networkEnabled) {
			if (networkListener == null) {
				// gpsEnabled is fixed into the listener when it is first created and decides
				// whether a rough network fix is reported as provisional while GPS keeps running.
				networkListener = new NetworkListener(this, gpsEnabled);
			}
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
		}

		// タイムアウト
		if (handler == null) {
			// new Handler() binds to the looper of the calling thread, so the timeout later runs
			// on the thread of the first request.
			handler = new Handler();
			timeoutTask = new TimeoutTask(this);
		}
		// Each live request posts the timeout; stopUpdates removes it when a listener finishes
		// first.
		handler.postDelayed(timeoutTask, timeoutMs);
		return true;
	}

	/**
	 * Unregisters both listeners and cancels any pending timeout; the null checks allow a call
	 * before any listener or handler has been created.
	 */
	void stopUpdates() {
		if (gpsListener != null) {
			locationManager.removeUpdates(gpsListener);
		}
		if (networkListener != null) {
			locationManager.removeUpdates(networkListener);
		}
		if (handler != null) {
			handler.removeCallbacks(timeoutTask);
		}
	}
}
