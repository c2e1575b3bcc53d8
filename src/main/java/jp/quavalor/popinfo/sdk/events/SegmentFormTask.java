package jp.quavalor.popinfo.sdk.events;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.api.SegmentFormApiRequest;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * Fetches the segment settings form from the forms endpoint and returns it to the
 * callback consumer.
 */
/* package */ final class SegmentFormTask extends AsyncCallbackTask {

    private final Context context;

    SegmentFormTask(PopinfoAsyncCallback<String> callback, Context context) {
        super(callback);
        this.context = context;
    }

    /**
     * Return null on failure
     *
     * @return segment settings form
     */
    private String fetchSegmentForm() {
        // An IOException from the request becomes a null result. Null is the only failure signal
        // the callback sees, and PopinfoSegment shows its error dialog on it.
        try {
            return (String) new SegmentFormApiRequest(context).fetch();
        } catch (IOException e) {
            // noop
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // Runs off the main thread. The null-or-form result is handed to the callback unchanged.
        return fetchSegmentForm();
    }
}
