package jp.quavalor.popinfo.sdk.common;

import android.util.Pair;

/**
 * キーと値のペアを設定可能な型
 */
public final class KeyValuePair extends Pair<String, Object> {

    /**
     * KeyValuePairを生成するコンストラクタ
     *
     * @param key   キー
     * @param value 値
     */
    public KeyValuePair(String key, Object value) {
        super(key, value);
    }
}
