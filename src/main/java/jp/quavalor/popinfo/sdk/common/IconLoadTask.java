/*
 * Downloads a named icon on a background thread, then on the UI thread either shows it in the
 * given ImageView and asks the widget to update, or shows an error drawable when the download
 * reports failure.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

final class IconLoadTask extends AsyncTask<Object, Void, Boolean> {
    private final Context   context;
    private final String    iconName;
    private final ImageView imageView;

    IconLoadTask(final Context iContext, final String iIconName, final ImageView iImageView) {
        context   = iContext;
        iconName  = iIconName;
        imageView = iImageView;
    } // end of IconLoadTask
    
    @Override
    final protected Boolean doInBackground(final Object... params) {
        return SdkUtils.downloadIcon(context, iconName);
    } // end of doInBackground
    
    @Override
    final protected void onPostExecute(final Boolean result) {
        if (result.booleanValue()) {
            // Runs only after downloadIcon returned true, so the icon is loaded from what was just
            // downloaded.
            SdkUtils.loadIconInto(context, imageView, iconName);
            // intent to update
            SdkUtils.startServiceAction(context, "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
        } else {
            //set error image
            imageView.setImageResource(SdkUtils.getResourceId(context, "popinfo_error_icon", "drawable"));
        }
    } // end of onPostExecute
}
