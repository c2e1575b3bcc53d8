/*
 * Handles both buttons of the push-permission dialog. It stores whether push is enabled, marks the
 * push agreement as answered, and continues to the location step, dialog type 2.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;

final class PushAgreementClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    PushAgreementClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button enables push; any other button id disables it.
        PopinfoPrefs.setEnabled(activity, which == DialogInterface.BUTTON_POSITIVE);
        PopinfoPrefs.putBoolean(activity, "popinfo_agreement_push", true);
        DialogFactory.createDialog(activity, 2);
    }
}
