/*
 * Receiver that hands each broadcast intent on to PopinfoService, with its extras and action
 * unchanged, and then reports an OK result code.
 */
package jp.quavalor.popinfo.sdk.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.quavalor.popinfo.sdk.PopinfoService;

public class PopinfoBaseGCMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Retargets the received intent itself rather than building a new one, so everything it
        // carries reaches the service.
        intent.setClass(context, PopinfoService.class);
        context.startService(intent);
        setResult(Activity.RESULT_OK, null, null);
    }
}
