/*
 * Runs the SDK's background work on the IntentService worker thread, one intent at a time: push
 * token registration, server polling, widget refresh, location, Wi-Fi and Bluetooth scan alarms,
 * trigger list and whitelist fetches, event upload and daily database cleanup. onHandleIntent
 * holds a process-wide partial wake lock for each intent, picks a branch by comparing the action
 * string, and releases the lock in a finally block. Most alarm branches reschedule their own alarm
 * before doing the work, so a failing request does not end the chain. Branches share state only
 * through PopinfoPrefs keys, and several restart this service with a follow-up action, such as
 * REGISTRATION leading to REGISTER_GCM_TOKEN or SEND_USER_STATUS.
 */
package jp.quavalor.popinfo.sdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.quavalor.popinfo.sdk.api.TimestampApiRequest;
import jp.quavalor.popinfo.sdk.api.TriggerListApiRequest;
import jp.quavalor.popinfo.sdk.api.WhitelistApiRequest;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.events.AlarmScheduler;
import jp.quavalor.popinfo.sdk.events.MessageRepository;
import jp.quavalor.popinfo.sdk.events.PopinfoInitializer;
import jp.quavalor.popinfo.sdk.events.PopinfoRegistrar;
import jp.quavalor.popinfo.sdk.gcm.GcmMessageHandler;
import jp.quavalor.popinfo.sdk.scan.BluetoothManager;
import jp.quavalor.popinfo.sdk.scan.LocationChecker;
import jp.quavalor.popinfo.sdk.scan.LocationFinder;
import jp.quavalor.popinfo.sdk.scan.TriggerDatabase;
import jp.quavalor.popinfo.sdk.scan.TriggerListUpdater;
import jp.quavalor.popinfo.sdk.scan.WifiScanManager;
import jp.quavalor.popinfo.sdk.storage.EventTracking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PopinfoService extends IntentService
{
	/**
	 * Action strings matched with equals in onHandleIntent; an intent whose action matches none of
	 * the branches does nothing, so senders and this class must use identical literals.
	 */
	public static final String ACTION_GET_POPINFO_ID = "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID";
	public static final String ACTION_REGISTER_GCM_TOKEN = "jp.quavalor.popinfo.sdk.action.REGISTER_GCM_TOKEN";
	public static final String ACTION_WIFI_SCAN = "jp.quavalor.popinfo.sdk.action.WIFI_SCAN";
	public static final String ACTION_WIFI_SCAN_RESULTS = "jp.quavalor.popinfo.sdk.action.WIFI_SCAN_RESULTS";
	public static final String ACTION_DAILY_ALARM = "jp.quavalor.popinfo.sdk.action.DAILY_ALARM";
	public static final String ACTION_BLUETOOTH_SCAN = "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN";
	public static final String ACTION_TRIGGER_LIST = "jp.quavalor.popinfo.sdk.action.TRIGGER_LIST";
	public static final String ACTION_WHITELIST = "jp.quavalor.popinfo.sdk.action.WHITELIST";
	public static final String ACTION_EVENT_SEND = "jp.quavalor.popinfo.sdk.action.EVENT_SEND";
	public static final String ACTION_CHECK_USER_STATUS = "jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS";
	public static final String ACTION_CHECK_UPDATE_STATUS = "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS";
	public static final String ACTION_SEND_USER_STATUS = "jp.quavalor.popinfo.sdk.action.SEND_USER_STATUS";
	public static final String ACTION_SEND_API_VERSION_CHANGED = "jp.quavalor.popinfo.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED";
	public static final String ACTION_GET_TIME_STAMP = "jp.quavalor.popinfo.sdk.action.GET_TIME_STAMP";
	public static final String ACTION_BLUETOOTH_STATE_CHANGED = "jp.quavalor.popinfo.sdk.action.ACTION_BLUETOOTH_STATE_CHANGED";
	public static final String ACTION_CHECK_ALARM_STATAUS = "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_ALARM_STATAUS";
	public static final String ACTION_CHECK_APP_ALIVE = "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE";
	
	/**
	 * Intent to start activity.
	 */
	public static final String START_ACTIVITY = "jp.quavalor.popinfo.sdk.intent.START_ACTIVITY";
	
	/**
	 * Location alarm.
	 */
	public static final String LOCATION_ALARM = "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM";
	
	/**
	 * Getting messages from the server.
	 */
	public static final String GET_INFO_ALARM = "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM";
	
	/**
	 * Update the widget icon and text.
	 */
	public static final String UPDATE_WIDGET = "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET";
	
	/**
	 * Internal Toast display.
	 */
	public static final String TOAST = "jp.quavalor.popinfo.sdk.intent.TOAST";
	
	/**
	 * Extra holding the activity intent for START_ACTIVITY.
	 */
	public static final String EXTRA_ACTIVITY = "activity";
	/**
	 * Use to synchronize wakelock.
	 */
	private static final Object lock = PopinfoService.class;
	/**
	 * Wakelock instance to prevent CPU sleep.
	 */
	private static PowerManager.WakeLock wakeLock;
	
	public PopinfoService()
	{
		// IntentService uses this name for its worker thread.
		super("popinfo");
	}
	
	@Override
	public final IBinder onBind(Intent intent)
	{
		// The service is only started, never bound, so binding yields no interface.
		return null;
	}
	
	@Override
	protected final void onHandleIntent(final Intent intent)
	{
		PLog.d("PopinfoService.onHandleIntent()");
		PLog.i("Intent: " + intent.getAction());
		
		// Extras are dumped only when the SDK debug flag is on, which keeps payloads out of
		// release logs.
		if (PLog.isDebugSdk(this) && intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				PLog.v(key + ": " + intent.getExtras().get(key));
			}
		}
		
		// The wake lock is created lazily once and reused; the class lock keeps two first calls
		// from creating two locks.
		synchronized (lock)
		{
			if (wakeLock == null)
			{
				final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PopinfoService");
			}
		}
		
		final PowerManager.WakeLock wakeLock = PopinfoService.wakeLock;
		
		// Wake locks are reference counted by default, so each acquire here is matched by exactly
		// one release in the finally block, even on the early returns inside branches.
		wakeLock.acquire();
		try
		{
			if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK"))
			{
				PLog.d("PopinfoService.onCompleteCheck()");
				
				// A missing registration id while enabled triggers a push availability probe; its
				// result is not used here, and the next check reads the popinfo_c2dm_available
				// pref instead.
				if (PopinfoPrefs.getBoolean(this, "popinfo_enabled") &&
					PopinfoPrefs.getStringOrNull(this, "popinfo_registration_id") == null)
				{
					GcmMessageHandler.isC2dmAvailable(this);
				}
				// Messages are fetched only when push is available, the SDK is enabled and the
				// device is registered; Popinfo.start runs in every case.
				if (PopinfoPrefs.getBoolean(this, "popinfo_c2dm_available") &&
					PopinfoPrefs.getBoolean(this, "popinfo_enabled") &&
					PopinfoPrefs.isRegistered(this))
				{
					MessageRepository.getInfoList(this);
				}
				Popinfo.start(this);
			}
			else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.CHECK\uff3fGCM_TOKEN"))
			{
				PLog.d("PopinfoService.onCheckGCMToken()");
				SdkUtils.reportPushEnabled(this);
			}
			else if (intent.getAction().equals(START_ACTIVITY))
			{
				PLog.d("PopinfoService.onStartActivity()");
				// The extra must be an Intent that resolves to an activity in this app's own
				// package; otherwise nothing starts and no open event is tracked.
				final Parcelable extraActivity = intent.getParcelableExtra(EXTRA_ACTIVITY);
				if (extraActivity == null || (extraActivity instanceof Intent) == false) {
					PLog.e("Activity intent is null or not an instance of Intent");
					return;
				}
				final Intent activity = (Intent) extraActivity;
				final ComponentName target = activity.resolveActivity(getPackageManager());
				if (target == null || !getPackageName().equals(target.getPackageName())) {
					PLog.e("Activity intent does not target this application");
					return;
				}
				// Pinning the resolved component keeps the later startActivity on the same target
				// that was checked.
				activity.setComponent(target);
				// The default activity starts only when the dispatcher returns true; NEW_TASK is
				// required because the start comes from a Service context.
				if (CallbackDispatcher.dispatchInfoTapAction(this, activity)) {
					activity.setFlags(activity.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(activity);
				}
				
				// Opens are tracked as "_S.push.open": src "_notification" is stored as
				// "notification", "_widget" returns without tracking, and any other src is tracked
				// with a null source.
				final String id = activity.getStringExtra("id");
				final String src = activity.getStringExtra("src");
				if (id != null && src != null) {
					String source = null;
					if (src.equals("_notification")) {
						source = "notification";
					} else if (src.equals("_widget")) {
						return;
					}
					final List<PopinfoEventItem> items = new ArrayList<PopinfoEventItem>();
					items.add(new PopinfoEventItem("id", id));
					items.add(new PopinfoEventItem("src", source));
					EventTracking.addEventTracking(this, "_S.push.open", EventTracking.makeEventValuesFromList(items));
				}
			}
			else if (intent.getAction().equals(LOCATION_ALARM))
			{
				PLog.i("<ALARM> Alarm Fire: " + LOCATION_ALARM);
				// The next location alarm is scheduled before the work, so the cycle continues
				// even if onLocationAlarm returns early.
				AlarmScheduler.setNextLocationAlarm(this);
				onLocationAlarm(intent);
			}
			else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.GET_INFO"))
			{
				PLog.d("PopinfoService.onGetInfo()");
				// Polls only until popinfo_messages_received is set, so repeated GET_INFO intents
				// after the first delivery do no network work.
				if (PopinfoPrefs.getBoolean(this, "popinfo_enabled") &&
					PopinfoPrefs.isRegistered(this) &&
					!PopinfoPrefs.getBoolean(this, "popinfo_messages_received"))
				{
					MessageRepository.getInfoList(this);
				}
			}
			else if (intent.getAction().equals(GET_INFO_ALARM))
			{
				PLog.i("<ALARM> Alarm Fire: " + GET_INFO_ALARM);
				// Reschedules first; onGetInfoAlarm may then cancel this same alarm when polling
				// no longer applies.
				AlarmScheduler.setGetInfoAlarm(this);
				onGetInfoAlarm();
			}
			else if (intent.getAction().equals(UPDATE_WIDGET))
			{
				PLog.d("PopinfoService.onUpdateWidget()");
				
				// Take the message from the intent, or restore the last one shown.

				String id = intent.getStringExtra("id");
				String icon;
				String message;
				// Without an id the last widget content is restored from prefs, stored as
				// "id\ticon\tmessage"; a null icon was concatenated as the text "null", e.g.
				// "42\tnull\thello", and is mapped back to null here. A message containing a tab
				// is restored only up to that tab.
				if (id == null) {
					String widgetValues = PopinfoPrefs.getStringOrNull(this, "popinfo_widget");
					if (widgetValues == null) return;
					String[] splits = widgetValues.split("\t");
					id = splits[0];
					icon = splits[1].equals("null") ? null : splits[1];
					message = splits[2];
				} else {
					icon = intent.getStringExtra("icon");
					// The message extra arrives Base64 encoded (onGetInfoAlarm encodes it that
					// way) and is stored decoded for later restores.
					message = SdkUtils.base64Decode(intent.getStringExtra("message"));
					PopinfoPrefs.putString(this, "popinfo_widget", id + "\t" + icon + "\t" + message);
				}
				
				ComponentName thisWidget = new ComponentName(this, PopinfoWidget.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
				// Prefs are updated even when no widget exists, so a widget added later can
				// restore the content through an UPDATE_WIDGET with no id.
				if (appWidgetIds.length != 0)
				{
					RemoteViews views = new RemoteViews(getPackageName(),
							SdkUtils.getResourceId(this, "popinfo_widget", "layout"));
					
					int id_icon = SdkUtils.getResourceId(this, "icon", "id");
					// A null or empty icon shows the no-icon drawable; otherwise the icon is
					// downloaded to a file named by toSafeFileName and decoded from it, and a
					// failed download shows the error drawable.
					if (icon == null || icon.equals("")) {
						views.setImageViewResource(id_icon,
							SdkUtils.getResourceId(this, "popinfo_no_icon", "drawable"));
					} else {
						// At first download an icon.
						if (SdkUtils.downloadIcon(this, icon)) {
							Bitmap bitmap = BitmapFactory.decodeFile(
								getFileStreamPath(SdkUtils.toSafeFileName(icon)).getPath());
							views.setImageViewBitmap(id_icon, bitmap);
						} else {
							views.setImageViewResource(id_icon,
								SdkUtils.getResourceId(this, "popinfo_error_icon", "drawable"));
						}
					}
					int id_message = SdkUtils.getResourceId(this, "message", "id");
					views.setTextViewText(id_message, message);
					
					// Tapping the widget opens the message activity through START_ACTIVITY.
					Class<?> messageActivityClass = CallbackDispatcher.getMessageActivity(this);
					Intent activity = new Intent(this, messageActivityClass);
					activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.putExtra("id", id);
					activity.putExtra("src", "_widget");
					
					// The tap is routed back through this service's START_ACTIVITY branch, where
					// the target check and tracking happen; src "_widget" makes that branch skip
					// tracking.
					Intent intentAction = new Intent(this, PopinfoService.class);
					intentAction.setAction(START_ACTIVITY);
					// The category makes this intent differ under Intent.filterEquals from other
					// START_ACTIVITY intents, so its PendingIntent with request code 0 is not
					// shared with them; FLAG_UPDATE_CURRENT replaces the extras with the newest
					// message.
					intentAction.addCategory("_widget");
					intentAction.putExtra(EXTRA_ACTIVITY, activity);
					
					PendingIntent pendingIntent = PendingIntent.getService(this, 0,
							intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
					
					int id_background = SdkUtils.getResourceId(this, "background", "id");
					views.setOnClickPendingIntent(id_background, pendingIntent);
					
					manager.updateAppWidget(thisWidget, views);
				}
			}
			else if (intent.getAction().equals(ACTION_REGISTER_GCM_TOKEN))
			{
				PLog.d("<INIT_DBG> GCM Token register Start.");
				
				// Registration is skipped when already registered or when the manifest has no
				// sender id.
				if (PopinfoPrefs.isRegistered(this) ||
					MetaDataReader.getSenderId(this) == null)
				{
					PLog.d("<INIT_DBG> POPINFO_SENDER_ID does not exists in " +
							   "AndroidManifest.xml or GCM Token is already registerd.");
					return;
				}
				
				// With push available but no token, the retry interval is reset to 60000 ms and a
				// token is requested; the flow resumes when the REGISTRATION result starts this
				// action again. Without push, a random UUID stands in as registration id so server
				// registration can still proceed.
				if (GcmMessageHandler.isC2dmAvailable(this))
				{
					if (PopinfoPrefs.getStringOrNull(this, "popinfo_registration_id") == null)
					{
						PopinfoPrefs.putInt(this, "popinfo_c2dm_retry_interval", 60000);
						GcmMessageHandler.requestC2dmRegistration(this);
						return;
					}
				}
				else
				{
					PopinfoPrefs.setRegistrationId(this, UUID.randomUUID().toString());
				}
				
				PLog.d("<INIT_DBG> GCM Token update to popinfo ID Start.");
				
				// Nothing is sent until a popinfo id exists; on success the token callback fires
				// and status checks run, and on failure, only while popinfo_active is true, the
				// action retries in 5 minutes (300000 ms).
				if (PopinfoPrefs.getStringOrNull(this, "popinfo_id") != null) {
					boolean success = PopinfoRegistrar.sendUserStatus(this);
					if (success) {
						CallbackDispatcher.dispatchTokenRegistered(
							this, PopinfoPrefs.getStringOrNull(this, "popinfo_id"));
						
						PopinfoInitializer.checkStatus(this);
						
						PLog.d("<INIT_DBG> GCM Token update to popinfo ID Finished. (popinfo is available)");
						PLog.toast(this, "GCM Token update to popinfo ID Finished. (popinfo is available)");
					}
					else if (PopinfoPrefs.getBooleanOrTrue(this, "popinfo_active"))
					{
						PLog.d("<INIT_DBG> GCM Token update to popinfo ID Failed.");
						PLog.toast(this, "GCM Token update to popinfo ID Failed.");
						
						// retry GCM Token update to popinfo ID after 5 minutes.
						AlarmUtils.setAlarm(this, 
							SystemClock.elapsedRealtime() + 5 * 60 * 1000,
							ACTION_REGISTER_GCM_TOKEN);
					}
				}
			}
			else if (intent.getAction().equals(ACTION_GET_POPINFO_ID))
			{
				PopinfoRegistrar.initialize(this);
			}
			else if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
			{
				String registrationId = intent.getStringExtra("registration_id");
				String unregistered = intent.getStringExtra("unregistered");
				String error = intent.getStringExtra("error");
				
				// A new token is stored, then the next step is chosen: an existing server
				// registration resends user status, otherwise an enabled SDK starts token
				// registration, otherwise nothing follows.
				if (registrationId != null) {
					PLog.i("C2DM registered: " + registrationId);
					PLog.toast(this, "C2DM registered: " + registrationId);
					PopinfoPrefs.setRegistrationId(this, registrationId);

					String nextAction = null;
					if (PopinfoPrefs.getStringOrNull(this, "popinfo_server_registered_id") != null) {
						nextAction = ACTION_SEND_USER_STATUS;
					} else if (PopinfoPrefs.getBoolean(this, "popinfo_enabled")) {
						nextAction = ACTION_REGISTER_GCM_TOKEN;
					}
					if (nextAction != null) {
						SdkUtils.startServiceAction(this, nextAction);
					}
				} else if (unregistered != null) {
					PLog.i("C2DM unregistered");
					PLog.toast(this, "C2DM unregistered");
					// After an unregistration a new token is requested at once.
					GcmMessageHandler.requestC2dmRegistration(this);
				} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
					PLog.e("C2DM recoverable error: " + error);
					PLog.toast(this, "C2DM recoverable error: " + error);
					
					// retry after a random delay between 1/2 and 3/2 of the current interval
					int interval = PopinfoPrefs.getInt(this, "popinfo_c2dm_retry_interval");
					// Retry backoff with jitter: with interval 60000 the retry fires after 30000
					// to 89999 ms; if jitter is 70000 the next interval becomes 140000, capped at
					// 86400000 ms (one day).
					int jitter = interval / 2 + (int) (Math.random() * interval);
					
					AlarmUtils.setAlarm(this, SystemClock.elapsedRealtime() + jitter,
						"jp.quavalor.popinfo.sdk.intent.C2DM_RETRY");
					
					int nextInterval = Math.min(jitter * 2, 86400000);
					PopinfoPrefs.putInt(this, "popinfo_c2dm_retry_interval", nextInterval);
				} else {
					// Other errors are only logged; no retry is scheduled for them.
					PLog.e("GCM error: " + error);
					PLog.toast(this, "GCM error: " + error);
				}
			}
			else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
			{
				// Push payloads go to the same handler that onGetInfoAlarm feeds with polled
				// messages.
				GcmMessageHandler.handleMessage(this, intent);
			}
			else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.C2DM_RETRY"))
			{
				// Fired by the backoff alarm set in the REGISTRATION branch.
				GcmMessageHandler.requestC2dmRegistration(this);
			}
			else if (intent.getAction().equals(TOAST))
			{
				PLog.d("PopinfoService.onToast()");
				// onHandleIntent runs on the worker thread, so the Toast is posted to the main
				// looper; the final intent is captured for reading the message there.
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() { @Override public void run() {
					String message = intent.getStringExtra("message");
					if (message != null) Toast.makeText(PopinfoService.this, message, Toast.LENGTH_LONG).show();
				}});
			}
			else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE"))
			{
				PLog.d("PopinfoService.onSynchronize()");
				
				// Requests broadcast by another app are accepted only when location scanning is
				// enabled here.
				if (!LocationChecker.isLocationScanEnabled(this)) return;
				
				String senderPackage = intent.getStringExtra("package");
				if (TextUtils.equals(senderPackage, getPackageName())) {
					PLog.i("Ignoring synchronize request from myself");
					return;
				}
				
				// A missing time extra gives -1, which marks senders that do not send a time.
				long time = intent.getLongExtra("time", -1);
				if (time < 0) {
					PLog.i("Ignoring old version of synchronize request");
					return;
				}
				
				// elapsedRealtime counts from device boot, so values from another app are
				// comparable; e.g. time 1000 and now 7000 gives delta 6000, over 5000, and the
				// request is dropped.
				long currentTime = SystemClock.elapsedRealtime();
				long delta = currentTime - time;
				if (delta > 5000) {
					PLog.i("Ignoring expired synchronize request");
					return;
				}
				
				// The hash must match one rebuilt from the sender package and time, so a request
				// with a changed time or package is rejected.
				String expectedHash = SdkUtils.buildDeviceHash(this, senderPackage, time);
				String hash = intent.getStringExtra("hash");
				if (!expectedHash.equals(hash)) {
					PLog.e("Invalid hash");
					return;
				}
				
				boolean locationReceived = intent.getBooleanExtra("location_received", false);
				// A location received elsewhere starts LOCATION_ALARM with synchronize=true, which
				// makes onLocationAlarm use cached locations only.
				if (locationReceived) {
					Intent newIntent = new Intent(this, PopinfoService.class);
					newIntent.setAction(LOCATION_ALARM);
					newIntent.putExtra("synchronize", true);
					startService(newIntent);
				}
				
				boolean locationTimeout = intent.getBooleanExtra("location_timeout", false);
				// On the other app's timeout only the next location alarm is scheduled; no request
				// is made now.
				if (locationTimeout) {
					AlarmScheduler.setNextLocationAlarm(this);
				}
			}
			else if (intent.getAction().equals(ACTION_WIFI_SCAN))
			{
				PLog.i("<ALARM> Alarm Fire: " + ACTION_WIFI_SCAN);
				if (WifiScanManager.isWifiScanEnabled(this)) {
					// The next scan is randomized by up to ±5000 ms around getScanIntervalMillis;
					// when scanning is disabled the alarm is cancelled instead, though onScanAlarm
					// still runs once.
					long now = SystemClock.elapsedRealtime();
					// next scan in 25 to 35 seconds
					long nextAlarmTime = now + WifiScanManager.getScanIntervalMillis() + (int) ((Math.random() - 0.5) * 10000.0);
					AlarmUtils.setAlarm(this, nextAlarmTime, ACTION_WIFI_SCAN);
				} else {
					AlarmUtils.cancelAlarm(this, ACTION_WIFI_SCAN);
				}
				WifiScanManager.onScanAlarm(this);
			}
			else if (intent.getAction().equals(ACTION_WIFI_SCAN_RESULTS))
			{
				WifiScanManager.onScanResults(this);
			}
			else if (intent.getAction().equals(ACTION_BLUETOOTH_SCAN))
			{
				PLog.i("<ALARM> Alarm Fire: " + ACTION_BLUETOOTH_SCAN);
				AlarmScheduler.setBluetoothScanAlarm(this);
				BluetoothManager.scheduleBluetoothScan(this);
			}
			else if (intent.getAction().equals(ACTION_TRIGGER_LIST))
			{
				PLog.i("<ALARM> Alarm Fire: " + ACTION_TRIGGER_LIST);
				// Reschedules, fetches the trigger list, logs network failures, then sets the
				// Bluetooth scan alarm whether or not the fetch succeeded.
				AlarmScheduler.setTriggerListAlarm(this);
				PLog.d("onTriggerListAlarm()");
				PLog.i("Start TriggerList API request");
				try {
					new TriggerListApiRequest(this).fetch();
				} catch (IOException e) {
					PLog.e(e);
				}
				AlarmScheduler.setBluetoothScanAlarm(this);
			}
			else if (intent.getAction().equals(ACTION_DAILY_ALARM))
			{
				PLog.i("<ALARM> Alarm Fire: " + ACTION_DAILY_ALARM);
				AlarmScheduler.setDailyAlarm(this);
				PLog.d("onDailyAlarm()");
				PLog.d("deleteOldData()");
				try {
					// Keeps the newest 10000 sent rows: with info_id 1 to 10005 the subquery
					// returns 5 and ids 1 to 5 are deleted; with 10000 rows or fewer it returns
					// NULL and nothing is deleted.
					final SQLiteDatabase db = TriggerDatabase.openWritable(this);
					// keep only the latest 10000 sent rows
					db.delete("sent",
						"info_id <= (SELECT info_id FROM sent ORDER BY info_id DESC LIMIT 1 OFFSET 10000)", null);
					final long now = System.currentTimeMillis();
					// Removes do_not_retry rows whose start to end window does not contain the
					// current wall-clock time, including windows that have not started yet.
					db.delete("do_not_retry", now + " NOT BETWEEN start AND end", null);
				} catch (SQLException e) {
					PLog.e(e);
				}
			}
			else if (intent.getAction().equals(ACTION_EVENT_SEND))
			{
				PLog.i("<ALARM> Alarm Fire: " + ACTION_EVENT_SEND);
				// Reschedules, then uploads the queued events in EventTracking.
				AlarmScheduler.setEventSendAlarm(this);
				EventTracking.sendTrackedEvents(this);
			}
			else if (intent.getAction().equals(ACTION_WHITELIST))
			{
				PLog.i("<ALARM> Alarm Fire: " + ACTION_WHITELIST);
				// Reschedules first; a failed whitelist fetch is only logged and waits for the
				// next alarm.
				AlarmScheduler.setWhitelistAlarm(this);
				try {
					new WhitelistApiRequest(this).fetch();
				} catch (IOException e) {
					PLog.e(e);
				}
			}
			else if (intent.getAction().equals(ACTION_CHECK_USER_STATUS))
			{
				PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_USER_STATUS);
				AlarmScheduler.setCheckUserStatusAlarm(this);
				PLog.d("<CHECK_USERSTATUS_DBG> PUserManager.onCheckUserStatus()");
				// Without a popinfo id nothing is checked, though the alarm was already
				// rescheduled.
				if (PopinfoPrefs.getStringOrNull(this, "popinfo_id") == null) return;
				// When disabled or without push, status is sent directly; otherwise a token is
				// requested, and its REGISTRATION result leads to SEND_USER_STATUS when a server
				// registration exists.
				if (!PopinfoPrefs.getBoolean(this, "popinfo_enabled") ||
					!PopinfoPrefs.getBoolean(this, "popinfo_c2dm_available"))
				{
					PopinfoRegistrar.notifyUserStatus(this);
				}
				else
				{
					GcmMessageHandler.requestC2dmRegistration(this);
				}
			}
			else if (intent.getAction().equals(ACTION_CHECK_UPDATE_STATUS))
			{
				PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_UPDATE_STATUS);
				AlarmScheduler.setCheckUpdateStatusAlarm(this);
				PopinfoRegistrar.checkUserStatus(this);
			}
			else if (intent.getAction().equals(ACTION_SEND_USER_STATUS))
			{
				PopinfoRegistrar.notifyUserStatus(this);
			}
			else if (intent.getAction().equals(ACTION_SEND_API_VERSION_CHANGED))
			{
				PLog.d("PopinfoManager.onSendApiVersionChanged()");
				// Sends user info only when the version check reports a change; success stores 3
				// under popinfo_updated_api_version, failure retries in 5 minutes.
				if (PopinfoInitializer.hasApiVersionChanged(this)) {
					if (!PopinfoInitializer.sendUserInfo(this)) {
						PLog.d("sendApiVersionChanged Failed. retrying after 5min.");
						// retry after 5 minutes
						AlarmUtils.setAlarm(this, SystemClock.elapsedRealtime() + 5 * 60 * 1000,
							ACTION_SEND_API_VERSION_CHANGED);
					} else {
						PopinfoPrefs.putInt(this, "popinfo_updated_api_version", 3);
					}
				}
			}
			else if (intent.getAction().equals(ACTION_GET_TIME_STAMP))
			{
				try {
					// Network and parse failures are only logged; this action sets no retry.
					new TimestampApiRequest(this).fetch();
				} catch (IOException e) {
					PLog.e(e);
				} catch (JSONException e) {
					PLog.e(e);
				}
			}
			else if (intent.getAction().equals(ACTION_BLUETOOTH_STATE_CHANGED))
			{
				// Only the ON transition acts: the trigger list alarm is reset, the list is
				// refreshed now, then the Bluetooth scan alarm is set. getExtras is read without a
				// null check.
				final int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
				if (state == BluetoothAdapter.STATE_ON) {
					PLog.d("Bluetooth state changed: ON");
					AlarmScheduler.setTriggerListAlarm(this);
					TriggerListUpdater.updateTriggerList(this);
					AlarmScheduler.setBluetoothScanAlarm(this);
				}
			}
			else if (intent.getAction().equals(ACTION_CHECK_ALARM_STATAUS))
			{
				PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_ALARM_STATAUS);
				// Reschedules this check, then schedules every alarm again through AlarmScheduler.
				AlarmScheduler.setAlarmStatusCheckAlarm(this);
				AlarmScheduler.scheduleAllAlarms(this);
			}
			else if (intent.getAction().equals(ACTION_CHECK_APP_ALIVE))
			{
				PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_APP_ALIVE);
				// random delay of 207 to 230 hours
				long delay = ((long) (Math.random() * 24.0) + 207L) * 3600000L;
				long when = SystemClock.elapsedRealtime() + delay;
				AlarmUtils.setAlarm(this, when, ACTION_CHECK_APP_ALIVE);
				PopinfoPrefs.putLong(this, "popinfo_next_app_alive", when);
				
				PLog.d("onCheckAppAlive()");
				EventTracking.addEventTracking(this, "_app.alive", null);
			}
		}
		finally
		{
			synchronized (lock) {
				// Releases the acquire made above; the finally block runs on every return path of
				// the branches.
				if (wakeLock != null) {
					wakeLock.release();
				}
			}
		}
	}

	/**
	 * Starts an asynchronous location request unless scanning is disabled, requests are throttled,
	 * or no finder can be created; the disabled and no-finder cases also cancel the alarm that the
	 * caller just rescheduled.
	 */
	private void onLocationAlarm(final Intent intent)
	{
		PLog.d("<GPS_DBG> PopinfoService.onLocationAlarm()");
		
		if (!LocationChecker.isLocationScanEnabled(this)) {
			PLog.d("<GPS_DBG> LocationAlarm Cancelled");
			AlarmUtils.cancelAlarm(this, LOCATION_ALARM);
			return;
		}
		
		final long now = SystemClock.elapsedRealtime();
		final long prev = PopinfoPrefs.getLong(this, "popinfo_location_request_time");
		// Throttles to one request per 60 seconds: prev 100000 and now 150000 gives 50000, so this
		// call is skipped and the stored time stays unchanged.
		if (now - prev < 60 * 1000)
		{
			PLog.d("<GPS_DBG> Ignoring location request (invoked too many times in a minute)");
			return;
		}
		PopinfoPrefs.setLocationRequestTime(this, now);
		
		// Synchronized requests from another app reuse cached locations only, and the same flag is
		// passed to the reporter.
		final boolean cachedOnly = intent.getBooleanExtra("synchronize", false);
		final LocationCallback callback = new LocationCallback() {
			@Override
			public void onLocationResult(double latitude, double longitude, double accuracy) {
				LocationReporter.report(PopinfoService.this, latitude, longitude, accuracy, cachedOnly);
			}
		};
		final LocationFinder finder = LocationFinder.create(this, callback);
		if (finder != null) {
			// A fix up to 15 seconds younger than the location interval is reused; with a 600000
			// ms interval the maximum age is 585000 ms.
			finder.setMaxAgeMs(PopinfoPrefs.getLocationIntervalMillis(this) - 15000);
			finder.setUseGps(LocationChecker.isProviderModeEnabled(this, "gps"));
			finder.setUseNetwork(LocationChecker.isProviderModeEnabled(this, "network"));
			finder.setCachedOnly(cachedOnly);
			// The finder holds its own wake lock because requestLocation runs on the new thread
			// after onHandleIntent returns and releases the service's lock.
			finder.acquireWakeLock();
			// Run the finder on its own looper thread.
			final HandlerThread thread = new HandlerThread("popinfo");
			thread.start();
			Handler handler = new Handler(thread.getLooper());
			handler.post(new Runnable() { @Override public void run() {
				try {
					finder.requestLocation();
				} finally {
					finder.releaseWakeLock();
				}
			}});
		} else {
			// No finder could be created, so the location alarm is cancelled.
			AlarmUtils.cancelAlarm(this, LOCATION_ALARM);
		}
	}
	
	/**
	 * Polls messages only in manifest polling mode, when enabled and registered and without push;
	 * in any other state the alarm is cancelled. The chosen message is delivered through the push
	 * handler as if it had been received.
	 */
	private void onGetInfoAlarm()
	{
		PLog.d("PopinfoService.onGetInfoAlarm()");
		
		if (!MetaDataReader.usesPollingMode(this) ||
			!PopinfoPrefs.getBoolean(this, "popinfo_enabled") ||
			!PopinfoPrefs.isRegistered(this) ||
			PopinfoPrefs.getBoolean(this, "popinfo_c2dm_available"))
		{
			AlarmUtils.cancelAlarm(this, GET_INFO_ALARM);
			PLog.d("GetInfoAlarm Cancelled");
			return;
		}
		
		try {
			JSONArray messageList = MessageRepository.getInfoList(this);
			if (messageList != null && messageList.length() > 0)
			{
				// Prefer a gps message, otherwise take the latest one by time.
				JSONObject info = null;
				String time = null;
				
				// The first "gps" message wins at once; otherwise the greatest "time" string is
				// kept, compared as text, so "1015" beats "0930". The info == null check keeps
				// compareTo from receiving a null time on the first message.
				for (int i = 0; i < messageList.length(); i++) {
					JSONObject message = messageList.getJSONObject(i);
					if (message.getString("type").equals("gps")) {
						info = message;
						break;
					} else {
						String messageTime = message.getString("time");
						if (info == null || messageTime.compareTo(time) > 0) {
							info = message;
							time = messageTime;
						}
					}
				}
				
				// The intent has no action; it only carries the extras that handleMessage reads,
				// with the message Base64 encoded like a push payload.
				Intent intent = new Intent();
				intent.putExtra("id", info.getString("id"));
				intent.putExtra("icon", info.getString("icon"));
				intent.putExtra("message",
					Base64.encodeToString(info.getString("message").getBytes(), Base64.DEFAULT));
				GcmMessageHandler.handleMessage(this, intent);
			}
		} catch (Exception e) {
			PLog.e(e);
		}
	}
}
