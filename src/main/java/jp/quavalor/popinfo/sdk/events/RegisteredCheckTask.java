package jp.quavalor.popinfo.sdk.events;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * Loads the info list on a background thread and returns whether it could be
 * obtained.
 */
/* package */ final class RegisteredCheckTask extends AsyncCallbackTask {

    private final Context context;

    RegisteredCheckTask(PopinfoAsyncCallback<Boolean> callback, Context context) {
        super(callback);
        this.context = context;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return MessageRepository.getInfoList(context) != null;
    }
}
