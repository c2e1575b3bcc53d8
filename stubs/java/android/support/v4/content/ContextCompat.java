/*
 * Stand-in for the Android support library's android.support.v4.content.ContextCompat,
 * which no reachable registry serves. It hands on to the framework's Context.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
