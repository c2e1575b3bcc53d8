/*
 * Public entry point: start runs four setup steps in a fixed order. It records install or update
 * state, registers session tracking on the Application, marks the SDK active, and then runs the
 * status checks.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Application;
import android.content.Context;

import jp.quavalor.popinfo.sdk.common.SessionLifecycleCallbacks;
import jp.quavalor.popinfo.sdk.events.PopinfoInitializer;

/**
 * popinfo SDK の開始点。
 */
public final class Popinfo {

    private Popinfo() { }

    /**
     * SDKを開始する。
     * インストール・更新の記録、セッション計測の登録、アクティブ化を行い、
     * 状態確認（アラーム設定、ID取得、Activityであれば同意確認）へ進む。
     *
     * @param context Activity、Service など
     */
    public static void start(Context context) {
        PopinfoInitializer.checkAppStatus(context);
        SessionLifecycleCallbacks.register((Application) context.getApplicationContext());
        PopinfoInitializer.markActive(context);
        PopinfoInitializer.checkStatus(context);
    }

    /**
     * SDKのバージョン名（バージョンコード 357）
     *
     * @return バージョン名
     */
    public static String getVersionName() {
        // The version name is a fixed string and is not read from build metadata.
        return "3.5.7";
    }
}
