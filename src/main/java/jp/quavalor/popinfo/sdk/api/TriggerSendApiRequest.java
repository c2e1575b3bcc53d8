/*
 * Reports detected trigger events to the server and records its per-info verdicts in the trigger
 * database. The constructor turns a map from info ID to TriggerInfo into a payload holding a
 * triggers array and a Tokyo-time timestamp. fetchData posts that payload to the resolved send
 * URL. onDataReceived walks the processed array in one transaction: sent entries go to the sent
 * table, and do_not_retry entries go to the do_not_retry table with a start and end time.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.format.DateFormat;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.CommunicationException;
import jp.quavalor.popinfo.sdk.scan.TriggerDatabase;
import jp.quavalor.popinfo.sdk.scan.TriggerInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TriggerSend API のリクエスト処理。
 * トリガーイベントを送信し、
 * sent / do_not_retry の処理済みレスポンスを各テーブルへ保存する。
 */
public final class TriggerSendApiRequest extends ApiRequest {

    /** 送信するペイロード */
    private JSONObject payload = new JSONObject();

    /**
     * コンストラクタ。
     * 送信対象トリガーとタイムスタンプを payload に構築する。
     *
     * @param context  コンテキスト
     * @param triggers 送信対象トリガーリスト
     * @throws JSONException JSON生成時の例外
     */
    public TriggerSendApiRequest(Context context, HashMap<Integer, TriggerInfo> triggers)
            throws JSONException {
        super(context);
        JSONArray triggersJson = new JSONArray();
        // Each map entry becomes an object with info_id and event; HashMap iteration order is
        // unspecified, so array order may vary between runs.
        for (Map.Entry<Integer, TriggerInfo> entry : triggers.entrySet()) {
            JSONObject trigger = new JSONObject();
            trigger.put("info_id", entry.getKey());
            trigger.put("event", entry.getValue().toJson());
            triggersJson.put(trigger);
        }
        payload.put("triggers", triggersJson);
        // The timestamp is taken in Asia/Tokyo time when the request is constructed, not when it
        // is sent.
        payload.put("timestamp",
                DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")))
                .toString());
    }

    /**
     * トリガーデータを送信する。
     *
     * @param context コンテキスト
     * @return レスポンス結果
     * @throws IOException 通信処理時の例外
     */
    private synchronized JSONObject postTriggers(Context context) throws IOException {
        // postTriggers is synchronized on this instance, so one request object never posts twice
        // at once; separate instances are not serialized.
        String app_id = MetaDataReader.getMetaString(context, "POPINFO_APP_ID");
        String popinfo_id = PopinfoPrefs.getStringOrNull(context, "popinfo_id");
        String url = ApiUrlResolver.resolveDomain(
                context, "https://users.pushservice.example/api/3.0/trigger/send/android/%s/%s/");
        // The argument order is app ID, then stored popinfo_id; an absent ID is formatted as the
        // text null.
        url = String.format(url, app_id, popinfo_id);
        return postJson(url, payload);
    }

    @Override
    protected final Object fetchData(final Context context) throws IOException {
        return postTriggers(context);
    }

    @Override
    protected final void onDataReceived(final Context context, final Object data)
            throws CommunicationException {
        JSONObject result = (JSONObject) data;

        SQLiteDatabase db = null;
        try {
            db = TriggerDatabase.openWritable(context);
            db.beginTransaction();

            // 処理結果をテーブルへ保存
            JSONArray processed = result.getJSONArray("processed");
            // A reply without processed throws JSONException, which rolls the transaction back and
            // becomes a CommunicationException.
            int processedCount = processed.length();
            for (int i = 0; i < processedCount; i++) {
                JSONObject info = processed.getJSONObject(i);

                ContentValues values = new ContentValues();
                values.put("info_id", info.getInt("info_id"));

                String status = info.getString("status");
                // replaceOrThrow replaces a row that conflicts on a unique constraint instead of
                // failing; statuses other than sent and do_not_retry are skipped.
                if ("sent".equals(status)) {
                    db.replaceOrThrow("sent", null,
                            values);
                } else if ("do_not_retry".equals(status)) {
                    long time = System.currentTimeMillis();
                    values.put("start", time);
                    // end is now plus interval seconds: interval 3600 with start T gives end T +
                    // 3,600,000 ms. The 1000L widens the product to long, so large intervals do
                    // not overflow int.
                    values.put("end", time + info.getInt("interval") * 1000L);

                    db.replaceOrThrow("do_not_retry", null,
                            values);
                }
            }

            // A malformed entry midway throws before this point, so no rows from this reply are
            // kept.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // SQLite errors are only logged; the rows roll back and the caller is not told.
            PLog.e(e);
        } catch (JSONException e) {
            throw new CommunicationException(e);
        } finally {
            if (null != db) {
                db.endTransaction();
            }
        }
    }
}
