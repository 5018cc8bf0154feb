/*
 * Edits the connection settings: the connection type, auto connect and five port numbers, mirrored
 * into the connection model held by preferenceManager. onCreate builds the screen from XML and
 * looks up each entry. It also attaches listeners that refresh port summaries or show and hide the
 * WiFi category, wires a confirmed reset, and finally loads the model into the entries. On each
 * shared preference change the five ports are compared pairwise. If all differ, every entry is
 * copied into the model and saved; otherwise a toast is shown and the first picker that differs
 * from the model has revertValue(true) called on it. The model therefore keeps the last accepted
 * set of distinct ports.
 */
package com.bellarex.psjoy.fragment.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.patch.NumberPickerPreference;
import com.bellarex.psjoy.preference.ConnectionPreferenceModel;

/**
 * Fragment that allows the user to configure the connection
 */

public class ConnectionFragment extends BasePreferenceFragment {

    /**
     * Assigned from preferenceManager.connectModel by reference; saveToModel and resetToDefaults
     * change that shared object.
     */
    private ConnectionPreferenceModel connectionModel;

    /**
     * Category of WiFi-only entries that is taken off and put back on the preference screen; this
     * field keeps it reachable while it is off screen.
     */
    private PreferenceCategory wifiPreferences;
    private ListPreference connectionTypePreference;
    private CheckBoxPreference autoConnectPreference;
    private NumberPickerPreference connectionPortPreference;
    private NumberPickerPreference controlPortPreference;
    private NumberPickerPreference streamingPortPreference;
    private NumberPickerPreference broadcastPortPreference;
    private NumberPickerPreference audioPortPreference;
    private Preference resetPreference;

    /**
     * Maps a string of the enumeration to a ConnectionType, defaults to WiFi
     * @param type ConnectionType as string value
     * @return converted ConnectionType
     */
    private ConnectionType parseConnectionType(String type) {
        try {
            // valueOf needs the exact constant name: "WiFi" gives WiFi and "BLUETOOTH" gives
            // BLUETOOTH, while "bluetooth" or any unknown string falls back to WiFi.
            return ConnectionType.valueOf(type);
        }
        catch (IllegalArgumentException e) {
            return ConnectionType.WiFi;
        }
    }

    /**
     * Search for a conflicting port picker and revert back to old values
     */
    private void revertConflictingPort() {
        // Search for conflicts
        NumberPickerPreference conflictedPicker = null;
        // saveToModel runs only when the ports are distinct, so the model still holds the last
        // accepted ports and a picker that differs from it is the one just edited. The checks stop
        // at the first difference in this fixed order. For example, control 5001 against model
        // 5000 with the rest equal picks the control picker. If nothing differs, nothing is
        // reverted.
        if (connectionPortPreference.getValue () != connectionModel.getConnectionPort()) {
            conflictedPicker = connectionPortPreference;
        }
        else if (controlPortPreference.getValue() != connectionModel.getControlPort()) {
            conflictedPicker = controlPortPreference;
        }
        else if (streamingPortPreference.getValue() != connectionModel.getStreamingPort()){
            conflictedPicker = streamingPortPreference;
        }
        else if (broadcastPortPreference.getValue() != connectionModel.getBroadcastPort()) {
            conflictedPicker = broadcastPortPreference;
        }
        else if (audioPortPreference.getValue() != connectionModel.getAudioPort()) {
            conflictedPicker = audioPortPreference;
        }

        // Revert to old values
        if (conflictedPicker != null)
            conflictedPicker.revertValue (true);
    }

    /**
     * Gets the currently selected ConnectionType
     * @return Currently selected ConnectionType
     */
    private ConnectionType getSelectedConnectionType() {
        try {
            // Reads the list entry's current value rather than the model, so it reflects the
            // latest choice; unknown strings fall back to WiFi as in parseConnectionType.
            return ConnectionType.valueOf(connectionTypePreference.getValue());
        }
        catch (IllegalArgumentException e) {
            return ConnectionType.WiFi;
        }
    }

    /** Evaluates whether the selected ports are distinct
     * @return whether the selected ports are distinct
     */
    private boolean arePortsDistinct() {
        // The ten comparisons cover every pair of the five ports, so a single duplicate makes the
        // result false. For example, streaming 6000 and audio 6000 fail on streamingPort !=
        // audioPort even when the other three are unique.
        int connectionPort = connectionPortPreference.getValue();
        int controlPort = controlPortPreference.getValue();
        int streamingPort = streamingPortPreference.getValue();
        int broadcastPort = broadcastPortPreference.getValue();
        int audioPort = audioPortPreference.getValue();

        return (
                controlPort != connectionPort &&
                controlPort != broadcastPort &&
                controlPort != streamingPort &&
                controlPort != audioPort &&

                broadcastPort != streamingPort &&
                broadcastPort != audioPort &&
                broadcastPort != connectionPort &&

                streamingPort != audioPort &&
                streamingPort != connectionPort &&

                audioPort != connectionPort
        );
    }

    /**
     * Saves the selected preferences to the model
     */
    private void saveToModel() {
        // Copies all seven settings at once, so it is only called after arePortsDistinct has
        // passed; otherwise a duplicate port would reach the model.
        connectionModel.setConnectionType(getSelectedConnectionType());
        connectionModel.setAutoConnect(autoConnectPreference.isChecked());
        connectionModel.setConnectionPort(connectionPortPreference.getValue());
        connectionModel.setControlPort(controlPortPreference.getValue());
        connectionModel.setStreamingPort(streamingPortPreference.getValue());
        connectionModel.setBroadcastPort(broadcastPortPreference.getValue());
        connectionModel.setAudioPort(audioPortPreference.getValue());
    }

