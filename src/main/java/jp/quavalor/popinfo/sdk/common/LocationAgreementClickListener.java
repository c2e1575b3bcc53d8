/*
 * Handles both buttons of the location-consent dialog, the last step of the opt-in chain. It
 * stores the location choice and the agreement flags, then announces the end of the opt-in. It
 * refreshes the trigger list only on consent, then asks PopinfoInitializer to check the status.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;

import jp.quavalor.popinfo.sdk.events.PopinfoInitializer;
import jp.quavalor.popinfo.sdk.scan.TriggerListUpdater;

final class LocationAgreementClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    LocationAgreementClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button enables location. The negative button, or any other button id,
        // disables it.
        PopinfoPrefs.setLocationEnabled(activity, which == DialogInterface.BUTTON_POSITIVE);
        PopinfoPrefs.putBoolean(activity, "popinfo_agreement_location", true);
        PopinfoPrefs.putBoolean(activity, "popinfo_agreement_analytics",
                MetaDataReader.getMetaBoolean(activity, "POPINFO_USES_ANALYTICS"));
        // Dispatched after the preference writes, so the callback reads the user's new location
        // choice.
        CallbackDispatcher.dispatchOptInEnded(activity);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            TriggerListUpdater.updateTriggerList(activity);
        }
        PopinfoInitializer.checkStatus(activity);
    }
}
