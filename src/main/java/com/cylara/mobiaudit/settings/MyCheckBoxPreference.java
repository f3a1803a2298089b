package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class MyCheckBoxPreference extends CheckBoxPreference {

    private CheckBox checkBox;

    public MyCheckBoxPreference(Context context) {
        super(context);
    }

    public MyCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the stored flag, defaulting to false when the key is absent, and mirrors it on the
     * checkbox.
     */
    private void syncCheckState() {
        SharedPreferences prefs = getSharedPreferences();
        boolean checkState = prefs.getBoolean(getKey(), false);
        checkBox.setChecked(checkState);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        syncCheckState();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles through setChecked, as the base preference does on a click: the change
                // listener is asked, the value stored, dependents and the list told; then the
                // checkbox shows what was written.
                boolean checkState = !isChecked();
                if (callChangeListener(checkState)) {
                    setChecked(checkState);
                }
                syncCheckState();

            }
        });
        return view;
    }


}
