/*
 * Stand-in for the Android support library's android.support.v4.content.WakefulBroadcastReceiver,
 * which no reachable registry serves. The app's receiver only needs it as its base class.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
