/*
 * Static helpers used across the SDK. Most are thin wrappers over Context, PackageManager and
 * system services that resolve host-app resources and metadata, run status checks, and manage
 * message icons. Icons are cached as app-private files named by toSafeFileName(iconUrl):
 * downloadIcon writes that file and loadIconInto reads it, so both depend on the same name
 * mapping. Several checks return true at once on devices below Android M. Most lookups that can
 * fail log and return null or a fallback rather than throw.
 */
package jp.quavalor.popinfo.sdk.common;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.api.UsersStatusApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkUtils {

    /**
     * Returns 0 when no resource of that name and type exists in the host package.
     */
    public static int getResourceId(final Context context, final String name, final String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static String getAppName(final Context context) {
        final PackageManager pm = context.getPackageManager();
        return (String) pm.getApplicationLabel(context.getApplicationInfo());
    }
    
    /**
     * Returns null instead of throwing for an unknown name, since id 0 makes getString throw
     * NotFoundException.
     */
    public static String getStringResource(final Context context, final String name) {
        try {
          return context.getString(getResourceId(context, name, "string"));
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Combines the package, the timestamp and the device's ANDROID_ID, so the hash changes if any
     * of them changes. The result is 40 hex characters, or null if SHA-384 is unavailable.
     */
    public static String buildDeviceHash(final Context context, final String appPackage, final long timestamp) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                                                  Settings.Secure.ANDROID_ID);
        return sha384Hex(appPackage + timestamp + androidId);
    }

    /**
     * Unlike getStringResource, an unknown name throws here.
     */
    public static String getFormattedString(final Context context, final String name,
                                            final Object... args) {
        return context.getString(getResourceId(context, name, "string"), args);
    }

    /**
     * Returns null for null input or invalid Base64. The decoded bytes become text in the platform
     * default charset.
     */
    public static String base64Decode(final String encoded) {
        String decoded = null;
        if (encoded == null) {
            return null;
        }
        
        try {
            decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            PLog.e(e);
            decoded = null;
        }
        return decoded;
    }

    /**
     * A null URL means no icon was given: popinfo_default_icon is used, or the launcher icon if
     * that doesn't exist. An empty URL means the server set no icon, so popinfo_no_icon is shown.
     * Otherwise a cached file is shown at once, or a loading placeholder stays up while
     * IconLoadTask handles the URL.
     */
    public static void loadIconInto(final Context context, final ImageView target,
                                          final String iconUrl) {
        if (iconUrl == null) { //not specified
            // set default icon
            int iconResId = getResourceId(context, "popinfo_default_icon", "drawable");
            if (iconResId == 0) {
                // fallback icon
                iconResId = context.getApplicationInfo().icon;
            }
            target.setImageResource(iconResId);
            return;
        } else if (iconUrl.equals("")) { //remote not set icon
            // set no icon
            target.setImageResource(getResourceId(context,"popinfo_no_icon","drawable"));
            return;
        }

        final File iconFile = context.getFileStreamPath(toSafeFileName(iconUrl));
        if (iconFile.exists()) {
            target.setImageBitmap(BitmapFactory.decodeFile(iconFile.getPath()));
            return;
        }

        target.setImageResource(getResourceId(context,"popinfo_loading_icon","drawable"));
        IconLoadTask task = new IconLoadTask(context, iconUrl, target);
        task.execute();
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Falls back to "UnknownVersion" when the package lookup fails. ApiRequest puts this value
     * into its User-Agent.
     */
    public static String getAppVersionName(final Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            @SuppressWarnings("ConstantConditions")
            String versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            PLog.e(e);
            return "UnknownVersion";
        }
    }

    /**
     * Tries package + "." + name, then package + name (for names that start with a dot), then name
     * as given, and returns the first that Class.forName can load. Loading also runs the class's
     * static initializers. Example: package a.b with name ".Main" tries a.b..Main, then a.b.Main,
     * then .Main.
     */
    public static String findClassName(final Context context, final String    name) {
        if (name == null) {
            return null;
        }
        
        final String[] classNames = { context.getPackageName() + "." + name,
                                      context.getPackageName()        + name,
                                      name
        };

        for (int i = 0; i < classNames.length; ++i) {
            try {
                Class.forName(classNames[i]);
                return classNames[i];
            } catch (ClassNotFoundException e) {
              // try the next candidate
            } // end of try-catch
        }

        PLog.e("Specified class name is not found: " + name);
        return null;
    }

    /**
     * Example: "a:b/c" becomes "a_b_c", which also keeps path separators out of names passed to
     * getFileStreamPath.
     */
    public static String toSafeFileName(final String rawName) {
        // replace characters invalid in file names
        return rawName.replaceAll("[:/]", "_");
    }

    private static String sha384Hex(final String target) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-384");
            // Appends a fixed suffix before hashing. getBytes uses the platform default charset.
            final byte[] digestedBinary = md.digest((target + "LATUMAPIC").getBytes());

            final StringBuilder sb = new StringBuilder();
            // Keeps digest bytes 10 to 29, which is 20 of the 48 bytes, each as two lowercase hex
            // digits: 40 characters in all.
            for (int i = 10; i < 30; i++) {
                sb.append(String.format("%02x", digestedBinary[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            PLog.e(e);
            return null;
        }
    }

    /**
     * Delivers the action to PopinfoService through an explicit intent.
     */
    public static void startServiceAction(Context context, String action) {
        final Intent intent = new Intent(context, PopinfoService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    public static boolean reportPushEnabled(Context context) {
        try {
            // Asks the status API for the push_enabled field only. The response is logged and not
            // used otherwise.
            final UsersStatusApiRequest req = new UsersStatusApiRequest(context, "?fields=push_enabled");
            final JSONObject json = (JSONObject) req.fetch();
            PLog.i(json.toString());
        } catch (IOException | JSONException e) {
            PLog.e(e);
        }
        return true; // failures are only logged
    }

    public static boolean isLockScreenShown(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True only when the keyguard is active, the app declares lock-screen display in its
        // metadata, and the user setting allows it.
        return (km.inKeyguardRestrictedInputMode()
                && MetaDataReader.getMetaBoolean(context, "POPINFO_SHOW_ON_LOCKSCREEN")
                && PopinfoPrefs.getBoolean(context, "popinfo_show_on_lockscreen_enabled"));
    }

    /**
     * Synchronized on the class, so downloads run one at a time and a second call for the same URL
     * finds the file the first call wrote. Returns true when the file already exists or the copy
     * completes.
     */
    public static synchronized boolean downloadIcon(final Context context,
                                                    final String iconUrl) {
        //check if already exists
        final File localFile = context.getFileStreamPath(toSafeFileName(iconUrl));
        if (localFile.exists()) {
            return true;
        }

        PLog.d("Downloading icon: " + iconUrl);

        InputStream  inStream  = null;
        OutputStream outStream = null;
        try{
            URL url   = new URL(iconUrl);
            // getContent must yield a stream. Any other content type fails the cast and is handled
            // as a failed download.
            inStream  = (InputStream) url.getContent();
            outStream = context.openFileOutput(toSafeFileName(iconUrl), Context.MODE_PRIVATE);

            //stream copy
            byte[] buf = new byte[1024 * 4];
            // Copies in 4 KB chunks until read returns -1 at end of stream.
            for (int size = 0; (size = inStream.read(buf)) != -1; ) {
                outStream.write(buf, 0, size);
            }
            return true;
        } catch (Exception e) {
            PLog.e(e);
            // 途中まで書いたファイルは残さない
            context.deleteFile(toSafeFileName(iconUrl));
            return false;
        } finally {
            // Each stream is closed in its own try, so an error closing one doesn't skip closing
            // the other.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    PLog.e(e);
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    PLog.e(e);
                }
            }
        }
    }

    /**
     * Below Android M this returns true. From M on, only ACCESS_FINE_LOCATION is checked, so a
     * grant of coarse location alone returns false.
     */
    public static boolean hasLocationPermission(Context context) {
        if (!isMarshmallowOrLater()) {
            return true;
        }

        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Below M the providers are not checked and this returns true. From M on, one enabled provider
     * (GPS or network) is enough.
     */
    public static boolean isLocationEnabled(Context context) {
        if (!isMarshmallowOrLater()) {
            return true;
        }

        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { return false; }
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
        }

        return true;
    }

    /**
     * True only when the device runs M or later and the app targets M or later.
     */
    public static boolean isTargetSdkAtLeast23(Context context) {
        if (isMarshmallowOrLater()) {
            final ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null && appInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                return true;
            }
        }
        return false;
    }

}
