/*
 * Keeps received messages in one SQLite table, "messages", behind a ContentProvider. The two
 * static helpers reach that table through the ContentResolver and the messages URI. Every
 * operation ignores the request URI and passes selection, arguments and sort order straight to
 * SQLite, so each URI addresses the same table. insert stamps each row with its creation time.
 */
package jp.quavalor.popinfo.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import jp.quavalor.popinfo.sdk.common.MessagesContract;
import jp.quavalor.popinfo.sdk.events.PopinfoSettings;

/**
 * 受信したメッセージを保存する ContentProvider。
 * content://[package].popinfo/messages
 */
public final class PopinfoMessageProvider extends ContentProvider {

    /**
     * Created in onCreate. The database file is opened lazily on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "popinfo_messages.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Schema version 1. A row inserted without "read" is unread (0), and "created" is
                // filled in by insert.
                db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, type TEXT, test TEXT, shop TEXT, "
                        + "icon TEXT, title TEXT, content_type TEXT, content TEXT, url TEXT, sent INTEGER, "
                        + "category TEXT, read INTEGER DEFAULT 0, created INTEGER)");
            }

            // Empty, so a higher schema version keeps the existing table and rows as they are.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // sortOrder には "sent DESC LIMIT 100" のように LIMIT を含めてよい
        return helper.getReadableDatabase().query("messages", projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so adding "created" leaves the caller's ContentValues unchanged.
        ContentValues row = new ContentValues(values);
        row.put("created", System.currentTimeMillis());
        // SQLiteDatabase.insert returns the new row ID, or -1 on failure, and that number becomes
        // the last segment of the returned URI.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert("messages", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("messages", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("messages", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * 保存するメッセージを新しいものから設定件数までに減らす。
     *
     * @param context context
     */
    public static void limitMessages(Context context) {
        // Keeps the rows with the highest sent values. For example, with a setting of 100, every
        // row outside the newest 100 is deleted, and a setting of 0 deletes all rows.
        context.getContentResolver().delete(MessagesContract.getMessagesUri(context),
                "_id NOT IN (SELECT _id FROM messages ORDER BY sent DESC LIMIT "
                        + PopinfoSettings.getMessageCount(context) + ")", null);
    }

    /**
     * メッセージの既読フラグを更新する。
     *
     * @param context context
     * @param id      メッセージID
     * @param read    1:既読 0:未読
     */
    public static void updateReadFlag(Context context, String id, int read) {
        ContentValues values = new ContentValues();
        values.put("read", read);
        // The ID is bound as a selection argument, so an unknown ID matches no row and nothing
        // changes.
        context.getContentResolver().update(MessagesContract.getMessagesUri(context), values,
                "_id = ?", new String[]{id});
    }
}
