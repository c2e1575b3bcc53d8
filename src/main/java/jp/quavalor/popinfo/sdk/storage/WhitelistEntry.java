/*
 * Copies one whitelist row's name_type, rssi and rssi_out into public fields from a cursor already
 * positioned on that row.
 */
package jp.quavalor.popinfo.sdk.storage;

import android.database.Cursor;

public final class WhitelistEntry {

    public String nameType;
    public int rssi;
    public int rssiOut;


    public WhitelistEntry(Cursor cursor) {
        nameType = cursor.getString(cursor.getColumnIndex("name_type"));
        rssi = cursor.getInt(cursor.getColumnIndex("rssi"));
        rssiOut = cursor.getInt(cursor.getColumnIndex("rssi_out"));
    }
}
