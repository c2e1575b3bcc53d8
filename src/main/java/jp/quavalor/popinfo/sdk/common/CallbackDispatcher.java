/*
 * Forwards SDK events to one lazily created PopinfoBaseCallback, logging each event first. The app
 * may name its own subclass in the POPINFO_CALLBACK_CLASS manifest metadata; otherwise the base
 * class is used. All dispatch methods share the single static instance built by getCallback, so
 * the first call of any of them decides the callback for the rest of the process.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback;
import jp.quavalor.popinfo.sdk.scan.IBeacon;
import jp.quavalor.popinfo.sdk.scan.TriggerInfo;

public final class CallbackDispatcher {

    /**
     * Stays null until the first dispatch, then never changes; it is shared by every caller.
     */
    private static PopinfoBaseCallback callback;

    static void dispatchOptInStarted(@NonNull Context context) {
        PLog.d("<PopinfoCallBack> onOptInStarted()");
        getCallback(context).onOptInStarted(context);
    }

    public static void dispatchUpdateLocation(@NonNull Context context,
                                              @NonNull Location location) {
        PLog.d("<PopinfoCallBack> onUpdateLocation()");
        getCallback(context).onUpdateLocation(context, location);
    }

    public static void dispatchTokenRegistered(@NonNull Context context,
                                          @NonNull String popinfoId) {
        PLog.d("<PopinfoCallBack> onTokenRegistered(): " + "popinfoId=" + popinfoId);
        getCallback(context).onTokenRegistered(context, popinfoId);
    }

    public static void dispatchFindIBeaconDevice(@NonNull Context context,
                                                 @Nullable TriggerInfo triggerInfo) {
        PLog.d("<PopinfoCallBack> onFindWhiteListDeviceIn()");
        // A null triggerInfo or any type other than IBeacon fails this test, so the callback is
        // not called at all.
        if (triggerInfo instanceof IBeacon) {
            final IBeacon beaconInfo = (IBeacon)triggerInfo;
            getCallback(context).onFindIBeaconDeviceIn(context, beaconInfo.uuid,
                    beaconInfo.rssi, beaconInfo.major, beaconInfo.minor);
        }
    }

    public static boolean dispatchInfoTapAction(@NonNull Context context, @NonNull Intent intent) {
        PLog.d("<PopinfoCallBack> onInfoTapAction()");
        final String idStr = intent.getStringExtra("id");
        final String src = intent.getStringExtra("src");
        // Both extras must be present, or the method returns false without calling the callback. A
        // non-numeric id makes Long.valueOf throw NumberFormatException out of this method.
        // Underscores are stripped from src, so "push_msg" reaches the callback as "pushmsg".
        return idStr != null && src != null &&
                getCallback(context).onInfoTapAction(context,
                        Long.valueOf(idStr), src.replace("_", ""));
    }

    static void dispatchOptInEnded(@NonNull Context context) {
        // Both flags are read from preferences at call time, so callers must write the user's
        // choices before dispatching for the callback to see them.
        final boolean enablePush = PopinfoPrefs.getBoolean(context, "popinfo_enabled");
        final boolean enableLocation = PopinfoPrefs.getBoolean(context, "popinfo_location_enabled");
        PLog.d("<PopinfoCallBack> onOptInEnded(): pushEnabled:locationEnabled" +
                enablePush + ":" + enableLocation);
        getCallback(context).onOptInEnded(context, enablePush, enableLocation);
    }

    public static void dispatchReceivedPushMessage(@NonNull Context context,
                                                        @NonNull Intent intent) {
        PLog.d("<PopinfoCallBack> onReceivedPushMessage()");
        getCallback(context).onReceivedPushMessage(context, intent);
    }

    public static void dispatchGotPopinfoId(@NonNull Context context, @NonNull String popinfoId) {
        PLog.d("<PopinfoCallBack> onGotPopinfoId(): " + "popinfoId=" + popinfoId);
        getCallback(context).onGotPopinfoId(context, popinfoId);
    }

    public static Class<?> getMessageActivity(@NonNull Context context) {
        PLog.d("<PopinfoCallBack> updateMessageActivity()");
        return getCallback(context).updateMessageActivity(context);
    }

    public static boolean dispatchPopupViewAppeared(@NonNull Context context, @NonNull String msg) {
        PLog.d("<PopinfoCallBack> onPopupViewAppeared(): " + "msg=" + msg);
        return getCallback(context).onPopupViewAppeared(context, msg);
    }

    public static Class<?> getPopupActivity(@NonNull Context context) {
        PLog.d("<PopinfoCallBack> updatePopupActivity()");
        return getCallback(context).updatePopupActivity(context);
    }

    // initialized when this method was called for the first time
    @NonNull
    private static PopinfoBaseCallback getCallback(@NonNull Context context) {
        // The metadata is resolved and the class loaded only on the first call; later calls return
        // the cached instance.
        if (callback == null) {
            final String cbClassName = SdkUtils.findClassName(context, MetaDataReader.getMetaString(context, "POPINFO_CALLBACK_CLASS"));
            if (cbClassName != null) {
                Class<?> cbClass;
                try {
                    cbClass = Class.forName(cbClassName);
                    // Reflection needs a public no-argument constructor; a missing class, a
                    // failing constructor or an access error lands in the catch below.
                    Object obj = cbClass.newInstance();
                    if (obj instanceof PopinfoBaseCallback) {
                        callback = (PopinfoBaseCallback)obj;
                    } else {
                        PLog.e("Specified callback class does not extend PopinfoBaseCallback");
                    }
                } catch (Exception e) {
                    PLog.e(e);
                }
            }
            // Reached when no class is named, loading fails, or the class does not extend
            // PopinfoBaseCallback, so the method never returns null.
            if (callback == null) {
                callback = new PopinfoBaseCallback();
            }
        }
        return callback;
    }

}
