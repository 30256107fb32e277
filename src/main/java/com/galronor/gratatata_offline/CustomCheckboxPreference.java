/*
 * Checkbox preference whose title can wrap onto several lines: after the support library binds the
 * row, the TextView with id android.R.id.title has single-line mode turned off. The constructors
 * only pass their arguments on to CheckBoxPreference.
 */
package com.galronor.gratatata_offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder){
        super.onBindViewHolder(holder);
        // The lookup returns null when the bound layout has no such view, so the title is changed
        // only when found.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if(title != null) {
            title.setSingleLine(false);
        }
    }
}
