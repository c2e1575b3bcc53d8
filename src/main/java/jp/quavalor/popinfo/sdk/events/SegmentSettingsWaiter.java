package jp.quavalor.popinfo.sdk.events;

import android.content.Context;
import android.os.Handler;

import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

/**
 * Waits for registration to complete before triggering segment settings UI.
 */
/* package */ final class SegmentSettingsWaiter implements Runnable {

    private final Context context;
    private final long deadline;

    SegmentSettingsWaiter(Context ctx, long deadline) {
        this.context = ctx;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        if (PopinfoPrefs.isRegistered(context)) {
            PopinfoRegistrar.showSegmentSettingsIfNeeded(context);
        } else if (System.currentTimeMillis() < deadline) {
            // wait for upto 10 sec
            Handler handler = new Handler();
            handler.postDelayed(this, 1000L);
        }
    }
}
