/*
 * AsyncTask base that forwards each lifecycle step to a PopinfoAsyncCallback: onPreExecute hands
 * over the task itself, onPostExecute delivers the result through onResponse, and onCancelled goes
 * to the callback's onCancelled. Subclasses supply doInBackground.
 */
package jp.quavalor.popinfo.sdk.events;

import android.os.AsyncTask;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

public abstract class AsyncCallbackTask<T> extends AsyncTask<Object, Integer, T> {
    PopinfoAsyncCallback<T> callback;

    public AsyncCallbackTask(final PopinfoAsyncCallback<T> callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        callback.onCancelled();
    }

    @Override
    protected void onPostExecute(final T result) {
        super.onPostExecute(result);

        callback.onResponse(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        callback.onPreExecute(this);
    }
}
