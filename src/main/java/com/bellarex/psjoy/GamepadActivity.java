/*
 * Turns the screen into a touch gamepad whose controls send button, stick and direction events
 * through the Connection picked from the saved connection type. onCreate loads preferences, opens
 * the connection and sets up a full-screen window, the touch mode and the orientation. After the
 * first layout pass it opens the profile chooser, and the result decides whether controls come
 * from a saved profile's stored entries or from the component list for that name, placed over the
 * matching template views. Each control reports to this activity through its listener, and the
 * activity forwards every event to the connection, while accelerometer joysticks also receive
 * rotated, low-pass filtered sensor readings. A lost connection, a cancelled chooser or a double
 * back press ends the activity, and the hardware volume keys act as the two volume buttons.
 */
package com.bellarex.psjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bellarex.psjoy.component.ActionButtonPanel;
import com.bellarex.psjoy.component.DirectionalPadView;
import com.bellarex.psjoy.component.GamepadButtonView;
import com.bellarex.psjoy.component.JoystickView;
import com.bellarex.psjoy.component.MultiTouchLayout;
import com.bellarex.psjoy.connection.BluetoothConnection;
import com.bellarex.psjoy.connection.Connection;
import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.enumeration.ActionButtonLayoutType;
import com.bellarex.psjoy.enumeration.ActivityResult;
import com.bellarex.psjoy.enumeration.GamepadButtonType;
import com.bellarex.psjoy.enumeration.GamepadComponentType;
import com.bellarex.psjoy.enumeration.HandlerMsg;
import com.bellarex.psjoy.enumeration.InputMode;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.enumeration.JoystickType;
import com.bellarex.psjoy.enumeration.OrientationType;
import com.bellarex.psjoy.preference.ActionButtonModel;
import com.bellarex.psjoy.preference.AnalogStickPreferenceModel;
import com.bellarex.psjoy.preference.DigitalPadModel;
import com.bellarex.psjoy.preference.MenuButtonModel;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.preference.PsButtonModel;
import com.bellarex.psjoy.preference.ShoulderButtonModel;
import com.bellarex.psjoy.preference.TriggerButtonModel;
import com.bellarex.psjoy.preference.VolumeButtonModel;
import com.bellarex.psjoy.state.ProfileEntry;
import com.bellarex.psjoy.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as the listener for every control it creates and for the accelerometer, so all input passes
 * through the callback methods below on its way to the connection.
 */
