/*
 * Turns BluReceive callbacks into messages for the owning BluetoothScanner's handler, so results
 * are processed on that handler's thread. discoveredMsg sends the raw string fields with what = 1,
 * and searchStop sends what = 2 with an Integer 0; both use arg1 = 0 and arg2 = -1.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;
import android.os.Message;

import jp.co.erii.bluetus.library.BluReceive;

/**
 * BluetoothScannerで実際にBluetoothを扱うためのクラス.
 */
final class ScanReceiver extends BluReceive {
	final BluetoothScanner owner;
	
	/**
	 * コンストラクタ.
	 * @param scanner このクラスを持っているBluetoothScannerのインスタンス
	 * @param context コンテキスト
	 * @param ownerId 所有者のオーナーコード
	 */
	ScanReceiver(final BluetoothScanner scanner, final Context context, final String ownerId) {
		super(context, ownerId);
		owner = scanner;
	}

	public void discoveredMsg(final String[] message) {
		Message msg = owner.handler.obtainMessage(1, 0, -1, message);
		msg.sendToTarget();
	}

	public void searchStop() {
		Message msg = owner.handler.obtainMessage(2, 0, -1, Integer.valueOf(0));
		msg.sendToTarget();
	};
}
