package com.bellarex.psjoy.fragment.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.preference.ShoulderButtonModel;

/**
 * Settings screen for the shoulder button vibration flags. Each check box mirrors one model field.
 */
public class ShoulderButtonFragment extends BasePreferenceFragment {
    /*
     Preference views:
    */
    private CheckBoxPreference vibrateOnDownPreference;
    private CheckBoxPreference vibrateOnUpPreference;
    private Preference resetPreference;

    /*
     The actual ShoulderButtonModel containing all the settings.
    */
    private ShoulderButtonModel shoulderButtonModel;

    /*
     Applies the currently selected vibration modes to the model.
    */
    private void applyVibrationSettings() {
        // Both flags are copied on every change, whichever key fired, so the model always matches
        // both boxes.
        shoulderButtonModel.setVibrateOnDown(vibrateOnDownPreference.isChecked());
        shoulderButtonModel.setVibrateOnUp(vibrateOnUpPreference.isChecked());
    }

    /*
     Resets the shoulder button preferences to their default values:
     The views are updated accrodingly.
    */
    private void resetToDefaults() {
        // Each setChecked below persists and can fire onSharedPreferenceChanged. Without ignoreChanges,
        // the first callback would copy the still-old second box into the model and undo part of
        // the reset.
        ignoreChanges = true;

        shoulderButtonModel.resetToStandardValues();

        updateCheckBoxes();

        // Saved explicitly because change callbacks are ignored until ignoreChanges is cleared.
        preferenceManager.saveShoulderButtonPreferences();

        // Must be cleared again, or later user edits would be ignored.
        ignoreChanges = false;
    }

    /*
     Loads and shows the current shoulder button preferences.
    */
    private void loadAndShow() {
        loadModel();
        updateCheckBoxes();
    }

    /*
     Loads the actual model.
    */
    private void loadModel() {
        // A reference to the manager's own model, so edits here are what
        // saveShoulderButtonPreferences writes.
        shoulderButtonModel = preferenceManager.shoulderButtonModel;
    }

    /*
     Shows the ShoulderButtonModel values in the views.
    */
    private void updateCheckBoxes() {
        vibrateOnDownPreference.setChecked(shoulderButtonModel.getVibrateOnDown());
        vibrateOnUpPreference.setChecked(shoulderButtonModel.getVibrateOnUp());
    }

    /*
     Initialises the fragment:
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add settings from xml
        addPreferencesFromResource(R.xml.shoulder_button_preferences);

        // Get views
        vibrateOnDownPreference = (CheckBoxPreference) findPreference("vibrate_on_down_preference");
        // These keys are the same as in the other button screens. The shown state still always
        // comes from this fragment's model.
        vibrateOnUpPreference = (CheckBoxPreference) findPreference("vibrate_on_up_preference");
        resetPreference = findPreference("shoulder_preferences_reset");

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
            applyVibrationSettings();
            preferenceManager.saveShoulderButtonPreferences();
        }
    }
}
