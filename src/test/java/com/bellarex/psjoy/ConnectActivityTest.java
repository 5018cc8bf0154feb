/*
 * Drives the WiFi connect screen end to end under Robolectric, against a StandInServer running in
 * the same JVM. The helpers build activities, run the main looper and pass activity results back
 * by hand with receiveResult. This is needed because a started activity's result does not reach
 * its caller on its own here. Each test starts the server with the options it needs. tearDown
 * closes every ConnectionManager the tests made, stops the server and clears the ServerStorage and
 * PreferenceManager singletons, so the next test begins with new instances.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.state.ServerInfo;
import com.bellarex.psjoy.storage.ServerStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The connect screen with the stand-in server in the test JVM (its own network namespace, so the
 * search broadcast finds it at 127.0.0.1 on the default ports).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    /**
     * Null while no server runs. The first test stops it and sets it to null itself, so tearDown
     * does not stop it a second time.
     */
    private StandInServer server;
    /**
     * Managers moved out of the static instance slot so that a second one could be created.
     * Clearing the slot does not close them, so tearDown disconnects each one.
     */
    private final ArrayList<ConnectionManager> connections = new ArrayList<>();

    @After
    public void tearDown() throws InterruptedException {
        // Connections are closed before the server stops. The singletons are cleared last, so the
        // next test's getInstance calls build new ones.
        for (ConnectionManager c : this.connections) c.disconnect();
        // Read by reflection because a test may have replaced or cleared the slot. It is null when
        // no manager was made.
        ConnectionManager current = ReflectionHelpers.getStaticField(ConnectionManager.class, "instance");
        if (current != null) current.release();
        if (this.server != null) this.server.stop();
        ReflectionHelpers.setStaticField(ServerStorage.class, "storageInstance", null);
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    /**
     * Any running server is stopped first, so two never run at once when a test restarts it with
     * other options.
     */
    private void startServer(String... options) throws Exception {
        if (this.server != null) this.server.stop();
        this.server = new StandInServer(options).start();
    }

    /** Runs the main looper until done holds; fails after the given time. */
    private static void waitUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each pass checks the condition and fails once the deadline has passed. It then runs
        // queued main-looper work, so posts from background threads take effect, and sleeps 50 ms.
        // A 10000 ms limit allows about 200 passes.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static Intent waitForStarted(Activity activity, long millis) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so each polled value is kept in a
        // one-element array. A captured local could not be assigned inside the lambda.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, millis);
        return started[0];
    }

    private static ConnectActivity openConnect() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class)
                .putExtra(IntentMsg.CONNECTION_TYPE.toString(), ConnectionType.WiFi.toString());
        // setup runs the create, start and resume steps, so the list and buttons exist on return.
        return Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
    }

    /** Fills ServerInfoActivity's form as the user would, saves, and hands the result back. */
    private static ServerInfoActivity save(ConnectActivity connect, Intent form, String name, String address) {
        // The form is built from the intent the connect screen started, so it sees the same
        // extras.
        ServerInfoActivity info = Robolectric.buildActivity(ServerInfoActivity.class, form).setup().get();
        // A null name or address keeps whatever the form filled in from the intent.
        if (name != null) ((EditText) info.findViewById(R.id.editTextServerName)).setText(name);
        if (address != null) ((EditText) info.findViewById(R.id.editTextAddress)).setText(address);
        info.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        // Only a finished form produced a result. A rejected save leaves the form open and hands
        // nothing back, and the invalid-address check depends on that.
        if (info.isFinishing())
            shadowOf(connect).receiveResult(form, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        return info;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.serverListView);
    }

    private static ServerInfo row(Activity activity, int position) {
        return (ServerInfo) list(activity).getAdapter().getItem(position);
    }

    private static void tap(ConnectActivity connect, int position) {
        ListView list = list(connect);
        // A fresh row view is built for the position and clicked, which reaches the item-click
        // listener with an id equal to the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String dialogTitle() {
        // Fails with an exception if no alert dialog has been shown yet, so callers check for one
        // first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void searchSavesTheFoundServerManualEntryIsCheckedLongPressDeletesAndNoServerShowsTheDialog() throws Exception {
        startServer();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.connectButton).performClick();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // With empty storage, the screen opened from HomeActivity's intent shows the no-servers
        // image.
        assertEquals(View.VISIBLE, connect.findViewById(R.id.imageNoServers).getVisibility());

        connect.findViewById(R.id.fabMain).performClick();
        connect.findViewById(R.id.fabSearch).performClick();
        // The found server arrives in FOUND_SERVERS on the form intent. The search may take up to
        // 20 s.
        Intent found = waitForStarted(connect, 20000);
        ArrayList<ServerInfo> servers = found.getParcelableArrayListExtra(IntentMsg.FOUND_SERVERS.toString());
        assertEquals("127.0.0.1", servers.get(0).getAddress());
        // Saved with the name and address the form filled in from the first result.
        save(connect, found, null, null);
        assertEquals("127.0.0.1", row(connect, 0).getAddress());
        assertEquals(View.GONE, connect.findViewById(R.id.imageNoServers).getVisibility());

        connect.findViewById(R.id.fabManually).performClick();
        Intent manual = shadowOf(connect).getNextStartedActivity();
        // 300 is outside 0 to 255, so the address is refused: the form stays open and shows a
        // snackbar.
        ServerInfoActivity bad = save(connect, manual, "Desk", "300.1.2.3");
        assertFalse(bad.isFinishing());
        TextView snack = bad.findViewById(R.id.snackbar_text);
        assertEquals(bad.getString(R.string.enterValidAddress), snack.getText().toString());
        // The colour is on the view two parents above the snackbar's text view.
        View snackView = (View) snack.getParent().getParent();
        assertEquals(bad.getColor(R.color.colorRed), ((ColorDrawable) snackView.getBackground()).getColor());
        // An edit and a picked server outlive leaving the form and coming back.
        ArrayList<ServerInfo> two = new ArrayList<>(Arrays.asList(new ServerInfo("1", "A", "10.0.0.1", ConnectionType.WiFi),
                new ServerInfo("2", "B", "10.0.0.2", ConnectionType.WiFi)));
        // A second form receives two found servers. Picking position 1 fills B's address, and the
        // typed name is then checked after a stop and restart.
        ActivityController<ServerInfoActivity> form = Robolectric.buildActivity(ServerInfoActivity.class,
                new Intent(manual).putParcelableArrayListExtra(IntentMsg.FOUND_SERVERS.toString(), two)).setup();
        ListView picks = form.get().findViewById(R.id.serverListView);
        shadowOf(picks).performItemClick(1);
        ((EditText) form.get().findViewById(R.id.editTextServerName)).setText("Bee");
        form.pause().stop().restart().start().resume();
        assertEquals("Bee", ((EditText) form.get().findViewById(R.id.editTextServerName)).getText().toString());
        assertEquals("10.0.0.2", ((EditText) form.get().findViewById(R.id.editTextAddress)).getText().toString());
        // A valid address is accepted and appended after the found server, so it becomes row 1.
        save(connect, manual, "Desk", "192.168.1.20");
        assertEquals(2, list(connect).getCount());
        assertEquals("Desk", row(connect, 1).getName());

        ListView list = list(connect);
        // The long-press handler is called directly for row 1. Confirming the dialog leaves one
        // row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getCount());

        // After a restart only the found server is still saved; with no server the search ends in the dialog.
        ReflectionHelpers.setStaticField(ServerStorage.class, "storageInstance", null);
        this.server.stop();
        this.server = null;
        ConnectActivity again = openConnect();
        assertEquals(1, list(again).getCount());
        assertEquals("127.0.0.1", row(again, 0).getAddress());
        again.findViewById(R.id.fabMain).performClick();
        again.findViewById(R.id.fabSearch).performClick();
        // The answers' port is bound before the broadcast goes out, so that no early answer is missed.
        assertThrows(BindException.class, () -> new DatagramSocket(39696).close());
        // With no server answering, the search must end in the not-found dialog within 20 s.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && dialogTitle().equals(again.getString(R.string.serverNotFoundHeading)), 20000);

        // When it can't be bound, the search has ended in an error by the time the click returns.
        try (DatagramSocket taken = new DatagramSocket(39696); DatagramSocket broadcast = new DatagramSocket(39698)) {
            // Limits the wait to 5 s, so a missing broadcast fails with SocketTimeoutException
            // instead of hanging.
            broadcast.setSoTimeout(5000);
            again.findViewById(R.id.fabSearch).performClick();
            ShadowLooper.idleMainLooper();
            // Only one looper pass ran after the click, so the toast was queued during the click
            // itself.
            assertEquals(again.getString(R.string.unexpectedErrorOccurred), ShadowToast.getTextOfLatestToast());
            // its broadcast, which reads the port setting, is out before the settings are reset
            broadcast.receive(new DatagramPacket(new byte[8], 8));
        }
    }

    @Test
    public void tappingASavedServerConnectsAndHomeShowsItsAddress() throws Exception {
        startServer();
        ServerStorage.getInstance(RuntimeEnvironment.getApplication())
                .saveServer(new ServerInfo("1", "Desk", "127.0.0.1", ConnectionType.WiFi));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.connectButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Both screens come from the same intent. The older one is torn down after the newer one
        // is set up, yet the tap must still finish the newer one.
        ActivityController<ConnectActivity> older = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
        // An older screen torn down late leaves the live one's answers to it.
        older.pause().stop().destroy();

        tap(connect, 0);
        // The heading shows as soon as the tap happens. The screen finishes only after the
        // handshake succeeds.
        assertEquals(View.VISIBLE, connect.findViewById(R.id.connectingHeading).getVisibility());
        waitUntil(connect::isFinishing, 10000);
        // waitFor looks for the server's log line within the given time.
        assertTrue(this.server.waitFor("connected 127.0.0.1", 5000));
        // Home receives the connect screen's result by hand and then shows the address.
        shadowOf(home).receiveResult(intent, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
        assertEquals("Connected to 127.0.0.1",
                ((TextView) home.findViewById(R.id.connectedServerView)).getText().toString());
    }

    @Test
    public void handshakeAnswersUpgradeBusyAndFailure() throws Exception {
        // Saved before any screen opens, so every openConnect lists it at row 0.
        ServerStorage.getInstance(RuntimeEnvironment.getApplication())
                .saveServer(new ServerInfo("1", "Desk", "127.0.0.1", ConnectionType.WiFi));

        // STATUS:U: connected, but the dialog asks for an update before returning the address.
        startServer("--newest-version", "20");
        ConnectActivity first = openConnect();
        tap(first, 0);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals(first.getString(R.string.successfulConnectedButCanUpdateHeading), dialogTitle());
        // The update dialog holds the screen open. Only its positive button sets the result with
        // the address.
        assertFalse(first.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("127.0.0.1", shadowOf(first).getResultIntent().getStringExtra(IntentMsg.SERVER_ADDRESS.toString()));

        // STATUS:A: a second device (a new connection) while the first holds the session.
        this.connections.add(ReflectionHelpers.getStaticField(ConnectionManager.class, "instance"));
        ReflectionHelpers.setStaticField(ConnectionManager.class, "instance", null);
        ConnectActivity second = openConnect();
        tap(second, 0);
        String busy = second.getString(R.string.otherDeviceAlreadyConnected);
        // The busy answer shows a toast, and the screen stays open.
        waitUntil(() -> ShadowToast.showedToast(busy), 10000);
        assertFalse(second.isFinishing());

        // A FEC rate the app does not accept fails the handshake.
        this.connections.get(0).disconnect();
        startServer("--fec", "0.9");
        // The same screen retries. After the failure toast its connecting heading is hidden again.
        tap(second, 0);
        String failed = second.getString(R.string.handshakeFailed);
        waitUntil(() -> ShadowToast.showedToast(failed), 10000);
        assertEquals(View.GONE, second.findViewById(R.id.connectingHeading).getVisibility());
    }
}
