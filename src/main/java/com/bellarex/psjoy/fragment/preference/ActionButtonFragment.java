/*
 * Lets the user edit three action button settings as checkboxes: vibrate on press, vibrate on
 * release and touch optimization. They are mirrored into a model held by preferenceManager.
 * onCreate builds the screen from XML, looks up the checkboxes by key, wires the reset entry to a
 * confirmation dialog, and then copies the model's values onto the checkboxes. After that, each
 * shared preference change copies all three checkbox states back into the model and saves it,
 * unless ignoreChanges is raised. Every helper uses the model field and the checkbox fields, so
 * onCreate must have run before any of them is called.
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
import com.bellarex.psjoy.preference.ActionButtonModel;

/**
 * Fragment that allows the user to configure the action button
 */

public class ActionButtonFragment extends BasePreferenceFragment {

    /**
     * Assigned from preferenceManager.actionButtonModel by reference, so the setters called here
     * change that same object.
     */
    private ActionButtonModel actionButtonModel;

    private CheckBoxPreference vibrateOnDownPreference;
    private CheckBoxPreference vibrateOnUpPreference;
    private CheckBoxPreference touchOptimizationPreference;
    private Preference resetPreference;

    /**
     * Copies all three checkboxes, not only the one whose key changed, so the model always matches
     * the whole screen after a change.
     */
    private void updateModelFromPreferences() {
        actionButtonModel.setVibrateOnDown(vibrateOnDownPreference.isChecked());
        actionButtonModel.setVibrateOnUp(vibrateOnUpPreference.isChecked());
        actionButtonModel.setTouchOptimization(touchOptimizationPreference.isChecked());
    }

    /**
     * ignoreChanges is raised first so the setChecked writes below are ignored by
     * onSharedPreferenceChanged, and it is lowered only after the defaults are saved.
     */
    private void resetToDefaults() {
        ignoreChanges = true;
        actionButtonModel.resetToStandardValues();
        updatePreferencesFromModel();
        preferenceManager.saveActionButtonPreferences();
        ignoreChanges = false;
    }

    /**
     * Needs the checkbox fields from onCreate, because updatePreferencesFromModel calls setChecked
     * on each of them.
     */
    private void loadModelAndSync() {
        loadModel();
        updatePreferencesFromModel();
    }

    private void loadModel() {
        actionButtonModel = preferenceManager.actionButtonModel;
    }

    private void updatePreferencesFromModel() {
        vibrateOnDownPreference.setChecked(actionButtonModel.getVibrateOnDown());
        vibrateOnUpPreference.setChecked(actionButtonModel.getVibrateOnUp());
        touchOptimizationPreference.setChecked(actionButtonModel.getTouchOptimization());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML has to be added first, since the findPreference calls below search only the
        // hierarchy added here.
        addPreferencesFromResource(R.xml.action_button_preferences);

        vibrateOnDownPreference = (CheckBoxPreference)findPreference("vibrate_on_down_preference");
        vibrateOnUpPreference = (CheckBoxPreference)findPreference("vibrate_on_up_preference");
        touchOptimizationPreference = (CheckBoxPreference)findPreference("touch_optimization_preference");

        resetPreference = findPreference("action_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With no context no dialog is built, but returning true still marks the click as
                // handled.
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
                                    // dialog and leaves the model and checkboxes untouched.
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

        // Runs last, once every checkbox has been looked up, so the stored values appear when the
        // screen first shows.
        loadModelAndSync();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignores changes made during a reset, when ignoreChanges is true, and changes that arrive before
        // preferenceManager is set.
        if (preferenceManager == null || ignoreChanges)
            return;

        // Whatever key changed, the whole action button model is refreshed and saved.
        updateModelFromPreferences();
        preferenceManager.saveActionButtonPreferences();
    }
}
