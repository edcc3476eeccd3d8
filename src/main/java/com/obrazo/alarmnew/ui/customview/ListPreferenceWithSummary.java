package com.obrazo.alarmnew.ui.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class ListPreferenceWithSummary extends ListPreference {

    public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The argument is dropped, and a1() is passed to super instead.
     */
    @Override
    public void J0(CharSequence title) {
        super.J0(a1());
    }

    @Override
    public void g1(String val) {
        super.g1(val);
        // Reapplied after each change so the shown text follows the new value.
        J0(val);
    }

    public ListPreferenceWithSummary(Context context) {
        super(context);
    }
}
