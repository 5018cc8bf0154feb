/*
 * Drives SettingsActivity as a user would: it opens the third header's OrientationFragment, picks
 * the second choice of that screen's first preference, then drops the PreferenceManager singleton
 * so a fresh instance has to read the orientation back from storage. restart() runs after every
 * test and is also called mid-test, so no in-memory manager carries over.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.bellarex.psjoy.enumeration.OrientationType;
import com.bellarex.psjoy.fragment.preference.OrientationFragment;
import com.bellarex.psjoy.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void restart() {
        // Clearing the static field makes the next getInstance build a new PreferenceManager that
        // loads from storage instead of returning the one changed in memory.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    @Test
    public void aHeaderOpensItsScreenWhoseChangeIsSavedAcrossARestart() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(settings.getSupportActionBar());
        ListView headers = settings.getListView();
        assertEquals(14, headers.getAdapter().getCount());

        shadowOf(headers).performItemClick(2);
        // The header click posts the fragment transaction to the main looper, so without idling it
        // getFragments() would still be empty.
        ShadowLooper.idleMainLooper();
        // Index 0 is the fragment the header click added, the only one attached.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof OrientationFragment);

        ListView list = fragment.getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // The row click shows the list preference's choice dialog, which is then the latest
        // dialog; its list rows are the selectable values.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices.getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();

        // Calling restart() here and not only through @After is what makes the assertion check
        // saved data rather than the live model.
        restart();
        assertEquals(OrientationType.REVERSE_LANDSCAPE, PreferenceManager
                .getInstance(RuntimeEnvironment.getApplication()).orientationModel.getOrientationType());
    }
}
