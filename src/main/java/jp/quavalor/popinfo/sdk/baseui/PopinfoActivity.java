/*
 * Base Activity holding at most one dialog reference, so subclasses can close the current dialog
 * with one call.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.app.Activity;
import android.app.Dialog;

/**
 * SDKの画面の基底クラス。表示中のダイアログを保持する。
 */
public class PopinfoActivity extends Activity {

    private Dialog dialog;

    protected final void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    protected final void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
