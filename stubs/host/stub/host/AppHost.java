/*
 * Stand-in for the Android device that hosts the app, which can't be had here: Robolectric
 * plays the device. start() is the app's start the way its host does it: the stand-in popinfo
 * server starts beside it, the launcher activity that the manifest declares is created, each
 * service intent the app sends is run as the system would run it, and what the screen holds
 * is printed. Run it with: mvn -q test -Dtest=AppHost
 */
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import stub.server.PopinfoStubServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static PopinfoStubServer server;

    /** The stand-in popinfo server on this machine, started once for the run. */
    public static synchronized PopinfoStubServer server() throws Exception {
        if (server == null) {
            server = new PopinfoStubServer(PopinfoStubServer.DEFAULT_PORT, System.getProperty("popinfo.stub.keystore"));
            server.start();
        }
        return server;
    }

    /** The device runs each AsyncTask as soon as it is started; its result reaches the main thread when that idles. */
    public static void runTasksInLine() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs each service intent the app has sent, as the system would, until none is left. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null
                    && PopinfoService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(PopinfoService.class, intent).create().handleIntent().destroy();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void start() throws Exception {
        server();
        runTasksInLine();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        runServices();

        System.out.println("[device] screen: " + main.getSimpleName());
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        if (page != null) {
            System.out.println("[device] page: " + shadowOf(page).getLastLoadedUrl());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("[device] dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                    + " / " + shadowOf((AlertDialog) dialog).getMessage());
        }
        System.out.println("[device] popinfo ID held by the app: " + PopinfoPrefs.getStringOrNull(app, "popinfo_id"));
    }

    /** The first view of the given type in a view tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
