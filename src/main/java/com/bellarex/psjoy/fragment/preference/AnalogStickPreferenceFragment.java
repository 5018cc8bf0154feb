/*
 * Binds the analog stick settings screen to an AnalogStickPreferenceModel and copies values both
 * ways between the model and the preference widgets. onCreate inflates the preference XML, looks
 * up each widget by key, wires the reset dialog and then calls initPreferences. initPreferences
 * has the subclass load the model and then pushes it into the widgets with updateViews.
 * saveToModel goes the other way and reads the widgets back into the model. Subclasses supply
 * loadModel and resetModel. This class declares the change listener interface without implementing
 * it, so subclasses must also supply onSharedPreferenceChanged.
 */
package com.bellarex.psjoy.fragment.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.enumeration.InputMode;
import com.bellarex.psjoy.preference.AnalogStickPreferenceModel;
import com.pavelsikun.seekbarpreference.SeekBarPreference;

public abstract class AnalogStickPreferenceFragment extends BasePreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Shared by both copy directions. It must be non-null once loadModel returns, because
     * updateViews dereferences it straight after in initPreferences.
     */
    AnalogStickPreferenceModel model;

    // input mode
    private ListPreference inputModePreference;

    // auto return to center
    private CheckBoxPreference autoReturnPreference;

    // vibration
    private CheckBoxPreference vibrationPreference;

    // process touch x
    private CheckBoxPreference processTouchXPreference;

    // process touch y
    private CheckBoxPreference processTouchYPreference;

    // slowly return to center
    private CheckBoxPreference slowlyReturnPreference;

    // process accelerometer x
    private CheckBoxPreference processAccelXPreference;

    // process accelerometer y
    private CheckBoxPreference processAccelYPreference;

    // accel sensitivity
    private SeekBarPreference accelSensitivityPreference;

    // accel threshold
    private SeekBarPreference accelThresholdPreference;

    // low pass filter
    private SeekBarPreference accelLowPassPreference;

    // reset settings
    private Preference resetPreference;

    /**
     * Turns the list's stored string into an InputMode by constant name. A string that matches no
     * constant makes valueOf throw, and the mode then falls back to TOUCH.
     */
    private InputMode readInputMode() {
        try {
            return InputMode.valueOf(inputModePreference.getValue());
        } catch (IllegalArgumentException e) {
            return InputMode.TOUCH;
        }
    }

    /**
     * Order matters: the model has to be loaded before updateViews reads it into the widgets.
     */
    private void initPreferences() {
        loadModel();
        updateViews();
    }

    protected void saveToModel() {
        model.setInputMode(readInputMode());
        model.setAutoReturnToCenter(autoReturnPreference.isChecked());
        model.setVibration(vibrationPreference.isChecked());
        // No widget controls axis inversion, so every save sets both axes back to not inverted,
        // whatever the model held before.
        model.setXAxisInverted(false);
        model.setYAxisInverted(false);
        model.setProcessTouchX(processTouchXPreference.isChecked());
        model.setProcessTouchY(processTouchYPreference.isChecked());
        model.setSlowlyReturnToCenter(slowlyReturnPreference.isChecked());
        model.setProcessAccelX(processAccelXPreference.isChecked());
        model.setProcessAccelY(processAccelYPreference.isChecked());
        model.setAccelSensitivity(accelSensitivityPreference.getCurrentValue());
        model.setAccelThresholdValue(accelThresholdPreference.getCurrentValue());
        model.setAccelLowPassValue(accelLowPassPreference.getCurrentValue());
    }

    protected abstract void resetModel();

    protected abstract void loadModel();

    /**
     * Mirrors saveToModel in the opposite direction. The widgets only show a change to the model
     * once this runs.
     */
    protected void updateViews() {
        inputModePreference.setValue(model.getInputMode().toString());
        autoReturnPreference.setChecked(model.getAutoReturnToCenter());
        vibrationPreference.setChecked(model.getVibration());
        processTouchXPreference.setChecked(model.isProcessTouchX());
        processTouchYPreference.setChecked(model.isProcessTouchY());
        slowlyReturnPreference.setChecked(model.getSlowlyReturnToCenter());
        processAccelXPreference.setChecked(model.isProcessAccelX());
        processAccelYPreference.setChecked(model.isProcessAccelY());
        accelSensitivityPreference.setCurrentValue(model.getAccelSensitivity());
        // The seek bar takes an int, so the cast drops any fractional part of the model's
        // threshold; 2.7 would show as 2.
        accelThresholdPreference.setCurrentValue((int) model.getAccelThresholdValue());
        accelLowPassPreference.setCurrentValue(model.getAccelLowPassValue());
    }

    /**
     * Each call to setEnabled that changes the state notifies a change, so switching each seek bar
     * off and straight back on makes its row redraw with the current value. All three end up
     * enabled, whatever their earlier state.
     */
    protected void refreshSeekBars() {
        accelSensitivityPreference.setEnabled(false);
        accelSensitivityPreference.setEnabled(true);
        accelThresholdPreference.setEnabled(false);
        accelThresholdPreference.setEnabled(true);
        accelLowPassPreference.setEnabled(false);
        accelLowPassPreference.setEnabled(true);
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first, because the base class sets up preferenceManager here from the attached
        // context.
        super.onCreate(savedInstanceState);

        // Inflating the XML has to come before the lookups below. findPreference returns null for
        // any key that the XML does not define.
        addPreferencesFromResource(R.xml.analog_stick_preferences);

        // input mode preference
        inputModePreference = (ListPreference) findPreference("input_mode_preference");

        // auto return preference
        autoReturnPreference = (CheckBoxPreference) findPreference("auto_return_preference");

        // vibration preference
        vibrationPreference = (CheckBoxPreference) findPreference("vibration");

        // process touch x preference
        processTouchXPreference = (CheckBoxPreference) findPreference("process_touch_x");

        // process touch y preference
        processTouchYPreference = (CheckBoxPreference) findPreference("process_touch_y");

        // slowlyReturnPreference preference
        slowlyReturnPreference = (CheckBoxPreference) findPreference("slowly_return_to_center");

        // process accel x preference
        processAccelXPreference = (CheckBoxPreference) findPreference("process_accel_x");

        // process accel y preference
        processAccelYPreference = (CheckBoxPreference) findPreference("process_accel_y");

        // accel sensitivity
        accelSensitivityPreference = (SeekBarPreference) findPreference("accel_sensitivity");

        // accel threshold
        accelThresholdPreference = (SeekBarPreference) findPreference("accel_threshold");

        // low pass filter
        accelLowPassPreference = (SeekBarPreference) findPreference("accel_low_pass");

        // reset settings
        resetPreference = findPreference("analog_preferences_reset");
        // Asks for confirmation before resetting. Only the positive button calls resetModel.
        resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // context is only set in onAttach. Without an attached context the click is
                // consumed and no dialog is shown.
                if(context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.resetSettings));
                    builder.setMessage(context.getString(R.string.resetSettingsHint))
                            .setCancelable(true)
                            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is dismissed first, then the subclass resets the
                                    // model, then a toast confirms the reset.
                                    dialog.cancel();
                                    resetModel();
                                    Toast.makeText(context, R.string.successfullyReset, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                // Returning true marks the click as handled in both cases.
                return true;
            }
        });

        // Runs last because updateViews touches every widget field assigned above.
        initPreferences();
    }
}
