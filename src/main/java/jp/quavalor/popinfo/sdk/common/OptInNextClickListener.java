/*
 * Handles OK on the initial agreement dialog by advancing the opt-in flow: it recomputes the next
 * step from stored agreements, removes the current dialog fragment, and passes the code to a fresh
 * OptInDialogFragment. That fragment then shows the push dialog, requests location permission, or
 * ends the flow.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.DialogInterface;

final class OptInNextClickListener implements DialogInterface.OnClickListener {
    final OptInFragment.OptInDialogFragment dialogFragment;

    OptInNextClickListener(OptInFragment.OptInDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The agreement dialog stores nothing itself, so the next step depends only on the
        // existing push and location agreements.
        int requestCode = dialogFragment.resolveRequestCode();
        PLog.i("[OPTIN] optInNext: " + requestCode);

        // 先に前のFragmentを削除する
        OptInFragment.removeFragment("popinfo_optin_dialog");
        // 次のオプトインポップアップ表示用の新たなFragmentインスタンスを作成
        final OptInFragment.OptInDialogFragment nextDialogFragment = new OptInFragment.OptInDialogFragment();
        // 次のオプトイン処理を行う
        nextDialogFragment.showOptInDialog(requestCode);
    }
}
