/*
 * List preference whose summary always shows the entry label of its current value.
 */
package com.obrazo.alarmnew.ui.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class ListPreferenceWithSummary extends ListPreference {

    public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The argument is dropped, and getEntry() is passed to super instead.
     */
    @Override
    public void setSummary(CharSequence title) {
        super.setSummary(getEntry());
    }

    @Override
    public void setValue(String val) {
        super.setValue(val);
        // Runs after super.setValue so getEntry already reflects the new value; setSummary ignores
        // the string passed here.
        setSummary(val);
    }

    public ListPreferenceWithSummary(Context context) {
        super(context);
    }
}
