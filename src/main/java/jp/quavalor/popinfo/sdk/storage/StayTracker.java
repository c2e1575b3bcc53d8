/*
 * Tracks beacon "stays" in the stay_list table, keyed by the trigger's query params. recordStay
 * checks each sighting: an existing stay either ends, when RSSI drops below its rssi_out, or is
 * refreshed; a new sighting that matches the whitelist fires the find callback and, except for
 * Blu300Beacon, logs an "in" event and inserts a stay row. deleteStaleStays ends stays not updated
 * within a time window. Each exit, whether by signal or by age, goes through deleteStayEntry,
 * which logs an "out" event with the peak RSSI through EventTracking.addEventTracking.
 */
package jp.quavalor.popinfo.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.scan.Blu300Beacon;
import jp.quavalor.popinfo.sdk.scan.TriggerInfo;

public final class StayTracker {

    // --------------------------------------------------------------------------------
    // Public Static Method
    // --------------------------------------------------------------------------------

    public static void deleteStaleStays(Context context, String eventCategory, long durationMillis) {
        // Ends every stay in a category whose last update falls outside the window of
        // durationMillis before now.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = EventDatabaseHelper.writeDatabase(context);
            db.beginTransaction();

            long now = System.currentTimeMillis();
            // NOT BETWEEN also catches rows dated after now; e.g. with now 1,000,000 and a
            // duration of 60,000, rows updated before 940,000 or after 1,000,000 match.
            String nameWhere = "event_category = ? AND updated NOT BETWEEN ? AND ?";
            String[] args = {
                    eventCategory,
                    String.valueOf(now - durationMillis),
                    String.valueOf(now),
            };

            // 該当レコードを一旦取得
            cursor = db.query("stay_list", null, nameWhere, args, null, null, null);

            // そのレコードを一個づつ削除
            while (cursor.moveToNext()) {
                // Each row goes through deleteStayEntry so that one exit event is logged per stay
                // before the bulk delete removes any rows left.
                deleteStayEntry(context, new StayEntry(cursor));
            }

            // 一気にも削除
            db.delete("stay_list", nameWhere, args);

            // Without this call, endTransaction after an SQLException rolls back the bulk delete.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            PLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Handles one sighting of a trigger, using the stored stay or the whitelist to decide between
     * exit, refresh and entry.
     */
    public static void recordStay(Context context, TriggerInfo triggerInfo) {
        StayEntry stayEntry = findStayEntry(context, triggerInfo);
        if (stayEntry != null) {
            // exit判定
            if (triggerInfo.getRssi() < stayEntry.rssiOut) {
                // E.g. a reading of -80 against an rssiOut of -75 ends the stay.
                deleteStayEntry(context, stayEntry);
                return;
            }

            // 追記更新
            try {
                SQLiteDatabase db = EventDatabaseHelper.writeDatabase(context);

                long now = System.currentTimeMillis();
                ContentValues value = new ContentValues();
                // Keeps the strongest reading; e.g. stored -70 and new -65 gives -65.
                value.put("max_rssi", Math.max(triggerInfo.getRssi(), stayEntry.maxRssi));
                value.put("updated", now);
                // Updates every row whose event_value equals the stay's key.
                db.update("stay_list", value, "event_value = ?", new String[]{
                        stayEntry.eventValue
                });

            } catch (SQLException e) {
                PLog.e(e);
            }

        } else {
            WhitelistEntry whitelistEntry = findWhitelistEntry(context, triggerInfo);
            // Only a sighting that matches the whitelist starts a stay; any other beacon is
            // ignored.
            if (whitelistEntry != null) {
                // Find
                CallbackDispatcher.dispatchFindIBeaconDevice(context, triggerInfo);

                // Blu300の場合はStayに登録しない。
                if (triggerInfo instanceof Blu300Beacon) {
                    // Blu300 beacons get the find callback only, with no event and no stay row.
                    return;
                }

                // Entry
                String eventValue = triggerInfo.getQueryParams();
                String eventCategory = triggerInfo.getTableName();
                int rssi = triggerInfo.getRssi();

                String popEventKey = "_" + eventCategory + ".in";
                // Logged as key "_<table>.in" with value "<params>&rssi=<reading>".
                String trackedValue = eventValue + "&rssi=" + rssi;
                EventTracking.addEventTracking(context, popEventKey, trackedValue);

                try {
                    SQLiteDatabase db = EventDatabaseHelper.writeDatabase(context);

                    long now = System.currentTimeMillis();
                    ContentValues value = new ContentValues();
                    value.put("event_value", eventValue);
                    value.put("event_category", eventCategory);
                    value.put("rssi_out", whitelistEntry.rssiOut);
                    value.put("max_rssi", rssi);
                    value.put("updated", now);

                    // A constraint failure throws SQLException, which is caught and logged after
                    // the entry event has already been stored.
                    db.insertOrThrow("stay_list", null, value);

                } catch (SQLException e) {
                    PLog.e(e);
                }

            }
        }
    }

    // --------------------------------------------------------------------------------
    // Private Static Method
    // --------------------------------------------------------------------------------

    private static void deleteStayEntry(Context context, StayEntry stayEntry) {
        // eventLog exit
        {
            // The exit is logged as "_<category>.out" with the peak RSSI seen during the stay.
            final String popEventKey = "_" + stayEntry.eventCategory + ".out";
            final String trackedValue = stayEntry.eventValue + "&maxRssi=" + stayEntry.maxRssi;
            EventTracking.addEventTracking(context, popEventKey, trackedValue);
        }

        // delete
        {
            try {
                SQLiteDatabase db = EventDatabaseHelper.writeDatabase(context);
                // Deletes all rows sharing this event_value.
                db.delete("stay_list", "event_value = ?", new String[]{stayEntry.eventValue});

            } catch (SQLException e) {
                PLog.e(e);
            }
        }
    }

    private static WhitelistEntry findWhitelistEntry(Context context, TriggerInfo triggerInfo) {
        WhitelistEntry entry = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EventDatabaseHelper.readDatabase(context);
            // The trigger supplies a complete WHERE clause with no bound arguments, and the limit
            // of "1" keeps only the first match.
            cursor = db.query("whitelist", null, triggerInfo.getWhereClause(), null, null, null, null, "1");
            if (cursor.moveToFirst()) {
                entry = new WhitelistEntry(cursor);
            }

        } catch (SQLiteException e) {
            PLog.e(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entry;
    }

    private static StayEntry findStayEntry(Context context, TriggerInfo triggerInfo) {
        StayEntry entry = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EventDatabaseHelper.readDatabase(context);
            // A query error returns null as well, so recordStay then treats the sighting as having
            // no stay.
            cursor = db.query("stay_list", null, "event_value = ?", new String[]{triggerInfo.getQueryParams()}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                entry = new StayEntry(cursor);
            }

        } catch (SQLiteException e) {
            PLog.e(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entry;
    }

}
