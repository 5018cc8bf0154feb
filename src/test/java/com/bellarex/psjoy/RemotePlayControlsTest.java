/*
 * Builds RemoteActivity twice against a StandInServer on the loopback address and checks each
 * command by reading the server's printed lines through expect. expect drops every line before its
 * match, so each step must await its lines in the order the server prints them. touch, key and
 * axes build Android input events, dispatch them to the activity and then wait for the matching
 * command. fingers dispatches to one view and waits for nothing, leaving the checks to its caller.
 * The activity and server fields are shared with these helpers, and the fixed screen qualifier
 * keeps control positions and left/right halves stable.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bellarex.psjoy.component.ActionButtonPanel;
import com.bellarex.psjoy.component.DirectionalPadView;
import com.bellarex.psjoy.component.GamepadButtonPanel;
import com.bellarex.psjoy.component.GamepadButtonView;
import com.bellarex.psjoy.component.JoystickView;
import com.bellarex.psjoy.component.ShoulderButtonLayout;
import com.bellarex.psjoy.component.TouchPadView;
import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.JoystickType;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.state.ServerInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Remote play's controls with the stand-in server on this host (its stream and audio ports moved
 * away, as the stream is not looked at here): every on-screen control and a physical gamepad reach
 * it as decoded commands; the controls auto-hide; the gamepad hint and its "do not show again".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class RemotePlayControlsTest {

    /**
     * Read by expect through its printed queue; assigned at the start of the test.
     */
    private StandInServer server;
    /**
     * The second activity, the one that touch, key and axes dispatch to.
     */
    private RemoteActivity activity;

    @After
    public void restart() {
        // Clears the static PreferenceManager instance so the next test reads preferences afresh.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    @Test
    public void controlsAndGamepadReachTheServer() throws Exception {
        server = new StandInServer("--streaming-port", "39805", "--audio-port", "39810").start();
        Context app = RuntimeEnvironment.getApplication();
        // The handler is on the main looper, so connection messages arrive only when the looper
        // runs.
        ConnectionManager connection = ConnectionManager.getInstance(new Handler(Looper.getMainLooper()), app);
        try {
            connection.connect(new ServerInfo("1", "Server", "127.0.0.1", ConnectionType.WiFi));
            // Waits at most 100 × 50 ms = 5 s without running the looper, and no assertion
            // follows.
            for (int i = 0; i < 100 && connection.getState() != ConnectionState.STATE_CONNECTED; i++) Thread.sleep(50);

            // No gamepad: the hint shows; "do not show again" keeps it away the next time.
            ActivityController<RemoteActivity> first = Robolectric.buildActivity(RemoteActivity.class).setup();
            // No gamepad is registered yet, so the latest dialog is the gamepad hint.
            AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(hint.isShowing());
            // After the positive button, the rebuilt activity shows no new dialog.
            hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The first activity is destroyed and PreferenceManager's static instance is cleared,
            // so the second activity reads the stored choice through a new manager.
            first.pause().stop().destroy();
            ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
            activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
            // getShownDialogs counts every dialog shown during the test, so 1 means only the first
            // activity's hint.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            // Waits for remote play to start before any control is touched.
            expect("remote play start");
            ShadowLooper.idleMainLooper();

            // Each on-screen control: down, a small move, up.
            ViewGroup root = activity.findViewById(R.id.gamepadRootView);
            // Names of the controls found; sorting and comparing them later requires each expected
            // kind among the root's children.
            List<String> controls = new ArrayList<>();
            // Kept for the two-finger cancel check after the loop.
            View leftShoulder = null;
            for (int i = 0; i < root.getChildCount(); i++) {
                View v = root.getChildAt(i);
                if (v instanceof JoystickView) {
                    // MAIN_JOYSTICK is taken as the left stick; a touch at 90% across and halfway
                    // down, moved 5 px, must print a stick line starting with 255, and release
                    // must print centered.
                    String stick = ((JoystickView) v).getJoystickType() == JoystickType.MAIN_JOYSTICK ? "left" : "right";
                    touch(v, .9f, .5f, null, stick + " stick 255 ", stick + " stick centered");
                    controls.add(stick + " stick");
                } else if (v instanceof DirectionalPadView) {
                    // A touch near the top centre gives direction 0 on down; no line is awaited
                    // for the move.
                    touch(v, .5f, .1f, "direction 0", null, "direction released");
                    controls.add("d-pad");
                } else if (v instanceof ActionButtonPanel) {
                    // Bottom, right, left and top of the panel give button codes 1, 2, 3 and 4 in
                    // that order.
                    touch(v, .5f, .85f, "button down 1", null, "button up 1");
                    touch(v, .85f, .5f, "button down 2", null, "button up 2");
                    touch(v, .15f, .5f, "button down 3", null, "button up 3");
                    touch(v, .5f, .15f, "button down 4", null, "button up 4");
                    controls.add("action buttons");
                } else if (v instanceof ShoulderButtonLayout) {
                    // The side comes from the view's x against half the root's width. The left
                    // button is code 5, touched near its bottom right at (80%, 80%); the right one
                    // is code 6, touched at (20%, 80%).
                    boolean left = v.getX() < root.getWidth() / 2f;
                    String code = left ? "5" : "6";
                    touch(v, left ? .8f : .2f, .8f, "button down " + code, null, "button up " + code);
                    controls.add((left ? "left" : "right") + " shoulder");
                    if (left) leftShoulder = v;
                } else if (v instanceof TouchPadView) {
                    touch(v, .5f, .5f, "touch press", "touch move ", "touch release");
                    controls.add("touch pad");
                } else if (v instanceof GamepadButtonView) {
                    // The two single buttons are told apart the same way: the left half is code 9,
                    // the right half 10.
                    String code = v.getX() < root.getWidth() / 2f ? "9" : "10";
                    touch(v, .5f, .5f, "button down " + code, null, "button up " + code);
                    controls.add("button " + code);
                }
            }
            Collections.sort(controls);
            // Sorting makes the check independent of child order; as strings, "button 10" sorts
            // before "button 9".
            assertEquals(Arrays.asList("action buttons", "button 10", "button 9", "d-pad", "left shoulder",
                    "left stick", "right shoulder", "right stick", "touch pad"), controls);
            // A cancel with a finger on each shoulder button lets both go.
            float w = leftShoulder.getWidth(), h = leftShoulder.getHeight();
            // The first finger goes down in the left shoulder view's own coordinates, at the spot
            // that gave code 5 above.
            fingers(leftShoulder, MotionEvent.ACTION_DOWN, .8f * w, .8f * h);
            // Pointer index 1 goes into the action's index bits; the second finger, at (20%, 20%)
            // of the same view, must add code 11.
            fingers(leftShoulder, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), .8f * w, .8f * h, .2f * w, .2f * h);
            // A cancel lifts no single pointer, yet both held codes must be let go: 5 first, then
            // 11.
            fingers(leftShoulder, MotionEvent.ACTION_CANCEL, .8f * w, .8f * h, .2f * w, .2f * h);
            // fingers awaits nothing, so all four lines are checked here in print order.
            for (String line : new String[]{"button down 5", "button down 11", "button up 5", "button up 11"}) expect(line);
            // The button panel is a separate view from the gamepad root, so auto-hide must hide
            // both.
            View panel = activity.findViewById(R.id.gamepadButtonPanel);
            // A panel declared on the left lies in a row, its buttons before the toggle strip.
            GamepadButtonPanel side = new GamepadButtonPanel(activity,
                    Robolectric.buildAttributeSet().addAttribute(R.attr.panelPosition, "0").build());
            // The panel is built in code from an attribute set and never attached; only its
            // orientation is checked.
            assertEquals(LinearLayout.HORIZONTAL, side.getOrientation());
            // Buttons in the activity's panel use their command codes as view ids, so
            // findViewById(13) finds the button that must print code 13; likewise for 7 and 8.
            for (int code : new int[]{13, 7, 8})
                touch(panel.findViewById(code), .5f, .5f, "button down " + code, null, "button up " + code);

            // Auto-hide: the controls go 15 s after the last touch and come back on the next one.
            ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
            // After 14 s of looper time since the last touch the controls still show; one more
            // second reaches 15 s and both turn GONE.
            assertTrue(root.isShown() && panel.isShown());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(View.GONE, root.getVisibility());
            assertEquals(View.GONE, panel.getVisibility());
            // A touch anywhere on the activity, here at (10, 300), brings both back at once; the
            // check follows without running the looper.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
            assertTrue(root.isShown() && panel.isShown());

            // A physical gamepad (a trigger axis: its key codes are used as they come).
            InputDevice gamepad = new InputDevice.Builder().setId(7).setName("Gamepad")
                    .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                    .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, .1f, 0, 0)
                    .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, .1f, 0, 0)
                    .addMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK, -1, 1, .1f, 0, 0)
                    .addMotionRange(MotionEvent.AXIS_RZ, InputDevice.SOURCE_JOYSTICK, -1, 1, .1f, 0, 0)
                    .addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0).build();
            // The device is registered with the shadow InputManager before onInputDeviceAdded(7)
            // is called by hand, so id 7 resolves to it.
            shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(gamepad);
            activity.onInputDeviceAdded(7);
            assertEquals(activity.getString(R.string.gamepadAdded), ShadowToast.getTextOfLatestToast());
            // Key events carry device id 7 and SOURCE_GAMEPAD; button A gives code 1, the same as
            // the bottom action button.
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, "button down 1");
            key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, "button up 1");
            // Held d-pad keys combine. Up alone prints 0, and adding right prints 4. Letting up go
            // leaves right alone and prints 1, and letting right go prints released.
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, "direction 0");
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, "direction 4");
            key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, "direction 1");
            key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, "direction released");
            // The hat axis works like the d-pad keys: HAT_X at -1 gives direction 3, and 0
            // releases it.
            axes(MotionEvent.AXIS_HAT_X, -1, "direction 3");
            axes(MotionEvent.AXIS_HAT_X, 0, "direction released");
            // Stick axes from -1 to 1 are printed as 0..255 with 128 at centre: X at 1 gives "left
            // stick 255 128", and RZ at -1 gives 0 as the right stick's second value.
            axes(MotionEvent.AXIS_X, 1, "left stick 255 128");
            axes(MotionEvent.AXIS_RZ, -1, "right stick 128 0");
        } finally {
            connection.release();
            server.stop();
        }
    }

    /** A finger down at the fractions of the view, moved 5 px, lifted; each step's command if any. */
    private void touch(View view, float fx, float fy, String down, String move, String up) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's window position plus the fractions of its size gives the point; sending it
        // through the activity lets the whole view tree route it.
        float x = at[0] + fx * view.getWidth(), y = at[1] + fy * view.getHeight();
        long time = SystemClock.uptimeMillis();
        String[] expected = {down, move, up};
        // Move and up both sit 5 px right of and below the down point, so the finger lifts where
        // it moved.
        float[] shift = {0, 5, 5};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, actions[i], x + shift[i], y + shift[i], 0));
            // Only after the up is the looper advanced 250 ms; after down and move, only pending
            // messages are drained.
            ShadowLooper.idleMainLooper(i == 2 ? 250 : 0, TimeUnit.MILLISECONDS);
            // A null expectation skips the wait, so that step may print anything.
            if (expected[i] != null) expect(expected[i]);
        }
    }

    /** Fingers 0, 1, ... at the given view coordinates (x, y pairs). */
    private static void fingers(View view, int action, float... xy) {
        // One pointer per x, y pair, with each pointer id equal to its array index.
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Sent to the view itself, so the coordinates are in the view's frame; precision is 1, and
        // device id and source are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void key(int action, int code, String command) throws Exception {
        // Device id 7 matches the registered gamepad; repeat count and meta state are 0.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD));
        expect(command);
    }

    /** A joystick move with one axis set (the others centred). */
    private void axes(int axis, float value, String command) throws Exception {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Only the chosen axis is set; the others stay 0, which is centre for the sticks and the
        // hat.
        coords.setAxisValue(axis, value);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Attaches the registered InputDevice to the event, so the event's getDevice gives the
        // gamepad and not just its id.
        shadowOf(event).setDevice(InputDevice.getDevice(7));
        activity.dispatchGenericMotionEvent(event);
        expect(command);
    }

    /** Takes the stand-in's printed lines until one starts with the text, for at most 5 s. */
    private void expect(String text) throws InterruptedException {
        // Each poll waits up to 5 s for the next line, so the limit applies per line; non-matching
        // lines are dropped.
        for (String line; (line = server.printed.poll(5, TimeUnit.SECONDS)) != null; )
            if (line.startsWith(text)) return;
        throw new AssertionError("the stand-in server did not print " + text);
    }
}
