/*
 * Queues app and beacon events as URL-encoded "name=value" strings, stores them with a timestamp
 * through PopinfoDatabaseHelper, and later sends them to EventLogApiRequest as one JSON payload.
 * makeEventValue and makeEventValuesFromList build value strings, addEventWithItems checks them
 * before addEventTracking appends device parameters and stores them, and sendTrackedEvents reads
 * rows back through makeEventTrackingJson, posts them, then clears the table. The static
 * sessionIds list is filled by makeEventTrackingJson while it scans rows and is then passed by
 * sendTrackedEvents to the clearing call, so the scan must run first.
 */
package jp.quavalor.popinfo.sdk.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quavalor.popinfo.sdk.api.EventLogApiRequest;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoDatabaseHelper;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.events.PopinfoRegistrar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventTracking {

	/**
	 * Rebuilt on each scan that finds rows; after a scan it holds only the ids of a "_S" session
	 * that was still open when the rows ran out.
	 */
	static List<String> sessionIds = new ArrayList<String>();

	// --------------------------------------------------------------------------------
	// Public Static Method
	// --------------------------------------------------------------------------------
	public static String makeEventValue(String name, String value) {
		PLog.d("<ET> makeEventTrackingValue()");
		PLog.i("<ET> makeEventTrackingValue: name=" + name + " value=" + value);

		// Returns null when name is null; a null value encodes as empty, e.g. ("num", "3") gives
		// "num=3".
		return encodeParam(name, value);
	}

	/**
	 * A null list yields "", while the first item with an empty name makes the whole result null,
	 * which addEventWithItems treats as invalid.
	 */
	public static String makeEventValuesFromList(List<PopinfoEventItem> items) {
		PLog.d("<ET> makeEventTrackingValue()");

		StringBuilder value = new StringBuilder();

		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				String name = items.get(i).getName();
				String item_value = items.get(i).getValue();

				if (TextUtils.isEmpty(name)) {
					PLog.e("<ET> makeEventTrackingValue: EventValue's name is Empty.");
					return null;
				}

				// デバイス情報は不正値をはじく
                if (name.equals("pModel")||name.equals("pOsVer")||name.equals("pPopinfoVer")){
                    // buildDeviceParams appends its own pModel, pOsVer and pPopinfoVer to every
                    // stored event, so caller-supplied ones are dropped here.
                    continue;
                }

				// The separator goes only between written pairs, so a skipped first item leaves no
				// leading "&"; e.g. [(a, "x y"), (pModel, "z")] gives "a=x+y".
				if (value.length() > 0) {
					value.append("&");
				}

				PLog.i("<ET> makeEventTrackingValue: name=" + name + " value=" + item_value);
				value.append(encodeParam(name, item_value));
			}
		}
		return value.toString();
	}

	public static void sendTrackedEvents(Context context) {
		if (PopinfoRegistrar.hasPopinfoId(context) == false) {
            // Nothing is sent without an id, but the JSON build still runs for its pruning of old
            // rows; its result is discarded.
            makeEventTrackingJson(context);
			return;
		}
		PLog.i("[ET] onEventSendAlarm sendTrackedEvents");
		PLog.d("<ET> sendTrackedEvents()");

		// リクエストパラメータ生成
		JSONObject jsondata = makeEventTrackingJson(context);
		if (jsondata == null) {
			return;
		}

		PLog.i("<ET> jsondata:" + jsondata.toString());

		// APIコール
		try {
            EventLogApiRequest apiRequest = new EventLogApiRequest(context, jsondata);
            // The rows are cleared only when fetch returns without IOException or JSONException;
            // on failure they stay for the next call.
            apiRequest.fetch();

			// データベースをクリア
			PopinfoDatabaseHelper.clearEventTracking(context, sessionIds);

		} catch (IOException e) {
			PLog.e(e);
		} catch (JSONException e) {
			PLog.e(e);
		}
	}

	public static boolean addEventTracking(Context context, String eventKey, String eventValue) {
		// When tracking is off in the metadata, the method reports success without storing
		// anything.
		if (MetaDataReader.usesEventTracking(context) == false) {
			return true;
		}
		PLog.d("<ET> addEventTracking()");

		// イベント発生日時取得
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		// getTimeInMillis is epoch milliseconds, so the Tokyo zone does not change the stored
		// number.
		long nowTime = cal.getTimeInMillis();

		boolean result = PopinfoDatabaseHelper.addEventTracking(context, eventKey, buildDeviceParams(eventValue), nowTime);

		PLog.i("<ET> addEventTracking: eventKey=" + eventKey + " eventValue=" + buildDeviceParams(eventValue));

		return result;
	}

	public static boolean addEventWithItems(Context context, String eventKey, List<PopinfoEventItem> items) {
		if (eventKey == null) {
			return false;
		}

		String eventValue = "";

		if (items != null) {
			eventValue = EventTracking.makeEventValuesFromList(items);
		}

		// The key must have at least one letter, digit, '-', '_' or '.', and nothing else; e.g.
		// "buy.item_1" passes, "buy item" fails. Key and value are each capped at 10000
		// characters.
		Pattern eventKeyPattern = Pattern.compile("^[0-9a-zA-Z\\-_.][0-9a-zA-Z\\-_.]*$");

		Matcher eventKeyMatcher = eventKeyPattern.matcher(eventKey);

		if (eventValue == null || eventKey.length() > 10000 || eventValue.length() > 10000 || !eventKeyMatcher.matches()) {
			return false;
		}

		return EventTracking.addEventTracking(context, eventKey, eventValue);
	}

	// --------------------------------------------------------------------------------
	// Private Static Method
	// --------------------------------------------------------------------------------

	private static String buildDeviceParams(String eventValue) {
		// Gives "pModel=..&pOsVer=..&pPopinfoVer=357" with each part URL-encoded; any caller value
		// is placed in front of it.
		String buffer = String.format("%s&%s&%s",
				encodeParam("pModel", Build.MODEL),
				encodeParam("pOsVer", Build.VERSION.RELEASE),
				encodeParam("pPopinfoVer", String.valueOf(357)));

		if (TextUtils.isEmpty(eventValue)) {
			return buffer;
		}

		return new StringBuilder(eventValue).append("&").append(buffer).toString();
	}

	private static String encodeParam(String name, String value) {
		if (name == null) {
			return null;
		}

		try {
			if (value == null) {
				value = "";
			}

			name = (URLEncoder.encode(name, "UTF-8"));
			// Form encoding turns a space into "+" and "&" or "=" into percent escapes, so a value
			// cannot break the pair structure.
			value = (URLEncoder.encode(value, "UTF-8"));
			return name + "=" + value;

		} catch (UnsupportedEncodingException e) {
			PLog.e(e);
			return null;
		}
	}

	/**
	 * イベントJSONを生成
	 */
	private static JSONObject makeEventTrackingJson(Context context) {
		PLog.d("<ET> makeEventTrackingJson()");

		JSONObject jsondata = new JSONObject();

		Date now = new Date();
		// Z prints the zone offset, +0900 for Tokyo, after the seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

		// 生成日時設定
		String timestamp = sdf.format(now);

		Cursor c = null;

		// データベースから送信データを取得
		SQLiteDatabase db = PopinfoDatabaseHelper.getInstance(context).getReadableDatabase();
		// The cutoff is now minus 3,456,000,000 ms, that is 40 × 86,400,000.
		try {
			// 40日より古いイベントを削除
			int deleteCount = db.delete("events",
					"timestamp < " + (new Date().getTime() - 3456000000L), null);
			// deleteCountが1以上の時だけdeleteイベントを追加
			if (deleteCount > 0) {
				// The count is logged through addEventTracking before the SELECT below runs.
				addEventTracking(context, "_event.delete", makeEventValue("num", String.valueOf(deleteCount)));
			}

			PLog.i("<ET> makeEventTrackingJson delete rows: " + Integer.toString(deleteCount));

			String sql = String.format("SELECT id,name,value,timestamp FROM %s ORDER BY timestamp ASC", "events");

			c = db.rawQuery(sql, null);
			if (c.getCount() == 0) {
				// An empty table returns null, so nothing is sent and sessionIds is not rebuilt.
				return null;
			}

			// 日時の設定
			jsondata.put("timestamp", timestamp);

			String name;
			String value;
			String time;

			JSONArray events = new JSONArray();
			JSONArray all_sessions = new JSONArray();
			JSONArray sessions = new JSONArray();

			// Session開始中は true
			boolean isSessionStarted = false;

            // セッションIDを初期化
            sessionIds = new ArrayList<String>();

			// Rows arrive oldest first, e.g. "_S.app.active", "click", "_S.x", "_S.app.background"
			// puts "click" in events and the other three as one array in sessions.
			while (c.moveToNext()) {
				// SQLiteからイベント情報を取得
				name = c.getString(c.getColumnIndex("name"));
				value = c.getString(c.getColumnIndex("value"));
				if (value == null) {
					value = "";
				}
				// The stored epoch milliseconds are reformatted in Tokyo time.
				time = sdf.format(new Date(c.getLong(c.getColumnIndex("timestamp"))));

				if (name.equals("") || time.equals("")) {
					// This is caught by the handler below like any other exception, which leads to
					// the clearing call and a null result.
					throw new IllegalArgumentException("Event name or timestamp is empty");
				}

				// イベントJSONを生成
				JSONObject eventObj = new JSONObject();
				eventObj.put("name", name);
				eventObj.put("timestamp", time);
				eventObj.put("value", value);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // セッション対応済み . セッションIDを取得する処理
					if (!name.startsWith("_S")) {
						// セッション対象以外のイベントの場合はそのまま追加
						events.put(eventObj);

					} else {
						// Events not starting with "_S" go to events even while a session is open.
						if (isSessionStarted) {
							// セッション中の場合
							if (name.equals("_S.app.background")) {
								// セッション終了
								sessions.put(eventObj);
								all_sessions.put(sessions);

								// セッション配列を初期化
								sessions = new JSONArray();
								// Ids are dropped once a session closes, because that session is
								// now inside the payload.
								isSessionStarted = false;

                                // IDリストを初期化
                                sessionIds.clear();

							} else {
								// セッション中の場合はセッション配列に追加
								sessions.put(eventObj);

                                // ID取得 eventsテーブルのid列
                                sessionIds.add(c.getString(c.getColumnIndex("id")));
							}

						} else {
							// セッションが開始中でない
							if (name.equals("_S.app.active") || name.equals("_S.push.open")) {
								// セッション開始
								isSessionStarted = true;
								sessions.put(eventObj);

                                // ID取得 eventsテーブルのid列
                                sessionIds.add(c.getString(c.getColumnIndex("id")));
							} else {
								// イベント配列に追加
								events.put(eventObj);
							}
						}
					}

				} else { // セッション対応前
					// パラメータを追加
					events.put(eventObj);
				}
			}

			// A session still open when the rows run out is left out of the payload; if only such
			// rows exist, the result is null.
			if (events.length() != 0 || all_sessions.length() != 0) {
				jsondata.put("events", events);
				jsondata.put("sessions", all_sessions);
			} else {
				return null;
			}

		} catch (Exception e) {
			PLog.e(e);
			// Called with null ids, then the build returns null.
			PopinfoDatabaseHelper.clearEventTracking(context, null);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
			// Runs on every exit, including the early returns, so a partial or empty object may be
			// logged.
			PLog.i("<ET> makeEventTrackingJson result: " + jsondata.toString());
		}

		return jsondata;
	}
}
