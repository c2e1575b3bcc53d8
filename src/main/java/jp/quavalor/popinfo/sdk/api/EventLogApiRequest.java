/*
 * Posts a caller-supplied JSON event payload to the event log endpoint. The constructor only keeps
 * the payload, and fetchData builds the URL from the app id in manifest metadata and the stored
 * popinfo id, then sends the payload with postJsonChecked.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventLogApiRequest extends ApiRequest {

   private JSONObject payload;

  public EventLogApiRequest(final Context context, final JSONObject params) throws JSONException {
    super(context);
    PLog.d("<ET> EventLogApiRequest()");
    
    payload = params;
  }
  
  @Override
  protected final Object fetchData(final Context context) throws IOException {
      final String popinfoId = PopinfoPrefs.getStringOrNull(context, "popinfo_id");
      final String appId = MetaDataReader.getMetaString(context, "POPINFO_APP_ID");

      // The template goes through resolveDomain before formatting; the first %s is filled with the
      // app id and the second with the popinfo id.
      final String url = String.format(
              ApiUrlResolver.resolveDomain(context, "https://events.pushservice.example/api/3.0/event/log/android/%s/%s/"),
              appId, popinfoId);

      return postJsonChecked(url, payload);
  }
}
