/*
 * Base CursorAdapter for the message list, supplying shared helpers rather than row views: newView
 * returns null and bindView does nothing here. getFriendlyTime turns a sent timestamp into a
 * relative or calendar label. setPopinfoListStyle colours a row and its title by the read flag,
 * using colour resources looked up by name.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.SdkUtils;

/**
 * 一覧管理 共通処理
 */
public class PopinfoBaseListAdapter extends CursorAdapter {
    protected static final String ICON = "icon";
    protected static final String SHOP = "shop";
    protected static final String TITLE = "title";
    protected static final String CONTENT = "content";
    protected static final String CONTENT_TYPE = "content_type";
    protected static final String READ = "read";
    protected static final String URL = "url";
    protected static final String SENT_TIME = "sent";

    public PopinfoBaseListAdapter(Context context, Cursor c) {
        // Passing false as autoRequery means the adapter does not requery the cursor by itself
        // when the underlying data changes.
        super(context, c, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    /**
     * A gap under one hour gives whole minutes, so 30 minutes (1,800,000 ms) gives 30. Under
     * twelve hours gives truncated hours, so 5.5 hours gives 5. Older posts become "today",
     * "yesterday" or a formatted date. A future postTime makes msec negative, which falls into the
     * minutes branch.
     */
    protected final String getFriendlyTime(Context context, long postTime) {
        Calendar cal = Calendar.getInstance();

        long now = cal.getTimeInMillis();
        long msec = now - postTime;
        if (msec < 3600000) {
            return String.format(
                    SdkUtils.getStringResource(context, "popinfo_mins_ago"), msec / 60000);
        } else if (msec < 43200000) {
            return String.format(
                    SdkUtils.getStringResource(context, "popinfo_hrs_ago"), msec / 3600000);
        } else {
            Calendar now_cal = Calendar.getInstance();
            now_cal.setTime(new Date(now));
            int year = now_cal.get(Calendar.YEAR);
            int month = now_cal.get(Calendar.MONTH);
            int day = now_cal.get(Calendar.DAY_OF_MONTH);

            // cal is reused here, since its current time was already copied into now.
            cal.setTime(new Date(postTime));
            if (cal.get(Calendar.YEAR) == year
                    && cal.get(Calendar.MONTH) == month && cal.get(Calendar.DAY_OF_MONTH) == day) {
                return SdkUtils.getStringResource(context, "popinfo_today");
            }

            // Moving the post date forward one day and matching today detects yesterday; Calendar
            // rolls over month and year ends, so Dec 31 plus one day matches Jan 1.
            cal.add(Calendar.DATE, 1);
            if (cal.get(Calendar.YEAR) == year
                    && cal.get(Calendar.MONTH) == month && cal.get(Calendar.DAY_OF_MONTH) == day) {
                return SdkUtils.getStringResource(context, "popinfo_yesterday");
            }

            // The pattern comes from a string resource, and the default locale applies; format
            // accepts the boxed long as epoch milliseconds.
            SimpleDateFormat form = new SimpleDateFormat(
                    SdkUtils.getStringResource(context, "popinfo_date"));
            return form.format(postTime);
        }
    }

    /**
     * Zero means unread and any other value means read. A null flag fails when unboxed, and that
     * NullPointerException is not caught below.
     */
    protected final void setPopinfoListStyle(Context context, View view, TextView name_text, Long msg_read_flag) {
        try {
            int bgcolor;
            int nameColor;
            if (msg_read_flag == 0) {
                bgcolor = SdkUtils.getResourceId(context, "popinfo_list_row_unread", "color");
                nameColor = SdkUtils.getResourceId(context, "popinfo_list_text_unread_title", "color");
            } else {
                bgcolor = SdkUtils.getResourceId(context, "popinfo_list_row_read", "color");
                nameColor = SdkUtils.getResourceId(context, "popinfo_list_text_read_title", "color");
            }
            view.setBackgroundColor(ContextCompat.getColor(context, bgcolor));
            name_text.setTextColor(ContextCompat.getColor(context, nameColor));
        } catch (Resources.NotFoundException e) {
            PLog.e(e);
        }
    }
}
