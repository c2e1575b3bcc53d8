/*
 * Keeps one SQLiteOpenHelper per process for popinfo_trigger.db and hands out readable or writable
 * connections from it. On first creation it builds tables for wifi, blu300 and ibeacon trigger
 * rows tagged by info_id, plus tables for sent ids and for ids with start and end values.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class TriggerDatabase extends SQLiteOpenHelper {
    private static final String TRIGGER_DATABASE_NAME = "popinfo_trigger.db";
    private static final int TRIGGER_DATABASE_VERSION = 1;
    private static TriggerDatabase instance;

    private TriggerDatabase(Context context) {
        super(context, TRIGGER_DATABASE_NAME, null, TRIGGER_DATABASE_VERSION);
    }

    public static SQLiteDatabase openReadable(Context context) {
        return getInstance(context).getReadableDatabase();
    }

    public static SQLiteDatabase openWritable(Context context) {
        return getInstance(context).getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first callers build only one helper; later calls reuse it
     * and ignore the context passed in.
     */
    private static synchronized TriggerDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TriggerDatabase(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist, so a database already on the device
        // keeps the schema it was created with.
        db.execSQL("CREATE TABLE wifi (info_id INTEGER, essid TEXT, bssid TEXT, rssi INTEGER);");
        db.execSQL("CREATE TABLE blu300 (info_id INTEGER, decrypt_key TEXT, device_id TEXT, rssi INTEGER);");
        db.execSQL("CREATE TABLE ibeacon (info_id INTEGER, uuid TEXT, major INTEGER, minor INTEGER, rssi INTEGER);");
        // Here info_id is a primary key, so each id appears at most once, while the three trigger
        // tables accept repeated ids.
        db.execSQL("CREATE TABLE sent (info_id INTEGER PRIMARY KEY);");
        db.execSQL("CREATE TABLE do_not_retry (info_id INTEGER PRIMARY KEY, start INTEGER, end INTEGER);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
