/*
 * Stand-in for the Android support library's android.support.v7.app.AppCompatActivity,
 * which no reachable registry serves. The framework's Activity does the work.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
