/*
 * Keeps the summary in step with the selection by refreshing it whenever the value or the entry
 * list changes.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** A list preference whose summary shows the entry that is chosen. */
public class ListPreferenceWithValueForSummary extends ListPreference {

    public ListPreferenceWithValueForSummary(Context context) {
        super(context);
    }

    public ListPreferenceWithValueForSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // getEntry looks up the label at the new value's index, so a value missing from the entry
        // values gives a null summary.
        setSummary(getEntry());
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Needed as well, because new entries change which label the stored value maps to.
        setSummary(getEntry());
    }
}
