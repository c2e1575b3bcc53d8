/*
 * Reports app foreground and background transitions as "_S.app.active" and "_S.app.background"
 * events, using one process-wide instance registered for activity and configuration callbacks. A
 * persisted flag, popinfo_session_start, limits the active event to one per session. The name of
 * the last resumed activity decides which stop counts as going to the background. An orientation
 * change sets a flag that suppresses the background event on stop; the next resume clears the flag
 * without sending anything.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBasePopup;
import jp.quavalor.popinfo.sdk.storage.EventTracking;

public final class SessionLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    /**
     * The single instance lets register unregister and re-register the same object.
     */
    private static SessionLifecycleCallbacks instance = new SessionLifecycleCallbacks();
    private boolean orientationChanged = false;
    /**
     * Starts as UNDEFINED, so the first configuration callback that carries a real orientation is
     * counted as a change.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Compared in onActivityStopped to detect the activity the user last saw.
     */
    private String lastActivityName;

    /**
     * private コンストラクタ
     */
    private SessionLifecycleCallbacks() {
    }

    /**
     * SDKのライフサイクルコールバックを登録する
     *
     * @param application アプリケーション
     */
    public static void register(Application application) {
        // Unregistering first keeps repeated register calls from adding the instance twice.
        application.unregisterActivityLifecycleCallbacks(instance);
        application.unregisterComponentCallbacks(instance);
        application.registerActivityLifecycleCallbacks(instance);
        application.registerComponentCallbacks(instance);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // When debug output is on, write permission for the log is requested from every created
        // activity.
        if (PLog.isDebugOut(activity)) {
            PLog.requestWritePermission(activity);
        }
        PLog.d("<LyfeCycleCallback> onActivityCreated: " + activity.getClass().getName() + " onCreate");
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        PLog.d("<LyfeCycleCallback> onActivityDestroyed: " + activity.getClass().getName() + " onDestroy");
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        PLog.d("<LyfeCycleCallback> onActivityPaused: " + activity.getClass().getName() + " onPause");
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        PLog.d("<LyfeCycleCallback> onActivityResumed: " + activity.getClass().getName() + " onResume");
        // The first resume after an orientation change only clears the flag: no event is sent and
        // the last activity name is not updated.
        if (orientationChanged) {
            orientationChanged = false;
        } else {
            // セッション開始前ならActiveイベントを送信する
            if (!PopinfoPrefs.getBoolean(activity, "popinfo_session_start") && !(activity instanceof PopinfoBasePopup)) {
                PLog.d("<LyfeCycleCallback> Active");
                EventTracking.addEventTracking(activity, "_S.app.active", null);
                PopinfoPrefs.putBoolean(activity, "popinfo_session_start", true);
            }
            // Popup activities also update this name, although their own stop is excluded from the
            // background event.
            lastActivityName = activity.getClass().getName();
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        PLog.d("<LyfeCycleCallback> onActivitySaveInstanceState: " + activity.getClass().getName() + " onSaveInstanceState");
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        PLog.d("<LyfeCycleCallback> onActivityStarted: " + activity.getClass().getName() + " onStart");
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        PLog.d("<LyfeCycleCallback> onActivityStopped: " + activity.getClass().getName() + " onStop");
        if (!orientationChanged) {
            // Only the stop of the most recently resumed activity means the app left the
            // foreground. For example, when moving from A to B, B resumes before A stops, so A's
            // stop does not match and no event is sent.
            if (lastActivityName != null && lastActivityName.equals(activity.getClass().getName())) {
                // ポップアップ画面は除外する
                if (!(activity instanceof PopinfoBasePopup)) {
                    PLog.d("<LyfeCycleCallback> background");
                    EventTracking.addEventTracking(activity, "_S.app.background", null);
                    // Clearing the flag lets the next resume start a new session with an active
                    // event.
                    PopinfoPrefs.putBoolean(activity, "popinfo_session_start", false);
                }
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        PLog.d("<LyfeCycleCallback> onConfigurationChanged:orientation: " + newConfig.orientation);
        // Only the orientation field is compared, so other configuration changes leave the flag
        // untouched.
        if (newConfig.orientation != orientation) {
            PLog.d("<LyfeCycleCallback> orientation changed:" + newConfig.orientation);
            orientation = newConfig.orientation;
            orientationChanged = true;
        }
    }

    @Override
    public final void onLowMemory() {
        // do nothing
    }
}
