package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

/**
 * This is the class that manages SQLite for Popinfo WiFi.
 */
public final class PopinfoDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "popinfoWifi.db";
    /**
     * Each value from 1 to this one needs a matching path in onUpgrade.
     */
    private static final int DATABASE_VERSION = 3;
    private static PopinfoDatabaseHelper instance;

    private PopinfoDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls share one helper per process. Only the first caller's
     * Context builds it.
     */
    public static synchronized PopinfoDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PopinfoDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * The table structure for Popinfo WiFi is as follows.
     * TABLE tb_ssids
     * <pre>
     * +---------+----------------+--------------------+
     * | column  |     type       | description        |
     * +---------+----------------+--------------------+
     * |seqno    | INTEGER        | PRIMARY            |
     * |info_id  | text           | info id            |
     * |essid    | text           | essid              |
     * |bssid    | text           | bssid              |
     * |level    | integer        | level              |
     * +---------+----------------+--------------------+
     * </pre>
     *
     * TABLE tb_periods
     * <pre>
     * +---------+----------------+--------------------+
     * | column  |     type       | description        |
     * +---------+----------------+--------------------+
     * |seqno    | INTEGER        | PRIMARY            |
     * |info_id  | text           | info id            |
     * |start    | integer        | start time         |
     * |end      | integer        | end time           |
     * +---------+----------------+--------------------+
     * </pre>
     *
     * TABLE tb_sendInfo
     * <pre>
     * +---------+----------------+--------------------+
     * | column  |     type       | description        |
     * +---------+----------------+--------------------+
     * |info_id  | text           | primary            |
     * |start    | integer        | start time         |
     * |end      | integer        | end time           |
     * +---------+----------------+--------------------+
     * </pre>
     *
     * TABLE tb_retryInfo
     * <pre>
     * +------------------+----------------+-----------------+
     * | column           |     type       | description     |
     * +------------------+----------------+-----------------+
     * |info_id           | text           | primary         |
     * |retryaftertime    | integer        | retry time      |
     * +------------------+----------------+-----------------+
     * </pre>
     *
     * TABLE events
     * <pre>
     * +---------+----------------+--------------------+
     * | column  |     type       | description        |
     * +---------+----------------+--------------------+
     * |id       | integer        | Auto Increment     |
     * |name     | TEXT           | Event Name         |
     * |value    | TEXT           | Event Value        |
     * |timestamp| integer        | timestamp          |
     * +---------+----------------+--------------------+
     * </pre>
     *
     * TABLE tb_wifiIn
     * <pre>
     * +---------+----------------+--------------------+
     * | column  |     type       | description        |
     * +---------+----------------+--------------------+
     * |seqno    | INTEGER        | PRIMARY            |
     * |essid    | text           | essid              |
     * |bssid    | text           | bssid              |
     * |level    | integer        | level              |
     * +---------+----------------+--------------------+
     * </pre>
     *
     * @param db database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists tb_ssids (seqno INTEGER PRIMARY KEY AUTOINCREMENT,info_id text,essid text,bssid text,level integer)");
        db.execSQL("create table if not exists tb_periods (seqno INTEGER PRIMARY KEY AUTOINCREMENT,info_id text,start integer,end integer)");
        db.execSQL("create table if not exists tb_sendInfo (info_id text primary key,start integer,end integer)");
        final String retryColumns = "(info_id text primary key, retryaftertime integer)";
        db.execSQL("create table if not exists tb_retryInfo " + retryColumns);

        // version 2
        final String eventColumns = "(id integer PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL," +
                "value TEXT DEFAULT '',timestamp integer NOT NULL);";
        db.execSQL("CREATE TABLE if not exists events " + eventColumns);

        // version 3
        createWifiTable(db);
    }

    /**
     * Upgrade the DB contents according to the version upgrade.
     * @param db database
     * @param oldVersion old version
     * @param newVersion new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any oldVersion other than 1 or 2 falls to default, which drops every table and rebuilds,
        // losing stored data. Raising DATABASE_VERSION therefore needs a new case for the version
        // being left, or existing installs are wiped.
        switch (oldVersion) {
            case 1:
                // add version 2,3
                final String eventColumns = "(id integer PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL," +
                        "value TEXT DEFAULT '',timestamp integer NOT NULL);";
                db.execSQL("CREATE TABLE if not exists events " + eventColumns);
                createWifiTable(db);
                break;
            case 2:
                // add version 3
                createWifiTable(db);
                break;
            default:
                db.execSQL("drop table if exists tb_ssids");
                db.execSQL("drop table if exists tb_periods");
                db.execSQL("drop table if exists tb_sendInfo");
                db.execSQL("drop table if exists tb_retryInfo");
                db.execSQL("drop table if exists events");
                // add version 3
                db.execSQL("drop table if exists tb_wifiIn");
                onCreate(db);
                break;
        }
    }

    /**
     * Creates the index on events too, so events must already exist whenever this runs. onCreate
     * and case 1 both create events first.
     */
    private static void createWifiTable(SQLiteDatabase db) {
        final String wifiColumns = "(seqno INTEGER PRIMARY KEY,essid text,bssid text,level integer)";
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_wifiIn " + wifiColumns);

        // add version 3 build
        db.execSQL("CREATE INDEX events_timestamp_index ON events (timestamp);");
    }

    /**
     * Insert into the events table.
     * @param context Context
     * @param eventName Event name
     * @param eventValue Event value
     * @param timestamp Timestamp
     * @return true: inserted
     */
    public static boolean addEventTracking(Context context, String eventName, String eventValue,
                                           long timestamp) {
        PLog.d("<ET> DB addEventTracking()");

        SQLiteDatabase db = PopinfoDatabaseHelper.getInstance(context).getWritableDatabase();
        String sql = null;
        try {
            // A null value leaves the column out of the insert, so the DEFAULT '' from the table
            // definition is stored.
            if (eventValue == null) {
                sql = "INSERT INTO events(name, timestamp) VALUES (?, ?);";
                db.execSQL(sql, new Object[]{ eventName, timestamp });
            } else {
                sql = "INSERT INTO events(name, value, timestamp) VALUES (?, ?, ?);";
                db.execSQL(sql, new Object[]{ eventName, eventValue, timestamp });
            }
        } catch (Exception e) {
            PLog.e(e);
            return false;
        } finally {
            // The SQL is only rebuilt for logging in debug mode. The statement that ran used bound
            // parameters, not this text.
            if (PLog.isDebugSdk(context) && !TextUtils.isEmpty(sql)) {
                // Fills the placeholders in order: name, then value only when present, then
                // timestamp.
                sql = sql.replaceFirst("\\?", eventName);
                if (eventValue != null) {
                    sql = sql.replaceFirst("\\?", eventValue);
                }
                sql = sql.replaceFirst("\\?", String.valueOf(timestamp));
                PLog.d("<ET> addEventTracking() sql=" + sql);
            }
        }
        return true;
    }

    /**
     * Delete data from events table except for the specified IDs.
     * @param context Context
     * @param idList IDs to be kept
     * @return true: success
     */
    public static boolean clearEventTracking(Context context, List<String> idList) {
        PLog.d("<ET> DB clearEventTracking()");
        final StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM events");
        // A null or empty list adds no WHERE clause, so every row is deleted.
        if (idList != null && idList.size() > 0) {
            // For ["3","7"] the statement becomes: DELETE FROM events WHERE id NOT IN ('3','7');
            sql.append(" WHERE id NOT IN (");
            for (int idx = 0; idx < idList.size(); idx++) {
                final String id = idList.get(idx);
                // Each id is quoted and escaped as a string literal rather than bound, and a null
                // entry becomes the literal NULL.
                sql.append(id != null ? DatabaseUtils.sqlEscapeString(id) : "NULL");
                // A comma goes after every entry except the last.
                if (idx != idList.size() - 1) {
                    sql.append(",");
                }
            }
            sql.append(");");
        }
        SQLiteDatabase db = PopinfoDatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.execSQL(sql.toString());
        } catch (Exception e) {
            PLog.e(e);
            return false;
        } finally {
            PLog.d("<ET> sql=" + sql);
        }
        return true;
    }

}
