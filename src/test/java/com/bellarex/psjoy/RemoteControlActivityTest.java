/*
 * Runs RemoteControlActivity against a StandInServer on the loopback address, reached through the
 * shared ConnectionManager, which must be connected before the activity is built. After setup, the
 * server must report remote play start. Each button click is then matched to the request number
 * the server prints, and the main looper is run until the layout for the new state shows. The test
 * then feeds out-of-range states straight into the activity's handler. Last, it stops the server
 * to see the lost-connection toast and the activity finishing.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.HandlerMsg;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.state.ServerInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlActivityTest {

    @After
    public void restart() {
        // PreferenceManager keeps its instance in a static field that outlives the test, so
        // setting it to null makes the next test build a fresh one.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    @Test
    public void screenFollowsTheServersPlayStateAndItsButtonsMoveIt() throws Exception {
        StandInServer server = new StandInServer().start();
        Context app = RuntimeEnvironment.getApplication();
        // The handler runs on the main looper, so the manager's messages are only delivered when
        // poll or ShadowLooper runs that looper.
        ConnectionManager connection = ConnectionManager.getInstance(new Handler(Looper.getMainLooper()), app);
        try {
            connection.connect(new ServerInfo("1", "Server", "127.0.0.1", ConnectionType.WiFi));
            // The state is polled rather than read right after connect, with the looper running
            // between checks.
            poll(() -> connection.getState() == ConnectionState.STATE_CONNECTED);

            Intent intent = new Intent(app, RemoteControlActivity.class)
                    .putExtra(IntentMsg.CONNECTION_TYPE.toString(), ConnectionType.WiFi.toString());
            RemoteControlActivity activity = Robolectric.buildActivity(RemoteControlActivity.class, intent).setup().get();
            assertTrue(server.waitFor("remote play start", 5000));
            poll(() -> activity.findViewById(R.id.introductionLayout).isShown());

            // Each visible button sends its request; the stand-in moves the state and the screen follows.
            int[][] steps = {
                    {R.id.skipIntroduction, 4, R.id.startRemotePlayLayout},
                    {R.id.startRemotePlay, 1, R.id.captureRemotePlayLayout},
                    {R.id.captureRemotePlay, 2, R.id.capturedRemotePlayLayout},
                    {R.id.releaseRemotePlay, 3, R.id.captureRemotePlayLayout},
                    {R.id.exitRemotePlay, 0, R.id.startRemotePlayLayout}};
            // Each row holds the button to click, the request number the server must print and the
            // layout that must show next. For example, the first row clicks skipIntroduction,
            // waits for "request 4", then for startRemotePlayLayout. The rows must stay in this
            // order, because the isShown check requires each button to be visible in the state the
            // previous row reached.
            for (int[] step : steps) {
                View button = activity.findViewById(step[0]);
                assertTrue(button.isShown());
                button.performClick();
                assertTrue(server.waitFor("request " + step[1], 5000));
                poll(() -> activity.findViewById(step[2]).isShown());
            }
            // After the last row, exactly one of the eleven state layouts is visible.
            assertEquals(1, visibleLayouts(activity));

            // States outside 1..11 leave the screen as it is.
            Handler handler = ReflectionHelpers.getField(activity, "handler");
            // The activity's private handler is read by reflection so these messages bypass the
            // server; the state travels as the message's obj, 0 and 12 lying just outside 1..11.
            handler.obtainMessage(HandlerMsg.REMOTE_PLAY_STATE_CHANGED.ordinal(), 0).sendToTarget();
            handler.obtainMessage(HandlerMsg.REMOTE_PLAY_STATE_CHANGED.ordinal(), 12).sendToTarget();
            // Neither message is handled until the main looper runs.
            ShadowLooper.idleMainLooper();
            assertTrue(activity.findViewById(R.id.startRemotePlayLayout).isShown());
            assertEquals(1, visibleLayouts(activity));

            // The server going away shows the lost-connection toast and closes the screen.
            server.stop();
            poll(activity::isFinishing);
            assertEquals(activity.getString(R.string.lostConnection), ShadowToast.getTextOfLatestToast());
        } finally {
            // The finally block ends the server and releases the connection even when an assertion
            // fails; on success stop runs twice.
            server.stop();
            connection.release();
        }
    }

    /**
     * Counts the state layouts whose own visibility is VISIBLE; unlike isShown this ignores
     * parents, so a result of 1 means one state is on screen.
     */
    private static int visibleLayouts(RemoteControlActivity activity) {
        int count = 0;
        for (int id : new int[]{R.id.introductionLayout, R.id.initializingLayout, R.id.startRemotePlayLayout,
                R.id.notFoundRemotePlayLayout, R.id.couldNotStartRemotePlayLayout, R.id.captureRemotePlayLayout,
                R.id.capturingInProgressLayout, R.id.releasingInProgressLayout, R.id.couldNotCaptureRemotePlayLayout,
                R.id.notReadyToCaptureRemotePlayLayout, R.id.capturedRemotePlayLayout}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) count++;
        }
        return count;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void poll(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms each; every round first drains pending main-looper messages,
        // since updates are posted there.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a timeout fails an assertion
        // instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
