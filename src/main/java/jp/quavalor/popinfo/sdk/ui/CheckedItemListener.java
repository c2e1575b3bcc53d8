/*
 * Listener for a multi-choice dialog that writes each tick or untick straight into the owning
 * preference's mCheckedItems array.
 */
package jp.quavalor.popinfo.sdk.ui;

import android.content.DialogInterface;

final class CheckedItemListener implements DialogInterface.OnMultiChoiceClickListener {
    final LocationSourcePreference preference;

    CheckedItemListener(LocationSourcePreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The index of the clicked item matches the order of the preference's entries, so the
        // array must have at least as many slots as the dialog has items.
        preference.mCheckedItems[which] = isChecked;
    }
}
