/*
 * Runs the opt-in flow through a headless Fragment tagged "DialogV23Fragment" and an
 * OptInDialogFragment tagged "popinfo_optin_dialog". Steps are numbered: 0 is the initial
 * agreement dialog, 1 is the push dialog, 2 is the runtime fine-location request, and -1 means
 * nothing is left. Code -1 notifies the app and runs PopinfoInitializer.checkStatus. Each button
 * press recomputes the next step from stored agreements and shows it in a fresh dialog fragment.
 * The attached Activity is kept in a static field that the dialog fragment and the click listeners
 * read, so the headless fragment must be attached before any step runs.
 */
package jp.quavalor.popinfo.sdk.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.events.PopinfoInitializer;
import jp.quavalor.popinfo.sdk.scan.TriggerListUpdater;

public final class OptInFragment extends android.app.Fragment {

    /**
     * Set in onAttach only; attachToActivity does not set it. The click listeners read it through
     * package access.
     */
    static Activity activity;
    /**
     * Set to true while the location permission request is pending, and saved across recreation so
     * a recreated fragment does not restart the flow.
     */
    private static boolean requestShowing = false;


    /**
     * オプトイン関連のFragmentを切り離して削除する
     */
    public static void endTransaction() {
        // Both tags are handled, and each one is detached and then removed in separate commits. A
        // tag with no fragment, or a null activity, is skipped.
        PLog.i("[OPTIN] endTransaction()");

        detachFragment("popinfo_optin_dialog");
        detachFragment("DialogV23Fragment");

        removeFragment("popinfo_optin_dialog");
        removeFragment("DialogV23Fragment");
    }

    /**
     * DailogFragmentをActivityから切り離して削除する
     *
     * @param tag getFragmentManager().findFragmentByTag()に使うタグ
     */
    static void removeFragment(String tag) {
        // Does nothing before any attach has set the activity.
        if (activity != null) {
            FragmentManager manager = activity.getFragmentManager();
            Fragment optInFragment = manager.findFragmentByTag(tag);
            if (optInFragment != null) {
                manager.beginTransaction().remove(optInFragment).commit();
            }
        }
    }

    /**
     * DialogFragmentを休眠させる
     *
     * @param tag getFragmentManager().findFragmentByTag()に使うタグ
     */
    private static void detachFragment(String tag) {
        if (activity != null) {
            FragmentManager manager = activity.getFragmentManager();
            Fragment optInFragment = manager.findFragmentByTag(tag);
            if (optInFragment != null) {
                manager.beginTransaction().detach(optInFragment).commit();
            }
        }
    }

