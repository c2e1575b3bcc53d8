/*
 * Builds and shows every SDK dialog, picked by an integer type, and returns it; it returns null
 * when nothing is shown. Types 0, 1 and 2 form the opt-in chain. Type 0 may show the agreement
 * dialog, whose button leads to type 1. Type 1 may show the push dialog, whose buttons lead to
 * type 2. Type 2 may show the location dialog, whose handler ends the opt-in; when it is not
 * needed, the opt-in ends here. Each step that has nothing to ask calls the next type directly, so
 * one call with type 0 can run the whole chain.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.WindowManager;
import android.widget.EditText;

import jp.quavalor.popinfo.sdk.events.PopinfoInitializer;

public final class DialogFactory {

    /*
     *アラート分岐
     *case 0: オプトイン確認のアラート
     *case 1: Push通知の許可確認のアラート
     *case 2: 位置情報利用規約同意のアラート
     *case 3: セグメント設定のアラート
     *case 4: 新着情報を受信しているAlert
     *case 5: 新着情報一覧を受信しているAlert
     *case 6: 新着情報一覧を受信時のネットワークエラー
     *case 7: 新着情報リスト表示時のネットワークエラー
     *case 8: 新着情報リスト表示時の案内情報が存在しない
     *case 9: 設定を保存中のダイアログ
     *case 10: 設定を変更に失敗した時のアラート
     *case 11: 未登録で端末詳細を開いた時に出るアラート
     *case 12: PopinfoIDを表示するアラート
     *case 13: WebViewでネットワークエラー時のアラート
     *case 14: SDK未初期化時のアラート
     */
    public static AlertDialog createDialog(Activity activity, int type) {
        try {
            switch (type) {
                // Opt-in start is announced before any dialog, even when the agreement dialog is
                // skipped and the chain goes straight to type 1.
                case 0: // EULA(opt-in confirmation)
                    CallbackDispatcher.dispatchOptInStarted(activity);
                    // The agreement dialog appears only when skipping is not configured and the
                    // app uses location. Otherwise control falls through to the push step.
                    if (!MetaDataReader.isSkipInitAgreement(activity) &&
                            MetaDataReader.usesLocation(activity)) {
                        // The resource name is built by suffixing. With POPINFO_USES_ANALYTICS
                        // true, the text comes from "popinfo_init_agreement_message_analytics";
                        // otherwise the base key is used.
                        String message = "popinfo_init_agreement_message";
                        if (MetaDataReader.getMetaBoolean(activity, "POPINFO_USES_ANALYTICS")) {
                            message += "_analytics";
                        }
                        return new AlertDialog.Builder(activity)
                                .setTitle(SdkUtils.getResourceId(activity, "popinfo_information", "string"))
                                .setMessage(SdkUtils.getResourceId(activity, message, "string"))
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setCancelable(MetaDataReader.getMetaBoolean(activity, "POPINFO_OPTIN_CANCELABLE"))
                                .setPositiveButton(android.R.string.ok, new AgreementClickListener(activity))
                                .show();
                    }
                    return createDialog(activity, 1);
                case 1: // Push notification authorization confirmation
                    // Unless push agreement counts as rejected, the push question is skipped and
                    // the chain moves straight to the location step.
                    if (!PopinfoPrefs.isPushAgreementRejected(activity)) {
                        return createDialog(activity, 2);
                    }
                    final String key;
                    // The message variant depends on whether popups are enabled. Both variants are
                    // formatted with the app name.
                    if (PopinfoPrefs.getBoolean(activity, "popinfo_popup_enabled")) {
                        key = "popinfo_init_push_message";
                    } else {
                        key = "popinfo_init_push_message_no_popup";
                    }
                    // One listener serves both buttons and tells them apart by the button id it
                    // receives.
                    PushAgreementClickListener pushAgriListener = new PushAgreementClickListener(activity);
                    return new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_init_push_title", "string"))
                            .setMessage(SdkUtils.getFormattedString(activity, key,
                                    SdkUtils.getAppName(activity)))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(MetaDataReader.getMetaBoolean(activity, "POPINFO_OPTIN_CANCELABLE"))
                            .setPositiveButton(android.R.string.ok, pushAgriListener)
                            .setNegativeButton(SdkUtils.getStringResource(activity, "popinfo_init_dont_allow"),
                                    pushAgriListener)
                            .show();
                case 2: // Put up a consent to the terms of service for location information
                    // When no location agreement is needed, no dialog is shown. The opt-in ends at
                    // once and the method falls out of the switch, returning null.
                    if (PopinfoPrefs.needsLocationAgreement(activity)) {
                        LocationAgreementClickListener taskListener = new LocationAgreementClickListener(activity);
                        return new AlertDialog.Builder(activity)
                                .setTitle(SdkUtils.getResourceId(activity, "popinfo_init_location_title", "string"))
                                .setMessage(SdkUtils.getFormattedString(activity, "popinfo_init_location_message",
                                        SdkUtils.getAppName(activity)))
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setCancelable(MetaDataReader.getMetaBoolean(activity, "POPINFO_OPTIN_CANCELABLE"))
                                .setPositiveButton(android.R.string.ok, taskListener)
                                .setNegativeButton(SdkUtils.getStringResource(activity, "popinfo_init_dont_allow"),
                                        taskListener)
                                .show();
                    }
                    CallbackDispatcher.dispatchOptInEnded(activity);
                    PopinfoInitializer.checkStatus(activity);
                    break;
                case 3:
                    // The flag is written before show(), so it stays set even if showing fails
                    // with BadTokenException.
                    PopinfoPrefs.putBoolean(activity, "popinfo_segment_initialized", true);
                    return new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_init_segment_title", "string"))
                            .setMessage(SdkUtils.getFormattedString(activity, "popinfo_init_segment_message",
                                    SdkUtils.getAppName(activity)))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(MetaDataReader.getMetaBoolean(activity, "POPINFO_OPTIN_CANCELABLE"))
                            .setPositiveButton(android.R.string.ok, new ShowSettingsClickListener(activity))
                            .setNegativeButton(SdkUtils.getResourceId(activity, "popinfo_init_skip", "string"),
                                    null)
                            .show();
                case 4:
                    // The progress dialogs for types 4, 5 and 9 are returned so the caller can
                    // dismiss them when the work finishes.
                    return ProgressDialog.show(activity, null,
                            SdkUtils.getStringResource(activity, "popinfo_receiving"));
                case 5:
                    return ProgressDialog.show(activity, null,
                            SdkUtils.getStringResource(activity, "popinfo_message_connecting"));
                case 6:
                    return new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_error", "string"))
                            .setMessage(SdkUtils.getResourceId(activity, "popinfo_message_error_network", "string"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                case 7:
                    // Same text as type 6, but it cannot be cancelled, so only the OK handler can
                    // close it.
                    return new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_error", "string"))
                            .setMessage(SdkUtils.getResourceId(activity, "popinfo_message_error_network", "string"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new FinishDialogClickListener(activity))
                            .show();
                case 8:
                    return new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_error", "string"))
                            .setMessage(SdkUtils.getResourceId(activity, "popinfo_message_not_found", "string"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new CancelFinishClickListener(activity))
                            .show();
                case 9:
                    return ProgressDialog.show(activity, null,
                            SdkUtils.getStringResource(activity, "popinfo_saving"));
                case 10:
                    return new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_error", "string"))
                            .setMessage(SdkUtils.getResourceId(activity, "popinfo_saving_failed", "string"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                case 11:
                    return new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_information", "string"))
                            .setMessage(SdkUtils.getResourceId(activity, "popinfo_not_registered", "string"))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                case 12:
                    final EditText editText = new EditText(activity);
                    // The field is prefilled with the stored id. When no id is stored, the hint
                    // text shows instead.
                    editText.setText(PopinfoPrefs.getStringOrNull(activity, "popinfo_id"));
                    editText.setHint(SdkUtils.getResourceId(activity, "popinfo_about_no_token", "string"));
                    // create() is used instead of show() because the padded setView overload
                    // belongs to AlertDialog, not to the Builder. The dialog is shown only after
                    // the view is attached.
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_about_token_title", "string"))
                            .setMessage(SdkUtils.getResourceId(activity, "popinfo_about_token_message", "string"))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    // Adds 8 pixels of padding on the left and right around the text field, and
                    // none on the top or bottom.
                    dialog.setView(editText, 8, 0, 8, 0);
                    dialog.show();
                    return dialog;
                case 13:
                    return new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_error", "string"))
                            .setMessage(SdkUtils.getResourceId(activity, "popinfo_webview_error", "string"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DismissFinishClickListener(activity))
                            .show();
                case 14:
                    return new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_information", "string"))
                            .setMessage(SdkUtils.getResourceId(activity, "popinfo_not_initialized", "string"))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
            }
        } catch (WindowManager.BadTokenException e) {
            // If it cannot be displayed, it will be ignored by catch.
        }
        // Reached for unknown types such as 15, for type 2 with no location agreement needed, or
        // after a BadTokenException, for example when the activity's window is no longer valid.
        return null;
    }

}
