/*
 * Represents one Wi-Fi access point from a scan as a TriggerInfo. It holds the SSID, the
 * lower-cased BSSID and the signal level. It supplies the pieces used to handle triggers: the
 * table name, a SQL where fragment, URL query parameters, a JSON form and a lookup of matching
 * trigger ids.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jp.quavalor.popinfo.sdk.common.PLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiScanResult extends TriggerInfo {
    public String bssid;
    public int rssi;
    public String ssid;

    public WifiScanResult() {
    }

    public WifiScanResult(ScanResult result) {
        ssid = result.SSID;
        // The BSSID is lower-cased here, so every later query, parameter and JSON value uses the
        // lower-case form.
        bssid = result.BSSID.toLowerCase();
        rssi = result.level;
    }

    @Override
    public final String getTableName() {
        return "wifi";
    }

    @Override
    public final String getWhereClause() {
        String essidName = ssid + "_ESSID";
        essidName = DatabaseUtils.sqlEscapeString(essidName);

        String bssidName = bssid + "_BSSID";
        bssidName = DatabaseUtils.sqlEscapeString(bssidName);

        // For example, ssid "Cafe", bssid "aa:bb" and rssi -60 give (name_type = 'Cafe_ESSID' OR
        // name_type = 'aa:bb_BSSID') AND rssi <= -60. sqlEscapeString wraps each name in quotes
        // and doubles any embedded single quotes.
        return String.format("(name_type = %s OR name_type = %s) AND rssi <= %d", essidName, bssidName, rssi);
    }

    @Override
    public final String getQueryParams() {
        try {
            StringBuilder queryBuilder = new StringBuilder();

            queryBuilder.append("bssid=");
            queryBuilder.append(URLEncoder.encode(bssid, "UTF-8"));
            queryBuilder.append("&");

            queryBuilder.append("essid=");
            // URLEncoder turns spaces into '+' and percent-encodes other reserved characters.
            String encodedEssid = URLEncoder.encode(ssid, "UTF-8");
            queryBuilder.append(encodedEssid);

            return queryBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            PLog.e(e);
            return null;
        }
    }

    @Override
    public final int getRssi() {
        return rssi;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "WiFi");
        json.put("essid", ssid);
        json.put("bssid", bssid);
        json.put("rssi", rssi);
        return json;
    }

    @Override
    public final HashMap<Integer, TriggerInfo> findMatchingTriggers(Context context) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = TriggerDatabase.openReadable(context);
            long now = System.currentTimeMillis();

            // Covers three kinds of rule: ESSID only, BSSID only, or both. Each requires the
            // stored rssi threshold to be at most the current level; a stored -70 matches a
            // reading of -60 but not -80. Triggers already in sent are excluded, and so are
            // triggers in do_not_retry whose start-to-end window contains the current time.
            String sql = "SELECT * FROM wifi " +
                    "LEFT JOIN sent " +
                        "USING (info_id) " +
                    "LEFT JOIN do_not_retry " +
                        "USING (info_id) " +
                    "WHERE (" +
                            "essid = ? AND bssid IS NULL AND rssi <= ? OR " +
                            "essid IS NULL AND bssid = ? AND rssi <= ? OR " +
                            "essid = ? AND bssid = ? AND rssi <= ?" +
                            ") " +
                            "AND sent.info_id IS NULL " +
                            "AND (do_not_retry.info_id IS NULL OR ? NOT BETWEEN start AND end)";

            String rssi = String.valueOf(this.rssi);
            String curTimestamp = String.valueOf(now);

            // The order must follow the placeholders: ssid, rssi, bssid, rssi, ssid, bssid, rssi,
            // and finally the timestamp for the BETWEEN test.
            String[] sqlArgs = new String[]{
                    ssid,
                    rssi,
                    bssid,
                    rssi,
                    ssid,
                    bssid,
                    rssi,
                    curTimestamp
            };

            cursor = db.rawQuery(sql, sqlArgs);
            HashMap<Integer, TriggerInfo> results = new HashMap();
            while (cursor.moveToNext()) {
                int triggerId = cursor.getInt(cursor.getColumnIndex("info_id"));
                // Every matched id maps to this same object, and duplicate rows for one id
                // collapse into one entry.
                results.put(triggerId, this);
            }
            return results;
        } catch (SQLException e) {
            PLog.e(e);
            // A SQL error yields an empty map, so callers see it as no matches.
            return new HashMap();
        } finally {
            // The cursor is closed on every path; the database handle itself is not closed here.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
