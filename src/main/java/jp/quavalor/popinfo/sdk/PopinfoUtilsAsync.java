/*
 * Single public call for refreshing messages asynchronously. It hands the context and callback to
 * PopinfoAsyncTasks.checkRegisteredAsync and adds nothing else.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.events.PopinfoAsyncTasks;

/**
 * メッセージの非同期更新。
 */
public final class PopinfoUtilsAsync {

    private PopinfoUtilsAsync() { }

    /**
     * サーバからメッセージ一覧を取得して保存し、取得できたかどうかを返す。
     *
     * @param context  context
     * @param callback 取得できた場合は true
     */
    public static void updateMessages(Context context, PopinfoAsyncCallback<Boolean> callback) {
        PopinfoAsyncTasks.checkRegisteredAsync(context, callback);
    }
}
