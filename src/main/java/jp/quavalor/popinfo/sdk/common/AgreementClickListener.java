/*
 * Continues the opt-in chain: any button press on the first opt-in dialog asks DialogFactory for
 * dialog type 1, the push-permission step.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;

/*
 * オプトイン確認後、Push通知の許可確認へ進む
 */
final class AgreementClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    AgreementClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogFactory.createDialog(activity, 1);

    }
}
