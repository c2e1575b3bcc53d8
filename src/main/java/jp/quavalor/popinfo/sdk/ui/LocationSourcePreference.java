/*
 * Turns a list preference into a multi-select of location sources. The constructor trims the
 * entries to the sources MetaDataReader reports as in use and sizes mCheckedItems to match.
 * onPrepareDialogBuilder fills mCheckedItems from the stored value, and CheckedItemListener
 * updates it while the dialog is open. onDialogClosed then turns it back into a value. The stored
 * value is either all or pipe-delimited values, for example |gps|wifi|.
 */
package jp.quavalor.popinfo.sdk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.MetaDataReader;

public class LocationSourcePreference extends ListPreference {
    /**
     * One flag per remaining entry, shared with CheckedItemListener. Its length is fixed in the
     * constructor, so it assumes the entries do not change afterwards.
     */
    boolean[] mCheckedItems;

    public LocationSourcePreference(Context context) {
        this(context, null);
    }

    public LocationSourcePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Copied into ArrayLists because the lists from Arrays.asList cannot have elements
        // removed.
        List<CharSequence> entries = new ArrayList<CharSequence>(Arrays.asList(getEntries()));
        List<CharSequence> entryValues = new ArrayList<CharSequence>(Arrays.asList(getEntryValues()));

        // A single check controls two entries: when it is false, both network and gps are removed.
        if (!MetaDataReader.usesGps(context)) {
            removeEntry("network", entries, entryValues);
            removeEntry("gps", entries, entryValues);
        }
        if (!MetaDataReader.usesWifi(context)) {
            removeEntry("wifi", entries, entryValues);
        }
        if (!MetaDataReader.usesBeacon(context)) {
            removeEntry("bluetooth", entries, entryValues);
        }

        // Each removal takes the same index from both lists, so they stay the same length and
        // aligned.
        int count = entries.size();
        setEntries(entries.toArray(new CharSequence[count]));
        setEntryValues(entryValues.toArray(new CharSequence[count]));

        mCheckedItems = new boolean[count];
    }

    /**
     * Looks entries up by value, not by label, and removes the label at the same position. A value
     * that is not present is ignored.
     */
    private void removeEntry(String value, List<CharSequence> entries, List<CharSequence> entryValues) {
        int index = entryValues.indexOf(value);
        if (index >= 0) {
            entries.remove(index);
            entryValues.remove(index);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] values = getEntryValues();
        // Cancelling the dialog leaves the stored value untouched.
        if (!positiveResult || values == null) {
            return;
        }

        String ret;

        List<String> list = new ArrayList<String>();
        boolean all = true;
        // Example: with values gps, network and wifi and only gps and wifi checked, the result is
        // |gps|wifi|. With all three checked it is all, and with none checked it is ||.
        for (int i = 0; i < values.length; i++) {
            if (mCheckedItems[i]) {
                list.add(values[i].toString());
            } else {
                all = false;
            }
        }
        if (all) {
            ret = "all";
        } else {
            ret = "|" + TextUtils.join("|", list) + "|";
        }

        // The value is stored only if the change listener accepts it.
        if (callChangeListener(ret)) {
            setValue(ret);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array"
                    + "which are both the same length");
        }

        String value = getValue();
        // The flags are rebuilt each time the dialog opens, so ticks from a cancelled dialog are
        // discarded. Putting pipes on both sides keeps one value from matching inside a longer
        // one.
        for (int i = 0; i < entryValues.length; i++) {
            if (value.equals("all")) {
                // if all items are selected
                mCheckedItems[i] = true;
            } else {
                // if it contains this item
                // string format: |gps|network|bluetooth|
                if (value.contains("|" + entryValues[i] + "|")) {
                    mCheckedItems[i] = true;
                } else {
                    mCheckedItems[i] = false;
                }
            }
        }

        // The same array is passed as the initial state and is then changed in place by the
        // listener.
        builder.setMultiChoiceItems(entries, mCheckedItems, new CheckedItemListener(this));
    }
}
