/*
 * Logging helpers: d, v, i, w and both e overloads have empty bodies, so only ee writes to the
 * Android log. The file also has a helper that requests external-storage write permission and a
 * toast helper gated by POPINFO_DEBUG metadata. The toast is delivered by starting PopinfoService
 * with a dedicated action.
 */
package jp.quavalor.popinfo.sdk.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import jp.quavalor.popinfo.sdk.PopinfoService;

public final class PLog {

    private PLog() { }

    /**
     * Both debug checks return false whatever context is passed.
     */
    public static boolean isDebugSdk(@Nullable Context context) {
        return false;
    }

    public static boolean isDebugOut(@Nullable Context context) {
        return false;
    }

    public static void d(@Nullable String msg) {
    }

    public static void v(@Nullable String msg) {
    }

    public static void i(@Nullable String msg) {
    }

    public static void e(String msg) {
    }

    public static void w(@Nullable String msg) {
    }

    public static void ee(@Nullable String msg) {
        // Logs at error level under the "popinfo" tag, whatever the other level methods do.
        Log.e("popinfo", msg);
    }

    public static void e(@Nullable Exception e) {
    }

    /**
     * Request WRITE_EXTERNAL_STORAGE on Android 6 or later.
     * @param activity Activity
     */
    public static void requestWritePermission(@NonNull Activity activity) {
        // Counts as granted when isMarshmallowOrLater is false or the permission check succeeds.
        // So requestPermissions runs only on the other branch.
        final boolean granted = !SdkUtils.isMarshmallowOrLater() ||
                PermissionChecker.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PermissionChecker.PERMISSION_GRANTED;
        if (!granted) {
            // The result arrives in the activity's onRequestPermissionsResult under request code
            // 99.
            activity.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
            // 許可ダイアログ表示後に待機する
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show debug Toast.
     * @param context Context
     * @param msg message
     */
    public static void toast(@Nullable Context context, @Nullable String msg) {
        // With POPINFO_DEBUG false or absent, nothing is sent or logged.
        if (MetaDataReader.getMetaBoolean(context, "POPINFO_DEBUG")) {
            // PopinfoService receives the message in the "message" extra under the TOAST action
            // and is expected to show it.
            Intent intent = new Intent(context, PopinfoService.class);
            intent.setAction("jp.quavalor.popinfo.sdk.intent.TOAST");
            intent.putExtra("message", msg);
            context.startService(intent);
            Log.i("popinfo", msg);
        }
    }
}