    /**
     * ignoreChanges blocks onSharedPreferenceChanged while the pickers are rewritten, so the port check
     * never sees a half-updated set. The WiFi category is added back every time because an earlier
     * Bluetooth choice may have removed it.
     */
    private void resetToDefaults() {
        ignoreChanges = true;
        connectionModel.resetToStandardValues();
        updatePreferencesFromModel();
        preferenceManager.saveConnectionPreferences();
        getPreferenceScreen().addPreference(wifiPreferences);
        ignoreChanges = false;
    }

    private void loadModelAndSync() {
        loadModel();
        updatePreferencesFromModel();
        // Hides the WiFi category on start when the stored type is Bluetooth; later switches are
        // handled by the connection type listener.
        removeWifiCategoryIfBluetooth();
    }

    private void loadModel() {
        connectionModel = preferenceManager.connectModel;
    }

    private void updatePreferencesFromModel() {
        // The list value is written with toString and read back with valueOf, so the two only
        // agree while toString returns the constant's name.
        connectionTypePreference.setValue(connectionModel.getConnectionType().toString());
        autoConnectPreference.setChecked(connectionModel.getAutoConnect());
        connectionPortPreference.setValue(connectionModel.getConnectionPort());
        controlPortPreference.setValue(connectionModel.getControlPort());
        streamingPortPreference.setValue(connectionModel.getStreamingPort());
        broadcastPortPreference.setValue(connectionModel.getBroadcastPort());
        audioPortPreference.setValue(connectionModel.getAudioPort());
    }

    /**
     * Removes the WiFi-Category from view if the selected connection is Bluetooth
     */
    private void removeWifiCategoryIfBluetooth() {
        // Only removes; showing the category again is left to the connection type listener and
        // resetToDefaults.
        if (connectionModel.getConnectionType() == ConnectionType.BLUETOOTH)
            getPreferenceScreen().removePreference(wifiPreferences);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.connection_preferences);

        // Looked up while the category is still on the screen, before
        // removeWifiCategoryIfBluetooth can take it off.
        wifiPreferences = (PreferenceCategory)findPreference("wifi_preferences");

        connectionTypePreference = (ListPreference)findPreference("connection_type_preference");
        connectionTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // WiFi, including any value that fails to parse, shows the category, and any other
                // type hides it. Returning true lets the list store the new value.
                if (newValue instanceof String) {
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (parseConnectionType((String) newValue) == ConnectionType.WiFi){
                        preferenceScreen.addPreference(wifiPreferences);
                    }
                    else {
                        preferenceScreen.removePreference(wifiPreferences);
                    }
                }
                return true;
            }
        });

        autoConnectPreference = (CheckBoxPreference)findPreference("auto_connect_preference");

        connectionPortPreference = (NumberPickerPreference)findPreference("connection_port");
        connectionPortPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Shows the newly chosen port after the summary text the preference starts with.
                if (newValue instanceof Integer) {
                    String summary = getString(R.string.pref_port_summary);
                    connectionPortPreference.setSummary(summary.concat(Integer.toString((Integer) newValue)));
                }
                return true;
            }
        });

        controlPortPreference = (NumberPickerPreference)findPreference("connection_port");
        controlPortPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Integer) {
                    String summary = getString(R.string.pref_port_summary);
                    connectionPortPreference.setSummary(summary.concat(Integer.toString((Integer) newValue)));
                }
                return true;
            }
        });

        // Looks up the control port picker under its own key and gives it a listener that updates
        // its own summary.
        controlPortPreference = (NumberPickerPreference)findPreference("control_port");
        controlPortPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Integer) {
                    String summary = getString(R.string.pref_port_summary);
                    controlPortPreference.setSummary(summary.concat(Integer.toString((Integer) newValue)));
                }
                return true;
            }
        });

        streamingPortPreference = (NumberPickerPreference)findPreference("streaming_port");
        streamingPortPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Integer) {
                    String summary = getString(R.string.pref_port_summary);
                    streamingPortPreference.setSummary(summary.concat(Integer.toString((Integer)newValue)));
                }
                return true;
            }
        });

        broadcastPortPreference = (NumberPickerPreference)findPreference("broadcast_port");
        broadcastPortPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Integer) {
                    String summary = getString(R.string.pref_port_summary);
                    broadcastPortPreference.setSummary(summary.concat(Integer.toString((Integer)newValue)));
                }
                return true;
            }
        });

        audioPortPreference = (NumberPickerPreference)findPreference("audio_port");
        audioPortPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Integer) {
                    String summary = getString(R.string.pref_port_summary);
                    audioPortPreference.setSummary(summary.concat(Integer.toString((Integer)newValue)));
                }
                return true;
            }
        });

        resetPreference = findPreference("connection_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // No dialog is built without a context; returning true still marks the click as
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
                                    // The reset runs only from Yes, which also restores the WiFi
                                    // category; No merely cancels.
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

        // Runs last, after every entry has been looked up, since syncing writes into all of them
        // and may remove the WiFi category.
        loadModelAndSync();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Returns early during a reset and before preferenceManager is set, so nothing is
        // validated or saved then.
        if (preferenceManager == null || ignoreChanges)
            return;

        // The new value is already stored when this runs, so a clashing port is undone by
        // reverting the picker rather than by refusing the change.
        if (arePortsDistinct()) {
            saveToModel();
            preferenceManager.saveConnectionPreferences();
        }
        else if (context != null) {
            Toast.makeText(context, R.string.portsMustBeDifferent, Toast.LENGTH_SHORT).show();
            revertConflictingPort();
        }
    }
}
