/*
 * Base popup activity: it applies the lock-screen theme when needed, reads id, message and icon
 * from the launching intent, and base64-decodes the message. These values go to the onInitialized
 * hook, which does nothing here; the lifecycle overrides only delegate to the superclass.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.content.Intent;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.common.SdkUtils;

/**
 * ポップアップベース
 */

public class PopinfoBasePopup extends PopinfoActivity {

    private long messageId;
    private String message;
    private String icon;

    protected void onInitialized(boolean lockScreenShown, long messageId, String body, String icon) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // ロックスクリーンのテーマを設定
        if (SdkUtils.isLockScreenShown(this)) {
            // The theme must be set before super.onCreate so that it takes effect when the window
            // is built.
            setTheme(SdkUtils.getResourceId(this, "PopinfoLockScreen", "style"));
        }
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing or non-numeric id extra makes parseLong throw NumberFormatException, aborting
        // onCreate.
        messageId = Long.parseLong(intent.getStringExtra("id"));
        message = SdkUtils.base64Decode(intent.getStringExtra("message"));
        icon = intent.getStringExtra("icon");

        onInitialized(SdkUtils.isLockScreenShown(this), messageId, message, icon);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
