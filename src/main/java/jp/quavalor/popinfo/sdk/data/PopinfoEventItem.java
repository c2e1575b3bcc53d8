package jp.quavalor.popinfo.sdk.data;

import android.util.Pair;

/**
 * A name-value pair; a missing value reads as an empty string.
 */
public class PopinfoEventItem extends Pair<String, String> {

    public PopinfoEventItem(String name, String value) {
        super(name, value);
    }

    public String getName() {
        return first;
    }

    public String getValue() {
        return second == null ? "" : second;
    }

}
