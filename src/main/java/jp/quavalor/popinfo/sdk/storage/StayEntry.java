/*
 * Copies one stay_list row into public fields, looking up each column by name, so the cursor must
 * be on a row whose query selected all five columns.
 */
package jp.quavalor.popinfo.sdk.storage;

import android.database.Cursor;

public final class StayEntry {

    public String eventValue;
    public String eventCategory;
    public int rssiOut;
    public int maxRssi;
    public long updated;


    public StayEntry(Cursor cursor) {
        eventValue = cursor.getString(cursor.getColumnIndex("event_value"));
        eventCategory = cursor.getString(cursor.getColumnIndex("event_category"));
        rssiOut = cursor.getInt(cursor.getColumnIndex("rssi_out"));
        maxRssi = cursor.getInt(cursor.getColumnIndex("max_rssi"));
        updated = cursor.getLong(cursor.getColumnIndex("updated"));
    }

}
