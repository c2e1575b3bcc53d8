/*
 * Opens the segment settings screen, whose Activity class name is read from a string resource, so
 * the host app chooses the class without code changes.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.Intent;

import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.SdkUtils;

/**
 * SDKの画面を開く。
 */
public final class PopinfoUiUtils {

    private PopinfoUiUtils() { }

    /**
     * セグメント設定画面（文字列リソース popinfo_class_segment のクラス）を開く。
     *
     * @param activity 呼び出し元
     */
    public static void showSegmentSettings(Activity activity) {
        try {
            Class<?> segment = Class.forName(SdkUtils.getStringResource(activity, "popinfo_class_segment"));
            activity.startActivity(new Intent(activity, segment));
        } catch (ClassNotFoundException e) {
            PLog.e(e);
        }
    }
}
