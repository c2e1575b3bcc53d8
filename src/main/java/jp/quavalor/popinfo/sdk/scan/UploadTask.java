/*
 * Sends a map of scan results to the server on whichever thread runs it, by building a
 * TriggerSendApiRequest from the context and the map and calling fetch.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

import jp.quavalor.popinfo.sdk.api.TriggerSendApiRequest;
import jp.quavalor.popinfo.sdk.common.PLog;

import org.json.JSONException;

final class UploadTask implements Runnable {
    private final Context context;
    private final HashMap results;

    UploadTask(Context context, HashMap results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public final void run() {
        // IO and JSON failures are only logged, so a failed upload drops these results with no
        // retry here.
        try {
            TriggerSendApiRequest request = new TriggerSendApiRequest(this.context, this.results);
            request.fetch();
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }
    }
}
