/*
 * Stand-in for the Android support library's android.support.v4.content.PermissionChecker,
 * which no reachable registry serves. It hands on to the framework's permission check.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {
    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
