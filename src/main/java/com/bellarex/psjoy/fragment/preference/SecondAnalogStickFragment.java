package com.bellarex.psjoy.fragment.preference;

import android.content.SharedPreferences;

public class SecondAnalogStickFragment extends AnalogStickPreferenceFragment {
    @Override
    protected void resetModel() {
        // While ignoreChanges is true, change callbacks skip, so half-updated views are not copied back
        // over the reset model.
        ignoreChanges = true;

        // Reset model and update views:
        model.resetToStandardValues();
        updateViews();
        refreshSeekBars();

        preferenceManager.saveSecondAnalogStickPreferences();

        ignoreChanges = false;
    }

    @Override
    protected void loadModel() {
        // Uses the manager's own instance, so edits reach saveSecondAnalogStickPreferences.
        model = preferenceManager.secondAnalogStickModel;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (preferenceManager != null && !ignoreChanges) {
            saveToModel();
            preferenceManager.saveSecondAnalogStickPreferences();
        }
    }
}
