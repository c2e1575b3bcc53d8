package jp.quavalor.popinfo.sdk.events;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

/**
 * Provides asynchronous entry points that report their results through SDK
 * callbacks.
 */
public final class PopinfoAsyncTasks {

    public static void fetchMessageUrlAsync(Context context, long messageId, PopinfoAsyncCallback<String> callback) {
        new MessageUrlTask(callback, context, messageId).execute();
    }

    /**
     * 登録済みかどうかを非同期に返す
     *
     * @see PopinfoAsyncCallback#onResponse(Object)
     */
    public static void checkRegisteredAsync(Context context, PopinfoAsyncCallback<Boolean> callback) {
        new RegisteredCheckTask(callback, context).execute();
    }

    /**
     * セグメント設定フォームを非同期に返す
     *
     * @see PopinfoAsyncCallback#onResponse(Object)
     */
    public static void fetchSegmentFormAsync(Context context, PopinfoAsyncCallback<String> callback) {
        new SegmentFormTask(callback, context).execute();
    }

    /**
     * 未読メッセージ数確認
     * １. 同期 総数を確認　＋　前方同期
     * 新着数を回答
     */
    public static void fetchMessagesAsync(Context context, PopinfoAsyncCallback<Integer> callback) {
        if (PopinfoPrefs.getBoolean(context, "popinfo_enabled") && PopinfoPrefs.isRegistered(context)) {
            new MessagesTask(callback, context).execute();
        } else {
            callback.onResponse(-1);
        }
    }
}
