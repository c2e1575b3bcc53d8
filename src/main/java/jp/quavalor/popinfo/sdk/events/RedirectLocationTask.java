package jp.quavalor.popinfo.sdk.events;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/**
 * リダイレクト先のLocationヘッダを取得する
 */
/* package */ final class RedirectLocationTask extends AsyncCallbackTask {

    private final String url;

    RedirectLocationTask(PopinfoAsyncCallback<String> callback, String url) {
        super(callback);
        this.url = url;
    }

    /**
     * リダイレクトを追わずに接続し、Locationヘッダを返す
     *
     * @return defaultはnull
     */
    private String resolveRedirect() {
        try {
            URL url = new URL(this.url);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(false);
            con.connect();
            return con.getHeaderField("Location");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return resolveRedirect();
    }
}
