package jp.quavalor.popinfo.sdk.events;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

/**
 * Async task that optionally syncs unread data and returns the current unread
 * message count.
 */
/* package */ final class MessagesTask extends AsyncCallbackTask {

    private final Context context;

    MessagesTask(PopinfoAsyncCallback<Integer> callback, Context context) {
        super(callback);
        this.context = context;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        boolean initialized = PopinfoPrefs.getBoolean(context, "popinfo_messages_received");
        if (!initialized) {
            MessageRepository.getInfoList(context);
        }
        return MessageRepository.getUnreadCount(context);
    }
}
