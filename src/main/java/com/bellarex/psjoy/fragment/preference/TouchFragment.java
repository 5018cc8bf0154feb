package com.bellarex.psjoy.fragment.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.preference.TouchPreferenceModel;

/**
 * Settings screen for the touch behaviour flags, drag mode and toggle mode. Each check box mirrors
 * one model field.
 */
public class TouchFragment extends BasePreferenceFragment {
    /*
     Preference views:
    */
    private CheckBoxPreference dragTouchPreference;
    private CheckBoxPreference toggleTouchPreference;
    private Preference resetPreference;

    /*
     The actual TouchPreferenceModel containing all the settings.
    */
    private TouchPreferenceModel touchModel;

    /*
     Applies the currently selected touch modes to the model.
    */
    private void applyTouchSettings() {
        // Both flags are copied on every change, whichever key fired, so the model always matches
        // both boxes.
        touchModel.setDragTouchMode(dragTouchPreference.isChecked());
        touchModel.setToggleTouchMode(toggleTouchPreference.isChecked());
    }

    /*
     Resets the touch preferences to their default values:
     The views are updated accrodingly.
    */
    private void resetToDefaults() {
        // Each setChecked below persists and can fire onSharedPreferenceChanged. Without ignoreChanges,
        // the first callback would copy the still-old toggle box into the model and undo part of
        // the reset.
        ignoreChanges = true;

        touchModel.resetToStandardValues();

        updateCheckBoxes();

        // Saved explicitly because change callbacks are ignored until ignoreChanges is cleared.
        preferenceManager.saveTouchPreferences();

        // Must be cleared again, or later user edits would be ignored.
        ignoreChanges = false;
    }

    /*
     Loads and shows the current touch preferences.
    */
    private void loadAndShow() {
        loadModel();
        updateCheckBoxes();
    }

    /*
     Loads the actual model.
    */
    private void loadModel() {
        // A reference to the manager's own model, so edits here are what saveTouchPreferences
        // writes.
        touchModel = preferenceManager.touchModel;
    }

    /*
     Shows the TouchPreferenceModel values in the views.
    */
    private void updateCheckBoxes() {
        dragTouchPreference.setChecked(touchModel.getDragTouchMode());
        toggleTouchPreference.setChecked(touchModel.getToggleTouchMode());
    }

    /*
     Initialises the fragment:
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add settings from xml
        addPreferencesFromResource(R.xml.touch_preferences);

        // Get views
        dragTouchPreference = (CheckBoxPreference) findPreference("touch_behaviour_preference");
        toggleTouchPreference = (CheckBoxPreference) findPreference("toggle_touch_behaviour_preference");
        resetPreference = findPreference("touch_preferences_reset");

        // Add reset logic to reset preference
        resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Without a context no dialog is shown, but the click still counts as handled.
                if (context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(context.getString(R.string.resetSettings));
                    builder.setMessage(context.getString(R.string.resetSettingsHint)).setCancelable(true).setPositiveButton(context.getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    resetToDefaults();

                                    Toast.makeText(context, R.string.successfullyReset, Toast.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton(context.getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );

                    builder.create().show();
                }

                return true;
            }
        });

        // Must run after the lookups above, because updateCheckBoxes uses both check boxes.
        loadAndShow();
    }

    /*
     Gets called if a preference is changed.
    */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignored when no manager is set or while a reset updates the views.
        if (preferenceManager != null && !ignoreChanges) {
            applyTouchSettings();
            preferenceManager.saveTouchPreferences();
        }
    }
}
