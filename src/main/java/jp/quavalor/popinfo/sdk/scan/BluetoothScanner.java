package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;
import android.os.Handler;

import jp.co.erii.bluetus.library.BluReceive;

/**
 * BLU300やiBeaconを検知するためのクラス.<br>
 * {@link BluetoothScanner#BluetoothScanner(Context, String)}でコンストラクタを呼び出した上で、
 * {@link #startSearch()}にて探索のリクエストを送る.<br><br>
 * 探索の結果は直接取得できないので、ハンドラを通してメッセージとして取得することになる.<br>
 * {@link BluetoothScanner#setHandler(android.os.Handler)}にてハンドラの設定を行うこと.
 * {@link #release()}でライブラリの破棄を要求する.
 */
public final class BluetoothScanner {
	Handler handler;
	private BluReceive receiver;
	
	/**
	 * コンストラクタ.<br>
	 * 探索の開始は別途{@link #startSearch()}にて行うこと.
	 * @param context コンテキスト
	 * @param ownerId 所有者のオーナーコード
	 */
	public BluetoothScanner(final Context context, final String ownerId) {
		receiver = new ScanReceiver(this, context, ownerId);
	}

	/**
	 * ライブラリの受信処理を解放する.
	 */
	public void release() {
		receiver.releaseBluReceive();
	}

	/** 周辺のBLE電波を探索する. */
	public void startSearch() {
		receiver.searchStart(5, 5);
	}

	/** 結果受信用のハンドラを設定する.<br>
	 * 受信するメッセージごとのアクションは以下のとおりとする.<br><br>
	 * <table>
	 * <tr><th>種類</th><th>結果</th><th>内容</th></tr>
	 * <tr><td>1</td><td>0</td><td>メッセージを検知したときの応答、 <br>
	 * {@code (String[]) msg.obj}に検知したメッセージが送られる</td></tr>
	 * <tr><td>2</td><td>0</td><td>探索を終了したときの応答</td></tr>
	 * </table>
	 * @param handler メッセージを受け取るためのハンドラ
	 */
	public void setHandler(final Handler handler) {
		this.handler = handler;
	}
}
