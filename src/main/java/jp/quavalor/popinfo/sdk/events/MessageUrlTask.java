package jp.quavalor.popinfo.sdk.events;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * Background task that loads the info list and then resolves the message URL
 * for the given message ID.
 */
/* package */ final class MessageUrlTask extends AsyncCallbackTask {

    private final Context context;
    private final long messageId;

    MessageUrlTask(PopinfoAsyncCallback<String> callback, Context context, long messageId) {
        super(callback);
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // A null info list ends the task with a null result, so the callback gets null rather than
        // a URL looked up without a fresh list.
        if (MessageRepository.getInfoList(context) == null) {
            return null;
        }

        return MessageRepository.getMessageUrl(context, messageId);
    }
}
