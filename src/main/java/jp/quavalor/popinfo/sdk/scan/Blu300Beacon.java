/*
 * Represents one BLU300 sighting built from a scanner's string fields and matches it against
 * trigger rows stored in the local database. The constructor takes the decryption key from app
 * metadata and the device id and signal strength from the values array. findMatchingTriggers
 * queries the blu300 table with these fields, while toJson, getWhereClause and getQueryParams
 * render the same fields as JSON, as a filter on the bluetooth table and as a URL query string.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLU300を識別するためのクラス.
 */
public final class Blu300Beacon extends TriggerInfo {
	public String decryptKey;
	public String deviceId;
	public int rssi;
	
	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param values BLU300専用の設定値群
	 */
	public Blu300Beacon(final Context context, final String[] values) {
		// The key is read from app metadata, not from the scanned values, so sightings differ only
		// in device id and rssi.
		decryptKey = MetaDataReader.getMetaString(context, "POPINFO_BLU300_DECRYPT_KEY");
		deviceId = values[11];
		try {
			// A non-numeric RSSI field is logged and treated as 0 instead of failing construction;
			// values must still hold at least 12 entries for the values[11] read above.
			rssi = Integer.parseInt(values[3]);
		} catch (NumberFormatException e) {
			PLog.e(e);
			rssi = 0;
		}
	}
	
	@Override
	public HashMap<Integer, TriggerInfo> findMatchingTriggers(final Context context) {
		Cursor cursor = null;
		try {
			long now = System.currentTimeMillis();
			SQLiteDatabase db = TriggerDatabase.openReadable(context);
			// A row matches either by key alone, where a NULL device_id applies to any device, or
			// by key plus this device id, and only when its stored rssi threshold is at or below
			// the observed rssi. Rows already in sent are excluded, and a do_not_retry row blocks
			// a trigger only while now lies inside its start..end window. Example: stored -80 with
			// observed -70 matches, observed -90 does not.
			String sql = "SELECT * FROM blu300 "
					+ "LEFT JOIN sent USING (info_id) "
					+ "LEFT JOIN do_not_retry USING (info_id) "
					+ "WHERE (decrypt_key = ? AND device_id IS NULL AND rssi <= ? "
					+ "OR decrypt_key = ? AND device_id = ? AND rssi <= ?) "
					+ "AND sent.info_id IS NULL "
					+ "AND (do_not_retry.info_id IS NULL OR ? NOT BETWEEN start AND end)";
			cursor = db.rawQuery(sql, new String[]{ decryptKey, String.valueOf(rssi),
					decryptKey, deviceId, String.valueOf(rssi), String.valueOf(now) });
			HashMap<Integer, TriggerInfo> triggers = new HashMap<Integer, TriggerInfo>();
			while (cursor.moveToNext()) {
				int info_id = cursor.getInt(cursor.getColumnIndex("info_id"));
				// Each matched info_id maps to this same instance, and repeated rows for one
				// info_id collapse into one entry.
				triggers.put(Integer.valueOf(info_id), this);
			}
			return triggers;
		} catch (SQLException e) {
			PLog.e(e);
			// A query failure is logged and yields an empty map, so callers see no matches rather
			// than an exception.
			return new HashMap<Integer, TriggerInfo>();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "BLU300");
		json.put("decrypt_key", decryptKey);
		json.put("device_id", deviceId);
		json.put("rssi", rssi);
		return json;
	}
	
	@Override
	public String getWhereClause() {
		// rssi is written as a plain number and the name is quoted by sqlEscapeString; a key k
		// with rssi -70 gives name_type = 'k_BLU300' AND rssi <= -70.
		return String.format("name_type = %s AND rssi <= %d",
				DatabaseUtils.sqlEscapeString(decryptKey + "_" + "BLU300"), rssi);
	}

	@Override
	public String getTableName() {
		return "bluetooth";
	}
	
	@Override
	public String getQueryParams() {
		try {
			return "device_id=" + URLEncoder.encode(deviceId, "UTF-8")
					+ "&decrypt_key=" + URLEncoder.encode(decryptKey, "UTF-8") + "&type=BLU300";
		} catch (UnsupportedEncodingException e) {
			PLog.e(e);
			return null;
		}
	}
	
	@Override
	public int getRssi() {
		return rssi;
	}
}
