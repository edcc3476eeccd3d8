/*
 * Checkbox preference whose title can wrap onto more lines instead of being cut to one.
 */
package com.obrazo.alarmnew.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class TwoLineCheckBoxPreference extends CheckBoxPreference {
    public TwoLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TwoLineCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        // A custom layout may lack the title view, so the title is changed only when it is found;
        // this runs on every bind, including recycled rows.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