    /**
     * OptInFragmentをActivityにattachする
     *
     * @param activity attachするActivity
     */
    public final void attachToActivity(Activity activity) {
        if (activity != null) {
            FragmentManager manager = activity.getFragmentManager();
            // The fragment is added only once per Activity. showOptInDialog looks up this tag to
            // issue the permission request, so the tag must stay in sync.
            if (manager.findFragmentByTag("DialogV23Fragment") == null) {
                manager.beginTransaction().add(this, "DialogV23Fragment").commit();
            }
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        PLog.i("[OPTIN] onAttach(Context context)");

        // 権限要求中フラグをリセット
        requestShowing = false;

        // Activityを設定
        if (context instanceof Activity) {
            // Only an Activity context replaces the shared reference; any other context keeps the
            // previous Activity.
            activity = (Activity) context;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i("[OPTIN] onCreate()");

        // 引数からの状態復帰
        if (savedInstanceState != null) {
            // onCreate runs after onAttach, so a restored true overrides the reset in onAttach.
            // While true, no dialog is rebuilt, because the permission result is still pending.
            requestShowing = savedInstanceState.getBoolean("request_showing");
            PLog.d("[OPTIN] restore data: request_showing=" + requestShowing);
        }

        // 必要ならオプトインポップアップを表示
        if (!requestShowing) {
            // The new dialog fragment works from the static activity because it is not attached
            // yet.
            final OptInDialogFragment dialog = new OptInDialogFragment();
            dialog.showIfNeeded();
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        PLog.i("[OPTIN] onDetach()");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The result counts as granted only when the request code is 1 and the first result is
        // granted. An empty array, as from a cancelled request, counts as denied.
        PLog.i("[OPTIN] onRequestPermissionsResult()");
        // FINE_LOCATIONのみを要求しているのでgrantResultsは0番を処理する
        boolean appLocationPermission = requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        PLog.d("[OPTIN] location app permission: " + appLocationPermission);

        // 位置情報サービス設定を更新する
        PopinfoPrefs.setLocationEnabled(activity, appLocationPermission);

        // 位置情報利用規約に同意済みとする
        PopinfoPrefs.putBoolean(activity, "popinfo_agreement_location", true);

        // Location agreement is marked done whether or not permission was granted, so
        // needsLocationAgreement stops returning true and the request is not repeated. Analytics
        // agreement simply copies the manifest switch.
        PopinfoPrefs.putBoolean(activity, "popinfo_agreement_analytics", MetaDataReader.getMetaBoolean(activity, "POPINFO_USES_ANALYTICS"));

        // 権限が許可された場合はトリガリストを取得
        if (appLocationPermission) {
            // After the trigger-list update, this path ends exactly like the -1 case of
            // showOptInDialog.
            TriggerListUpdater.updateTriggerList(activity);
        }

        // 権限設定の変更が終わったことをアプリに伝える
        CallbackDispatcher.dispatchOptInEnded(activity);

        // 初期化に必要な設定処理を流す
        PopinfoInitializer.checkStatus(activity);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PLog.i("[OPTIN] onSaveInstanceState()");
        // 再生成時のために権限要求中フラグを保存する
        PLog.d("[OPTIN] save data: request_showing=" + requestShowing);
        // Read back in onCreate.
        outState.putBoolean("request_showing", requestShowing);
    }

    public static final class OptInDialogFragment extends android.app.DialogFragment {

        /**
         * 次に行う権限設定処理を返す
         *
         * @return 権限設定処理に応じた設定値を返す
         */
        static int resolveRequestCode() {
            // Push is checked before location. For example, with neither agreed the result is 1;
            // after the push click stores its agreement it becomes 2; once both are done it is -1.
            int requestCode = -1;
            if (PopinfoPrefs.isPushAgreementRejected(activity)) {
                requestCode = 1;
            } else if (PopinfoPrefs.needsLocationAgreement(activity)) {
                requestCode = 2;
            }
            return requestCode;
        }

        /**
         * 必要ならoptInDialogを表示する
         */
        public final void showIfNeeded() {
            // すでにFragmentが作られていれば中断
            if (activity.getFragmentManager().findFragmentByTag("popinfo_optin_dialog") != null) {
                // Stops if an opt-in dialog is already registered, so the flow does not show two
                // dialogs at once.
                return;
            }

            final int requestCode = resolveRequestCode();

            // 事前利用規約を表示する設定で位置情報を使う場合は利用規約ポップアップを表示する
            boolean needAgreement =
                    !MetaDataReader.isSkipInitAgreement(activity) && MetaDataReader.usesLocation(activity);
            // When the agreement dialog is configured and location is used, the flow starts at 0
            // whatever the stored agreements are; the OK button then resolves the real next step.
            int requests = needAgreement ? 0 : requestCode;

            showOptInDialog(requests);
        }

        /**
         * 状態に応じてポップアップを表示する
         *
         * @param requestCode 要求コード
         */
        public final void showOptInDialog(int requestCode) {
            PLog.i("[OPTIN] showOptInDialog(): requestCode=" + requestCode);

            // This is the terminal step: nothing is shown, the app is told the flow ended, and
            // initialization proceeds.
            if (requestCode == -1) {
                // 表示すべきポップアップがない場合はオプトイン終了を通知し、初期化処理を進める
                CallbackDispatcher.dispatchOptInEnded(activity);
                PopinfoInitializer.checkStatus(activity);
            } else if (requestCode == 2) {
                // 位置情報の権限をFragmentから要求する
                PLog.i("[OPTIN] requestPermission");
                // Set before the system dialog opens so that a recreation during the request does
                // not restart the flow.
                requestShowing = true;
                // The request goes through the headless fragment so the result reaches
                // OptInFragment.onRequestPermissionsResult with code 1. This requires
                // attachToActivity to have added that fragment.
                android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag("DialogV23Fragment");

                String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                fragment.requestPermissions(permissions, 1);
            } else {
                // requestCodeをFragmentに渡す
                Bundle args = new Bundle();
                // onCreateDialog reads this code back. The dialog is cancelable only when
                // POPINFO_OPTIN_CANCELABLE is true in the manifest, and is therefore not
                // cancelable when the key is absent.
                args.putInt("request_code", requestCode);
                setArguments(args);

                // アプリでオプトインポップアップのキャンセルを許可するか否か
                setCancelable(MetaDataReader.getMetaBoolean(activity, "POPINFO_OPTIN_CANCELABLE"));

                // Fragmentタグ "popinfo_optin_dialog" でオプトインポップアップ表示
                show(activity.getFragmentManager(), "popinfo_optin_dialog");
            }
        }

        @Override
        public final void onAttach(Activity activity) {
            super.onAttach(activity);
            PLog.i("[OPTIN] onAttach():DialogFragment");
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            PLog.i("[OPTIN] onCreateDialog():DialogFragment");
            Bundle args = getArguments();
            int requestCode = args.getInt("request_code");
            AlertDialog.Builder builder;
            switch (requestCode) {
                case 0:
                    // The start callback fires only at the agreement dialog, so flows that begin
                    // at push or location skip it.
                    CallbackDispatcher.dispatchOptInStarted(activity);
                    boolean usesAnalytics = MetaDataReader.getMetaBoolean(activity, "POPINFO_USES_ANALYTICS");
                    String initAgreementMessage = "popinfo_init_agreement_message";
                    if (usesAnalytics) {
                        // With analytics on, the message resource becomes
                        // popinfo_init_agreement_message_analytics.
                        initAgreementMessage += "_analytics";
                    }
                    builder = new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_information", "string"))
                            .setMessage(SdkUtils.getResourceId(activity, initAgreementMessage, "string"))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.ok, new OptInNextClickListener(this));
                    break;
                case 1:
                    // The push message depends on the stored popup preference; when that
                    // preference is absent it reads false and the no-popup wording is used.
                    boolean usesPopup = PopinfoPrefs.getBoolean(activity, "popinfo_popup_enabled");
                    String pushMessage = usesPopup ? "popinfo_init_push_message" : "popinfo_init_push_message_no_popup";

                    // Both buttons share one listener, which uses the clicked button to tell allow
                    // from don't allow.
                    DialogInterface.OnClickListener pushClickListener = new PushPermissionClickListener(this);
                    builder = new AlertDialog.Builder(activity)
                            .setTitle(SdkUtils.getResourceId(activity, "popinfo_init_push_title", "string"))
                            .setMessage(SdkUtils.getFormattedString(activity, pushMessage, SdkUtils.getAppName(activity)))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.ok, pushClickListener)
                            .setNegativeButton(SdkUtils.getStringResource(activity, "popinfo_init_dont_allow"), pushClickListener);
                    break;
                default:
                    // Codes other than 0 and 1 produce no dialog.
                    builder = null;
                    break;
            }

            if (builder == null) {
                return null;
            } else {
                return builder.create();
            }
        }

        @Override
        public final void onDetach() {
            super.onDetach();
            PLog.i("[OPTIN] onDetach():DialogFragment");
        }
    }
}
