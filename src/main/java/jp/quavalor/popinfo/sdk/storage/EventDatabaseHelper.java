/*
 * Opens popinfo_event.db through one lazily created helper shared by the whole process, and
 * returns readable or writable handles to it. Both readDatabase and writeDatabase go through the
 * synchronized getInstance. The first handle request on a new install runs onCreate, which builds
 * the whitelist and stay_list tables.
 */
package jp.quavalor.popinfo.sdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class EventDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set by the first getInstance call and kept afterwards, together with the Context passed on
     * that call.
     */
    private static EventDatabaseHelper instance;

    // --------------------------------------------------------------------------------
    // Public Static Method
    // --------------------------------------------------------------------------------

    public static SQLiteDatabase readDatabase(Context context) {
        return getInstance(context).getReadableDatabase();
    }

    public static SQLiteDatabase writeDatabase(Context context) {
        return getInstance(context).getWritableDatabase();
    }

    // --------------------------------------------------------------------------------
    // Private Static Method
    // --------------------------------------------------------------------------------

    private EventDatabaseHelper(Context context) {
        // The version is 1 and no cursor factory is passed; raising the version would run
        // onUpgrade, which leaves existing tables unchanged.
        super(context, "popinfo_event.db", null, 1);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two helpers; later calls ignore
     * their context.
     */
    private static synchronized EventDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL( "CREATE TABLE whitelist (name_type TEXT PRIMARY KEY, rssi INTEGER, rssi_out INTEGER);" );

        // max_rssi: for sending a device info to server
        // updated: when did it receive a device
        db.execSQL( "CREATE TABLE stay_list (event_value TEXT PRIMARY KEY, event_category TEXT, rssi_out INTEGER, max_rssi INTEGER, updated INTEGER);" );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 特に何もしない
    }

}
