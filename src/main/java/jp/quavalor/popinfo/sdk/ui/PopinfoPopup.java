/*
 * Push popup Activity showing the app name, message body and icon. It has a button that closes it
 * and another that opens the message screen. The message screen is not started directly: its
 * intent travels inside a PopinfoService START_ACTIVITY request, with the message ID as a string
 * and the source marked "_popup".
 */
package jp.quavalor.popinfo.sdk.ui;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBasePopup;
import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.SdkUtils;

/**
 * プッシュ受信時のポップアップ（popinfo_class_popup）。
 * アプリ名、メッセージ、アイコンを表示し、「見る」で通知と同じくメッセージ画面を開く。
 */
public class PopinfoPopup extends PopinfoBasePopup {

    @Override
    protected void onInitialized(boolean lockScreenShown, final long messageId, String body, String icon) {
        // The flags are added before the content is set, so the popup can show over the lock
        // screen and turn the display on.
        if (lockScreenShown) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(SdkUtils.getResourceId(this, "popinfo_popup", "layout"));

        ((TextView) findViewById(SdkUtils.getResourceId(this, "app_name", "id"))).setText(SdkUtils.getAppName(this));
        ((TextView) findViewById(SdkUtils.getResourceId(this, "message", "id"))).setText(body);
        SdkUtils.loadIconInto(this, (ImageView) findViewById(SdkUtils.getResourceId(this, "icon", "id")), icon);

        findViewById(SdkUtils.getResourceId(this, "finish", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(SdkUtils.getResourceId(this, "show", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target Activity class comes from CallbackDispatcher rather than being fixed
                // here.
                Intent activity = new Intent(PopinfoPopup.this, CallbackDispatcher.getMessageActivity(PopinfoPopup.this));
                // CLEAR_TOP: if the message screen is already in the task, the activities above it
                // are closed and that instance receives this intent.
                activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.putExtra("id", String.valueOf(messageId));
                activity.putExtra("src", "_popup");

                Intent service = new Intent(PopinfoPopup.this, PopinfoService.class);
                service.setAction(PopinfoService.START_ACTIVITY);
                // The service intent's category carries the same "_popup" source as the activity's
                // src extra.
                service.addCategory("_popup");
                service.putExtra(PopinfoService.EXTRA_ACTIVITY, activity);
                startService(service);
                finish();
            }
        });
    }
}
