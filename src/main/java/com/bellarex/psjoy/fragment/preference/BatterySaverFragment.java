/*
 * Shows one checkbox that turns the battery saver on or off, mirrored into a model held by
 * preferenceManager. onCreate builds the screen from XML, wires a reset entry that asks for
 * confirmation, and then copies the model's value onto the checkbox. Later shared preference
 * changes copy the checkbox back into the model and save it, except while ignoreChanges is raised.
 * The helpers share the model field and the checkbox field, so they depend on onCreate having run
 * first.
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
import com.bellarex.psjoy.preference.BatterySaverModel;

/**
 * Fragment that allows the user to configure the battery saver
 */

public class BatterySaverFragment extends BasePreferenceFragment {

    /**
     * Assigned from preferenceManager.batterySaverModel by reference, so setters called here
     * change that object.
     */
    private BatterySaverModel batterySaverModel;

    private CheckBoxPreference batterySaverOnPreference;
    private Preference  resetPreference;

    private void updateModelFromPreferences() {
        batterySaverModel.setBatterySaverOn(batterySaverOnPreference.isChecked());
    }

    /**
     * ignoreChanges stays true while the checkbox is rewritten and saved, so the write does not re-enter
     * onSharedPreferenceChanged.
     */
    private void resetToDefaults() {
        ignoreChanges = true;
        batterySaverModel.resetToStandardValues();
        updatePreferencesFromModel();
        preferenceManager.saveBatterySaverPreferences();
        ignoreChanges = false;
    }

    /**
     * The model must be loaded before syncing, because updatePreferencesFromModel reads from it.
     */
    private void loadModelAndSync() {
        loadModel();
        updatePreferencesFromModel();
    }

    private void loadModel() {
        batterySaverModel = preferenceManager.batterySaverModel;
    }

    private void updatePreferencesFromModel() {
        batterySaverOnPreference.setChecked(batterySaverModel.getBatterySaverOn());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.battery_saver_preferences);

        // Looked up after the XML is added; findPreference searches only that hierarchy.
        batterySaverOnPreference = (CheckBoxPreference)findPreference("battery_saver_on_preference");

        resetPreference = findPreference("battery_saver_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // No dialog is built without a context, though the click still counts as handled.
                if (context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.resetSettings));
                    builder.setMessage(context.getString(R.string.resetSettingsHint))
                            .setCancelable(true)
                            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Reached only from the Yes button; No closes the dialog
                                    // without changing anything.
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

        // Runs last so the checkbox exists when the stored value is written into it.
        loadModelAndSync();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skips writes made during a reset and any change that arrives before preferenceManager is
        // set.
        if (preferenceManager == null || ignoreChanges)
            return;

        updateModelFromPreferences();
        preferenceManager.saveBatterySaverPreferences();
    }
}
