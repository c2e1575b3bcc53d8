/*
 * Reads and updates the user's segment memberships through the users status and update API
 * requests, and opens message links. getSegments fetches the status JSON and hands it to
 * parseSegments, which flattens each segment into a string map. openUrl either passes URLs under
 * the two click prefixes to a RedirectLocationTask with an OpenUrlCallback, or calls
 * openUrlDirect, which logs an open event and then launches a view intent. saveSegments sends one
 * segment key with its chosen value ids and reports whether the request completed without an
 * exception.
 */
package jp.quavalor.popinfo.sdk.events;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.UsersStatusApiRequest;
import jp.quavalor.popinfo.sdk.api.UsersUpdateApiRequest;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;
import jp.quavalor.popinfo.sdk.storage.EventTracking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageActions {

    /**
     * On any IOException or JSONException the error is logged and the initial empty list is
     * returned, so callers always get a non-null list.
     */
    public static ArrayList<HashMap<String, String>> getSegments(Context context, boolean isVariable) {
        ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
        try {
            UsersStatusApiRequest request = new UsersStatusApiRequest(context);
            JSONObject obj = (JSONObject) request.fetch();
            ret = parseSegments(obj, isVariable);
        } catch (IOException | JSONException e) {
            PLog.e(e);
        }
        return ret;
    }

    /**
     * The result is all or nothing: a JSONException partway through clears entries already added.
     * A missing or non-array "segmentlist" yields an empty list.
     */
    private static ArrayList<HashMap<String, String>> parseSegments(JSONObject obj, boolean isVariable) {
        ArrayList<HashMap<String, String>> ret = new ArrayList<>();
        JSONArray segmentlist = obj.optJSONArray("segmentlist");
        if (segmentlist != null) {
            try {
                for (int i = 0; i < segmentlist.length(); i++) {
                    JSONObject segment = segmentlist.getJSONObject(i);
                    boolean isSet = segment.optBoolean("is_set");
                    // With isVariable true every segment is kept; otherwise only those whose
                    // "is_set" is true, and a missing "is_set" reads as false.
                    if (isVariable || isSet) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // optString stores "" for absent keys, so every map always has all seven
                        // keys.
                        map.put("is_default", segment.optString("is_default"));
                        map.put("value_name", segment.optString("value_name"));
                        map.put("is_multiple", segment.optString("is_multiple"));
                        map.put("value_id", segment.optString("value_id"));
                        map.put("key_id", segment.optString("key_id"));
                        map.put("key_name", segment.optString("key_name"));
                        map.put("is_set", segment.optString("is_set"));
                        ret.add(map);
                    }
                }
            } catch (JSONException e) {
                PLog.e(e);
                ret.clear();
            }
        }
        return ret;
    }

    public static void openUrl(Context context, String url, long messageId) throws InvalidArgumentException {
        // A message id of 0 passes this check; only negative ids and a null URL are rejected.
        if (url == null || messageId < 0) {
            throw new InvalidArgumentException("URL or MessageID is invalid.");
        }
        boolean isPopinfoUrl = url.startsWith("http://click.push-service.example/")
                || url.startsWith("https://click.push-service.example/");
        // Only URLs starting with one of these two exact prefixes go through RedirectLocationTask;
        // every other URL, including other hosts or schemes, is opened directly.
        if (isPopinfoUrl) {
            OpenUrlCallback cb = new OpenUrlCallback(context, messageId);
            RedirectLocationTask task = new RedirectLocationTask(cb, url);
            task.execute();
        } else {
            openUrlDirect(context, url, messageId);
        }
    }

    static void openUrlDirect(Context context, String url, long messageId) throws InvalidArgumentException {
        if (url == null) {
            throw new InvalidArgumentException("URL is null.");
        }
        List<PopinfoEventItem> list = new ArrayList<>();
        list.add(new PopinfoEventItem("id", String.valueOf(messageId)));
        list.add(new PopinfoEventItem("src", "button"));
        list.add(new PopinfoEventItem("url", url));
        // The event is recorded before the launch, so it is stored even when no activity can
        // handle the URL and the error dialog is shown instead.
        EventTracking.addEventWithItems(context,
                "_S.detail.openUrl",
                list);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The message string is formatted with the URL, and the title is looked up as a string
            // resource by name.
            String msg = SdkUtils.getFormattedString(context, "popinfo_message_error_open_url", url);
            new AlertDialog.Builder(context)
                    .setTitle(SdkUtils.getResourceId(context, "popinfo_error", "string"))
                    .setMessage(msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }


    public static boolean saveSegments(Context context, String valueName, String[] valueIds) {
        // Without a popinfo id nothing is sent and false is returned.
        if (!PopinfoRegistrar.hasPopinfoId(context)) {
            return false;
        }
        try {
            JSONObject obj = new JSONObject();
            // A null valueIds sends an empty array for the key, e.g. {"gender": []}, rather than
            // omitting it; ids {"1","3"} give {"gender": ["1","3"]}.
            if (valueIds != null) {
                JSONArray array = new JSONArray();
                for (String v : valueIds) {
                    array.put(v);
                }
                obj.put(valueName, array);
            } else {
                obj.put(valueName, new JSONArray());
            }
            UsersUpdateApiRequest req = new UsersUpdateApiRequest(context, "segmentlist", obj);
            req.fetch();
            // True means only that fetch returned without throwing; the response body is not
            // inspected.
            return true;
        } catch (IOException e) {
            PLog.e(e);
            return false;
        } catch (JSONException e) {
            PLog.e(e);
            return false;
        }
    }
}
