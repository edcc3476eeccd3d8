/*
 * Plain preference whose title wraps onto several lines instead of being limited to one.
 */
package com.obrazo.alarmnew.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class TwoLinePreference extends Preference {
    public TwoLinePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TwoLinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLinePreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        TextView textView = (TextView)view.findViewById(android.R.id.title);
        // Skipped when the bound layout has no title view; because rows are recycled, the setting
        // is applied again on each bind.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
