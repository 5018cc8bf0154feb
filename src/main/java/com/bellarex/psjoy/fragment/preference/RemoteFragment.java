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
import com.bellarex.psjoy.enumeration.AudioMode;
import com.bellarex.psjoy.enumeration.RemoteStreamQuality;
import com.bellarex.psjoy.preference.RemotePreferenceModel;

/**
 * Settings screen for remote streaming: quality, warnings, frame dropping, button auto-hide,
 * trigger buttons and audio mode.
 */
public class RemoteFragment extends BasePreferenceFragment {
    /*
     Preference views:
    */
    private ListPreference remoteQualityPreference;
    private CheckBoxPreference streamWarningsPreference;
    private CheckBoxPreference frameDropPreference;
    private CheckBoxPreference autoHideButtonPreference;
    private CheckBoxPreference showTriggerButtonPreference;
    private ListPreference audioSourceModePreference;
    private Preference resetPreference;

    /*
     The actual RemotePreferenceModel containing all the settings.
    */
    private RemotePreferenceModel remoteModel;

    /*
     Returns the selected stream quality.
    */
    private RemoteStreamQuality readStreamQuality() {
        try {
            // Entry values must be RemoteStreamQuality constant names, because updateRemoteViews
            // writes them with toString(). An unknown name makes valueOf throw, and the fallback
            // is MEDIUM.
            return RemoteStreamQuality.valueOf(remoteQualityPreference.getValue());
        } catch (IllegalArgumentException e) {
            return RemoteStreamQuality.MEDIUM;
        }
    }

    /*
     Applies the currently selected values to the model.
    */
    private void applyRemoteSettings() {
        // All six values are copied on every change, not just the key that fired, so the model
        // always equals the full view state.
        remoteModel.setRemoteStreamQuality(readStreamQuality());
        remoteModel.setShowWarnings(streamWarningsPreference.isChecked());
        remoteModel.setDoNotDropFrames(frameDropPreference.isChecked());
        remoteModel.setAutoHideButtons(autoHideButtonPreference.isChecked());
        remoteModel.setShowTriggerButtons(showTriggerButtonPreference.isChecked());
        remoteModel.setAudioMode(readAudioMode());
    }

    /*
     Returns the selected audio mode.
    */
    private AudioMode readAudioMode() {
        try {
            // Entry values must be AudioMode constant names, as written by updateRemoteViews. An
            // unknown name falls back to AUTO.
            return AudioMode.valueOf(audioSourceModePreference.getValue());
        } catch (IllegalArgumentException e) {
            return AudioMode.AUTO;
        }
    }

    /*
     Resets the remote preferences to their default values:
     The views are updated accrodingly.
    */
    private void resetRemoteToDefaults() {
        // updateRemoteViews sets six views, and each set can persist and fire
        // onSharedPreferenceChanged. Without ignoreChanges, the first callback would copy five still-old
        // views into the model and undo most of the reset.
        ignoreChanges = true;

        remoteModel.resetToStandardValues();

        updateRemoteViews();

        // Saved explicitly, since the change callback is suppressed while ignoreChanges is true.
        preferenceManager.saveRemotePreferences();

        // Must be cleared again, or later user edits would never be applied.
        ignoreChanges = false;
    }

    /*
     Loads and shows the current RemotePreferenceModel settings
    */
    private void initRemoteViews() {
        loadRemoteModel();
        updateRemoteViews();
    }

    /*
     Loads the actual RemotePreferenceModel.
    */
    private void loadRemoteModel() {
        // Keeps the manager's own instance, so setters here change what saveRemotePreferences
        // stores.
        remoteModel = preferenceManager.remotePreferenceModel;
    }

    /*
     Sets the preference views according to the model values.
    */
    private void updateRemoteViews() {
        remoteQualityPreference.setValue(remoteModel.getRemoteStreamQuality().toString());
        streamWarningsPreference.setChecked(remoteModel.getShowWarnings());
        frameDropPreference.setChecked(remoteModel.getDoNotDropFrames());
        autoHideButtonPreference.setChecked(remoteModel.getAutoHideButtons());
        showTriggerButtonPreference.setChecked(remoteModel.getShowTriggerButtons());
        audioSourceModePreference.setValue(remoteModel.getAudioMode().toString());
    }

    /*
     Initialises the fragment:
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add settings from xml
        addPreferencesFromResource(R.xml.remote_preferences);

        // Get views
        remoteQualityPreference = (ListPreference) findPreference("remote_quality_preference");
        streamWarningsPreference = (CheckBoxPreference) findPreference("stream_warnings_preference");
        frameDropPreference = (CheckBoxPreference) findPreference("frame_drop_preference");
        autoHideButtonPreference = (CheckBoxPreference) findPreference("auto_hide_button_preference");
        showTriggerButtonPreference = (CheckBoxPreference) findPreference("show_trigger_button_preference");
        audioSourceModePreference = (ListPreference) findPreference("audio_source_mode_preference");
        resetPreference = findPreference("remote_preferences_reset");

        // Add reset logic to reset preference
        resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Without a context no dialog is shown, but the click is still reported as
                // handled.
                if (context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(context.getString(R.string.resetSettings));
                    builder.setMessage(context.getString(R.string.resetSettingsHint)).setCancelable(true).setPositiveButton(context.getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    resetRemoteToDefaults();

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

        // Must follow the lookups above, since updateRemoteViews uses every preference field.
        initRemoteViews();
    }

    /*
     Gets called if a preference is changed.
    */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skipped when no manager is set, or while a reset is rewriting the views.
        if (preferenceManager != null && !ignoreChanges) {
            applyRemoteSettings();
            preferenceManager.saveRemotePreferences();
        }
    }
}
