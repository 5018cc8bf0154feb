package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bellarex.psjoy.enumeration.ActivityResult;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void restart() {
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    @Test
    public void homeOpenedByMainActivityShowsTheServerTheConnectScreenReturns() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.understandCheckBox).performClick();
        main.findViewById(R.id.getStartedButton).performClick();
        Intent homeIntent = shadowOf(main).getNextStartedActivity();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        TextView server = home.findViewById(R.id.connectedServerView);
        assertEquals("Not connected", server.getText().toString());

        Intent connected = new Intent().putExtra(IntentMsg.SERVER_ADDRESS.toString(), "127.0.0.1");
        home.onActivityResult(ActivityResult.CONNECT_TO_SERVER.ordinal(), Activity.RESULT_OK, connected);
        assertEquals("Connected to 127.0.0.1", server.getText().toString());

        // The gamepad and remote screens finish with RESULT_OK when the connection is lost.
        home.onActivityResult(ActivityResult.GAMEPAD_RESULT.ordinal(), Activity.RESULT_OK, null);
        assertEquals("Not connected", server.getText().toString());
    }
}
