package jp.quavalor.popinfo.sdk.events;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * Background task that loads the info list and then resolves the message URL
 * for the given value.
 */
/* package */ final class TimedIdTask extends AsyncCallbackTask {

    private final Context context;
    private final long timeout;

    TimedIdTask(PopinfoAsyncCallback<String> callback, Context context, long timeout) {
        super(callback);
        this.context = context;
        this.timeout = timeout;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        Context ctx = context;
        long start = timeout;

        if (MessageRepository.getInfoList(ctx) == null) {
            return null;
        }

        return MessageRepository.getMessageUrl(ctx, start);
    }
}
