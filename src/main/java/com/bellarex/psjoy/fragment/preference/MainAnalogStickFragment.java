package com.bellarex.psjoy.fragment.preference;

import android.content.SharedPreferences;

/**
 * Subclass of AnalogStickPreferenceFragment, adding functionality to manage the main analog stick.
 */

public class MainAnalogStickFragment extends AnalogStickPreferenceFragment {
    @Override
    protected void resetModel() {
        // ignoreChanges stays true until the reset values are saved, so view updates in between are not
        // treated as user edits.
        ignoreChanges = true;
        model.resetToStandardValues();
        updateViews();
        refreshSeekBars();
        preferenceManager.saveMainAnalogStickPreferences();
        ignoreChanges = false;
    }

    /**
     * Loads the main analog stick model
     */
    @Override
    protected void loadModel() {
        model = preferenceManager.mainAnalogStickModel;
    }

    /**
     * On change of shared preferences, save the model
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes made while ignoreChanges is true, or before preferenceManager exists, are not saved.
        if (preferenceManager == null || ignoreChanges)
            return;

        saveToModel();
        preferenceManager.saveMainAnalogStickPreferences();
    }
}
