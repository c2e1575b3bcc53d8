/*
 * Handles incoming GCM push messages and C2DM registration. A message without an "id" extra is
 * dropped. Its receipt is tracked before the agreement and enabled checks, and ids already seen
 * are skipped using a tab-delimited list of recent ids kept in PopinfoPrefs. Each new message then
 * refreshes the message list and widget, may show a popup, replaces the single notification, and
 * fires a callback. The other two methods check whether the registration service resolves and send
 * a registration request.
 */
package jp.quavalor.popinfo.sdk.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.List;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.events.NotificationHelper;
import jp.quavalor.popinfo.sdk.storage.EventTracking;

/**
 * This class handles incoming GCM messages and GCM registration.
 */
public final class GcmMessageHandler {

    /** Responds to GCM message on the specified context. */
    @SuppressWarnings("deprecation")
    public static void handleMessage(Context context, Intent intent) {
        PLog.i("GCM message received");

        // show debug data
        if (PLog.isDebugSdk(context)) {
            // The extras are dumped only in debug SDK mode.
            for (String name: intent.getExtras().keySet()) {
                PLog.v(name + ": " + intent.getExtras().get(name));
            }
        }

        // normalize line endings
        Bundle extras = intent.getExtras();
        // String extras are written back into the intent itself, so every later getStringExtra and
        // getExtras call sees LF line endings; values of other types are left unchanged.
        for (String key: extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                // replace CRLF with LF
                intent.putExtra(key, ((String) value).replace("\r\n", "\n"));
            }
        }

        String id = intent.getStringExtra("id");
        if (intent.getStringExtra("id") == null) {
            // do nothing
            return;
        }

        // track the receipt, even if disabled
        EventTracking.addEventTracking(context, "_push.receive", EventTracking.makeEventValue("id", id));

        // Receipt was already tracked above, so an install without agreement, or one that is
        // disabled, still records "_push.receive".
        if (!PopinfoPrefs.isAgreed(context) || !PopinfoPrefs.getBoolean(context, "popinfo_enabled")) {
            // do nothing, if PopinfoManager does not have user's agreement
            return;
        }

        // ask the message list to update
        if (PopinfoPrefs.getBoolean(context, "popinfo_c2dm_available")) {
            // The received flag is cleared only when C2DM was found available. The UPDATE_LIST
            // broadcast is limited to this app's own package.
            PopinfoPrefs.setMessagesReceived(context, false);

            Intent intentUpdateList = new Intent("jp.quavalor.popinfo.sdk.intent.UPDATE_LIST");
            intentUpdateList.setPackage(context.getPackageName());
            context.sendBroadcast(intentUpdateList);
        }

        // skip the same message which has already received
        String recent = PopinfoPrefs.getString(context, "popinfo_recent_messages", "\t");
        // Ids are stored with a tab on each side, e.g. "\tB\tA\t", so searching for "\tA\t"
        // matches whole ids only, and "A" will not match "AB". The default "\t" makes the first
        // lookup miss for any id.
        if (recent.indexOf("\t" + id + "\t") >= 0) {
            PLog.w("Ignoring duplicate message (id: " + id + ")");
            return;
        }

        // show Toast message
        PLog.toast(context, "GCM message received");

        // remember recent message ids
        String updated = "\t" + id + recent;
        // The newest id goes first: with recent "\tA\t" and id "B", updated becomes "\tB\tA\t".
        // Past 1024 characters the oldest end is cut off, which can split the last id so that it
        // no longer matches.
        if (updated.length() > 1024) {
            updated = updated.substring(0, 1024);
        }
        PopinfoPrefs.putString(context, "popinfo_recent_messages", updated);

        // trigger to update widget
        Intent intentService = new Intent(context, PopinfoService.class);
        // The widget update receives every extra of the message through PopinfoService.
        intentService.setAction("jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
        intentService.putExtras(intent.getExtras());
        context.startService(intentService);

        // The "message" extra is base64 decoded once. The result is used both for the popup
        // callback and for the notification text.
        String alert = SdkUtils.base64Decode(intent.getStringExtra("message"));

        // display popup dialog
        if (MetaDataReader.usesPopup(context) && PopinfoPrefs.getBoolean(context, "popinfo_popup_enabled")) {
            // A popup needs the manifest opt-in, the user preference and a true result from the
            // callback. With no popup activity class, it is skipped.
            if (CallbackDispatcher.dispatchPopupViewAppeared(context, alert)) {
                Class<?> clazz = CallbackDispatcher.getPopupActivity(context);
                if (clazz != null) {
                    Intent intentPopup = new Intent(context, clazz);
                    // NEW_TASK is needed because the context may not be an activity. NO_HISTORY
                    // keeps the popup out of the back stack.
                    intentPopup .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intentPopup .putExtras(intent.getExtras());
                    context.startActivity(intentPopup);
                }
            }
        }

        // build intent for start activity
        Class<?> clazzActivity = CallbackDispatcher.getMessageActivity(context);
        // A tap does not open this activity directly. The activity intent, tagged with the id and
        // source "_notification", rides inside the service intent as the "activity" extra.
        Intent intentActivity = new Intent(context, clazzActivity);
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentActivity.putExtra("id", intent.getStringExtra("id"));
        intentActivity.putExtra("src", "_notification");

        // build intent for start service
        Intent intentStartActivity = new Intent(context, PopinfoService.class);
        intentStartActivity.setAction("jp.quavalor.popinfo.sdk.intent.START_ACTIVITY");
        intentStartActivity.addCategory("_notification");
        intentStartActivity.putExtra("activity", intentActivity);

        // Request code 0 means every message shares one PendingIntent. Above JELLY_BEAN_MR2 the
        // old one is cancelled and replaced, while earlier versions update its extras in place, so
        // a tap opens the latest message.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intentStartActivity,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification object
        Notification notification = NotificationHelper.build(context, alert,
                intent.getStringExtra("badge"), pendingIntent, intent.getStringExtra("icon"));

        // show notification
        NotificationHelper.cancelNotifications(context);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);

        // dispatch event callback
        CallbackDispatcher.dispatchReceivedPushMessage(context, intent);
    }

    /** Checks whether C2DM is available on the specified Context. */
    public static boolean isC2dmAvailable(Context context) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        // The empty broadcast PendingIntent identifies the calling app to the registration
        // service.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", MetaDataReader.getMetaString(context, "POPINFO_SENDER_ID"));

        boolean available = false;
        // The service counts as available when at least one service resolves the REGISTER intent
        // aimed at the gsf package. The result is saved through PopinfoPrefs.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && services.size() > 0) {
            available = true;
        }

        PopinfoPrefs.setC2dmAvailable(context, available);
        return available;
    }

    /** Requests to register GCM on the specified Context. */
    @SuppressWarnings("deprecation")
    public static void requestC2dmRegistration(Context context) {
        // Any pending C2DM_RETRY alarm is cancelled before a new registration request is sent.
        AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.intent.C2DM_RETRY");

        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", MetaDataReader.getSenderId(context));
        context.startService(intent);
    }

}
