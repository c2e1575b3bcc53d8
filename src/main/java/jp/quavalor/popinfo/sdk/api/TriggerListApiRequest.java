/*
 * Downloads the app's trigger list and mirrors it into the wifi, blu300 and ibeacon tables of the
 * trigger database. fetchData GETs the list JSON from the static domain. onDataReceived compares
 * the list's hash with the last one saved in preferences and stops if they match. Otherwise it
 * flattens each info's watch entries into per-type rows and replaces all three tables' contents in
 * one transaction. The hash is saved only after that save runs without an SQLiteException, so a
 * failed save keeps the old hash and a later run tries again.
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
import jp.quavalor.popinfo.sdk.exception.CommunicationException;
import jp.quavalor.popinfo.sdk.scan.TriggerDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TriggerList API のリクエスト処理。
 * トリガーリスト（infos）を取得し、
 * hash による差分チェックを行い、WiFi/BLU300/iBeaconテーブルへ保存する。
 * 古いデータは先にDELETEしてから新規INSERTする。
 */
public final class TriggerListApiRequest extends ApiRequest {

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     */
    public TriggerListApiRequest(Context context) {
        super(context);
    }

    @Override
    protected final Object fetchData(final Context context) throws IOException {
        String app_id = MetaDataReader.getMetaString(context, "POPINFO_APP_ID");
        String url = ApiUrlResolver.resolveDomain(
                context, "https://static.pushservice.example/api/3.0/trigger/list/android/%s.json");
        url = String.format(url, app_id);
        return getJson(url);
    }

    @Override
    protected final void onDataReceived(final Context context, final Object data)
            throws CommunicationException {
        JSONObject result = (JSONObject) data;

        // 保存用リストの生成
        String hash;
        // Rows are gathered in memory first, so any JSON error aborts before the database is
        // touched.
        List<ContentValues> wfTriggers = new ArrayList<>();
        List<ContentValues> blTriggers = new ArrayList<>();
        List<ContentValues> ibTriggers = new ArrayList<>();
        try {
            hash = result.getString("hash");
            // An equal hash means the list is unchanged, and returning here leaves the tables
            // exactly as they are.
            if (TextUtils.equals(hash, PopinfoPrefs.getStringOrNull(context,
                    "popinfo_last_trigger_list_hash"))) {
                return;
            }
            JSONArray infos = result.getJSONArray("infos");
            int infoCount = infos.length();
            for (int i = 0; i < infoCount; i++) {
                JSONObject info = infos.getJSONObject(i);
                // Every row carries its parent info_id, so one info with three watch entries
                // yields three rows, possibly in different tables.
                int infoId = info.getInt("info_id");
                JSONArray watchs = info.getJSONArray("watch");
                int watchCount = watchs.length();
                for (int j = 0; j < watchCount; j++) {
                    JSONObject watch = watchs.getJSONObject(j);
                    String type = watch.getString("type");
                    ContentValues triggerInfo = new ContentValues();
                    triggerInfo.put("info_id", infoId);
                    // A type matching none of the three names produces no row at all.
                    if (type.equals("WiFi")) {
                        if (watch.has("essid")) {
                            triggerInfo.put("essid", watch.getString("essid"));
                        }
                        if (watch.has("bssid")) {
                            // BSSIDs, like iBeacon UUIDs below, are stored lowercased whatever
                            // case the list uses.
                            triggerInfo.put("bssid", watch.getString("bssid").toLowerCase());
                        }
                        // rssi is optional for all three types, and each falls back to the same
                        // -1000.
                        triggerInfo.put("rssi", watch.has("rssi") ? watch.getInt("rssi") : -1000);
                        wfTriggers.add(triggerInfo);
                    }
                    if (type.equals("BLU300")) {
                        // decrypt_key is mandatory for BLU300, as uuid is for iBeacon. Unlike the
                        // has()-guarded fields, a missing one throws and aborts the whole update.
                        triggerInfo.put("decrypt_key", watch.getString("decrypt_key"));
                        if (watch.has("device_id")) {
                            triggerInfo.put("device_id", watch.getString("device_id"));
                        }
                        triggerInfo.put("rssi", watch.has("rssi") ? watch.getInt("rssi") : -1000);
                        blTriggers.add(triggerInfo);
                    } else if (type.equals("iBeacon")) {
                        triggerInfo.put("uuid", watch.getString("uuid").toLowerCase());
                        if (watch.has("major")) {
                            triggerInfo.put("major", watch.getString("major"));
                        }
                        if (watch.has("minor")) {
                            triggerInfo.put("minor", watch.getString("minor"));
                        }
                        triggerInfo.put("rssi", watch.has("rssi") ? watch.getInt("rssi") : -1000);
                        ibTriggers.add(triggerInfo);
                    }
                }
            }
        } catch (JSONException e) {
            // Any JSON problem discards the entire list and reaches the caller as
            // CommunicationException, with nothing deleted.
            throw new CommunicationException(e);
        }

        // DBに保存
        SQLiteDatabase db = null;
        try {
            db = TriggerDatabase.openWritable(context);
            db.beginTransaction();
            // The deletes and inserts share one transaction, so they commit together or roll back
            // together; tables are never left emptied by a failed insert.
            db.delete("wifi", null, null);
            db.delete("blu300", null, null);
            db.delete("ibeacon", null, null);
            BulkInsertHelper.insertAll(db, "wifi", wfTriggers);
            BulkInsertHelper.insertAll(db, "blu300", blTriggers);
            BulkInsertHelper.insertAll(db, "ibeacon", ibTriggers);
            db.setTransactionSuccessful();

            // 最終hash保存
            PopinfoPrefs.putString(context, "popinfo_last_trigger_list_hash", hash);
        } catch (SQLiteException e) {
            // Database errors are logged, not rethrown: the transaction rolls back, the old hash
            // stays, and the caller sees no error.
            PLog.e(e);
        } finally {
            if (null != db) {
                // endTransaction commits only if setTransactionSuccessful was reached, and
                // otherwise rolls back.
                db.endTransaction();
            }
        }
    }
}
