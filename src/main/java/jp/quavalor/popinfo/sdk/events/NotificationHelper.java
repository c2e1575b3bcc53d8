/*
 * Builds the status-bar notification for an incoming message and clears the app's notifications.
 * build picks one of two builder paths by API level; both set the same title, ticker, text, badge
 * number, sound, vibration, timestamp and tap intent. The newer path also adds a downloaded large
 * icon and, from Jelly Bean on, expandable big text. Private helpers resolve the small icon, sound
 * URI and vibration pattern from app resources by name, and PopinfoPrefs flags decide whether
 * sound and vibration are applied.
 */
package jp.quavalor.popinfo.sdk.events;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;

/**
 * 通知バー関連のヘルパークラス.
 */
public final class NotificationHelper {
    /**
     * 通知バーを作成する.
     * <p/>
     * APIレベル10ではNotificationCompat.Builder、それ以外ではNotification.Builderで通知を生成する。
     *
     * @param context   コンテキスト
     * @param message   通知メッセージ
     * @param badge     バッジ数
     * @param intent    保留中のインテント
     * @param iconName  アイコン
     * @return Notificationオブジェクト
     */
    public static Notification build(final Context context, final String message, final String badge, final PendingIntent intent, final String iconName) {
        // Only API level 10 exactly takes the support-library path; every other level uses
        // Notification.Builder.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
            // NotificationCompatの場合.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(message);
            builder.setContentText(message);
            builder.setContentTitle(SdkUtils.getAppName(context));
            builder.setSmallIcon(getSmallIconId(context));

            // バッジ設定
            if (badge != null && badge.length() > 0 && TextUtils.isDigitsOnly(badge)) {
                // The digits-only check keeps signs and letters away from parseInt: "12" sets 12,
                // while "", "-3" or "a1" leave the number unset.
                builder.setNumber(Integer.parseInt(badge));
            }

            // Sound
            if (PopinfoPrefs.getBoolean(context, "popinfo_sound_enabled")) {
                builder.setSound(Uri.parse(getSoundUri(context)));
            }

            // Vibrator
            if (PopinfoPrefs.getBoolean(context, "popinfo_vibration_enabled")) {
                builder.setVibrate(getVibrationPattern(context));
            }

            builder.setWhen(System.currentTimeMillis());

            builder.setContentIntent(intent);

            return builder.build();
        } else {
            // Notificationの場合.
            Notification.Builder builder = new Notification.Builder(context);
            builder.setTicker(message);
            builder.setContentText(message);
            builder.setContentTitle(SdkUtils.getAppName(context));
            builder.setSmallIcon(getSmallIconId(context));

            // The large icon is attached only when popup mode is off. Under that setting the tray
            // notification carries the icon image.
            if (!MetaDataReader.usesPopup(context)) {
                // The local path is derived from iconName through toSafeFileName, the same name
                // downloadIcon is expected to store the file under.
                File destinationIconFile = context.getFileStreamPath(SdkUtils.toSafeFileName(iconName));
                Bitmap bitmap = null;

                if (SdkUtils.downloadIcon(context, iconName)) {
                    Bitmap orgBitmap = BitmapFactory.decodeFile(destinationIconFile.getPath());

                    Resources resources = context.getResources();
                    int width = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
                    int height = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);

                    // 画像として読めないアイコンは使わない
                    if (orgBitmap != null) {
                        // The image is scaled to the platform's large-icon size without filtering,
                        // so any source size ends up at the expected dimensions.
                        bitmap = Bitmap.createScaledBitmap(orgBitmap, width, height, false);
                    }
                }

                // bitmap stays null when the download fails or the file does not decode as an
                // image, and that null is passed through.
                builder.setLargeIcon(bitmap);
            }

            // バッジ設定
            if (badge != null && badge.length() > 0 && TextUtils.isDigitsOnly(badge)) {
                builder.setNumber(Integer.parseInt(badge));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // BigTextStyle exists only from Jelly Bean on; it lets a long message expand
                // instead of being cut to one line.
                builder.setStyle(new Notification.BigTextStyle().bigText(message));
            }

            // Sound
            if (PopinfoPrefs.getBoolean(context, "popinfo_sound_enabled")) {
                builder.setSound(Uri.parse(getSoundUri(context)));
            }

            // Vibrator
            if (PopinfoPrefs.getBoolean(context, "popinfo_vibration_enabled")) {
                builder.setVibrate(getVibrationPattern(context));
            }

            builder.setWhen(System.currentTimeMillis());

            builder.setContentIntent(intent);

            // build() is only available from Jelly Bean on; older levels on this path use
            // getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // jellybeanからこのAPIが出来たのでチェックだけ挟む。
                return builder.build();
            } else {
                return builder.getNotification();
            }
        }
    }

    /**
     * このアプリの通知を全て消す.
     *
     * @param context コンテキスト
     */
    public static void cancelNotifications(final Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // cancelAll clears every notification this app has posted, not only the ones created by
        // build.
        notificationManager.cancelAll();
    }

    /**
     * Notification用スモールアイコンIDを取得する。
     * アプリ内にR.drawable.popinfo_notification_iconが存在しない場合は、
     * アプリのアイコンを返す。
     *
     * @param context コンテキスト
     * @return int アイコンリソースID
     */
    private static int getSmallIconId(final Context context) {
        // A resource id of 0 is treated as "not found", so an app can override the icon just by
        // adding a drawable with this name.
        final int resourceId = SdkUtils.getResourceId(context, "popinfo_notification_icon", "drawable");

        if (resourceId != 0) {
            // アプリ内アイコン
            return resourceId;
        }
        // アプリのアイコン
        return context.getApplicationInfo().icon;
    }

    /**
     * @param context コンテキスト
     * @return sound URI
     */
    private static String getSoundUri(final Context context) {
        int soundFileResId = SdkUtils.getResourceId(context, "popinfo_alarm", "raw");

        // Builds an android.resource URI from the package name and the numeric id of the raw
        // resource named popinfo_alarm.
        return "android.resource://" + context.getPackageName() + "/" + soundFileResId;
    }

    /**
     * @param context コンテキスト
     * @return vibration pattern
     */
    private static long[] getVibrationPattern(final Context context) {
        int vibrationPatternArrayResId = SdkUtils.getResourceId(context, "popinfo_vibration_pattern", "array");
        // The array is read as ints from resources; the loop below widens each entry to long
        // because setVibrate takes a long[].
        final int[] vibrationPattern = context.getResources().getIntArray(vibrationPatternArrayResId);
        final long[] pattern = new long[vibrationPattern.length];

        for (int i = 0; i < vibrationPattern.length; i++) {
            pattern[i] = vibrationPattern[i];
        }

        return pattern;
    }
}
