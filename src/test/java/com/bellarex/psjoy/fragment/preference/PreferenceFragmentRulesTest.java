/*
 * Opens SettingsActivity straight on one preference fragment, works its rows and dialogs as a user
 * would, then checks both the live preference objects and a PreferenceManager reloaded from
 * storage. reopen drops the singleton so the values it returns come from saved data. The tests
 * cover port uniqueness on the connection screen and the separate settings of the two analog
 * sticks.
 */
package com.bellarex.psjoy.fragment.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.bellarex.psjoy.SettingsActivity;
import com.bellarex.psjoy.enumeration.InputMode;
import com.bellarex.psjoy.patch.NumberPickerPreference;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.pavelsikun.seekbarpreference.SeekBarPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentRulesTest {

    @After
    public void restart() {
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    private PreferenceManager reopen() {
        restart();
        return PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Opens the settings screen straight on one fragment, as a header click does. */
    private PreferenceFragment open(Class<?> fragment) {
        // EXTRA_NO_HEADERS leaves the named fragment as the activity's only fragment, so get(0)
        // returns it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Clicks a preference's row in the screen's list, as the user does. */
    private void click(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are Preference objects, so comparing by identity with findPreference
            // finds the row for the key.
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                // The row view built by the adapter is passed as the clicked view, and its
                // position doubles as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Idling runs the click's posted work, so a dialog is showing or a toggle has been applied
        // before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for the first NumberPicker; null when there is none, so pickPort would
     * then throw.
     */
    private static NumberPicker findPicker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks a port in the picker's dialog and confirms it. */
    private void pickPort(PreferenceFragment screen, String key, int port) {
        click(screen, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findPicker(dialog.getWindow().getDecorView()).setValue(port);
        // The positive button makes the preference take the picker's value, and apply and save it
        // only if it is accepted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectionRefusesTwoEqualPortsAndKeepsTheOldOne() {
        PreferenceFragment screen = open(ConnectionFragment.class);
        NumberPickerPreference control = (NumberPickerPreference) screen.findPreference("control_port");

        // 39696 is the connection port's default (PreferenceManagerTest reads it back), so picking
        // it for the control port is refused with a toast, and the old 39697 stays in both the
        // preference and storage.
        pickPort(screen, "control_port", 39696);
        assertEquals("Every port must be different", ShadowToast.getTextOfLatestToast());
        assertEquals(39697, control.getValue());
        assertEquals(39697, reopen().connectModel.getControlPort());

        // 40000 matches no other port, so it is taken and saved.
        pickPort(screen, "control_port", 40000);
        assertEquals(40000, control.getValue());
        assertEquals(40000, reopen().connectModel.getControlPort());
    }

    @Test
    public void eachStickKeepsItsOwnSettingsAndSlowReturnNeedsAutoReturn() {
        PreferenceFragment main = open(MainAnalogStickFragment.class);
        CheckBoxPreference slowly = (CheckBoxPreference) main.findPreference("slowly_return_to_center");
        assertTrue(slowly.isEnabled());
        // Clicking turns auto-return off (it reads back false below), and slow return, which
        // depends on it, becomes disabled.
        click(main, "auto_return_preference");
        assertFalse(slowly.isEnabled());
        ((ListPreference) main.findPreference("input_mode_preference")).setValue("ACCELEROMETER");
        ((SeekBarPreference) main.findPreference("accel_sensitivity")).setCurrentValue(7);

        // Setting the values in code is enough to reach storage: the reopened manager sees
        // ACCELEROMETER and 7, while the second stick keeps TOUCH.
        PreferenceManager preferences = reopen();
        assertEquals(InputMode.ACCELEROMETER, preferences.mainAnalogStickModel.getInputMode());
        assertFalse(preferences.mainAnalogStickModel.getAutoReturnToCenter());
        assertEquals(7, preferences.mainAnalogStickModel.getAccelSensitivity());
        assertEquals(InputMode.TOUCH, preferences.secondAnalogStickModel.getInputMode());

        // Both sticks share the screen's keys; the second shows its own model, not the first's.
        PreferenceFragment second = open(SecondAnalogStickFragment.class);
        assertEquals("TOUCH", ((ListPreference) second.findPreference("input_mode_preference")).getValue());
        assertTrue(second.findPreference("slowly_return_to_center").isEnabled());
    }
}
