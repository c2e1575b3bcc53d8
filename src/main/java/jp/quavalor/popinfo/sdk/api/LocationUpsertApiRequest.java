/*
 * Uploads one location fix to the location upsert endpoint and returns the server's next upload
 * interval. The JSON body is built once in the constructor from the fix, the app ID in manifest
 * metadata and the analytics consent. fetchData posts that body through postJsonChecked and reads
 * "interval" from the result as a Long.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;
import android.location.Location;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.CommunicationException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationUpsertApiRequest extends ApiRequest {

  /**
   * The request body. It is filled in the constructor and sent unchanged on every fetch.
   */
  private JSONObject params;

  public LocationUpsertApiRequest(final Context context, final Location location) throws JSONException {
    super(context);
    PLog.d("<GPS_DBG> LocationUpsertApiRequest()");
    
    params = new JSONObject();
    params.put("appli_id", MetaDataReader.getMetaString(context, "POPINFO_APP_ID"));
    params.put("latitude", location.getLatitude());
    params.put("longitude", location.getLongitude());
    params.put("provider", location.getProvider());
    params.put("accuracy", location.getAccuracy());
    
    // getTime is epoch milliseconds, formatted as year/month/day then HH:MM:SS in the default time
    // zone.
    params.put("timestamp",
               String.format("%1$tY/%1$tm/%1$td %1$tT", location.getTime()));
    // True only when the app declares analytics use in its metadata and the user's agreement flag
    // is set.
    params.put("analytics", MetaDataReader.getMetaBoolean(context, "POPINFO_USES_ANALYTICS")
                              && PopinfoPrefs.getBoolean(context, "popinfo_agreement_analytics"));
  }
  
  private Long requestUploadInterval(final Context context) throws IOException {
      final String popinfoId = PopinfoPrefs.getStringOrNull(context, "popinfo_id");

      // resolveDomain maps the template, then the stored popinfo_id fills %s. If no ID is stored,
      // the text "null" is inserted.
      final String url = String.format(
              ApiUrlResolver.resolveDomain(context,
                      "https://gps.pushservice.example/api/2.0/location/upsert/android/%s/"), popinfoId);

      try {
          final JSONObject json = postJsonChecked(url, params);
          // A missing or non-numeric interval becomes a CommunicationException.
          return json.getLong("interval");
      } catch (JSONException e) {
          throw new CommunicationException(e);
      }
  }

  @Override
  protected final Object fetchData(final Context context) throws IOException {
      return requestUploadInterval(context);
  }

}
