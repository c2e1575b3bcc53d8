/*
 * Builds the messages content URI from the host app's package name, so each app gets its own
 * provider authority, and inherits the standard _ID and _COUNT column names from BaseColumns.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public final class MessagesContract implements BaseColumns {

    /**
     * ContentProvider uriを返す
     *
     * @param context context
     * @return uri uri
     */
    public static Uri getMessagesUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".popinfo/messages");
    }
}
