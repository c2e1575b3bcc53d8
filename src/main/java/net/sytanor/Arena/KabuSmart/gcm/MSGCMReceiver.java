/*
 * Handles push-messaging broadcasts for the app. Registration events, and incoming messages that
 * carry id, message and icon extras, are passed on to PopinfoService. Any other incoming message
 * is treated as news: it gets the next notification number from shared preferences, a notification
 * is posted that opens the main activity, and MSNewsPopup is also started. The broadcast result is
 * set to OK afterwards.
 */
package net.sytanor.Arena.KabuSmart.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.quavalor.popinfo.sdk.PopinfoService;

import net.sytanor.Arena.KabuSmart.MSNewsPopup;
import net.sytanor.Arena.KabuSmart.R;

public class MSGCMReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean forwardPopinfo = false;

		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			forwardPopinfo = true;
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {

			String id = intent.getStringExtra("id");
			String message = intent.getStringExtra("message");
			String icon = intent.getStringExtra("icon");

			// A message goes to PopinfoService only if all three extras are present; if any one is
			// missing, it is handled as news.
			if ((id != null) && (message != null) && (icon != null)) {
				forwardPopinfo = true;
			} else {
				forwardPopinfo = false;
				int notification_id;
				String key = context.getString(R.string.sp_news_notification_id);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				// A missing value reads as 0, so the first news notification gets number 1.
				int readedNotificationId = sharedPreferences.getInt(key, 0);

				// The counter wraps instead of overflowing: a stored Integer.MAX_VALUE gives 1
				// next.
				if (readedNotificationId < Integer.MAX_VALUE) {
					notification_id = readedNotificationId + 1;
				} else {
					notification_id = 1;
				}
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt(key, notification_id);
				editor.apply();

				intent.putExtra(context.getString(R.string.intent_ext_name_news_notification_id), notification_id);
				setNotification(context, notification_id, intent.getStringExtra(context.getString(R.string.news_notification_key_message)),
							 intent.getStringExtra(context.getString(R.string.news_notification_key_news_id)));

				// The received intent, with its extras and the added notification number, is sent
				// on to the popup. NEW_TASK is needed because a receiver context is not an
				// activity.
				intent.setClass(context, MSNewsPopup.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}

		if (forwardPopinfo) {
			intent.setClass(context, PopinfoService.class);
			context.startService(intent);
		}

		setResult(Activity.RESULT_OK, null, null);
	}

	private void setNotification(Context context, int id, String messageText, String newsId) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.notice_icon24);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
		builder.setContentTitle(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
		builder.setContentText(messageText);

		// Using the notification number as the request code keeps each news PendingIntent
		// separate. FLAG_UPDATE_CURRENT therefore refreshes only an intent with the same number.
		PendingIntent pendingNewsIntent = PendingIntent.getActivity(context, id, createNewsIntent(context, id, newsId),
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pendingNewsIntent);

		// バイブレーションのみ使う。
		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
		// The news ID is the tag, so the tag and number together identify this notification.
		notificationManagerCompat.notify(newsId, id, notification);

	}

	private Intent createNewsIntent(Context context, int notificationId, String newsId) {
		Intent intent = new Intent();
		intent.setClassName("net.sytanor.Arena.KabuSmart", "net.sytanor.Arena.KabuSmart.MSMainActivity");
		intent.setAction(context.getString(R.string.intent_action_show_news));
		// CLEAR_TOP reuses an existing MSMainActivity and closes any activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra(context.getString(R.string.intent_ext_name_news_notification_id), notificationId);
		intent.putExtra(context.getString(R.string.intent_ext_name_news_id), newsId);

		return intent;
	}

}
