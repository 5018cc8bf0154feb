/*
 * Runs the Bluetooth flow end to end under Robolectric. Each test starts from HomeActivity, opens
 * ConnectActivity, searches and saves a server through ServerInfoActivity. Every result is handed
 * back with receiveResult, because the activities are built separately and Robolectric does not
 * pass results between them. The @Before stores BLUETOOTH, grants coarse location and turns the
 * shadow adapter on. The @After releases the BluetoothConnection instance and clears two
 * singletons. Background work is awaited with waitUntil, and StandInServer's waitFor checks what
 * reached the socket.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellarex.psjoy.component.GamepadButtonView;
import com.bellarex.psjoy.connection.BluetoothConnection;
import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.state.ServerInfo;
import com.bellarex.psjoy.storage.ServerStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Bluetooth chosen in the connection settings; Robolectric's Bluetooth shadows are the
 * device, and the stand-in server decodes the RFCOMM socket's byte stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class BluetoothConnectTest {

    /**
     * The address given to the shadow device; it is expected back in the server list, in the home
     * screen's connected text and from the normalized MAC form.
     */
    private static final String MAC = "0A:1B:2C:3D:4E:5F";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by the first test once the link exists, so tearDown can close its output stream; it
     * stays null in the second test.
     */
    private BluetoothSocket socket;
    /**
     * Kept so that ConnectActivity's result can be handed back to HomeActivity under the intent
     * that started it.
     */
    private Intent connectIntent;

    @Before
    public void chooseBluetooth() {
        PreferenceManager preferences = PreferenceManager.getInstance(this.app);
        preferences.connectModel.setConnectionType(ConnectionType.BLUETOOTH);
        // Saved, not only set, so the activities built later read Bluetooth from preferences;
        // openConnect then asserts that it arrives as the intent extra.
        preferences.saveConnectionPreferences();
        shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(this.adapter).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        // The names passed to ReflectionHelpers must match the private static field names exactly;
        // after a rename these calls throw and teardown fails.
        BluetoothConnection current = ReflectionHelpers.getStaticField(BluetoothConnection.class, "instance");
        if (current != null) current.release();
        // Ends the stand-in's read of the stream.
        if (this.socket != null) this.socket.getOutputStream().close();
        // Clearing both singletons makes the next test build them again from its own preferences,
        // instead of reusing this test's saved servers and connection type.
        ReflectionHelpers.setStaticField(ServerStorage.class, "storageInstance", null);
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    /** Runs the main looper until done holds; fails after the given time. */
    private static void waitUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Each round runs the main looper's posted work, so Handler messages from connection
        // threads are handled, then sleeps 50 ms to let those threads progress. A 5000 ms limit
        // therefore allows about 100 rounds.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private ConnectActivity openConnect(HomeActivity home) {
        home.findViewById(R.id.connectButton).performClick();
        // Robolectric records started activities instead of launching them, so the test takes the
        // next started intent and builds the activity itself.
        this.connectIntent = shadowOf(home).getNextStartedActivity();
        assertEquals("BLUETOOTH", this.connectIntent.getStringExtra(IntentMsg.CONNECTION_TYPE.toString()));
        return Robolectric.buildActivity(ConnectActivity.class, this.connectIntent).setup().get();
    }

    private static void search(ConnectActivity connect) {
        // Clicks fabMain and then fabSearch, then idles the looper so the search's posted work has
        // run before the caller asserts.
        connect.findViewById(R.id.fabMain).performClick();
        connect.findViewById(R.id.fabSearch).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Fills the MAC form of ServerInfoActivity and saves; returns the form. */
    private static ServerInfoActivity save(Intent form, String address) {
        ServerInfoActivity info = Robolectric.buildActivity(ServerInfoActivity.class, form).setup().get();
        // When address is null, the address field keeps whatever the activity set from its intent.
        if (address != null) ((EditText) info.findViewById(R.id.editTextAddress)).setText(address);
        info.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        return info;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and (5, 5) is in the view's own coordinates; view
        // must be non-null.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void searchListsTheDeviceSavingAndTappingConnectsAndTheGamepadSendsOverTheSocket() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ConnectActivity connect = openConnect(home);
        search(connect);
        assertTrue(this.adapter.isDiscovering());

        // The device the run makes discoverable, then the end of discovery.
        BluetoothDevice device = this.adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Desk PC");
        // ACTION_FOUND carries the named device. After ACTION_DISCOVERY_FINISHED, ConnectActivity
        // starts the next activity with the found list, which is read back as FOUND_SERVERS.
        this.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        this.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        Intent found = shadowOf(connect).getNextStartedActivity();
        ArrayList<ServerInfo> devices = found.getParcelableArrayListExtra(IntentMsg.FOUND_SERVERS.toString());
        assertEquals("Desk PC", devices.get(0).getName());

        // The found intent is also used as the form's intent. The form's result is handed to
        // ConnectActivity, whose list then shows the saved MAC.
        ServerInfoActivity form = save(found, null);
        shadowOf(connect).receiveResult(found, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        ListView list = connect.findViewById(R.id.serverListView);
        assertEquals(MAC, ((ServerInfo) list.getAdapter().getItem(0)).getAddress());

        // Tapping it connects over RFCOMM; the stand-in reads the socket's other ends.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Waits until ConnectActivity finishes after the tap. A socket for the same device is then
        // created and its shadow's ends go to StandInServer: the output sink holds what the app
        // writes and the input feeder supplies what the app reads.
        waitUntil(connect::isFinishing, 5000);
        this.socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket ends = shadowOf(this.socket);
        StandInServer server = new StandInServer();
        server.serve(ends.getOutputStreamSink(), ends.getInputStreamFeeder());
        shadowOf(home).receiveResult(this.connectIntent, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
        assertEquals("Connected to " + MAC, ((TextView) home.findViewById(R.id.connectedServerView)).getText().toString());

        // The gamepad with the standard profile: its menu button reaches the stand-in.
        home.findViewById(R.id.gamepadButton).performClick();
        Intent gamepadIntent = shadowOf(home).getNextStartedActivity();
        GamepadActivity gamepad = Robolectric.buildActivity(GamepadActivity.class, gamepadIntent).setup().get();
        ShadowLooper.idleMainLooper();
        // GamepadActivity starts ChooseProfileActivity on its own. The test clicks the row equal
        // to the standard template string and returns the chooser's result to the gamepad.
        Intent choose = shadowOf(gamepad).getNextStartedActivity();
        ChooseProfileActivity chooser = Robolectric.buildActivity(ChooseProfileActivity.class, choose).setup().get();
        ListView profiles = chooser.findViewById(R.id.profileList);
        for (int i = 0; i < profiles.getCount(); i++)
            if (profiles.getItemAtPosition(i).equals(this.app.getString(R.string.standardTemplate)))
                shadowOf(profiles).performItemClick(i);
        shadowOf(gamepad).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();
        ViewGroup root = gamepad.findViewById(R.id.gamepadRootView);
        View button = null;
        // The loop runs from the last child down and overwrites button on every match, so it ends
        // with the first GamepadButtonView in child order; touch throws if there is none.
        for (int i = root.getChildCount() - 1; i >= 0; i--)
            if (root.getChildAt(i) instanceof GamepadButtonView) button = root.getChildAt(i);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        // Each assertion fails unless waitFor reports the named line within 5000 ms.
        assertTrue(server.waitFor("button down 8", 5000));
        assertTrue(server.waitFor("button up 8", 5000));
        gamepad.finish();

        // The remote control screen over the same socket: the play state the stand-in sends back is read.
        home.findViewById(R.id.remoteControlButton).performClick();
        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Opening the screen sends the start line. Skipping the introduction sends the request
        // that the server must see before the start layout shows.
        assertTrue(server.waitFor("remote play start", 5000));
        waitUntil(() -> remote.findViewById(R.id.introductionLayout).isShown(), 5000);
        remote.findViewById(R.id.skipIntroduction).performClick();
        assertTrue(server.waitFor("request 4", 5000));
        waitUntil(() -> remote.findViewById(R.id.startRemotePlayLayout).isShown(), 5000);

        // A write that fails loses the link; a later send is taken as lost, not thrown at the caller.
        ends.getOutputStreamSink().close();
        // With the sink closed, the app's next write to the socket fails; the connection instance
        // is read through reflection, as in tearDown.
        BluetoothConnection link = ReflectionHelpers.getStaticField(BluetoothConnection.class, "instance");
        // The first send hits the failing write, and the state drops to STATE_NONE. The second
        // send runs after the link is lost, and the test passes only if it throws nothing.
        link.sendButtonDown(1);
        waitUntil(() -> link.getState() == ConnectionState.STATE_NONE, 5000);
        link.sendButtonDown(1);
    }

    @Test
    public void adapterOffPermissionRationaleAndTheMacForm() throws Exception {
        // The adapter off: the search only shows the not-activated toast.
        shadowOf(this.adapter).setEnabled(false);
        ConnectActivity connect = openConnect(Robolectric.buildActivity(HomeActivity.class).setup().get());
        search(connect);
        assertEquals(connect.getString(R.string.bluetoothNotEnabled), ShadowToast.getTextOfLatestToast());
        assertFalse(this.adapter.isDiscovering());
        shadowOf(this.adapter).setEnabled(true);

        // No location permission: it is asked for; once refused, the rationale dialog comes first.
        shadowOf(this.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Denied with no rationale flag set yet, so the permission is requested directly and
        // discovery does not start.
        search(connect);
        ShadowActivity.PermissionsRequest asked = shadowOf(connect).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        assertFalse(this.adapter.isDiscovering());
        shadowOf(connect.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // With the rationale flag set, search shows the dialog first, and its positive button
        // makes the request again.
        search(connect);
        assertEquals(connect.getString(R.string.newBluetoothPermissionHeading),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        asked = shadowOf(connect).getLastRequestedPermission();
        // Robolectric does not answer permission requests, so the result is delivered by hand with
        // the recorded request code, which lets the activity match it and start discovery.
        connect.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(this.adapter.isDiscovering());

        // The MAC form: dashes become colons and letters upper case; an IP address is refused.
        connect.findViewById(R.id.fabManually).performClick();
        Intent manual = shadowOf(connect).getNextStartedActivity();
        // An IP address is refused for Bluetooth, so the form stays open. The same manual intent
        // then builds a new form for the lower-case, dashed MAC.
        assertFalse(save(manual, "192.168.1.20").isFinishing());
        ServerInfoActivity form = save(manual, "0a-1b-2c-3d-4e-5f");
        ServerInfo saved = shadowOf(form).getResultIntent().getParcelableExtra(IntentMsg.NEW_SERVER_OBJECT.toString());
        assertEquals(MAC, saved.getAddress());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Released while a connection attempt waits: the attempt ends there and makes no link.
        ShadowBluetoothSocket waiting = shadowOf(this.adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // blockConnect holds the connect call on this socket until unblockConnect, so release runs
        // while the attempt is still waiting.
        waiting.blockConnect();
        BluetoothConnection attempt = BluetoothConnection.getInstance(new Handler(Looper.getMainLooper()), this.app);
        attempt.connect(saved);
        attempt.release();
        waiting.unblockConnect();
        // Gives the connecting thread 500 ms to return from the unblocked connect before the state
        // is read.
        Thread.sleep(500);
        assertEquals(ConnectionState.STATE_NONE, attempt.getState());
    }
}
