/*
 * Describes one scanned trigger: its table, where clause and query parameters for lookup, its
 * signal strength, its JSON form, and a search returning matching triggers keyed by integer.
 */
package jp.quavalor.popinfo.sdk.scan;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TriggerInfo {
    public abstract String getTableName();

    public abstract String getWhereClause();

    public abstract String getQueryParams();

    public abstract int getRssi();

    public abstract JSONObject toJson() throws JSONException;

    public abstract HashMap<Integer, TriggerInfo> findMatchingTriggers(Context context);
}
