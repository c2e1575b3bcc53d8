package jp.quavalor.popinfo.sdk.callback;

import jp.quavalor.popinfo.sdk.events.AsyncCallbackTask;

/**
 * Class representing the asynchronous callback.
 *
 * A callback to receive an execution result of an asynchronous process.
 *
 * @param <T> An object to receive asynchronous processing.
 */
public abstract class PopinfoAsyncCallback<T> {

    /**
     * This method is called when asynchronous processing ends normally.
     *
     * @param object An object of the class specified by generics
     */
    public abstract void onResponse(T object);

    /**
     * This method is called before starting asynchronous processing
     *
     * @param task Information about asynchronous processing to be executed
     */
    public void onPreExecute(AsyncCallbackTask<T> task) {
    }

    /**
     * This method is called when asynchronous processing is canceled.
     */
    public void onCancelled() {
    }

}
