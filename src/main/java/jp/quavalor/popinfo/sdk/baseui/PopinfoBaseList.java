/*
 * Base activity for a message list. On creation it asks for a message refresh and passes the
 * outcome to the onInitialized hook. While the activity is resumed, a receiver listens for the
 * UPDATE broadcast, refreshes again and calls onMessageUpdated. Appear and disappear events are
 * tracked, but not when the pause or resume comes from a configuration change.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.PopinfoUtilsAsync;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.storage.EventTracking;

/**
 * Popinfo SDK リストベース
 */

public class PopinfoBaseList extends PopinfoActivity {

    /**
     * Action the receiver listens for while the activity is resumed; a sender must hold the
     * package's C2D_MESSAGE permission to reach it.
     */
    public static final String UPDATE =
            "jp.quavalor.popinfo.sdk.intent.UPDATE_LIST";

    private BroadcastReceiver updateReceiver;

    /**
     * Static so the value survives the activity being recreated. onPause stores
     * getChangingConfigurations() here, and the next onResume skips the appear event when it is
     * nonzero.
     */
    private static int changingConfigs = 0;

    /**
     * Subclass hook that receives the Boolean result of the refresh started in onCreate.
     */
    protected void onInitialized(boolean success) {

    }

    /**
     * メッセージリストが更新された
     */
    protected void onMessageUpdated() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PopinfoUtilsAsync.updateMessages(this, new PopinfoAsyncCallback<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
                onInitialized(result);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 画面切り替え時はイベント送信しない
        if (changingConfigs == 0) {
            EventTracking.addEventTracking(this, "_S.list.appear", null);
        }

        // A new receiver is made on each resume and removed in onPause, so broadcasts are handled
        // only in the foreground.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PopinfoUtilsAsync.updateMessages(PopinfoBaseList.this, new PopinfoAsyncCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean result) {
                        onMessageUpdated();
                    }
                });
            }
        };

        this.registerReceiver(
                updateReceiver,
                new IntentFilter(UPDATE),
                this.getPackageName() + ".permission.C2D_MESSAGE",
                null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nonzero means the activity is pausing for a configuration change such as rotation, so no
        // disappear event is sent.
        changingConfigs = getChangingConfigurations();
        if (changingConfigs == 0) {
            EventTracking.addEventTracking(this, "_S.list.disappear", null);
        }
        // The null check and reset prevent a second unregister, which would throw
        // IllegalArgumentException.
        if (updateReceiver != null) {
            this.unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
