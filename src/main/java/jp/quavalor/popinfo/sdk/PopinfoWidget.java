/*
 * App widget provider that draws nothing itself. Each update request from the widget host becomes
 * a PopinfoService UPDATE_WIDGET action, and the widget IDs are not passed along.
 */
package jp.quavalor.popinfo.sdk;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import jp.quavalor.popinfo.sdk.common.SdkUtils;

/**
 * 最後に受信したメッセージを表示するウィジェット。
 * 表示の更新は PopinfoService の UPDATE_WIDGET が行う。
 */
public final class PopinfoWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // IDなしの UPDATE_WIDGET は最後のメッセージを表示し直す
        SdkUtils.startServiceAction(context, PopinfoService.UPDATE_WIDGET);
    }
}
