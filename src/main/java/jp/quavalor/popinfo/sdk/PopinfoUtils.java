package jp.quavalor.popinfo.sdk;

import android.content.Context;

import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.sdk.events.MessageRepository;

/**
 * 保存済みメッセージの参照。
 */
public final class PopinfoUtils {

    private PopinfoUtils() { }

    /**
     * 保存済みのメッセージを返す。
     *
     * @param context context
     * @param id      メッセージID
     * @return メッセージ、保存されていない場合は null
     */
    public static PopinfoMessage getPopinfoMessage(Context context, long id) {
        return MessageRepository.getMessage(context, id);
    }
}
