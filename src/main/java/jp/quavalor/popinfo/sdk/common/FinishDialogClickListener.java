/*
 * Dialog button listener that finishes its stored activity on any click, ignoring which button
 * fired, so one instance can serve several buttons.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishDialogClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    FinishDialogClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
