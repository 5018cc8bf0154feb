/*
 * Lets the user choose whether the menu button vibrates on press and on release, mirrored into a
 * model held by preferenceManager. onCreate builds the screen from XML, looks up both checkboxes,
 * wires a reset entry behind a confirmation dialog, and then copies the model's values onto the
 * checkboxes. Each later shared preference change copies both checkboxes back into the model and
 * saves it, unless ignoreChanges is raised. The helpers all use the same model and checkbox
 * fields, which onCreate sets up first.
 */
package com.bellarex.psjoy.fragment.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.preference.MenuButtonModel;

/**
 * Fragment that allows the user to configure the menu button
 */

public class MenuButtonFragment extends BasePreferenceFragment {

    /**
     * Assigned from preferenceManager.menuButtonModel by reference, so setters called here change
     * that object.
     */
    private MenuButtonModel menuButtonModel;

    private CheckBoxPreference vibrateOnDownPreference;
    private CheckBoxPreference vibrateOnUpPreference;
    private Preference resetPreference;

    /**
     * Both checkboxes are copied on any change, so the model matches the whole screen afterwards.
     */
    private void updateModelFromPreferences() {
        menuButtonModel.setVibrateOnDown(vibrateOnDownPreference.isChecked());
        menuButtonModel.setVibrateOnUp(vibrateOnUpPreference.isChecked());
    }

    /**
     * ignoreChanges is raised first so the setChecked writes below do not re-enter
     * onSharedPreferenceChanged, and it is lowered only after saving.
     */
    private void resetToDefaults() {
        ignoreChanges = true;
        menuButtonModel.resetToStandardValues();
        updatePreferencesFromModel();
        preferenceManager.saveMenuButtonPreferences();
        ignoreChanges = false;
    }

    /**
     * Loads before syncing, because updatePreferencesFromModel reads the model and writes into the
     * checkboxes set in onCreate.
     */
    private void loadModelAndSync() {
        loadModel();
        updatePreferencesFromModel();
    }

    private void loadModel() {
        menuButtonModel = preferenceManager.menuButtonModel;
    }

    private void updatePreferencesFromModel() {
        vibrateOnDownPreference.setChecked(menuButtonModel.getVibrateOnDown());
        vibrateOnUpPreference.setChecked(menuButtonModel.getVibrateOnUp());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findPreference, which searches only the hierarchy added here.
        addPreferencesFromResource(R.xml.menu_button_preferences);

        vibrateOnDownPreference = (CheckBoxPreference)findPreference("vibrate_on_down_preference");
        vibrateOnUpPreference = (CheckBoxPreference)findPreference("vibrate_on_up_preference");

        resetPreference = findPreference("menu_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With no context no dialog is shown, but the click is still reported as handled.
                if (context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.resetSettings));
                    builder.setMessage(context.getString(R.string.resetSettingsHint))
                            .setCancelable(true)
                            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // The reset runs only from the Yes button; No just cancels the
                                    // dialog.
                                    resetToDefaults();
                                    Toast.makeText(context, R.string.successfullyReset, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return true;
            }
        });

        // Runs after the lookups so both checkboxes exist when the stored values are applied.
        loadModelAndSync();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignores writes made during a reset and any change that arrives before preferenceManager
        // is set.
        if (preferenceManager == null || ignoreChanges)
            return;

        updateModelFromPreferences();
        preferenceManager.saveMenuButtonPreferences();
    }
}
