/*
 * Parses a raw advertisement into a beacon identity of UUID, major and minor plus signal strength,
 * and matches it against trigger rows in the local database. Instances come only from parse, which
 * returns null when the data is too short or its fixed header bytes differ. findMatchingTriggers
 * queries the ibeacon table, and toJson, getWhereClause and getQueryParams render the fields as
 * JSON, as a filter on the bluetooth table and as a URL query string.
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

import jp.quavalor.popinfo.sdk.common.PLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * iBeaconを識別するためのクラス.
 */
public final class IBeacon extends TriggerInfo {
	public String uuid;
	public int major;
	public int minor;
	public int rssi;

	/**
	 * コンストラクタを隠蔽する.<br>
	 *  {@link IBeacon#parse(int, byte[])} を使用してインスタンスを取得すること.
	 */
	private IBeacon() {
		// コンストラクタを隠蔽
	}

	/**
	 * iBeaconのパースを行う.
	 * @param rssi RSSI
	 * @param advData iBeaconとして必要な情報が含まれたデータ
	 * @return iBeacon、あるいはiBeaconとして判別ができない場合はnull
	 */
	public static IBeacon parse(final int rssi, final byte[] advData) {
		// iBeaconのアドバタイズデータの先頭部分を確認する
		if (advData.length >= 30 && advData[0] == 2 && advData[3] == 26 && advData[4] == (byte) 255
				&& advData[5] == 76 && advData[6] == 0 && advData[7] == 2 && advData[8] == 21){

			// UUIDを16進文字列に変換する
			StringBuilder uuidBuilder = new StringBuilder();
			// Bytes 9 through 24 are the 16 UUID bytes; each becomes two hex digits, and dashes
			// after bytes 12, 14, 16 and 18 give the 8-4-4-4-12 grouping of 36 characters. The
			// length check of 30 keeps every index up to 28 in range.
			for (int i = 9; i <= 24; i++) {
				// Masking turns the signed byte into 0..255, so a byte of -1 yields "ff" rather
				// than a negative digit.
				int value = (advData[i] & 0xFF);
				uuidBuilder.append(Character.forDigit((value >> 4) & 0x0F, 16));
				uuidBuilder.append(Character.forDigit(value & 0x0F, 16));
				if(i == 12 || i == 14 || i == 16 || i == 18){
					uuidBuilder.append('-');
				}
			}
			IBeacon result = new IBeacon();
			result.uuid = uuidBuilder.toString().toLowerCase();
			// Major and minor are big-endian 16-bit values in 0..65535; bytes 0x01 and 0x02 give
			// 256 + 2 = 258.
			result.major = ((advData[25] & 0xFF) << 8) + (advData[26] & 0xFF);
			result.minor = ((advData[27] & 0xFF) << 8) + (advData[28] & 0xFF);
			result.rssi = rssi;
			return result;
		}
		return null;
	}

	@Override
	public HashMap<Integer, TriggerInfo> findMatchingTriggers(final Context context) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = TriggerDatabase.openReadable(context);
			long now = System.currentTimeMillis();
			// Three patterns run from broad to narrow: UUID only, UUID with major, and UUID with
			// major and minor, where NULL columns in a row act as wildcards. Each also requires
			// the row's rssi threshold to be at or below the observed rssi. Rows in sent are
			// excluded, and a do_not_retry row blocks a trigger only while now falls inside its
			// start..end window.
			String sql = "SELECT * FROM ibeacon "
					+ "LEFT JOIN sent USING (info_id) "
					+ "LEFT JOIN do_not_retry USING (info_id) "
					+ "WHERE (uuid = ? AND major IS NULL AND minor IS NULL AND rssi <= ? "
					+ "OR uuid = ? AND major = ? AND minor IS NULL AND rssi <= ? "
					+ "OR uuid = ? AND major = ? AND minor = ? AND rssi <= ?) "
					+ "AND sent.info_id IS NULL "
					+ "AND (do_not_retry.info_id IS NULL OR ? NOT BETWEEN start AND end)";
			// Arguments must follow the placeholder order: one group for each of the three
			// patterns, then the current time.
			cursor = db.rawQuery(sql, new String[] {
					uuid, String.valueOf(rssi),
					uuid, String.valueOf(major), String.valueOf(rssi),
					uuid, String.valueOf(major), String.valueOf(minor), String.valueOf(rssi),
					String.valueOf(now) });
			HashMap<Integer, TriggerInfo> triggers = new HashMap<Integer, TriggerInfo>();
			while (cursor.moveToNext()) {
				int info_id = cursor.getInt(cursor.getColumnIndex("info_id"));
				// Each matched info_id maps to this instance; when several patterns match the same
				// id it is stored once.
				triggers.put(Integer.valueOf(info_id), this);
			}
			return triggers;
		} catch (SQLException e) {
			PLog.e(e);
			// Query failures are logged and reported as no matches.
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
		json.put("type", "iBeacon");
		json.put("uuid", uuid);
		json.put("major", major);
		json.put("minor", minor);
		json.put("rssi", rssi);
		return json;
	}

	@Override
	public String getWhereClause() {
		// Only the UUID and rssi enter this filter; uuid u with rssi -70 gives name_type =
		// 'u_iBeacon' AND rssi <= -70, whatever the major and minor.
		return String.format("name_type = %s AND rssi <= %d",
				DatabaseUtils.sqlEscapeString(uuid + "_" + "iBeacon"), rssi);
	}

	@Override
	public String getTableName() {
		return "bluetooth";
	}

	@Override
	public String getQueryParams() {
		try {
			// major and minor are integers and go in as digits; only the UUID passes through
			// URLEncoder.
			return "minor=" + minor
					+ "&major=" + major
					+ "&uuid=" + URLEncoder.encode(uuid, "UTF-8")
					+ "&type=iBeacon";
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
