/*
 * Reads Popinfo messages stored behind the content provider URI from MessagesContract and fetches
 * the remote message list through MessageListApiRequest. Local queries sort by the "sent" column
 * and map rows onto PopinfoMessage fields by column name. getMessages builds on getMessagesCursor.
 * Every other local query closes its cursor before returning.
 */
package jp.quavalor.popinfo.sdk.events;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.MessageListApiRequest;
import jp.quavalor.popinfo.sdk.common.MessagesContract;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageRepository {

    /**
     * Sorts newest first; the caller owns the returned cursor, which may be null, and must close
     * it.
     */
    public static Cursor getMessagesCursor(Context context, boolean limit) {
        Uri uri = MessagesContract.getMessagesUri(context);
        String order = "sent DESC";
        if (limit) {
            // The row limit rides on the sort-order argument, so a configured count of 20 yields
            // "sent DESC LIMIT 20".
            order = order + " LIMIT " + PopinfoSettings.getMessageCount(context);
        }
        return context.getContentResolver().query(uri, null, null, null, order);
    }

    public static PopinfoMessage getMessage(Context context, long id) {
        // The id is concatenated straight into the selection with no selection args; at most the
        // first matching row is used.
        Cursor cursor = context.getContentResolver().query(
                MessagesContract.getMessagesUri(context),
                null,
                "_id = " + id,
                null,
                null
        );
        // Returns null both when the resolver gives no cursor and when no row matches the id.
        if (cursor == null) {
            return null;
        }
        PopinfoMessage info = null;
        try {
            if (cursor.moveToFirst()) {
                // Only the display fields are filled here; type, test, read and created keep their
                // PopinfoMessage defaults, unlike getMessages.
                info = new PopinfoMessage();
                info.id = id;
                info.icon = cursor.getString(cursor.getColumnIndex("icon"));
                info.shop = cursor.getString(cursor.getColumnIndex("shop"));
                info.title = cursor.getString(cursor.getColumnIndex("title"));
                info.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
                info.content = cursor.getString(cursor.getColumnIndex("content"));
                info.url = cursor.getString(cursor.getColumnIndex("url"));
                info.category = cursor.getString(cursor.getColumnIndex("category"));
                info.sentTime = cursor.getLong(cursor.getColumnIndex("sent"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Returns null when the request fails with IOException, when parsing fails, or when the
     * response lacks "info_list", since getJSONArray throws JSONException for a missing key;
     * callers must check for null.
     */
    public static JSONArray getInfoList(Context context) {
        JSONArray infoList = null;
        try {
            MessageListApiRequest req = new MessageListApiRequest(context);
            JSONObject resp = (JSONObject) req.fetch();
            infoList = resp.getJSONArray("info_list");
        } catch (IOException | JSONException e) {
            // do nothing
        }
        return infoList;
    }

    /**
     * 未読のPopinfoメッセージ数を取得する。
     *
     * @return 未読Popinfoメッセージ数
     */
    public static int getUnreadCount(Context context) {
        // Only counts when Popinfo is enabled and the device is registered; otherwise -1 is
        // returned, which callers can tell apart from zero unread.
        if ((PopinfoPrefs.getBoolean(context, "popinfo_enabled"))
                && (PopinfoPrefs.isRegistered(context))) {
            Cursor cursor = context.getContentResolver().query(
                    MessagesContract.getMessagesUri(context),
                    null,
                    "read=0",
                    null,
                    null
            );
            int num = 0;
            // A null cursor is reported as 0 unread rather than as an error.
            if (cursor != null) {
                num = cursor.getCount();
                cursor.close();
            }
            return num;
        }
        return -1;
    }

    /**
     * Same id lookup as getMessage but reads only the url column, giving null if there is no
     * cursor or no matching row.
     */
    public static String getMessageUrl(Context context, long messageId) {
        Cursor cursor = context.getContentResolver().query(
                MessagesContract.getMessagesUri(context),
                null,
                "_id = " + messageId,
                null,
                null
        );
        if (cursor == null) {
            return null;
        }
        String url = null;
        try {
            if (cursor.moveToFirst()) {
                url = cursor.getString(cursor.getColumnIndex("url"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return url;
    }

    public static List<PopinfoMessage> getMessages(Context context, boolean withLimit) {
        Cursor cursor = getMessagesCursor(context, withLimit);
        List<PopinfoMessage> messages = new ArrayList<>();
        // A failed query gives an empty list, never null.
        if (cursor == null) {
            return messages;
        }
        try {
            // The cursor starts before the first row, so moveToNext visits every row in the "sent
            // DESC" order, capped when withLimit is set.
            while (cursor.moveToNext()) {
                PopinfoMessage m = new PopinfoMessage();
                m.id = cursor.getLong(cursor.getColumnIndex("_id"));
                m.type = cursor.getString(cursor.getColumnIndex("type"));
                // The test flag is stored as text; only the exact string "true" maps to true, and
                // null or any other value gives false.
                m.test = "true".equals(cursor.getString(cursor.getColumnIndex("test")));
                m.shop = cursor.getString(cursor.getColumnIndex("shop"));
                m.icon = cursor.getString(cursor.getColumnIndex("icon"));
                m.title = cursor.getString(cursor.getColumnIndex("title"));
                m.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
                m.content = cursor.getString(cursor.getColumnIndex("content"));
                m.url = cursor.getString(cursor.getColumnIndex("url"));
                m.sentTime = cursor.getLong(cursor.getColumnIndex("sent"));
                m.category = cursor.getString(cursor.getColumnIndex("category"));
                // Only an integer 1 counts as read; 0 or any other value is unread.
                m.read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
                m.created = cursor.getLong(cursor.getColumnIndex("created"));
                messages.add(m);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }
}
