/*
 * Fetches new push messages for this installation and stores them through the message content
 * provider. fetchData asks the list API for messages since the stored popinfo_last_message_time,
 * passes the screen density, and returns the JSON result. onDataReceived then inserts each message
 * whose id is not stored yet and trims the store. Only after every entry is processed does it save
 * the server's "time" as the next start point and mark messages as received.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jp.quavalor.popinfo.sdk.PopinfoMessageProvider;
import jp.quavalor.popinfo.sdk.common.MessagesContract;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.CommunicationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageListApiRequest extends ApiRequest {
    public MessageListApiRequest(final Context context) {
        super(context);
    }
    
    @Override
    protected final Object fetchData(final Context context) throws IOException {

        final String popinfoId = PopinfoPrefs.getStringOrNull(context, "popinfo_id");

        final String last_message_time = PopinfoPrefs.getStringOrNull(context, "popinfo_last_message_time");
        final float density_scale = context.getResources().getDisplayMetrics().density;

        // density is a float, so %s renders a value such as 2.0 on an xhdpi screen.
        String url = String.format(ApiUrlResolver.resolveDomain(
                context, "https://users.pushservice.example/api/3.0/info/list/android/%s/?density=%s"),
                popinfoId, density_scale);
        
        // When no time is stored, as on first run, the full list is requested.
        if (last_message_time != null) {
            url += "&time_from=" + last_message_time;
        }

        return getJson(url);
    }
    
    @Override
    protected final void onDataReceived(final Context context, final Object data)
            throws CommunicationException {
        final JSONObject json = (JSONObject) data;
        try {
            final JSONArray information = json.getJSONArray("info_list");

            if (information == null) {
                return;
            }
            final int i_size = information.length();
            
            final ContentResolver cr = context.getContentResolver();
            final ContentValues contentValues = new ContentValues();

            // Reuses the locale date formatter but overrides its pattern and zone, so "time"
            // strings are read as Tokyo time whatever the device settings. A given wall-clock time
            // becomes epoch millis nine hours earlier than the same time read as UTC.
            final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);
            sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

            // Gets an array of messages, traverse and insert the database
            for (int i = i_size - 1; i >= 0; i--) {

                // The loop runs from the last array entry to the first, so rows are inserted in
                // the reverse of server order.
                final JSONObject elm = information.getJSONObject(i);

                contentValues.put("_id", elm.getString("id"));
                contentValues.put("type", elm.getString("type"));
                contentValues.put("test", elm.getString("test"));
                contentValues.put("shop", elm.getString("shop"));
                contentValues.put("icon", elm.getString("icon"));
                contentValues.put("title", elm.getString("title"));
                contentValues.put("content_type", elm.getString("content-type"));
                contentValues.put("content", elm.getString("content"));
                contentValues.put("url", elm.optString("url"));
                // A time that doesn't match the pattern throws ParseException. That stops the
                // remaining entries and leaves the stored time unchanged.
                contentValues.put("sent", sdf.parse(elm.getString("time")).getTime());
                contentValues.put("category", elm.optString("category"));
                
                // Avoid duplication of messages
                final String whereClause = "_id = " + elm.getString("id");
                // A cursor with a row means this id is already stored and the entry is skipped.
                // Re-fetching an overlapping range therefore adds no duplicate rows.
                final Cursor cursor = context.getContentResolver().query(
                        MessagesContract.getMessagesUri(context),
                        null, whereClause, null, null);
                // insert only messages not yet stored
                if (cursor != null && !cursor.moveToFirst()) {
                    // New rows start unread.
                    contentValues.put("read", 0);
                    cr.insert(MessagesContract.getMessagesUri(context), contentValues);
                }

                // close the cursor
                if (cursor != null) {
                    cursor.close();
                }

                // Clear contentValues
                contentValues.clear();
            }

            // Limit the data to be stored
            PopinfoMessageProvider.limitMessages(context);

            // 全件を保存できた時だけ次回の取得開始時刻を進める
            PopinfoPrefs.putString(context, "popinfo_last_message_time", json.getString("time"));

            // Also set when info_list was empty and nothing was inserted.
            PopinfoPrefs.setMessagesReceived(context, true);
                    
        } catch (JSONException e) {
            // Either failure leaves popinfo_last_message_time unchanged, so the next fetch asks
            // for the same range again. Rows already inserted are then skipped by the id check.
            throw new CommunicationException(e);
        } catch (ParseException e) {
            throw new CommunicationException(e);
        }
    }
}
