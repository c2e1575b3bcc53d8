/*
 * Dialog button listener that passes its stored activity to PopinfoUiUtils.showSegmentSettings
 * whenever clicked, ignoring which button fired it and the dialog itself.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;

import jp.quavalor.popinfo.sdk.PopinfoUiUtils;

final class ShowSettingsClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    ShowSettingsClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PopinfoUiUtils.showSegmentSettings(activity);
    }
}
