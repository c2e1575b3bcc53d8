/*
 * Base class for SDK API calls: a subclass implements fetchData to make its request, and fetch
 * runs fetchData and passes the result to the onDataReceived hook before returning it. The helpers
 * getText, getJson, postJson and postJsonChecked each open their connection through
 * openConnection, which sets a User-Agent built from the app package, app version, SDK version and
 * stored model and OS values, plus 20-second timeouts. A response body is read only on HTTP 200.
 * The JSON envelope is then checked for status "OK" and its "result" object is returned. Any other
 * status becomes an ApiException with the server's error code and a localized message.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.exception.ApiException;
import jp.quavalor.popinfo.sdk.exception.CommunicationException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest<T> {
    /**
     * Set by the constructor. openConnection reads the package name and prefs from it, and fetch
     * passes it to both hooks.
     */
    private Context context;
    /**
     * Makes the request and returns the payload. fetch calls it once, before onDataReceived.
     */
    protected abstract T fetchData(final Context context) throws IOException;
    /**
     * Empty by default. A CommunicationException thrown here leaves fetch after the data was
     * already fetched.
     */
    protected void onDataReceived(final Context context, final T data) throws CommunicationException {}

    /**
     * Returns the body as one string with its line breaks dropped, because readLine strips line
     * terminators and the lines are appended with no separator. The finally block disconnects the
     * connection on every path, including non-200 statuses.
     */
    private static String readResponseBody(final HttpURLConnection conn) throws IOException  {

        final StringBuilder sb = new StringBuilder();

        try {
            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, including other 2xx codes, is treated as a
                // communication failure before the body is read.
                throw new CommunicationException("Error StatusCode:" + statusCode);
            }

            // Parse api response
            final InputStream is = new BufferedInputStream(conn.getInputStream());
            // The reader decodes with the platform default charset.
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            // replace escaped CRLF sequences with escaped LF
            String readData = sb.toString();
            // This replaces the literal backslash sequences inside JSON strings, so a value that
            // holds CRLF ends up holding only LF once parsed.
            readData = readData.replace("\\r\\n", "\\n");
            // Logs at most the first 256 characters of the body.
            PLog.v("response" + (readData.length() > 256 ? readData.substring(0, 256) : readData));

            return readData;

        } finally {
            conn.disconnect();
        }
    }
    
    /**
     * Malformed JSON, or a missing status, ecode or error field, surfaces as
     * CommunicationException.
     */
    private static JSONObject parseApiResult(final String apiResponse) throws IOException {
        try {
            final JSONObject jsonObj = new JSONObject(apiResponse);

            final String status = jsonObj.getString("status");

            if (!status.equals("OK")) {
                final JSONObject result = jsonObj.getJSONObject("result");

                final String ecode = result.getString("ecode");
                final String localeLanguage = Locale.getDefault().getLanguage();

                // Picks the error text for the device language, e.g. the "ja" key on a
                // Japanese-locale device. It falls back to "en" when that key is missing or empty.
                String msg = result.getJSONObject("error").optString(localeLanguage);
                if (msg.length() == 0) {
                    msg = result.getJSONObject("error").getString("en");
                }

                throw new ApiException(ecode, ecode + " " + msg);
            } else {
                // optJSONObject gives null when "result" is missing or is not an object. getJson
                // and postJsonChecked reject that null; postJson passes it on.
                return jsonObj.optJSONObject("result");
            }
        } catch (JSONException e) {
            throw new CommunicationException(e);
        }
    }
    
    /**
     * Returns an unconnected connection, so the caller must set the method and body before it
     * connects.
     */
    private HttpURLConnection openConnection(final String apiUrl) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();

        String appPackage = context.getPackageName();

        // Up to 32 characters to truncate the package name
        if (appPackage.length() > 32) {
            // Example: a 40-character package name keeps only its first 32 characters.
            appPackage = appPackage.substring(0, 32);
        }

        // set user-Agent
        conn.setRequestProperty("User-Agent",
                                String.format("%s/%s (popinfo SDK Android/%s) %s;Android/%s",
                                              appPackage,
                                              SdkUtils.getAppVersionName(context),
                                              Popinfo.getVersionName(),
                                              PopinfoPrefs.getStringOrNull(context, "popinfo_model"),
                                              PopinfoPrefs.getStringOrNull(context, "popinfo_os_version")));
        // set encode type
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        // connect time out
        conn.setConnectTimeout(20000);
        // 20000 ms applies to both the connect phase and the read phase.
        conn.setReadTimeout(20000);
        // Do not use caches
        conn.setUseCaches(false);

        return conn;        
    }

    public ApiRequest(final Context iContext) {
        context = iContext;
    }
    
    /**
     * The hook runs only if fetchData returned without throwing, and the same object is then
     * returned.
     */
    public final T fetch() throws IOException {
        final T data = fetchData(context);
        onDataReceived(context, data);
        return data;
    }

    public final JSONObject getJson(final String url) throws IOException {
        PLog.d("GET: " + url);

        // Applies both the HTTP 200 check in readResponseBody and the envelope status check. A
        // missing "result" is rejected below.
        final JSONObject json = parseApiResult(getText(url));
        if (json == null) {
            throw new CommunicationException("Api response does not contain result");
        }
        return json;
    }

    public final String getText(final String url) throws IOException {
        PLog.d("GET: " + url);

        final HttpURLConnection conn = openConnection(url);

        conn.setRequestMethod("GET"); // GET HTTP method
        // Set request content
        conn.setRequestProperty("Content-Type", "application/json");
        // Send request
        conn.setDoOutput(false);

        // readResponseBody then reads the status and the body from this connection.
        conn.connect();
        String text = readResponseBody(conn);

        if (text == null) {
            throw new CommunicationException("Api response does not contain result");
        }
        return text;
    }

    public final JSONObject postJson(final String url, final JSONObject dataToSend) throws IOException {
        PLog.d("POST: " + url);

        final HttpURLConnection conn = openConnection(url);

        conn.setRequestMethod("POST"); // POST HTTP method
        // Set request content
        conn.setRequestProperty("Content-Type", "application/json");
        // Send request
        conn.setDoOutput(true);

        // buffer the request body before writing it out
        final OutputStream os = new BufferedOutputStream(conn.getOutputStream());
        // The body is written as UTF-8. Closing the writer flushes the buffered bytes, and this
        // must happen before readResponseBody asks for the status.
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        // A null payload sends an empty POST body.
        if (dataToSend != null) {
            PLog.v("params: " + dataToSend.toString());
            writer.write(dataToSend.toString());
        }
        writer.close();
        os.close();

        // Unlike postJsonChecked, this can return null when the envelope has no "result" object.
        return parseApiResult(readResponseBody(conn));
    }

    /**
     * Same as postJson, but a null result throws, so callers can read fields with no null check.
     */
    public final JSONObject postJsonChecked(final String url, final JSONObject dataToSend) throws IOException {
        final JSONObject json = postJson(url, dataToSend);
        if (json == null) {
            throw new CommunicationException("Api response does not contain result");
        }
        return json;
    }
}
