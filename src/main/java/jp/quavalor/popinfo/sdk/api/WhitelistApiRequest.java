/*
 * Downloads the app's whitelist JSON and replaces the local whitelist table with its entries,
 * unless the server's hash equals the hash saved after the last successful update. fetchData
 * builds the URL from the app id, and onDataReceived turns each supported entry into a row keyed
 * by name_type. It then deletes the old rows and bulk-inserts the new ones in one transaction. The
 * hash is saved only after that write succeeds, so a failed write is not marked as applied.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.BulkInsertHelper;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.storage.EventDatabaseHelper;
import jp.quavalor.popinfo.sdk.exception.CommunicationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WhitelistApiRequest extends ApiRequest {
    public WhitelistApiRequest(final Context context) {
        super(context);
    }

    @Override
    protected final Object fetchData(final Context context) throws IOException {
        final String appId = MetaDataReader.getMetaString(context, "POPINFO_APP_ID");

        final String url = String
                .format(ApiUrlResolver.resolveDomain(context, "https://static.pushservice.example/api/3.0/event/whitelist/android/%s.json"),
                        appId);

        return getJson(url);
    }

    @Override
    protected final void onDataReceived(final Context context, final Object data) throws CommunicationException {
        final List<ContentValues> list = new ArrayList<ContentValues>();
        // Assumes the fetched data is a JSONObject; any other type throws ClassCastException here.
        final JSONObject json = (JSONObject) data;
        String hash = null;

        try {
            // A missing hash key throws JSONException, which aborts the update before the database
            // is touched.
            hash = json.getString("hash");
            // skip when the whitelist has not changed
            if (TextUtils.equals(hash, PopinfoPrefs.getStringOrNull(context, "popinfo_last_whitelist_hash"))) {
                return; // ending without keeping hash
            }

            final JSONArray whitelist = json.getJSONArray("whitelist");
            for (int i = 0, size = whitelist.length(); i < size; ++i) {
                final JSONObject w = whitelist.getJSONObject(i);
                final String type = w.getString("type");

                final ContentValues val = new ContentValues();
                String name_type;
                // BSSID and iBeacon names are lowercased, while ESSID and BLU300 names keep their
                // case; for example, name "AA:BB" with type BSSID becomes "aa:bb_BSSID".
                if (type.equals("BSSID") || type.equals("iBeacon")) {
                    name_type = w.getString("name").toLowerCase() + "_" + type;
                } else if (type.equals("ESSID") || (type.equals("BLU300"))) {
                    name_type = w.getString("name") + "_" + type;
                } else {
                    // Entries of any other type are dropped without error.
                    continue;
                }

                val.put("name_type", name_type);
                // A missing or non-integer rssi or rssi_out fails the whole update, not only this
                // entry.
                val.put("rssi", w.getInt("rssi"));
                val.put("rssi_out", w.getInt("rssi_out"));

                list.add(val);

            }
        } catch (JSONException e) {
            throw new CommunicationException(e);
        }

        SQLiteDatabase db = null;
        try {
            db = EventDatabaseHelper.writeDatabase(context);
            db.beginTransaction();
            // The delete and the insert share one transaction, so a failure in either rolls back
            // and leaves the previous rows in place.
            db.delete("whitelist", null, null);
            BulkInsertHelper.insertAll(db, "whitelist", list);
            db.setTransactionSuccessful();
            // If an SQLiteException occurs, it is only logged and no hash is stored, so the next
            // response with the same hash is applied again.
            PopinfoPrefs.putString(context, "popinfo_last_whitelist_hash", hash);
        } catch (SQLiteException e) {
            PLog.e(e);
        } finally {
            // db stays null if writeDatabase threw; otherwise endTransaction commits when marked
            // successful and rolls back if not.
            if (db != null) db.endTransaction();
        }
    }    
}
