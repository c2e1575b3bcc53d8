/*
 * Inserts rows into one SQLite table, throwing on the first failed insert, and wraps several rows
 * in one transaction unless the caller already holds one.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public final class BulkInsertHelper {

    /**
     * ContentValuesのリストから一括登録を行うメソッド
     *
     * @param db      SQLiteDatabase
     * @param table   テーブル名
     * @param entries ContentValuesのList
     */
    public static void insertAll(SQLiteDatabase db, String table, List<ContentValues> entries) {
        // トランザクション外で複数件を登録する場合のみトランザクションを開始する
        if (!db.inTransaction() && entries.size() > 1) {
            db.beginTransaction();
            try {
                for (ContentValues cv : entries) {
                    db.insertOrThrow(table, null, cv);
                }
                // Unmarked, endTransaction rolls back every row, as when insertOrThrow throws
                // midway.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            // Commit or rollback here stays with any outer transaction.
            for (ContentValues cv : entries) {
                db.insertOrThrow(table, null, cv);
            }
        }
    }
}
