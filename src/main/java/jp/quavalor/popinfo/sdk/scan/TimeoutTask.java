package jp.quavalor.popinfo.sdk.scan;

/**
 * {@link LocationFinder} の位置情報取得のタイムアウト処理を行うタスク.
 */
final class TimeoutTask implements Runnable {
	final LocationFinder owner;

	/**
	 * コンストラクタ.
	 * @param finder このクラスを持つ {@link LocationFinder} のインスタンス
	 */
	TimeoutTask(final LocationFinder finder) {
		owner = finder;
	}

	@Override
	public void run() {
		owner.stopUpdates();
		if (owner.lastLocation != null) {
			owner.callback.onReceiveLocation(owner, owner.lastLocation, true);
		} else {
			owner.callback.onTimeout(owner);
		}
	}
}
