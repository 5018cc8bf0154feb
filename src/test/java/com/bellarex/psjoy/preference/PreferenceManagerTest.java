/*
 * Round-trips settings through PreferenceManager: a model is changed, its save method is called,
 * the singleton is dropped, and a new instance must read the values back. It covers connection and
 * stick settings, the first-open flag, the profile name list with each profile's entries, and
 * stored "null" strings.
 */
package com.bellarex.psjoy.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.GamepadComponentType;
import com.bellarex.psjoy.state.ProfileEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {

    /**
     * Robolectric gives each test a fresh application, so preferences start empty and defaults
     * such as 39696 hold at the start.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Drops the singleton so the next getInstance reads the file anew, as after a restart. */
    @After
    public void restart() {
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    private PreferenceManager reopen() {
        restart();
        return PreferenceManager.getInstance(context);
    }

    @Test
    public void savedSettingsAreReadBackByANewInstance() {
        PreferenceManager preferences = PreferenceManager.getInstance(context);
        assertEquals(39696, preferences.connectModel.getConnectionPort());
        assertTrue(preferences.applicationInfoModel.getWasOpenedForTheFirstTime());

        preferences.connectModel.setConnectionType(ConnectionType.BLUETOOTH);
        preferences.connectModel.setControlPort(40001);
        // Setters change only the in-memory model; each group is saved after its own changes.
        preferences.saveConnectionPreferences();
        preferences.mainAnalogStickModel.setAccelThresholdValue(4.5f);
        preferences.saveMainAnalogStickPreferences();
        // Saves on its own, with no separate save call, as the reopened instance shows.
        preferences.disableOpenedForTheFirstTime();

        PreferenceManager again = reopen();
        assertEquals(ConnectionType.BLUETOOTH, again.connectModel.getConnectionType());
        assertEquals(40001, again.connectModel.getControlPort());
        assertEquals(4.5f, again.mainAnalogStickModel.getAccelThresholdValue(), 0f);
        // Saving the main stick leaves the second stick at its 2f default.
        assertEquals(2f, again.secondAnalogStickModel.getAccelThresholdValue(), 0f);
        assertFalse(again.applicationInfoModel.getWasOpenedForTheFirstTime());
    }

    @Test
    public void profilesAreCreatedListedAndDeletedWithTheirEntries() {
        PreferenceManager preferences = PreferenceManager.getInstance(context);
        preferences.createProfile("racing");
        // The duplicate name is ignored: "racing" appears only once in the list below.
        preferences.createProfile("racing");
        preferences.createProfile("fighting");
        List<ProfileEntry> entries = Arrays.asList(
                new ProfileEntry(GamepadComponentType.PS_BUTTON, 10, 20, 30, 40));
        // The second number given to the entry is its Y, read back as 20 below.
        preferences.saveProfilePreferences("racing", entries);

        PreferenceManager again = reopen();
        // Names keep the order in which they were created.
        assertEquals(Arrays.asList("racing", "fighting"), again.profileNameModel.getProfileNameList());
        ProfileEntry entry = again.loadProfilePreferences("racing").get(0);
        assertEquals(GamepadComponentType.PS_BUTTON, entry.getComponentType());
        assertEquals(20, entry.getY());

        // Deleting removes both the name and its saved entries.
        again.deleteProfile("racing");
        PreferenceManager third = reopen();
        assertEquals(Arrays.asList("fighting"), third.profileNameModel.getProfileNameList());
        assertTrue(third.loadProfilePreferences("racing").isEmpty());
    }

    @Test
    public void absentOrNullListsReadAsEmpty() {
        // Writes the literal string "null" under the name-list key and under a profile named
        // "nothing" in the file PreferenceManager reads; commit writes at once, before reopen.
        context.getSharedPreferences("PSJOY_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("PROFILE_NAMES", "null").putString("nothing", "null").commit();
        PreferenceManager preferences = reopen();
        assertTrue(preferences.profileNameModel.getProfileNameList().isEmpty());
        assertTrue(preferences.loadProfilePreferences("nothing").isEmpty());
        // "absent" has no key at all, and also reads back as empty.
        assertTrue(preferences.loadProfilePreferences("absent").isEmpty());
        // Creating a profile after a "null" list starts a new list of one name.
        preferences.createProfile("after null");
        assertEquals(1, reopen().profileNameModel.getProfileNameList().size());
    }
}
