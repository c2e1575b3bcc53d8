/*
 * Async callback that takes the location string from a response and opens it via
 * MessageActions.openUrlDirect for the message id given at construction, logging an
 * InvalidArgumentException instead of propagating it.
 */
package jp.quavalor.popinfo.sdk.events;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;

final class OpenUrlCallback extends PopinfoAsyncCallback {

    private final Context context;
    private final long id;

    OpenUrlCallback(Context context, long id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public final void onResponse(Object location) {
        // The response object is cast to String.
        String urlString = (String) location;
        try {
            MessageActions.openUrlDirect(this.context, urlString, this.id);
        } catch (InvalidArgumentException e) {
            PLog.e(e);
        }
    }
}
