/*
 * Checks MainActivity's two launch paths. A first launch shows the licence screen and opens Home
 * only once the box is checked and a network is active; later launches show the logo and open Home
 * after two seconds or on a tap. Whether a launch is the first comes from the PreferenceManager
 * singleton, so @After clears it, and the later-launch test turns the flag off before building the
 * activity.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bellarex.psjoy.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Drops the preferences singleton, as a restart of the app does. */
    @After
    public void restart() {
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    private static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever the activity posted to the main looper during setup.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static String messageOfLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the text from the platform's message view, then dismisses the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void firstLaunchShowsTheLicenceAndOpensHomeOnceItIsAccepted() {
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.privacyView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.standardView).getVisibility());

        TextView licences = main.findViewById(R.id.licencesTextView);
        ClickableSpan[] links = ((Spanned) licences.getText()).getSpans(0, licences.length(), ClickableSpan.class);
        // The first clickable span in the licences text opens a dialog holding the licence.
        links[0].onClick(licences);
        assertTrue(messageOfLatestDialog().startsWith("END USER LICENCE AGREEMENT\n\n1. This app"));

        View getStarted = main.findViewById(R.id.getStartedButton);
        View checkBoxWrapper = main.findViewById(R.id.understandCheckBoxWrapper);
        assertNull(checkBoxWrapper.getBackground());
        // Without the box checked, Get started only outlines the box's wrapper with the highlight
        // border and shows a toast.
        getStarted.performClick();
        assertEquals(R.drawable.highlight_border_background,
                shadowOf(checkBoxWrapper.getBackground()).getCreatedFromResId());
        assertEquals(main.getString(R.string.acceptRequirement), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.understandCheckBox).performClick();
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Kept so the network can be given back after the no-network check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, Get started shows a dialog and starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        getStarted.performClick();
        assertEquals(main.getString(R.string.noInternetConnectionText), messageOfLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        getStarted.performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Home replaces this screen, and the first-launch flag is cleared so later launches take
        // the logo path.
        assertTrue(main.isFinishing());
        assertFalse(PreferenceManager.getInstance(main).applicationInfoModel.getWasOpenedForTheFirstTime());
    }

    @Test
    public void laterLaunchesGoFromTheLogoToHomeAfterTwoSecondsOrATap() {
        // Marks the first launch done, so MainActivity shows the logo instead of the licence.
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).disableOpenedForTheFirstTime();
        // Frames of the fade-in no longer move the clock on, so only idleFor counts the delay.
        ShadowChoreographer.setPaused(true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first frame lays the screen out, which starts the 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(View.VISIBLE, main.findViewById(R.id.standardView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.privacyView).getVisibility());
        // After 1920 ms in all, at most 1920 ms have passed since the delay began, so nothing has
        // started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Another 200 ms takes the delay past 2 s, and Home opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The flag is still off, since the singleton is cleared only after the test, so this
        // launch also shows the logo.
        MainActivity tapped = launch();
        long now = SystemClock.uptimeMillis();
        // A touch anywhere on the window opens Home at once, without waiting for the delay.
        tapped.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tapped.isFinishing());
    }
}
