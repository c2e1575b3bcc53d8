/*
 * Title-less popup that shows a news notification message under the app's label, with one button
 * that closes it and one that opens the news in MSMainActivity. onCreate reads the message, the
 * notification id and the news id from the launching intent. The two ids are kept in fields and
 * are used only when the open button builds its intent.
 */
package net.sytanor.Arena.KabuSmart;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class MSNewsPopup extends Activity {
    private int    _thisNewsNotificationId = 0;
    private String _newsId                 = "";




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_msnews_popup);

        Intent intent = getIntent();
        String message = "";
        // Any exception while reading the extra is shown as the message text instead of stopping
        // the activity.
        try {
            message = intent.getStringExtra(getString(R.string.news_notification_key_message));
        } catch (Exception ex) {
            message = ex.toString();
        }
        // Falls back to 0 when the intent has no notification id.
        _thisNewsNotificationId = intent.getIntExtra(getString(R.string.intent_ext_name_news_notification_id), 0);
        // Becomes null, replacing the empty default, when the extra is absent.
        _newsId                 = intent.getStringExtra(getString(R.string.news_notification_key_news_id));

        setDisplay(message);
        setBtnAction();
    }

    /**
     * 画面の表示項目設定
     * @param message
     */
    private void setDisplay(String message) {
        ApplicationInfo info = getApplicationInfo();
        PackageManager pm = getPackageManager();
        // The header shows the label the package manager reports for this application.
        CharSequence name = pm.getApplicationLabel(info);
        ((TextView)findViewById(R.id.app_name)).setText(name);
        ((TextView)findViewById(R.id.message)).setText(message);
    }
    /**
     * ボタン
     */
    private void setBtnAction() {
        // 閉じる
        ((Button)findViewById(R.id.finish)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // 開く
        ((Button)findViewById(R.id.show)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                startActivity(createNewsIntent());
                // Finishing right after the launch keeps the popup from staying behind the news
                // screen.
                finish();

            }
        });
    }
    /**
     * お知らせ画面呼出のintent作成
     * @return intent
     */
    private Intent createNewsIntent() {
        Intent intent = new Intent(this, MSMainActivity.class);
        // データ設定
        intent.setAction(getString(R.string.intent_action_show_news));
        // With CLEAR_TOP, if MSMainActivity is already in the task, the activities above it are
        // removed and the intent is delivered there.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(getString(R.string.intent_ext_name_news_notification_id), _thisNewsNotificationId);
        // The news id is sent on under a different key from the one it was read with in onCreate.
        intent.putExtra(getString(R.string.intent_ext_name_news_id),              _newsId);
        return intent;
    }


}