public class GamepadActivity extends AppCompatActivity implements
        SensorEventListener,
        ActionButtonPanel.ActionButtonListener,
        DirectionalPadView.DirectionListener,
        GamepadButtonView.ButtonListener,
        JoystickView.JoystickListener {

    /**
     * Low-pass state for the main joystick's accelerometer input; it starts null and is replaced
     * by each AppUtils.lowPassFilter result in onSensorChanged, so smoothing carries over from one
     * event to the next.
     */
    private float[] mainFilteredAccel;
    /**
     * The same filter state for any joystick whose type is not MAIN_JOYSTICK; all such joysticks
     * share this one array.
     */
    private float[] secondFilteredAccel;
    /**
     * Read once in onCreate from the configuration; findLayoutParams passes it to
     * AppUtils.getScreenWidthScale when sizing shoulder buttons.
     */
    private int smallestWidthDp;
    private PreferenceManager preferences;
    /**
     * Created in onCreate by createConnection before any control exists; every input callback
     * writes to it without a null check.
     */
    private Connection connection;
    private RelativeLayout gamepadRootView;
    /**
     * Created lazily by addToOverlay the first time a control is placed while directTouch is
     * false, and it stays null in direct touch mode.
     */
    private MultiTouchLayout touchOverlay;
    /**
     * True unless the drag touch preference is on. applyTouchMode sets it in onCreate, and each
     * control copies it into its options when created, so changing it later does not affect
     * controls already built.
     */
    private boolean directTouch = true;
    /**
     * Runs the delayed reset of exitPending for the back-press window; cancelExitHint sets it to
     * null.
     */
    private Handler handler = new Handler();
    /**
     * Filled by createComponentView with joysticks whose input mode is ACCELEROMETER or MIXED.
     * startSensors registers the sensor only when this list is non-empty, and onSensorChanged
     * feeds every entry.
     */
    private List<JoystickView> accelerometerJoysticks = new ArrayList<>();
    /**
     * ActivityResult.values(), cached so onActivityResult can map a request code, which is an
     * ordinal, back to its constant.
     */
    private ActivityResult[] activityResults;
    /**
     * Set from the chooser's result; findLayoutParams and createDefaultComponents use it to pick
     * template views and component types.
     */
    private String currentProfileName;
    /**
     * Starts true and is cleared just before the chooser is launched, so the layout listener opens
     * the chooser at most once per activity instance.
     */
    private boolean pendingProfileChoice = true;

    /**
     * Handed to whichever connection createConnection returns, so connection events come back
     * through ConnectionHandler.
     */
    private final ConnectionHandler messageHandler = new ConnectionHandler(this);

    // Button codes sent to the connection.
    private final int shoulderLeftButtonId = 5;

    private final int shoulderRightButtonId = 6;

    /**
     * Sent by the share control, which has the type START_BUTTON.
     */
    private final int startButtonId = 7;

    /**
     * Sent by the options control, which has the type MENU_BUTTON; the share and options controls
     * both read their vibration flags from menuButtonModel.
     */
    private final int menuButtonId = 8;

    private final int triggerLeftButtonId = 9;

    private final int triggerRightButtonId = 10;

    /**
     * Also sent by the hardware volume-up key in dispatchKeyEvent.
     */
    private final int volumeLeftButtonId = 11;

    /**
     * Also sent by the hardware volume-down key in dispatchKeyEvent.
     */
    private final int volumeRightButtonId = 12;

    private final int psButtonId = 13;

    /**
     * Turns a saved profile entry into layout params. The entry's x and y become the left and top
     * margins, and the right and bottom margins stay 0.
     */
    private RelativeLayout.LayoutParams buildLayoutParamsFromModel(
            ProfileEntry m) {
        GamepadComponentType t = m.getComponentType();

        // For these five types the stored width and height go through AppUtils.percentToAngle, and
        // the result is centred inside the stored box. Example: a stored x of 200, a width of 100
        // and a converted width of 80 give cx = 200 + (50 - 40) = 210. A converted width larger
        // than the stored one places the view left of x.
        if (t == GamepadComponentType.PS_BUTTON
                || t == GamepadComponentType.OPTIONS_BUTTON
                || t == GamepadComponentType.SHARE_BUTTON
                || t == GamepadComponentType.TRIGGER_BUTTON_LEFT
                || t == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {

            int w = (int) AppUtils.percentToAngle(m.getWidth());
            int h = (int) AppUtils.percentToAngle(m.getHeight());

            float cx = m.getX() + (m.getWidth() / 2f - w / 2f);
            float cy = m.getY() + (m.getHeight() / 2f - h / 2f);

            // The int casts truncate toward zero, so a centre of 210.5 becomes a margin of 210.
            int left = (int) cx;
            int top = (int) cy;

            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(w, h);
            lp.setMargins(left, top, 0, 0);
            return lp;
        }

        // All other types use the stored size and position unchanged.
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(m.getWidth(), m.getHeight());
        lp.setMargins(m.getX(), m.getY(), 0, 0);
        return lp;
    }

    /**
     * Derives params for a template control from the view that stands for it in activity_gamepad.
     * It reads laid-out positions and sizes (getX, getWidth), so it only gives useful values after
     * the first layout pass. The chooser whose result leads here is launched from the global
     * layout listener, which runs after that pass.
     */
    private RelativeLayout.LayoutParams findLayoutParams(
            GamepadComponentType type) {

        View source;
        RelativeLayout.LayoutParams src;

        if (type == GamepadComponentType.JOYSTICK_MAIN) {
            source = findViewById(R.id.leftAnalogStick);
            src = (RelativeLayout.LayoutParams) source.getLayoutParams();

        } else if (type == GamepadComponentType.JOYSTICK_SECOND) {
            source = findViewById(R.id.rightAnalogStick);
            src = (RelativeLayout.LayoutParams) source.getLayoutParams();

        } else if (type == GamepadComponentType.POV) {
            // POV normally sits over rightPovStick, and only the profile named by the jumpTemplate
            // string uses leftPovStick. currentProfileName is non-null here because
            // createDefaultComponents returns early on null.
            int viewId = R.id.rightPovStick;

            if (currentProfileName.equals(this.getResources().getString(
                    R.string.jumpTemplate))) {
                viewId = R.id.leftPovStick;
            }

            source = findViewById(viewId);
            src = (RelativeLayout.LayoutParams) source.getLayoutParams();

        } else if (type == GamepadComponentType.SHARE_BUTTON) {
            View b = findViewById(R.id.menuButton);
            RelativeLayout.LayoutParams srcRef =
                    (RelativeLayout.LayoutParams) b.getLayoutParams();

            // This detached View only holds the computed x and y for the margin step at the end;
            // it is never added to the layout.
            source = new View(this);
            // Copying the template's params lets the resizing below leave the template view itself
            // untouched.
            src = new RelativeLayout.LayoutParams(srcRef);

            // The declared layout width and height of the template (srcRef.width) are converted
            // here, not its measured getWidth().
            src.width = (int) AppUtils.percentToAngle(srcRef.width);
            src.height = (int) AppUtils.percentToAngle(srcRef.height);

            // This centres the new size on the template view. With b at x 300, a width of 120 and
            // a new width of 80, x = 300 + (60 - 40) = 320.
            source.setX(b.getX() + (b.getWidth() / 2f - src.width / 2f));
            source.setY(b.getY() + (b.getHeight() / 2f - src.height / 2f));

        } else if (type == GamepadComponentType.OPTIONS_BUTTON) {
            View b = findViewById(R.id.startButton);
            RelativeLayout.LayoutParams srcRef =
                    (RelativeLayout.LayoutParams) b.getLayoutParams();

            source = new View(this);
            src = new RelativeLayout.LayoutParams(srcRef);

            src.width = (int) AppUtils.percentToAngle(srcRef.width);
            src.height = (int) AppUtils.percentToAngle(srcRef.height);

            source.setX(b.getX() + (b.getWidth() / 2f - src.width / 2f));
            source.setY(b.getY() + (b.getHeight() / 2f - src.height / 2f));

        } else if (type == GamepadComponentType.PS_BUTTON) {
            View b = findViewById(R.id.psButton);
            RelativeLayout.LayoutParams srcRef =
                    (RelativeLayout.LayoutParams) b.getLayoutParams();

            source = new View(this);
            src = new RelativeLayout.LayoutParams(srcRef);

            src.width = (int) AppUtils.percentToAngle(srcRef.width);
            src.height = (int) AppUtils.percentToAngle(srcRef.height);

            source.setX(b.getX() + (b.getWidth() / 2f - src.width / 2f));
            source.setY(b.getY() + (b.getHeight() / 2f - src.height / 2f));

        } else if (type == GamepadComponentType.TRIGGER_BUTTON_LEFT) {
            View b = findViewById(R.id.triggerButtonLeft);
            RelativeLayout.LayoutParams srcRef =
                    (RelativeLayout.LayoutParams) b.getLayoutParams();

            source = new View(this);
            src = new RelativeLayout.LayoutParams(srcRef);

            src.width = (int) AppUtils.percentToAngle(srcRef.width);
            src.height = (int) AppUtils.percentToAngle(srcRef.height);

            source.setX(b.getX() + (b.getWidth() / 2f - src.width / 2f));
            source.setY(b.getY() + (b.getHeight() / 2f - src.height / 2f));

        } else if (type == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            View b = findViewById(R.id.triggerButtonRight);
            RelativeLayout.LayoutParams srcRef =
                    (RelativeLayout.LayoutParams) b.getLayoutParams();

            source = new View(this);
            src = new RelativeLayout.LayoutParams(srcRef);

            src.width = (int) AppUtils.percentToAngle(srcRef.width);
            src.height = (int) AppUtils.percentToAngle(srcRef.height);

            source.setX(b.getX() + (b.getWidth() / 2f - src.width / 2f));
            source.setY(b.getY() + (b.getHeight() / 2f - src.height / 2f));

        } else if (type == GamepadComponentType.ACTION_BUTTONS_FOUR
                || type == GamepadComponentType.ACTION_BUTTONS_TWO
                || type == GamepadComponentType.ACTION_BUTTONS_ONE) {

            // All three action-button layouts take the bounds of the one actionButtons template
            // view.
            source = findViewById(R.id.actionButtons);
            src = (RelativeLayout.LayoutParams) source.getLayoutParams();

        } else if (type == GamepadComponentType.SHOULDER_BUTTON_LEFT
                || type == GamepadComponentType.SHOULDER_BUTTON_RIGHT) {

            // Shoulder size comes from the reference drawable's intrinsic size times
            // AppUtils.getScreenWidthScale(smallestWidthDp), not from the template view's size.
            Drawable dw = ContextCompat.getDrawable(
                    this, R.drawable.reference_drawable_shoulder);

            View base = findViewById(
                    type == GamepadComponentType.SHOULDER_BUTTON_LEFT
                            ? R.id.shoulderButtonLeft
                            : R.id.shoulderButtonRight);

            RelativeLayout.LayoutParams srcRef =
                    (RelativeLayout.LayoutParams) base.getLayoutParams();

            source = new View(this);
            source.setX(base.getX());
            source.setY(base.getY());
            src = new RelativeLayout.LayoutParams(srcRef);
            src.width = (int) (dw.getIntrinsicWidth()
                    * AppUtils.getScreenWidthScale(smallestWidthDp));
            src.height = (int) (dw.getIntrinsicHeight()
                    * AppUtils.getScreenWidthScale(smallestWidthDp));
            // A template that is not at the left edge is treated as right-anchored, so its x
            // becomes the new view's right edge. Example: a base at x 1000 with a new width of 150
            // gives x 850, while a base at x 0 keeps 0.
            if (source.getX() > 0) {
                source.setX(source.getX() - src.width);
            }

        } else {
            // Any other type falls back to the left analog stick's bounds.
            source = findViewById(R.id.leftAnalogStick);
            src = (RelativeLayout.LayoutParams)
                    findViewById(R.id.leftAnalogStick).getLayoutParams();
        }

        // Only the width, height and left and top margins survive. The template's rules and other
        // margins are dropped, and the float position is truncated to whole pixels.
        RelativeLayout.LayoutParams out =
                new RelativeLayout.LayoutParams(src.width, src.height);
        out.setMargins(
                (int) source.getX(),
                (int) source.getY(),
                0,
                0);
        return out;
    }

    /**
     * Builds the view for one component type from the current preferences and registers this
     * activity as its listener, applying p as given. A type with no branch returns null, which
     * placeView skips.
     */
    private View createComponentView(
            GamepadComponentType t,
            RelativeLayout.LayoutParams p) {

        if (t == GamepadComponentType.JOYSTICK_MAIN) {
            AnalogStickPreferenceModel m =
                    preferences.mainAnalogStickModel;
            InputMode inputMode = m.getInputMode();
            boolean autoReturnToCenter = m.getAutoReturnToCenter();
            boolean reverseX = m.isXAxisInverted();
            boolean reverseY = m.isYAxisInverted();
            boolean touchX = m.isProcessTouchX();
            boolean touchY = m.isProcessTouchY();
            boolean accelX = m.isProcessAccelX();
            boolean accelY = m.isProcessAccelY();
            boolean directTouch = this.directTouch;
            int accelSensitivity = m.getAccelSensitivity();
            float threshold = m.getAccelThresholdValue();
            boolean vibrateOnUp = m.getVibration();
            // Responsiveness is 10 by default and 5 when the connection is a ConnectionManager;
            // backToCenter is always false here.
            float responsiveness = 10f;
            boolean backToCenter = false;

            if (connection instanceof ConnectionManager) {
                responsiveness = 5f;
            }

            boolean slowlyReturnToCenter = m.getSlowlyReturnToCenter();

            JoystickView.JoystickOptions options =
                    new JoystickView.JoystickOptions(
                            inputMode,
                            JoystickType.MAIN_JOYSTICK,
                            autoReturnToCenter,
                            reverseX,
                            reverseY,
                            touchX,
                            touchY,
                            accelX,
                            accelY,
                            directTouch,
                            accelSensitivity,
                            threshold,
                            vibrateOnUp,
                            responsiveness,
                            backToCenter,
                            slowlyReturnToCenter);
            JoystickView v = new JoystickView(this, options);
            v.setLayoutParams(p);
            v.setListener(this);

            // Only ACCELEROMETER and MIXED joysticks join accelerometerJoysticks, so joysticks in
            // any other mode never receive sensor values.
            if (m.getInputMode() == InputMode.ACCELEROMETER
                    || m.getInputMode() == InputMode.MIXED) {
                accelerometerJoysticks.add(v);
            }
            return v;
        }

        // Same as the main joystick but with the second stick's settings and SECOND_JOYSTICK, so
        // onSensorChanged filters it with secondFilteredAccel.
        if (t == GamepadComponentType.JOYSTICK_SECOND) {
            AnalogStickPreferenceModel m =
                    preferences.secondAnalogStickModel;
            InputMode inputMode = m.getInputMode();
            boolean autoReturnToCenter = m.getAutoReturnToCenter();
            boolean reverseX = m.isXAxisInverted();
            boolean reverseY = m.isYAxisInverted();
            boolean touchX = m.isProcessTouchX();
            boolean touchY = m.isProcessTouchY();
            boolean accelX = m.isProcessAccelX();
            boolean accelY = m.isProcessAccelY();
            boolean directTouch = this.directTouch;
            int accelSensitivity = m.getAccelSensitivity();
            float threshold = m.getAccelThresholdValue();
            boolean vibrateOnUp = m.getVibration();
            float responsiveness = 10f;
            boolean backToCenter = false;

            if (connection instanceof ConnectionManager) {
                responsiveness = 5f;
            }

            boolean slowlyReturnToCenter = m.getSlowlyReturnToCenter();
            JoystickView.JoystickOptions options =
                    new JoystickView.JoystickOptions(
                            inputMode,
                            JoystickType.SECOND_JOYSTICK,
                            autoReturnToCenter,
                            reverseX,
                            reverseY,
                            touchX,
                            touchY,
                            accelX,
                            accelY,
                            directTouch,
                            accelSensitivity,
                            threshold,
                            vibrateOnUp,
                            responsiveness,
                            backToCenter,
                            slowlyReturnToCenter);
            JoystickView v = new JoystickView(this, options);
            v.setLayoutParams(p);
            v.setListener(this);

            if (m.getInputMode() == InputMode.ACCELEROMETER
                    || m.getInputMode() == InputMode.MIXED) {
                accelerometerJoysticks.add(v);
            }
            return v;
        }

        // The d-pad takes its eight-direction and vibration settings from digitalPadModel, and
        // fling is always off.
        if (t == GamepadComponentType.POV) {
            DigitalPadModel m = preferences.digitalPadModel;
            boolean eightDirections = m.getEightDirections();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            boolean enableFling = false;
            DirectionalPadView.DirectionalPadOptions options =
                    new DirectionalPadView.DirectionalPadOptions(
                            eightDirections,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown,
                            enableFling);
            DirectionalPadView v = new DirectionalPadView(this, options);
            v.setListener(this);
            v.setLayoutParams(p);
            return v;
        }

        // Each GamepadButtonView branch follows one pattern: a code from the fields above, a
        // GamepadButtonType, the shared toggle touch setting, directTouch and the model's
        // vibration flags, then a background drawable.
        if (t == GamepadComponentType.OPTIONS_BUTTON) {
            MenuButtonModel m = preferences.menuButtonModel;
            int code = menuButtonId;
            GamepadButtonType type = GamepadButtonType.MENU_BUTTON;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            GamepadButtonView.ButtonOptions options =
                    new GamepadButtonView.ButtonOptions(
                            code,
                            type,
                            toggleTouchMode,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown);
            GamepadButtonView b = new GamepadButtonView(
                    this,
                    options);
            b.setBackgroundResource(R.drawable.options_button);
            b.addListener(this);
            b.setLayoutParams(p);
            return b;
        }

        // The share control reads its vibration flags from menuButtonModel, the same model the
        // options control uses.
        if (t == GamepadComponentType.SHARE_BUTTON) {
            MenuButtonModel m = preferences.menuButtonModel;
            int code = startButtonId;
            GamepadButtonType type = GamepadButtonType.START_BUTTON;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            GamepadButtonView.ButtonOptions options =
                    new GamepadButtonView.ButtonOptions(
                            code,
                            type,
                            toggleTouchMode,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown);
            GamepadButtonView b = new GamepadButtonView(
                    this,
                    options);
            b.setBackgroundResource(R.drawable.share_button);
            b.addListener(this);
            b.setLayoutParams(p);
            return b;
        }

        // The PS control takes its vibration flags from psButtonModel.
        if (t == GamepadComponentType.PS_BUTTON) {
            PsButtonModel m = preferences.psButtonModel;
            int code = psButtonId;
            GamepadButtonType type = GamepadButtonType.PS_BUTTON;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            GamepadButtonView.ButtonOptions options =
                    new GamepadButtonView.ButtonOptions(
                            code,
                            type,
                            toggleTouchMode,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown);
            GamepadButtonView b = new GamepadButtonView(
                    this,
                    options);
            b.setBackgroundResource(R.drawable.ps_button);
            b.addListener(this);
            b.setLayoutParams(p);
            return b;
        }

        // Both trigger controls share the vibration flags of triggerButtonModel and differ only in
        // code, type and drawable.
        if (t == GamepadComponentType.TRIGGER_BUTTON_LEFT) {
            TriggerButtonModel m = preferences.triggerButtonModel;
            int code = triggerLeftButtonId;
            GamepadButtonType type =
                    GamepadButtonType.TRIGGER_BUTTON_LEFT;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            GamepadButtonView.ButtonOptions options =
                    new GamepadButtonView.ButtonOptions(
                            code,
                            type,
                            toggleTouchMode,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown);
            GamepadButtonView b = new GamepadButtonView(
                    this,
                    options);
            b.setBackgroundResource(R.drawable.trigger_left_button);
            b.addListener(this);
            b.setLayoutParams(p);
            return b;
        }

        if (t == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            TriggerButtonModel m = preferences.triggerButtonModel;
            int code = triggerRightButtonId;
            GamepadButtonType type =
                    GamepadButtonType.TRIGGER_BUTTON_RIGHT;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            GamepadButtonView.ButtonOptions options =
                    new GamepadButtonView.ButtonOptions(
                            code,
                            type,
                            toggleTouchMode,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown);
            GamepadButtonView b = new GamepadButtonView(
                    this,
                    options);
            b.setBackgroundResource(R.drawable.trigger_right_button);
            b.addListener(this);
            b.setLayoutParams(p);
            return b;
        }

        // The three action-button branches differ only in layout type. Swap action is always off,
        // and touch optimisation comes from actionButtonModel.
        if (t == GamepadComponentType.ACTION_BUTTONS_FOUR) {
            ActionButtonModel m = preferences.actionButtonModel;
            ActionButtonLayoutType buttonLayoutType =
                    ActionButtonLayoutType.FOUR_BUTTONS_LAYOUT;
            boolean touchOptimization = m.getTouchOptimization();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            boolean useSwapAction = false;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            ActionButtonPanel.ActionButtonConfig config =
                    new ActionButtonPanel.ActionButtonConfig(
                            buttonLayoutType,
                            touchOptimization,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown,
                            useSwapAction,
                            toggleTouchMode);
            ActionButtonPanel action = new ActionButtonPanel(
                    this,
                    config);
            action.setListener(this);
            action.setLayoutParams(p);
            return action;
        }

        if (t == GamepadComponentType.ACTION_BUTTONS_TWO) {
            ActionButtonModel m = preferences.actionButtonModel;
            ActionButtonLayoutType buttonLayoutType =
                    ActionButtonLayoutType.TWO_BUTTONS_LAYOUT;
            boolean touchOptimization = m.getTouchOptimization();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            boolean useSwapAction = false;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            ActionButtonPanel.ActionButtonConfig config =
                    new ActionButtonPanel.ActionButtonConfig(
                            buttonLayoutType,
                            touchOptimization,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown,
                            useSwapAction,
                            toggleTouchMode);
            ActionButtonPanel action = new ActionButtonPanel(
                    this,
                    config);
            action.setListener(this);
            action.setLayoutParams(p);
            return action;
        }

        if (t == GamepadComponentType.ACTION_BUTTONS_ONE) {
            ActionButtonModel m = preferences.actionButtonModel;
            ActionButtonLayoutType buttonLayoutType =
                    ActionButtonLayoutType.ONE_BUTTON_LAYOUT;
            boolean touchOptimization = m.getTouchOptimization();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            boolean useSwapAction = false;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            ActionButtonPanel.ActionButtonConfig config =
                    new ActionButtonPanel.ActionButtonConfig(
                            buttonLayoutType,
                            touchOptimization,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown,
                            useSwapAction,
                            toggleTouchMode);
            ActionButtonPanel action = new ActionButtonPanel(
                    this,
                    config);
            action.setListener(this);
            action.setLayoutParams(p);
            return action;
        }

        // Both shoulder controls share shoulderButtonModel and differ only in code, type and
        // drawable.
        if (t == GamepadComponentType.SHOULDER_BUTTON_LEFT) {
            ShoulderButtonModel m = preferences.shoulderButtonModel;
            int code = shoulderLeftButtonId;
            GamepadButtonType type =
                    GamepadButtonType.SHOULDER_BUTTON_LEFT;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            GamepadButtonView.ButtonOptions options =
                    new GamepadButtonView.ButtonOptions(
                            code,
                            type,
                            toggleTouchMode,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown);
            GamepadButtonView b = new GamepadButtonView(
                    this,
                    options);
            b.setBackgroundResource(R.drawable.shoulder_left_gamepad_button);
            b.addListener(this);
            b.setLayoutParams(p);
            return b;
        }

        if (t == GamepadComponentType.SHOULDER_BUTTON_RIGHT) {
            ShoulderButtonModel m = preferences.shoulderButtonModel;
            int code = shoulderRightButtonId;
            GamepadButtonType type =
                    GamepadButtonType.SHOULDER_BUTTON_RIGHT;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            GamepadButtonView.ButtonOptions options =
                    new GamepadButtonView.ButtonOptions(
                            code,
                            type,
                            toggleTouchMode,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown);
            GamepadButtonView b = new GamepadButtonView(
                    this,
                    options);
            b.setBackgroundResource(R.drawable.shoulder_right_gamepad_button);
            b.addListener(this);
            b.setLayoutParams(p);
            return b;
        }

        // The on-screen volume controls send the same codes as the hardware volume keys handled in
        // dispatchKeyEvent.
        if (t == GamepadComponentType.SOFTWARE_VOLUME_BUTTON_LEFT) {
            VolumeButtonModel m = preferences.volumeButtonModel;
            int code = volumeLeftButtonId;
            GamepadButtonType type =
                    GamepadButtonType.SOFTWARE_VOLUME_BUTTON_LEFT;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            GamepadButtonView.ButtonOptions options =
                    new GamepadButtonView.ButtonOptions(
                            code,
                            type,
                            toggleTouchMode,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown);
            GamepadButtonView b = new GamepadButtonView(
                    this,
                    options);
            b.setBackgroundResource(R.drawable.software_volume_left_gamepad_button);
            b.addListener(this);
            b.setLayoutParams(p);
            return b;
        }

        if (t == GamepadComponentType.SOFTWARE_VOLUME_BUTTON_RIGHT) {
            VolumeButtonModel m = preferences.volumeButtonModel;
            int code = volumeRightButtonId;
            GamepadButtonType type =
                    GamepadButtonType.SOFTWARE_VOLUME_BUTTON_RIGHT;
            boolean toggleTouchMode =
                    preferences.touchModel.getToggleTouchMode();
            boolean directTouch = this.directTouch;
            boolean vibrateOnUp = m.getVibrateOnUp();
            boolean vibrateOnDown = m.getVibrateOnDown();
            GamepadButtonView.ButtonOptions options =
                    new GamepadButtonView.ButtonOptions(
                            code,
                            type,
                            toggleTouchMode,
                            directTouch,
                            vibrateOnUp,
                            vibrateOnDown);
            GamepadButtonView b = new GamepadButtonView(
                    this,
                    options);
            b.setBackgroundResource(R.drawable.software_volume_right_gamepad_button);
            b.addListener(this);
            b.setLayoutParams(p);
            return b;
        }

        // Types without a branch give null, and placeView then adds nothing.
        return null;
    }

    /**
     * Places a created control straight into the root layout, or into the shared touch overlay
     * when directTouch is false. A null view is ignored.
     */
    private void placeView(View v) {
        if (v == null) {
            return;
        }
        if (directTouch) {
            addToRoot(v);
        } else {
            addToOverlay(v);
        }
    }

    /**
     * Builds and places each entry in list order. A RuntimeException from any entry stops the
     * loop; onActivityResult catches it, and the controls placed so far remain.
     */
    private void addProfileComponents(List<ProfileEntry> list) {
        for (ProfileEntry m : list) {
            RelativeLayout.LayoutParams p =
                    buildLayoutParamsFromModel(m);
            placeView(createComponentView(m.getComponentType(), p));
        }
    }

    private void addToRoot(View v) {
        gamepadRootView.addView(v);
    }

    /**
     * The overlay fills the root and is added only once, and later calls reuse it. Each control is
     * handed over as a MultiTouchLayout.TouchTarget, so every view type created above must
     * implement that interface or the cast throws. Joysticks and d-pads are flagged as
     * directional.
     */
    private void addToOverlay(View v) {
        if (touchOverlay == null) {
            touchOverlay = new MultiTouchLayout(
                    this,
                    preferences.touchModel.getToggleTouchMode());
            touchOverlay.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            gamepadRootView.addView(touchOverlay);
        }
        boolean directional = (v instanceof JoystickView)
                || (v instanceof DirectionalPadView);
        touchOverlay.addTarget(
                (MultiTouchLayout.TouchTarget) v, directional);
    }

    /**
     * Both connection types are obtained through getInstance with this activity's message handler
     * and the application context.
     */
    private Connection createConnection() {
        // Any type other than Bluetooth uses ConnectionManager.
        switch (preferences.connectModel.getConnectionType()) {
            case BLUETOOTH:
                return BluetoothConnection.getInstance(
                        messageHandler,
                        getApplicationContext());
            case WiFi:
                return ConnectionManager.getInstance(
                        messageHandler,
                        getApplicationContext());
            default:
                return ConnectionManager.getInstance(
                        messageHandler,
                        getApplicationContext());
        }
    }

    /**
     * Handles connection messages on the main thread, since it is created with the activity. The
     * weak reference lets a finished activity be collected while messages are still queued, and a
     * cleared reference drops the message.
     */
    private static class ConnectionHandler
            extends Handler {
        private final WeakReference<GamepadActivity>
                activityRef;

        public ConnectionHandler(
                GamepadActivity activity) {
            activityRef =
                    new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GamepadActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only CONNECTION_LOST is acted on. It closes the profile chooser if it is still open
            // (the same request code startProfileChooser uses), reports RESULT_OK to the caller
            // and finishes; other codes are ignored.
            if (msg.what == HandlerMsg.CONNECTION_LOST
                    .ordinal()) {
                activity.finishActivity(
                        ActivityResult.CHOOSE_PROFILE.ordinal());
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    /**
     * Removes any pending reset of exitPending and drops the handler, so a later call, such as the
     * one in onDestroy, does nothing.
     */
    private void cancelExitHint() {
        if (handler != null) {
            handler.removeCallbacks(hideExitHintRunnable);
            handler = null;
        }
    }

    /**
     * The window, in milliseconds, within which a second back press exits.
     */
    private final long exitConfirmDelayMs = 2000L;
    // Immersive sticky fullscreen with hidden navigation.
    private final int systemUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    private Toast exitToast;
    /**
     * Set by the first back press and cleared by hideExitHintRunnable after exitConfirmDelayMs;
     * volatile makes each write visible to other threads.
     */
    private volatile boolean exitPending = false;
    private Runnable hideExitHintRunnable = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
        }
    };

    /**
     * Must run before any control is created, since each control copies directTouch into its
     * options.
     */
    private void applyTouchMode() {
        boolean drag = preferences.touchModel.getDragTouchMode();
        directTouch = !drag;
    }

    /**
     * STANDARD_LANDSCAPE locks the screen to landscape, and every other orientation type locks it
     * to reverse landscape.
     */
    private void applyOrientation() {
        int value;
        OrientationType type =
                preferences.orientationModel.getOrientationType();
        if (type.equals(OrientationType.STANDARD_LANDSCAPE)) {
            value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            value = ActivityInfo
                    .SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        setRequestedOrientation(value);
    }

    /**
     * With battery saver on, the root background becomes black; otherwise the layout's own
     * background is left alone.
     */
    private void applyBatterySaver() {
        if (preferences.batterySaverModel
                .getBatterySaverOn()) {
            gamepadRootView.setBackgroundColor(
                    this.getResources().getColor(
                            android.R.color.black));
        }
    }

    /**
     * Builds controls for a name that is not among the saved profiles. The component types come
     * from CreateProfileActivity for that name, and each one is sized and placed from its matching
     * template view.
     */
    private void createDefaultComponents() {
        if (currentProfileName == null) {
            return;
        }
        for (GamepadComponentType t : CreateProfileActivity.getComponentTypes(
                currentProfileName)) {
            placeView(
                    createComponentView(
                            t,
                            findLayoutParams(t)));
        }
    }

    /**
     * Registers for accelerometer events only when the device has an accelerometer and at least
     * one joystick uses it. Otherwise sensorManager stays null, which onResume and onStop check
     * before touching the sensor.
     */
    private void startSensors() {
        boolean accel =
                AppUtils.hasAccelerometer(this)
                        && accelerometerJoysticks.size() > 0;
        if (accel) {
            sensorManager = (SensorManager)
                    getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(
                    this,
                    accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * The flag is cleared before launching so another layout callback cannot start a second
     * chooser. The request code is the CHOOSE_PROFILE ordinal, which onActivityResult maps back.
     */
    private void startProfileChooser() {
        pendingProfileChoice = false;
        Intent intent = new Intent(
                this,
                ChooseProfileActivity.class);
        startActivityForResult(
                intent,
                ActivityResult.CHOOSE_PROFILE.ordinal());
    }

    /**
     * Shown when building a saved profile throws. The dialog cannot be cancelled by back or an
     * outside touch, only by OK, and the activity stays open with whatever was already placed.
     */
    private void showLoadError() {
        String message = this.getResources()
                .getString(R.string.loadProfileProblem);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface
                                .OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }

    /**
     * Runs after the first layout pass and removes itself so later passes do not reach it. The
     * chooser is only launched from here, so template view positions are ready by the time its
     * result builds controls.
     */
    private ViewTreeObserver.OnGlobalLayoutListener
            layoutListener =
            new ViewTreeObserver
                    .OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    gamepadRootView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(
                                    this);
                    if (pendingProfileChoice) {
                        startProfileChooser();
                    }
                }
            };

    /**
     * Forwards a release with the code carried by the view; the type argument is not used.
     */
    @Override
    public void onButtonReleased(
            GamepadButtonType type,
            int buttonCode) {
        connection.sendButtonUp(buttonCode);
    }

    /**
     * Sends the same button-down message as onButtonPress; the type argument is not used.
     */
    @Override
    public void onButtonPressed(
            GamepadButtonType type,
            int buttonCode) {
        connection.sendButtonDown(buttonCode);
    }

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * For each accelerometer joystick, this rotates the reading to the current display rotation,
     * smooths it with that stick's low-pass factor and passes the first two axes on.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        WindowManager wm = (WindowManager)
                this.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        // The rotation is read on every event, so the axes follow the orientation the display has
        // at that moment.
        int rotation =
                wm.getDefaultDisplay().getRotation();
        for (JoystickView v : accelerometerJoysticks) {
            // Cloning gives AppUtils.rotateAxes a copy for each joystick rather than the event's
            // own array.
            float[] values =
                    event.values.clone();
            values = AppUtils.rotateAxes(
                    rotation, values);
            float valueX;
            float valueY;
            // The low-pass preference is taken as 1 to 10 and scaled by 0.1, so 7 gives 0.7.
            // Values such as 0 or 11 fall back to 0.6.
            float ALPHA = 0.6f;
            if (Objects.equals(v.getJoystickType(),
                    JoystickType.MAIN_JOYSTICK)) {
                ALPHA = preferences.mainAnalogStickModel
                        .getAccelLowPassValue();
                if (ALPHA < 1 || ALPHA > 10) {
                    ALPHA = .6f;
                } else {
                    ALPHA = 0.1f * ALPHA;
                }
                // The filter result replaces the stored state, so the next event continues from
                // it; the very first call passes the initial null.
                mainFilteredAccel = AppUtils.lowPassFilter(
                        values, mainFilteredAccel, ALPHA);
                valueX = mainFilteredAccel[0];
                valueY = mainFilteredAccel[1];
            } else {
                // Any joystick not typed MAIN_JOYSTICK uses the second stick's preference and
                // filter state.
                ALPHA = preferences.secondAnalogStickModel
                        .getAccelLowPassValue();
                if (ALPHA < 1 || ALPHA > 10) {
                    ALPHA = .6f;
                } else {
                    ALPHA = 0.1f * ALPHA;
                }
                secondFilteredAccel = AppUtils.lowPassFilter(
                        values, secondFilteredAccel, ALPHA);
                valueX = secondFilteredAccel[0];
                valueY = secondFilteredAccel[1];
            }
            // Only the first two filtered components reach the joystick, as X and Y.
            v.onAccelerometer(valueX, valueY);
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A centred joystick sends a message carrying only its type, not axis values.
     */
    @Override
    public void onCentered(JoystickType type) {
        connection.sendJoystick(type);
    }

    @Override
    public void onPositionChanged(
            JoystickType type,
            int x,
            int y) {
        // Axis values from the joystick go to the connection as they are, tagged with the stick
        // type.
        connection.sendJoystickAxes(type, x, y);
    }

    @Override
    public void onDirectionChanged(int direction) {
        // The d-pad's direction value goes to the connection unchanged; onReleased sends the
        // separate release message.
        connection.sendDirection(direction);
    }

    @Override
    public void onButtonPress(int buttonCode) {
        // The button code from the action-button panel is passed through unchanged.
        connection.sendButtonDown(buttonCode);
    }

    @Override
    public void onButtonRelease(int buttonCode) {
        connection.sendButtonUp(buttonCode);
    }

    /**
     * Order matters here. Preferences must be loaded before createConnection and the apply calls
     * read them, and applyTouchMode sets directTouch before onActivityResult can build any
     * control.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamepad);
        activityResults = ActivityResult.values();
        preferences = PreferenceManager
                .getInstance(getApplicationContext());
        connection = createConnection();

        smallestWidthDp = this.getResources()
                .getConfiguration().smallestScreenWidthDp;

        gamepadRootView =
                findViewById(R.id.gamepadRootView);

        // Hides the status and navigation bars and keeps the screen on while the gamepad is shown.
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(systemUiFlags);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // No controls are built here; the listener opens the chooser once the root has been laid
        // out, and onActivityResult builds them from its result.
        gamepadRootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        layoutListener);

        applyTouchMode();
        applyOrientation();
        applyBatterySaver();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending back-press reset before the activity goes away.
        cancelExitHint();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again only if startSensors already set sensorManager. Before the chooser
        // returns it is null, so nothing is registered.
        if (sensorManager != null) {
            sensorManager.registerListener(this,
                    accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        // Unregistering here stops accelerometer delivery while the activity is not visible;
        // onResume registers it again.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(
            boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplying the full-screen flags on each focus gain restores them after a dialog, the
        // chooser or another window has held focus.
        if (hasFocus) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(systemUiFlags);
        }
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        // requestCode indexes activityResults, so it must be an ActivityResult ordinal.
        switch (activityResults[requestCode]) {
            case CHOOSE_PROFILE:
                if (resultCode == Activity.RESULT_OK) {
                    currentProfileName =
                            data.getStringExtra(
                                    IntentMsg.SELECTED_PROFILE
                                            .toString());
                    // A name found among the saved profile names loads its stored entries; any
                    // other name is built from the component types for that name.
                    if (preferences.profileNameModel
                            .getProfileNameList().contains(
                                    currentProfileName)) {
                        List<ProfileEntry> profile =
                                preferences
                                        .loadProfilePreferences(
                                                currentProfileName);
                        // A RuntimeException while building shows the load error, and the flow
                        // still goes on to startSensors for any joysticks already added.
                        try {
                            addProfileComponents(profile);
                        } catch (RuntimeException e) {
                            showLoadError();
                        }
                    } else {
                        createDefaultComponents();
                    }
                    // This must run after the components exist, because accelerometerJoysticks is
                    // filled while they are created. If it ran earlier, the list would be empty and
                    // no sensor would be registered.
                    startSensors();
                } else {
                    // A chooser that returns anything but RESULT_OK closes the gamepad as well.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within exitConfirmDelayMs exit. The first shows a short toast and schedules
        // hideExitHintRunnable, and a second press while exitPending is still true cancels the
        // hint and the toast, then falls through to the default back handling.
        if (exitPending) {
            cancelExitHint();
            exitToast.cancel();
            super.onBackPressed();
        } else {
            exitPending = true;
            exitToast = Toast.makeText(
                    this,
                    getString(R.string.pressAgain),
                    Toast.LENGTH_SHORT);
            exitToast.show();
            handler.postDelayed(
                    hideExitHintRunnable,
                    exitConfirmDelayMs);
        }
    }

    @Override
    public boolean dispatchKeyEvent(
            KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // The volume keys act as the two volume buttons and are consumed by returning true, so the
        // system does not handle them. Key repeat delivers further ACTION_DOWN events, each
        // sending another button-down. All other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    onButtonPressed(GamepadButtonType.SOFTWARE_VOLUME_BUTTON_LEFT, volumeLeftButtonId);
                } else if (action == KeyEvent.ACTION_UP) {
                    onButtonReleased(GamepadButtonType.SOFTWARE_VOLUME_BUTTON_LEFT, volumeLeftButtonId);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    onButtonPressed(GamepadButtonType.SOFTWARE_VOLUME_BUTTON_RIGHT, volumeRightButtonId);
                } else if (action == KeyEvent.ACTION_UP) {
                    onButtonReleased(GamepadButtonType.SOFTWARE_VOLUME_BUTTON_RIGHT, volumeRightButtonId);
                }
                return true;
            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Tells the connection that direction input was released; onDirectionChanged sends the
     * directions themselves.
     */
    @Override
    public void onReleased() {
        connection.sendDirectionReleased();
    }
}
