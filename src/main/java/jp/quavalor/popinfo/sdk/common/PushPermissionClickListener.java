/*
 * Handles both buttons of the push dialog. The positive button enables notifications and any other
 * button disables them. Either way the push agreement is recorded, so the recomputed step moves
 * past the push dialog, and a fresh OptInDialogFragment shows the location request or ends the
 * flow.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.DialogInterface;

final class PushPermissionClickListener implements DialogInterface.OnClickListener {
    final OptInFragment.OptInDialogFragment dialogFragment;

    PushPermissionClickListener(OptInFragment.OptInDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 通知設定を同期
        final boolean newPushEnabled = which == DialogInterface.BUTTON_POSITIVE;
        // A negative button, or any non-positive value, stores notifications as disabled.
        PopinfoPrefs.setEnabled(OptInFragment.activity, newPushEnabled);

        // プッシュ通知の利用規約に同意済みとする
        PopinfoPrefs.putBoolean(OptInFragment.activity, "popinfo_agreement_push", true);

        // 権限設定を進める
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
