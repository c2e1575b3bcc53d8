/*
 * Schedules and cancels wakeup alarms on the elapsed-realtime clock that start PopinfoService with
 * a given action. setRepeatingAlarm remembers the last trigger per action in a static map, so
 * calls stay on a fixed grid. setRandomizedAlarm spreads devices over the interval using a phase
 * taken from the stored popinfo_id. Each action maps to one PendingIntent, so setting it again
 * replaces the pending alarm and cancelAlarm removes it.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

import jp.quavalor.popinfo.sdk.PopinfoService;

public final class AlarmUtils {

    // 繰り返しアラームの計算用（直近の時刻を保持）
    private static ConcurrentHashMap<String, Long> lastTriggerTimes =
            new ConcurrentHashMap<String, Long>();

    public static void setAlarm(Context context, long triggerAtMillis, String action) {
        if (PLog.isDebugSdk(context)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // Alarm times are elapsed-realtime, so the wall-clock time in the log is estimated by
            // adding the remaining delay to now.
            long diff = triggerAtMillis - SystemClock.elapsedRealtime();
            PLog.i("<ALARM> NextAlarm Set: action=" + action +
                    " " + sdf.format(System.currentTimeMillis() + diff));
        }
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context, action);
        // From KitKat, plain set may be batched and fire late, so setExact is used. From
        // Marshmallow, setExactAndAllowWhileIdle also fires while the device is idle.
        if (SdkUtils.isMarshmallowOrLater()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    public static void cancelAlarm(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context, action));
        PLog.i("<ALARM> Alarm Cancelled: action=" + action);
    }

    private static PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, PopinfoService.class);
        intent.setAction(action);
        // Request code 0 and no flags mean an equal intent yields the same PendingIntent, which
        // lets cancelAlarm match the scheduled one.
        return PendingIntent.getService(context, 0, intent, 0);
    }


    /**
     * 指定した時間間隔でアラームをスケジュールする。
     * @param context Context
     * @param triggerInterval interval
     * @param action action
     */
    public static void setRepeatingAlarm(@NonNull Context context,
                                         long triggerInterval, @NonNull String action) {
        // Without a stored entry the base is 0, so the first trigger is the next multiple of the
        // interval since boot. The map lives only as long as the process.
        long triggerAtMillis = 0;
        if (lastTriggerTimes.containsKey(action)) {
            triggerAtMillis = lastTriggerTimes.get(action);
        }
        final long nowTime = SystemClock.elapsedRealtime();
        // Example: last trigger 1000, now 3500, interval 1000 gives (2500 / 1000 + 1) * 1000 =
        // 3000, so the next trigger is 4000. A zero interval throws ArithmeticException.
        if (triggerAtMillis < nowTime) {
            // 過去の時刻であれば、intervalの倍数だけ進めて次回の時刻にする
            triggerAtMillis += ((nowTime - triggerAtMillis) / triggerInterval + 1) * triggerInterval;
        }
        setAlarm(context, triggerAtMillis, action);
        lastTriggerTimes.put(action, triggerAtMillis);
    }

    /**
     * 指定した時間間隔でアラームをスケジュールする。
     * 周期内の位相はpopinfo_idの末尾7桁から求め、取得できない場合はランダムにする。
     * @param context Context
     * @param triggerInterval interval
     * @param action action
     */
    public static void setRandomizedAlarm(@NonNull Context context,
                                          long triggerInterval, @NonNull String action) {
        long triggerAtMillis = computeRandomStart(context, triggerInterval);
        setAlarm(context, triggerAtMillis, action);
    }

    private static long computeRandomStart(@NonNull Context context, long triggerInterval) {
        // popinfo_idを利用して決定
        final String popinfoId = PopinfoPrefs.getStringOrNull(context, "popinfo_id");
        long phase = -1;
        if (popinfoId != null) {
            // IDs shorter than 7 characters fall through to a random phase.
            final int idx = popinfoId.length() - 7;
            if (idx >= 0) {
                final String idStr = popinfoId.substring(idx);
                try {
                    // Seven hex digits range from 0 to 0x0fffffff, so the phase scales into
                    // 0..interval. For example, a suffix of "8000000" with interval 3600000 gives
                    // a phase of about 1800000.
                    phase = triggerInterval * Long.parseLong(idStr, 16) / 0x0fffffff; // 0 - intvl
                } catch (NumberFormatException e) {
                    PLog.e(e);
                }
            }
        }
        // A missing or non-hex ID leaves the phase at -1.
        if (phase < 0) {
            phase = (long)(Math.random() * triggerInterval);
        }
        // cycle内での位相を算出
        final long delay = phase - (System.currentTimeMillis() % triggerInterval);

        // The phase is measured against wall-clock time modulo the interval. Example: interval
        // 3600000, phase 1800000, now % interval of 2000000 gives delay -200000, so the alarm
        // fires in 3400000 ms. A delay of 0 means a full interval.
        return SystemClock.elapsedRealtime() +
                (delay > 0 ? delay : (triggerInterval + delay));
    }

}
