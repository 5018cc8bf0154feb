/*
 * Walks Home, reached through MainActivity's first-launch path, across every button, checking
 * which screen each one starts and the connected-server text. A connect result of RESULT_OK with
 * an address marks Home connected and unlocks the gamepad and remote buttons. A cancelled connect
 * result makes Home show the ConnectionManager's state, which the test sets by reflection, and a
 * RESULT_OK coming back from a remote screen marks the connection lost.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void restart() {
        // Clears the PreferenceManager singleton so the next test starts with a new one and a
        // first launch again.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    private Intent click(HomeActivity home, int buttonId) {
        home.findViewById(buttonId).performClick();
        // Null when the click started no activity.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void homeOpenedByMainActivityReachesEveryScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // On a first launch the box must be checked before Get started opens Home.
        main.findViewById(R.id.understandCheckBox).performClick();
        main.findViewById(R.id.getStartedButton).performClick();
        Intent homeIntent = shadowOf(main).getNextStartedActivity();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        TextView server = home.findViewById(R.id.connectedServerView);
        assertEquals("Not connected", server.getText().toString());
        assertEquals(SettingsActivity.class.getName(), click(home, R.id.settingsButton).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), click(home, R.id.helpButton).getComponent().getClassName());

        // Gamepad, remote play and remote control need a connection first.
        assertNull(click(home, R.id.gamepadButton));
        assertEquals(home.getString(R.string.homeConnectFirst), ShadowToast.getTextOfLatestToast());
        assertNull(click(home, R.id.remoteControlButton));

        Intent connect = click(home, R.id.connectButton);
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        // RESULT_OK carrying the address is what connects Home; the text follows it at once.
        shadowOf(home).receiveResult(connect, Activity.RESULT_OK,
                new Intent().putExtra(IntentMsg.SERVER_ADDRESS.toString(), "127.0.0.1"));
        assertEquals("Connected to 127.0.0.1", server.getText().toString());
        assertEquals(GamepadActivity.class.getName(), click(home, R.id.gamepadButton).getComponent().getClassName());
        Intent control = click(home, R.id.remoteControlButton);
        assertEquals(RemoteControlActivity.class.getName(), control.getComponent().getClassName());
        // The remote control screen is given the connection type as an extra.
        assertEquals("WiFi", control.getStringExtra(IntentMsg.CONNECTION_TYPE.toString()));
        Intent remote = click(home, R.id.remotePlayButton);
        assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());

        // Back from the connect screen without a result: Home shows the connection as it is.
        ConnectionManager connection = ConnectionManager.getInstance(null, home);
        ReflectionHelpers.setField(connection, "state", ConnectionState.STATE_CONNECTED);
        // A cancelled connect result with no intent makes Home show whatever state the
        // ConnectionManager holds.
        shadowOf(home).receiveResult(click(home, R.id.connectButton), Activity.RESULT_CANCELED, null);
        assertEquals("Connected to 127.0.0.1", server.getText().toString());
        ReflectionHelpers.setField(connection, "state", ConnectionState.STATE_NONE);
        shadowOf(home).receiveResult(click(home, R.id.connectButton), Activity.RESULT_CANCELED, null);
        assertEquals("Not connected", server.getText().toString());
        // Connects again through the first connect intent, so the next step starts from a
        // connected Home.
        shadowOf(home).receiveResult(connect, Activity.RESULT_OK,
                new Intent().putExtra(IntentMsg.SERVER_ADDRESS.toString(), "127.0.0.1"));

        // The gamepad and remote screens finish with RESULT_OK when the connection is lost.
        shadowOf(home).receiveResult(remote, Activity.RESULT_OK, null);
        assertEquals("Not connected", server.getText().toString());
    }
}
