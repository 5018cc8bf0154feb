package com.bellarex.psjoy.fragment.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.enumeration.OrientationType;
import com.bellarex.psjoy.preference.OrientationPreferenceModel;

/**
 * Settings screen for the orientation type. User edits are copied from the view into the model,
 * and a reset is copied from the model into the view.
 */
public class OrientationFragment extends BasePreferenceFragment {
    /*
     Preference views
    */
    private ListPreference orientationTypePreference;
    private Preference resetPreference;

    /*
     The actual orientation model
    */
    private OrientationPreferenceModel orientationModel;

    /*
     Returns the selected orientation type.
    */
    private OrientationType readOrientationType() {
        try {
            // The list entry values must be OrientationType constant names, because
            // showOrientationType writes them with toString(). An unknown name makes valueOf
            // throw, and the fallback is STANDARD_LANDSCAPE.
            return OrientationType.valueOf(orientationTypePreference.getValue());
        } catch (IllegalArgumentException e) {
            return OrientationType.STANDARD_LANDSCAPE;
        }
    }

    /*
     Applies the currently selected orientation type to the model.
    */
    private void applyOrientationType() {
        orientationModel.setOrientationType(readOrientationType());
    }

    /*
     Resets the orientation preferences to their default values:
     The views are updated accrodingly.
    */
    private void resetOrientationPreferences() {
        // setValue below persists to the shared preferences and can fire
        // onSharedPreferenceChanged. While ignoreChanges is true that callback does nothing, so the view
        // is not copied back over the freshly reset model.
        ignoreChanges = true;

        orientationModel.resetToStandardValues();

        showOrientationType();

        // Saved explicitly because the change callback is suppressed during the reset.
        preferenceManager.saveOrientationPreferences();

        // Must be cleared again, or later user edits would never reach the model.
        ignoreChanges = false;
    }

    /*
     Loads and shows the current orientation preferences.
    */
    private void syncPreferenceViews() {
        loadOrientationModel();
        showOrientationType();
    }

    /*
     Loads the actual model.
    */
    private void loadOrientationModel() {
        // Holds the manager's own model instance, so setters here change exactly what
        // saveOrientationPreferences stores.
        orientationModel = preferenceManager.orientationModel;
    }


    /*
     Shows the orientation type model value in the views.
    */
    private void showOrientationType() {
        orientationTypePreference.setValue(orientationModel.getOrientationType().toString());
    }

    /*
     Initialises the fragment:
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add settings from xml
        addPreferencesFromResource(R.xml.orientation_preferences);

        // Get views
        orientationTypePreference = (ListPreference) findPreference("orientation_type_preference");
        resetPreference = findPreference("orientation_preferences_reset");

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
                                    resetOrientationPreferences();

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

        // Must run after the views are looked up, since showOrientationType dereferences
        // orientationTypePreference.
        syncPreferenceViews();
    }

    /*
     Gets called if a preference is changed.
    */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skipped when no manager is set, or while a reset is rewriting the views.
        if (preferenceManager != null && !ignoreChanges) {
            applyOrientationType();
            preferenceManager.saveOrientationPreferences();
        }
    }
}
