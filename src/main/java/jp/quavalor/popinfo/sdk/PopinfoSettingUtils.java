/*
 * Facade for settings screens. Each method hands its arguments and callback unchanged to
 * PopinfoSettings and adds no logic of its own. setLocationSource forwards to setLocationMode, so
 * the source string is what PopinfoSettings receives as the location mode.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.events.PopinfoSettings;

/**
 * 設定画面からの設定変更。サーバが受け付けた場合のみ新しい値を保存する。
 */
public final class PopinfoSettingUtils {

    private PopinfoSettingUtils() { }

    public static void setPushEnabled(Context context, boolean enabled,
                                      PopinfoAsyncCallback<Boolean> callback) {
        PopinfoSettings.setPushEnabled(context, enabled, callback);
    }

    public static void setLocationEnabled(Context context, boolean enabled,
                                          PopinfoAsyncCallback<Boolean> callback) {
        PopinfoSettings.setLocationEnabled(context, enabled, callback);
    }

    public static void setLocationSource(Context context, String source,
                                         PopinfoAsyncCallback<Boolean> callback) {
        PopinfoSettings.setLocationMode(context, source, callback);
    }
}
