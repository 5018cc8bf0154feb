/*
 * Drives the gamepad screen in Robolectric against a StandInServer that runs in the test JVM and
 * prints each command it receives as a line. connect() starts the server and connects the
 * ConnectionManager singleton before every test, and tearDown releases that singleton and clears
 * the PreferenceManager singleton. Each test sets preferences first and then calls play(), which
 * opens the gamepad and picks a profile through ChooseProfileActivity. It then feeds touches, keys
 * or sensor events to the built controls and uses expect() to wait for the server's lines.
 * Preferences must be set before play(), because tests that change them play a new gamepad to have
 * them read.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bellarex.psjoy.component.ActionButtonPanel;
import com.bellarex.psjoy.component.DirectionalPadView;
import com.bellarex.psjoy.component.GamepadButtonView;
import com.bellarex.psjoy.component.JoystickView;
import com.bellarex.psjoy.component.MultiTouchLayout;
import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.GamepadComponentType;
import com.bellarex.psjoy.enumeration.InputMode;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.state.ProfileEntry;
import com.bellarex.psjoy.state.ServerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * The gamepad screen with the stand-in server in the test JVM: the app connects through
 * ConnectionManager, Home opens the gamepad, the profile chooser picks a profile and each control's
 * command reaches the server, which prints it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GamepadActivityTest {

    /**
     * The Robolectric application, used for resources, system services and as the context of both
     * singletons.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Started anew in connect() and stopped in tearDown; its waitFor looks for a printed line
     * within a timeout in milliseconds.
     */
    private StandInServer server;
    /**
     * Fetched after connecting; tests change its models before play() builds the gamepad that
     * reads them.
     */
    private PreferenceManager preferences;

    @Before
    public void connect() throws Exception {
        this.server = new StandInServer().start();
        // The handler is bound to the main looper, which Robolectric runs only when the test idles
        // it.
        ConnectionManager connection = ConnectionManager.getInstance(new Handler(Looper.getMainLooper()), this.app);
        connection.connect(new ServerInfo("1", "Desk", "127.0.0.1", ConnectionType.WiFi));
        // Polls up to 200 times at 50 ms, about 10 s, for the connected state; the loop never
        // fails by itself, so the server check below is the real assertion.
        for (int i = 0; i < 200 && connection.getState() != ConnectionState.STATE_CONNECTED; i++) Thread.sleep(50);
        // Waits up to 5 s for the server's own record of a connection from the address given
        // above.
        assertTrue(this.server.waitFor("connected 127.0.0.1", 5000));
        this.preferences = PreferenceManager.getInstance(this.app);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Read by reflection from the private static field instance, because the test keeps no
        // handle on the singleton; it can be null, hence the check.
        ConnectionManager current = ReflectionHelpers.getStaticField(ConnectionManager.class, "instance");
        if (current != null) current.release();
        this.server.stop();
        // Clearing managerInstance makes the next getInstance build a new PreferenceManager, so no
        // test sees another's in-memory one.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    /** Opens the gamepad from intent, picks the named row in the chooser it opens, returns the gamepad. */
    private GamepadActivity play(Intent intent, String profile) {
        // setup() takes the gamepad through create, start and resume.
        GamepadActivity gamepad = Robolectric.buildActivity(GamepadActivity.class, intent).setup().get();
        // Runs what the gamepad posted to the main looper, after which it has started the profile
        // chooser captured next.
        ShadowLooper.idleMainLooper();
        Intent choose = shadowOf(gamepad).getNextStartedActivity();
        ChooseProfileActivity chooser = Robolectric.buildActivity(ChooseProfileActivity.class, choose).setup().get();
        ListView list = chooser.findViewById(R.id.profileList);
        // Every row equal to the name is clicked; a name missing from the list clicks nothing and
        // leaves the chooser's result as it was set without a choice.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(profile)) shadowOf(list).performItemClick(i);
        // Hands the chooser's result code and intent back to the gamepad as if the chooser had
        // finished; the following idle lets the gamepad build the chosen controls.
        shadowOf(gamepad).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();
        return gamepad;
    }

    private GamepadActivity play(String profile) {
        return play(new Intent(this.app, GamepadActivity.class), profile);
    }

    /** The controls the gamepad built: the root's children after the layout's reference views. */
    private static List<View> controls(Activity gamepad) {
        ViewGroup root = gamepad.findViewById(R.id.gamepadRootView);
        List<View> views = new ArrayList<>();
        // The first 12 children are the layout's reference views, so controls start at index 12;
        // with drag touch on, the only control is the overlay, as the 12 + 1 check below shows.
        for (int i = 12; i < root.getChildCount(); i++) views.add(root.getChildAt(i));
        return views;
    }

    private static <T extends View> T first(Activity gamepad, Class<T> type) {
        List<View> views = controls(gamepad);
        views.removeIf(v -> !type.isInstance(v));
        // Throws IndexOutOfBoundsException when the gamepad built no control of that type.
        return type.cast(views.get(0));
    }

    /** Gives the device an accelerometer; the main stick takes it in the given mode. */
    private SensorManager accelerometer(InputMode mode) {
        // Called before play(), so the gamepad built afterwards finds this feature and sensor.
        shadowOf(this.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensors = (SensorManager) this.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The tests use MIXED where the stick is also touched and ACCELEROMETER where only tilt is
        // sent.
        this.preferences.mainAnalogStickModel.setInputMode(mode);
        return sensors;
    }

    /** Tilts the device along its y axis, which is the stick's x axis in landscape. */
    private static void tilt(SensorManager sensors, float y) {
        // A z of 9.8, gravity with the device lying flat, leaves the y value as the only tilt.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, y, 9.8f}).build());
    }

    /** Tilts the device along its x axis, the stick's y axis in landscape. */
    private static void tiltX(SensorManager sensors, float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, 0, 9.8f}).build());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event sent straight to the view, with no window dispatch in between.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Two fingers, pointers 0 and 1, at (x0, y0) and (x1, y1). */
    private static void touch2(View view, int action, float x0, float y0, float x1, float y1) {
        // Pointer ids 0 and 1 equal their indices, so index 1 packed into a POINTER_DOWN action
        // names the second finger.
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[0].id = 0;
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = x0;
        c[0].y = y0;
        c[1].x = x1;
        c[1].y = y1;
        long now = SystemClock.uptimeMillis();
        // After the coordinates come meta state and button state 0, x and y precision 1, and
        // device id, edge flags, source and flags all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void touchAt(View view, int action, View target) {
        // The target's centre in its parent's coordinates, which are the overlay's own when the
        // target is one of its children.
        touch(view, action, target.getLeft() + target.getWidth() / 2f, target.getTop() + target.getHeight() / 2f);
    }

    private void expect(String... lines) throws InterruptedException {
        // Each line gets its own 5 s wait, and a missing line fails with that line as the message.
        for (String line : lines) assertTrue(line, this.server.waitFor(line, 5000));
    }

    @Test
    public void eachTemplateBuildsItsControlsAndEveryControlReachesTheServer() throws Exception {
        // The accelerometer is added before Home and any gamepad is built.
        SensorManager sensors = accelerometer(InputMode.MIXED);

        // Home, told it is connected, opens the gamepad.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.connectButton).performClick();
        // RESULT_OK with a server address is what marks Home connected; the real connection was
        // already made in connect().
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(IntentMsg.SERVER_ADDRESS.toString(), "127.0.0.1"));
        // Only now, connected, does Home start the gamepad; the captured intent is reused for
        // every template below.
        home.findViewById(R.id.gamepadButton).performClick();
        Intent gamepadIntent = shadowOf(home).getNextStartedActivity();

        // Each template builds its own components, in its own order.
        String[] templates = {app.getString(R.string.shooterTemplate), app.getString(R.string.jumpTemplate),
                app.getString(R.string.racingTemplate), app.getString(R.string.standardTemplate)};
        GamepadActivity gamepad = null;
        for (String template : templates) {
            // Each play() builds a fresh gamepad from the same intent, so after the loop gamepad
            // holds the last template, the standard one.
            gamepad = play(gamepadIntent, template);
            List<View> views = controls(gamepad);
            List<GamepadComponentType> types = TemplateActivity.getTemplate(template);
            // One control per component type, in the template's order.
            assertEquals(types.size(), views.size());
            for (int i = 0; i < types.size(); i++) {
                String type = types.get(i).name();
                // JOYSTICK types map to JoystickView, POV to DirectionalPadView, ACTION types to
                // ActionButtonPanel and every other type to GamepadButtonView.
                Class<?> expected = type.startsWith("JOYSTICK") ? JoystickView.class : type.equals("POV")
                        ? DirectionalPadView.class : type.startsWith("ACTION") ? ActionButtonPanel.class
                        : GamepadButtonView.class;
                assertEquals(expected, views.get(i).getClass());
            }
        }

        // Every kind of button: menu, share, PS, triggers, shoulders, and a face button.
        for (View view : controls(gamepad)) {
            // Only plain buttons are pressed here; (5, 5) lies inside each of them near its top
            // left.
            if (!(view instanceof GamepadButtonView)) continue;
            touch(view, MotionEvent.ACTION_DOWN, 5, 5);
            touch(view, MotionEvent.ACTION_UP, 5, 5);
        }
        // The codes follow the order in which the standard template's buttons sit in the root.
        expect("button down 8", "button up 8", "button down 7", "button up 7", "button down 13", "button up 13",
                "button down 9", "button up 9", "button down 10", "button up 10",
                "button down 5", "button up 5", "button down 6", "button up 6");
        ActionButtonPanel face = first(gamepad, ActionButtonPanel.class);
        // A finger 5 px above the bottom edge at the horizontal centre presses button 1.
        touch(face, MotionEvent.ACTION_DOWN, face.getWidth() / 2f, face.getHeight() - 5);
        touch(face, MotionEvent.ACTION_UP, face.getWidth() / 2f, face.getHeight() - 5);
        expect("button down 1", "button up 1");

        // The left stick pushed fully right and let go returns to the centre.
        JoystickView stick = first(gamepad, JoystickView.class);
        // c serves as both x and y of the centre, so the stick is taken as square; x = 2c is its
        // right edge, full right (255) with y centred (127).
        float c = stick.getWidth() / 2f;
        touch(stick, MotionEvent.ACTION_DOWN, c, c);
        touch(stick, MotionEvent.ACTION_MOVE, c * 2, c);
        expect("left stick 255 127");
        touch(stick, MotionEvent.ACTION_UP, c * 2, c);
        // Moving the main looper's clock 300 ms lets the delayed return to centre happen before
        // the server is asked for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        expect("left stick centered");

        // The d-pad up, then right, then let go.
        DirectionalPadView pad = first(gamepad, DirectionalPadView.class);
        // Down 2 px below the top at the centre reads as direction 0; the move to 2 px left of the
        // right edge at mid height reads as direction 1.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, 2);
        touch(pad, MotionEvent.ACTION_MOVE, pad.getWidth() - 2, pad.getHeight() / 2f);
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() - 2, pad.getHeight() / 2f);
        expect("direction 0", "direction 1", "direction released");

        // The volume keys.
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            // The activity takes the volume keys itself: up is sent as button 11 and down as 12.
            gamepad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            gamepad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        expect("button down 11", "button up 11", "button down 12", "button up 12");

        // A tilt moves the stick that takes the accelerometer.
        tilt(sensors, 1.5f);
        // 191 equals 127 + 128 * 1.5 / 3, the formula given in the low-pass test.
        expect("left stick 191 127");

        // Back once only warns; twice leaves.
        gamepad.onBackPressed();
        // The first Back only shows a toast and keeps the screen; the second, straight after,
        // finishes it.
        assertEquals(gamepad.getString(R.string.pressAgain), ShadowToast.getTextOfLatestToast());
        assertFalse(gamepad.isFinishing());
        gamepad.onBackPressed();
        assertTrue(gamepad.isFinishing());

        // Stopping the server closes the screen with RESULT_OK, Home's sign that the connection is gone.
        GamepadActivity last = play(gamepadIntent, templates[0]);
        this.server.stop();
        // Polls up to 300 times at 50 ms, about 15 s, idling the main looper each time so the
        // disconnection posted through the connection's handler can close the screen.
        for (int i = 0; i < 300 && !last.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(last.isFinishing());
        // RESULT_OK here means the connection was lost, the meaning HomeActivityTest also checks.
        assertEquals(Activity.RESULT_OK, shadowOf(last).getResultCode());
    }

    @Test
    public void edgeVibrationFaceQuartersACancelReleasingEveryFingerAndTiltInversion() throws Exception {
        SensorManager sensors = accelerometer(InputMode.MIXED);
        // Vibration is set before play() so the new gamepad reads it.
        this.preferences.mainAnalogStickModel.setVibration(true);
        GamepadActivity gamepad = play(app.getString(R.string.standardTemplate));

        // The stick at its right edge vibrates.
        JoystickView stick = first(gamepad, JoystickView.class);
        float s = stick.getWidth() / 2f;
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        touch(stick, MotionEvent.ACTION_DOWN, s, s);
        // At 1.2 times the half width the finger is only a fifth of the radius right of centre,
        // short of the edge, so nothing vibrates yet.
        touch(stick, MotionEvent.ACTION_MOVE, s * 1.2f, s);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        touch(stick, MotionEvent.ACTION_MOVE, s * 2, s);
        expect("left stick 255 127");
        // Reaching the edge vibrates for 30 ms.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        touch(stick, MotionEvent.ACTION_UP, s * 2, s);

        // Four face buttons take a quarter each: 230 degrees (up and a little left) is the triangle.
        ActionButtonPanel face = first(gamepad, ActionButtonPanel.class);
        // r is 80 % of the half width, a point well inside the panel on any side.
        float c = face.getWidth() / 2f, r = c * .8f;
        // Screen y grows downward, so at 230 degrees cos is about -0.64 and sin about -0.77: the
        // finger lands about 0.51c left of and 0.61c above the centre, inside the upper quarter
        // that runs from 225 to 315 degrees.
        float x = c + r * (float) Math.cos(Math.toRadians(230)), y = c + r * (float) Math.sin(Math.toRadians(230));
        touch(face, MotionEvent.ACTION_DOWN, x, y);
        touch(face, MotionEvent.ACTION_UP, x, y);
        expect("button down 4", "button up 4");

        // A cancel with two fingers down lets both buttons go.
        touch(face, MotionEvent.ACTION_DOWN, c, c + r);
        // Index 1 is packed into the action's pointer index bits; the first finger stays at the
        // bottom (button 1) and the second lands on the right (button 2).
        touch2(face, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c, c + r, c + r, c);
        touch2(face, MotionEvent.ACTION_CANCEL, c, c + r, c + r, c);
        // The cancel releases both fingers, not just one pointer.
        expect("button down 1", "button down 2", "button up 1", "button up 2");

        // Inverting x alone leaves a tilt along the stick's y as it is.
        tiltX(sensors, 1.5f);
        // A tilt along the device's x moves the stick's y to 191 while x stays centred at 127.
        expect("left stick 127 191");
        this.preferences.mainAnalogStickModel.setXAxisInverted(true);
        // The inversion is read when a gamepad is built, so a fresh one is played before tilting
        // again.
        play(app.getString(R.string.standardTemplate));
        tiltX(sensors, 1.5f);
        // The y of 191 is unchanged; only the reported x differs.
        expect("left stick -127 191");
    }

    @Test
    public void dragTouchPutsTheControlsInOneOverlayThatRoutesFingersSlidingAcrossThem() throws Exception {
        this.preferences.touchModel.setDragTouchMode(true);
        GamepadActivity gamepad = play(app.getString(R.string.standardTemplate));
        // With drag touch the 12 reference views are followed by a single control, the overlay.
        assertEquals(12 + 1, ((ViewGroup) gamepad.findViewById(R.id.gamepadRootView)).getChildCount());
        MultiTouchLayout overlay = (MultiTouchLayout) controls(gamepad).get(0);
        // The overlay itself holds every control of the template.
        assertEquals(TemplateActivity.getTemplate(app.getString(R.string.standardTemplate)).size(), overlay.getChildCount());

        // One finger slides from the menu button to the PS button: the first is let go, the second pressed.
        GamepadButtonView menu = (GamepadButtonView) overlay.getChildAt(4);
        GamepadButtonView ps = (GamepadButtonView) overlay.getChildAt(6);
        touchAt(overlay, MotionEvent.ACTION_DOWN, menu);
        // The same finger moving from one button onto another releases the first and presses the
        // second, with no new down event.
        touchAt(overlay, MotionEvent.ACTION_MOVE, ps);
        touchAt(overlay, MotionEvent.ACTION_UP, ps);
        expect("button down 8", "button up 8", "button down 13", "button up 13");

        // A cancel with a finger on each lets both go.
        float[] at = {menu.getLeft() + menu.getWidth() / 2f, menu.getTop() + menu.getHeight() / 2f,
                ps.getLeft() + ps.getWidth() / 2f, ps.getTop() + ps.getHeight() / 2f};
        touch(overlay, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch2(overlay, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at[0], at[1], at[2], at[3]);
        touch2(overlay, MotionEvent.ACTION_CANCEL, at[0], at[1], at[2], at[3]);
        expect("button down 8", "button down 13", "button up 8", "button up 13");
        // Neither button view keeps its pressed state after the cancel.
        assertFalse(menu.isPressed() || ps.isPressed());

        // A stick keeps the finger that went down on it, even outside it.
        JoystickView stick = (JoystickView) overlay.getChildAt(0);
        touchAt(overlay, MotionEvent.ACTION_DOWN, stick);
        touchAt(overlay, MotionEvent.ACTION_MOVE, stick);
        // 100 px right of the stick, the finger still belongs to the stick, which reads full
        // right, 255, at centred height.
        touch(overlay, MotionEvent.ACTION_MOVE, stick.getRight() + 100, stick.getTop() + stick.getHeight() / 2f);
        // Drag touch stays on from above, so toggle mode is added to it and a new gamepad reads
        // both.
        expect("left stick 255 127");

        // In toggle mode a tap latches a button until the next tap.
        this.preferences.touchModel.setToggleTouchMode(true);
        GamepadActivity toggle = play(app.getString(R.string.standardTemplate));
        MultiTouchLayout latched = (MultiTouchLayout) controls(toggle).get(0);
        for (int tap = 0; tap < 2; tap++) {
            touchAt(latched, MotionEvent.ACTION_DOWN, latched.getChildAt(6));
            touchAt(latched, MotionEvent.ACTION_UP, latched.getChildAt(6));
            // The first tap leaves the PS button pressed after the finger lifts; the second tap
            // releases it.
            assertEquals(tap == 0, latched.getChildAt(6).isPressed());
        }
        // Two taps give the server just one down and one up.
        expect("button down 13", "button up 13");
    }

    @Test
    public void storedLowPassValuesOutside1To10FallBackTo0Point6() throws Exception {
        SensorManager sensors = accelerometer(InputMode.ACCELEROMETER);
        play(app.getString(R.string.racingTemplate));

        // Each tilt is filtered with the low-pass value stored at that moment: 0 and 11 give 0.6,
        // 10 gives 1.0 and 5 gives 0.5 (the stick's x is 127 + 128 * filtered tilt / 3).
        int[] lowPass = {6, 0, 10, 5, 11};
        // Each step stores the value and then tilts; the first, with tilt 0, starts the filter
        // from a flat device. With the factors above the filtered tilt goes 0, then 0.6 * 2.9 =
        // 1.74, then 2.9 at full weight, then halfway back to 1.45, then 1.45 + 0.6 * 1.45 = 2.32.
        float[] tilt = {0, 2.9f, 2.9f, 0, 2.9f};
        for (int i = 0; i < lowPass.length; i++) {
            this.preferences.mainAnalogStickModel.setAccelLowPassValue(lowPass[i]);
            tilt(sensors, tilt[i]);
        }
        // The four lines come from the filtered tilts 1.74, 2.9, 1.45 and 2.32.
        expect("left stick 201 127", "left stick 250 127", "left stick 189 127", "left stick 226 127");
    }

    @Test
    public void aSavedProfileLoadsItsStoredPlacesAndTemplatesTakeTheReferenceViews() throws Exception {
        this.preferences.createProfile("Mine");
        // Each ProfileEntry gives a type, then the x, y, width and height of its box, as the
        // stick's stored 10, 20 and 150 checked below show.
        this.preferences.saveProfilePreferences("Mine", Arrays.asList(
                new ProfileEntry(GamepadComponentType.PS_BUTTON, 100, 50, 200, 100),
                new ProfileEntry(GamepadComponentType.JOYSTICK_MAIN, 10, 20, 150, 150)));
        this.preferences.createProfile("Broken");
        // A profile whose stored list holds a single null entry.
        this.preferences.saveProfilePreferences("Broken", Arrays.asList((ProfileEntry) null));

        // A saved profile: its own boxes, the PS button sized 45 % and centred in its box.
        GamepadActivity mine = play("Mine");
        List<View> views = controls(mine);
        assertEquals(2, views.size());
        RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams) views.get(0).getLayoutParams();
        // 45 % of the 200-wide box is 90, and centring gives 100 + (200 - 90) / 2 = 155; the top
        // 77 is 50 plus half of 100 less its 45, that is 27.5 cut to 27.
        assertEquals(Arrays.asList(90, 155, 77), Arrays.asList(ps.width, ps.leftMargin, ps.topMargin));
        RelativeLayout.LayoutParams stick = (RelativeLayout.LayoutParams) views.get(1).getLayoutParams();
        // A stick keeps its stored box unchanged.
        assertEquals(Arrays.asList(150, 10, 20), Arrays.asList(stick.width, stick.leftMargin, stick.topMargin));

        // A stored profile that cannot be built shows the load error.
        play("Broken");
        // Building that profile fails and the latest dialog carries the load problem text.
        assertEquals(app.getString(R.string.loadProfileProblem),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Templates: the jump template's pad takes the left reference, the others the right one.
        for (String template : new String[]{app.getString(R.string.jumpTemplate), app.getString(R.string.standardTemplate)}) {
            GamepadActivity gamepad = play(template);
            // The jump template's pad sits at the left reference's x, the others' pad at the right
            // reference's.
            View reference = gamepad.findViewById(template.equals(app.getString(R.string.jumpTemplate))
                    ? R.id.leftPovStick : R.id.rightPovStick);
            DirectionalPadView pad = first(gamepad, DirectionalPadView.class);
            // getX is a float, so it is cut to an int to compare with the layout position.
            assertEquals((int) reference.getX(), pad.getLeft());
        }

        // The chooser lists the templates and both saved profiles; leaving it closes the gamepad.
        GamepadActivity gamepad = Robolectric.buildActivity(GamepadActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent choose = shadowOf(gamepad).getNextStartedActivity();
        ChooseProfileActivity chooser = Robolectric.buildActivity(ChooseProfileActivity.class, choose).setup().get();
        // The four templates plus Mine and Broken.
        assertEquals(6, ((ListView) chooser.findViewById(R.id.profileList)).getCount());
        // Leaving without a choice gives RESULT_CANCELED, and on that result the gamepad finishes.
        chooser.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        shadowOf(gamepad).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertTrue(gamepad.isFinishing());
    }
}
