/*
 * Runs a fullscreen remote-play screen: it shows the incoming video stream, lays on-screen gamepad
 * controls over it, and forwards every input to the shared ConnectionManager. Input arrives three
 * ways: touch controls call the listener methods, physical gamepads arrive through
 * dispatchKeyEvent and dispatchGenericMotionEvent, and tilt arrives through onSensorChanged.
 * onCreate prepares the window, Wi-Fi lock and known gamepads. The stream, the decoders, the
 * controls and the sensor listener are only set up in the one-shot global layout listener, because
 * they need measured view sizes and positions. The connection side reports back through
 * ActivityHandler messages, while the lifecycle methods pause, resume and release the stream,
 * audio routing, receivers and listeners in pairs.
 */
package com.bellarex.psjoy;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Size;
import android.util.SparseArray;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bellarex.psjoy.component.ActionButtonPanel;
import com.bellarex.psjoy.component.DirectionalPadView;
import com.bellarex.psjoy.component.GamepadButtonPanel;
import com.bellarex.psjoy.component.GamepadButtonView;
import com.bellarex.psjoy.component.JoystickView;
import com.bellarex.psjoy.component.ShoulderButtonLayout;
import com.bellarex.psjoy.component.TouchPadView;
import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.video.decode.VideoDecoder;
import com.bellarex.psjoy.decoder.VP8Decoder;
import com.bellarex.psjoy.enumeration.ActionButtonLayoutType;
import com.bellarex.psjoy.enumeration.ActivityResult;
import com.bellarex.psjoy.enumeration.AudioMode;
import com.bellarex.psjoy.enumeration.GamepadButtonType;
import com.bellarex.psjoy.enumeration.GamepadComponentType;
import com.bellarex.psjoy.enumeration.HandlerMsg;
import com.bellarex.psjoy.enumeration.InputMode;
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
import com.bellarex.psjoy.surface.DisplayMode;
import com.bellarex.psjoy.surface.ImageFrame;
import com.bellarex.psjoy.surface.ImageSurfaceView;
import com.bellarex.psjoy.util.AppUtils;
import com.bellarex.psjoy.util.MotionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

public class RemoteActivity extends AppCompatActivity implements SensorEventListener, InputManager.InputDeviceListener, ActionButtonPanel.ActionButtonListener, DirectionalPadView.DirectionListener, GamepadButtonView.ButtonListener, JoystickView.JoystickListener, ShoulderButtonLayout.ShoulderListener, TouchPadView.TouchPadListener {

    /**
     * Tag passed to createWifiLock in onCreate.
     */
    private static String WIFI_LOCK_TAG = "psjoy";
    /**
     * Stays null unless registerSensorListener found an accelerometer and at least one tilt-driven
     * stick; onResume and onStop check for null before touching sensors.
     */
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Passed to ConnectionManager.getInstance in onCreate, so stream and connection events come
     * back here as messages.
     */
    private final ActivityHandler handler = new ActivityHandler(this);
    /**
     * Clears the pending flag backPressTimeout ms after a first back press, so only a second press
     * inside that window leaves the screen.
     */
    private Runnable backPressRunnable = new Runnable() {
        @Override
        public void run() {
            backPressPending = false;
        }
    };
    /**
     * Parent of the dynamically created components; shown on touch and hidden by
     * hideButtonsRunnable when auto-hide is on.
     */
    private RelativeLayout rootLayout;
    private GamepadButtonPanel buttonPanel;
    private ImageSurfaceView surfaceView;
    private PreferenceManager preferences;
    /**
     * Singleton sink for all input events and owner of the stream and audio sessions.
     */
    private ConnectionManager streamController;
    /**
     * Immersive fullscreen flags applied in onCreate and again each time the window regains focus.
     */
    private final int fullscreenFlags = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    /**
     * Button codes sent to the connection for the options, share, trigger and PS on-screen buttons
     * created in createComponentView.
     */
    private final int optionsButtonCode = 7;
    private final int shareButtonCode = 8;
    private final int leftTriggerCode = 9;
    private final int rightTriggerCode = 10;
    private final int psButtonCode = 13;

    /**
     * Window in milliseconds for the second back press.
     */
    private final long backPressTimeout = 2000;
    private Toast backPressToast;
    /**
     * Set by onBackPressed and cleared by backPressRunnable.
     */
    private volatile boolean backPressPending = false;
    private Handler backPressHandler = new Handler();
    /**
     * Only sticks whose input mode is ACCELEROMETER or MIXED; onSensorChanged feeds each of them,
     * and registerSensorListener registers only when this is non-empty.
     */
    private List<JoystickView> analogSticks = new ArrayList<>();
    private Handler hideHandler = new Handler();
    /**
     * Built in onCreate; hides both the control layer and the button panel.
     */
    private Runnable hideButtonsRunnable;
    /**
     * Physical gamepads keyed by device id; only events from ids in here are consumed and
     * forwarded by the key and motion dispatchers.
     */
    private SparseArray<GamepadDevice> gamepads = new SparseArray<>();
    private InputManager inputManager;
    private AlertDialog gamepadHintDialog;
    private AlertDialog badDecoderDialog;
    private AlertDialog couldNotStartDecoderDialog;
    /**
     * Low-pass filter state for each stick, null until the first sensor event and passed back into
     * lowPassFilter as the previous output.
     */
    private float[] mainAccelValues;
    private float[] secondAccelValues;
    private WifiManager.WifiLock wifiLock;
    /**
     * Both decoders are recreated by startStream on the same surface and handed together to the
     * connection.
     */
    private VP8Decoder vp8Decoder;
    private VideoDecoder h264Decoder;
    /**
     * Queue returned by startStream; reattached to the surface view in onResume when not null.
     */
    private BlockingQueue<ImageFrame> frameQueue;
    /**
     * Translated d-pad key codes currently held on a physical gamepad, in press order, so the
     * oldest held key picks the direction after a release; hat centering also clears it.
     */
    private LinkedHashSet<Integer> pressedKeys = new LinkedHashSet<>();
    /**
     * Last stick values sent, in the 0..255 range; 128 is what updateMainStick computes for a
     * centered axis: round(((0 + 1) / 2) * 255) = round(127.5) = 128.
     */
    private int mainStickX = 128;
    private int mainStickY = 128;
    private int secondStickX = 128;
    private int secondStickY = 128;
    /**
     * Last hat state; 4 is the value dispatchGenericMotionEvent treats as released.
     */
    private int lastHatState = 4;
    /**
     * Speakerphone state captured before the first audio override, restored by restoreAudioOutput.
     */
    private volatile boolean speakerWasOn;
    /**
     * True after routeAudioToHeadset or routeAudioToSpeaker and until restoreAudioOutput resets
     * the audio mode.
     */
    private volatile boolean audioOverridden = false;
    /**
     * Registered in onResume and unregistered in onPause.
     */
    private RemoteActivity.HeadsetReceiver headsetReceiver;

    /**
     * True only for move actions whose source carries every bit of SOURCE_JOYSTICK; other motion
     * goes to the default dispatch.
     */
    public static boolean isGamepadMotion(MotionEvent event) {
        return (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK && event.getAction() == MotionEvent.ACTION_MOVE;
    }

    /**
     * Creates the on-screen controls in list order; RelativeLayout draws later children on top, so
     * the touch pad and triggers sit above the sticks and buttons. Must run after layout, because
     * each control copies the position of its placeholder view.
     */
    private void addGamepadComponents() {
        List<GamepadComponentType> viewTypes = new ArrayList<>();
        viewTypes.add(GamepadComponentType.JOYSTICK_MAIN);
        viewTypes.add(GamepadComponentType.JOYSTICK_SECOND);
        viewTypes.add(GamepadComponentType.POV);
        viewTypes.add(GamepadComponentType.ACTION_BUTTONS_FOUR);
        viewTypes.add(GamepadComponentType.SHOULDER_REMOTE_LEFT);
        viewTypes.add(GamepadComponentType.SHOULDER_REMOTE_RIGHT);
        viewTypes.add(GamepadComponentType.TOUCH_PAD);
        // The trigger buttons are added only when the user enabled them.
        if (preferences.remotePreferenceModel.getShowTriggerButtons()) {
            viewTypes.add(GamepadComponentType.TRIGGER_BUTTON_LEFT);
            viewTypes.add(GamepadComponentType.TRIGGER_BUTTON_RIGHT);
        }
        // Each view is positioned first; a null view from createComponentView is skipped by
        // addComponentView.
        for (GamepadComponentType viewType : viewTypes) {
            View view = createComponentView(viewType, computeComponentLayoutParams(viewType));
            addComponentView(view);
        }
    }

    /**
     * AUTO chooses headset or speaker from the current plug state, while HEADPHONE and SPEAKER
     * force one route; any other mode leaves routing untouched. Any exception is caught and
     * ignored, so a failure leaves the route as it was.
     */
    private void routeAudioOutput() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Without an audio service or preferences there is nothing to route.
            if (audioManager == null || preferences == null) return;

            if (Objects.equals(preferences.remotePreferenceModel.getAudioMode(), AudioMode.AUTO)) {
                if (isHeadsetPlugged()) {
                    routeAudioToHeadset(audioManager);
                } else {
                    routeAudioToSpeaker(audioManager);
                }
            } else if (Objects.equals(preferences.remotePreferenceModel.getAudioMode(), AudioMode.HEADPHONE)) {
                routeAudioToHeadset(audioManager);
            } else if (Objects.equals(preferences.remotePreferenceModel.getAudioMode(), AudioMode.SPEAKER)) {
                routeAudioToSpeaker(audioManager);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Acts only after an override: returns the audio mode to normal and the speakerphone to its
     * captured state, then clears the flag so the next override captures afresh.
     */
    private void restoreAudioOutput() {
        try {
            if (audioOverridden) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(speakerWasOn);
                    audioOverridden = false;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * On M and later it scans all audio devices for a wired headphone or headset type and returns
     * true on the first match. Older versions read the last sticky headset broadcast, which
     * registerReceiver returns when given a null receiver, and treat a "state" extra of 1 as
     * plugged.
     */
    private boolean isHeadsetPlugged() {
        boolean isPlugged = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                assert audioManager != null;
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);

                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        return true;
                    }
                }
            } else {
                Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                isPlugged = intent != null && intent.getIntExtra("state", 0) == 1;
            }
        } catch (Exception e) {
        }

        // Also the result when the device scan finds no wired device or an exception is caught.
        return isPlugged;
    }

    /**
     * Needs analogSticks already filled, which is why the layout listener calls it after
     * addGamepadComponents.
     */
    private void registerSensorListener() {
        if (AppUtils.hasAccelerometer(this) && analogSticks.size() > 0) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /*
        create gamepad view by gamepad component type and layout params
    */
    private View createComponentView(GamepadComponentType gamepadComponentType, RelativeLayout.LayoutParams layoutParams) {
        // Returns null for any type without a branch here; each branch builds options from its own
        // preference model, attaches this activity as listener and applies the given layout
        // params.
        View retView = null;
        // The two stick branches differ only in preference model and JoystickType; the type is
        // what onSensorChanged later uses to pick the filter state.
        if (gamepadComponentType == GamepadComponentType.JOYSTICK_MAIN) {
            AnalogStickPreferenceModel analogStickModel = preferences.mainAnalogStickModel;
            JoystickView.JoystickOptions options = new JoystickView.JoystickOptions(analogStickModel.getInputMode(), JoystickType.MAIN_JOYSTICK, analogStickModel.getAutoReturnToCenter(), analogStickModel.isXAxisInverted(), analogStickModel.isYAxisInverted(), analogStickModel.isProcessTouchX(), analogStickModel.isProcessTouchY(), analogStickModel.isProcessAccelX(), analogStickModel.isProcessAccelY(), true, analogStickModel.getAccelSensitivity(), analogStickModel.getAccelThresholdValue(), analogStickModel.getVibration(), 5f, true, analogStickModel.getSlowlyReturnToCenter());
            retView = new JoystickView(this, options);
            retView.setLayoutParams(layoutParams);
            ((JoystickView) retView).setListener(this);
            // Sticks that react to tilt are collected so the accelerometer listener can drive
            // them.
            if (analogStickModel.getInputMode() == InputMode.ACCELEROMETER || analogStickModel.getInputMode() == InputMode.MIXED) {
                analogSticks.add((JoystickView) retView);
            }
        } else if (gamepadComponentType == GamepadComponentType.JOYSTICK_SECOND) {
            AnalogStickPreferenceModel analogStickModel = preferences.secondAnalogStickModel;
            JoystickView.JoystickOptions options = new JoystickView.JoystickOptions(analogStickModel.getInputMode(), JoystickType.SECOND_JOYSTICK, analogStickModel.getAutoReturnToCenter(), analogStickModel.isXAxisInverted(), analogStickModel.isYAxisInverted(), analogStickModel.isProcessTouchX(), analogStickModel.isProcessTouchY(), analogStickModel.isProcessAccelX(), analogStickModel.isProcessAccelY(), true, analogStickModel.getAccelSensitivity(), analogStickModel.getAccelThresholdValue(), analogStickModel.getVibration(), 5f, true, analogStickModel.getSlowlyReturnToCenter());
            retView = new JoystickView(this, options);
            retView.setLayoutParams(layoutParams);
            ((JoystickView) retView).setListener(this);
            if (analogStickModel.getInputMode() == InputMode.ACCELEROMETER || analogStickModel.getInputMode() == InputMode.MIXED) {
                analogSticks.add((JoystickView) retView);
            }
        } else if (gamepadComponentType == GamepadComponentType.POV) {
            DigitalPadModel digitalPadModel = preferences.digitalPadModel;
            // Eight-way mode and vibration flags come from the digital pad preferences.
            DirectionalPadView.DirectionalPadOptions options = new DirectionalPadView.DirectionalPadOptions(digitalPadModel.getEightDirections(), true, digitalPadModel.getVibrateOnUp(), digitalPadModel.getVibrateOnDown(), true);
            retView = new DirectionalPadView(this, options);
            ((DirectionalPadView) retView).setListener(this);
            retView.setLayoutParams(layoutParams);
        } else if (gamepadComponentType == GamepadComponentType.OPTIONS_BUTTON) {
            MenuButtonModel menuButtonModel = preferences.menuButtonModel;
            // Options button: MENU_BUTTON type, sending optionsButtonCode.
            GamepadButtonView.ButtonOptions buttonOptions = new GamepadButtonView.ButtonOptions(optionsButtonCode, GamepadButtonType.MENU_BUTTON, preferences.touchModel.getToggleTouchMode(), true, menuButtonModel.getVibrateOnUp(), menuButtonModel.getVibrateOnDown());
            retView = new GamepadButtonView(this, buttonOptions);
            retView.setBackgroundResource(R.drawable.options_button);
            ((GamepadButtonView) retView).addListener(this);
            retView.setLayoutParams(layoutParams);
        } else if (gamepadComponentType == GamepadComponentType.SHARE_BUTTON) {
            MenuButtonModel menuButtonModel = preferences.menuButtonModel;
            // Share button: START_BUTTON type, sending shareButtonCode.
            GamepadButtonView.ButtonOptions buttonOptions = new GamepadButtonView.ButtonOptions(shareButtonCode, GamepadButtonType.START_BUTTON, preferences.touchModel.getToggleTouchMode(), true, menuButtonModel.getVibrateOnUp(), menuButtonModel.getVibrateOnDown());
            retView = new GamepadButtonView(this, buttonOptions);
            retView.setBackgroundResource(R.drawable.share_button);
            ((GamepadButtonView) retView).addListener(this);
            retView.setLayoutParams(layoutParams);
        } else if (gamepadComponentType == GamepadComponentType.PS_BUTTON) {
            PsButtonModel psButtonModel = preferences.psButtonModel;
            GamepadButtonView.ButtonOptions buttonOptions = new GamepadButtonView.ButtonOptions(psButtonCode, GamepadButtonType.PS_BUTTON, preferences.touchModel.getToggleTouchMode(), true, psButtonModel.getVibrateOnUp(), psButtonModel.getVibrateOnDown());
            retView = new GamepadButtonView(this, buttonOptions);
            retView.setBackgroundResource(R.drawable.ps_button);
            ((GamepadButtonView) retView).addListener(this);
            retView.setLayoutParams(layoutParams);
        } else if (gamepadComponentType == GamepadComponentType.TRIGGER_BUTTON_LEFT) {
            TriggerButtonModel triggerButtonModel = preferences.triggerButtonModel;
            // The trigger and menu-style buttons all take the toggle-touch setting from the shared
            // touch model.
            GamepadButtonView.ButtonOptions buttonOptions = new GamepadButtonView.ButtonOptions(leftTriggerCode, GamepadButtonType.TRIGGER_BUTTON_LEFT, preferences.touchModel.getToggleTouchMode(), true, triggerButtonModel.getVibrateOnUp(), triggerButtonModel.getVibrateOnDown());
            retView = new GamepadButtonView(this, buttonOptions);
            retView.setBackgroundResource(R.drawable.trigger_left_remote_button);
            ((GamepadButtonView) retView).addListener(this);
            retView.setLayoutParams(layoutParams);
        } else if (gamepadComponentType == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            TriggerButtonModel triggerButtonModel = preferences.triggerButtonModel;
            GamepadButtonView.ButtonOptions buttonOptions = new GamepadButtonView.ButtonOptions(rightTriggerCode, GamepadButtonType.TRIGGER_BUTTON_RIGHT, preferences.touchModel.getToggleTouchMode(), true, triggerButtonModel.getVibrateOnUp(), triggerButtonModel.getVibrateOnDown());
            retView = new GamepadButtonView(this, buttonOptions);
            retView.setBackgroundResource(R.drawable.trigger_right_remote_button);
            ((GamepadButtonView) retView).addListener(this);
            retView.setLayoutParams(layoutParams);
        } else if (gamepadComponentType == GamepadComponentType.SHOULDER_REMOTE_LEFT) {
            ShoulderButtonModel shoulderButtonModel = preferences.shoulderButtonModel;
            // The first ShoulderConfig argument is true for the left shoulder and false for the
            // right one.
            ShoulderButtonLayout.ShoulderConfig options = new ShoulderButtonLayout.ShoulderConfig(true, shoulderButtonModel.getVibrateOnUp(), shoulderButtonModel.getVibrateOnDown());
            retView = new ShoulderButtonLayout(this, options);
            retView.setLayoutParams(layoutParams);
            ((ShoulderButtonLayout) retView).setListener(this);
        } else if (gamepadComponentType == GamepadComponentType.SHOULDER_REMOTE_RIGHT) {
            ShoulderButtonModel shoulderButtonModel = preferences.shoulderButtonModel;
            ShoulderButtonLayout.ShoulderConfig options = new ShoulderButtonLayout.ShoulderConfig(false, shoulderButtonModel.getVibrateOnUp(), shoulderButtonModel.getVibrateOnDown());
            retView = new ShoulderButtonLayout(this, options);
            ((ShoulderButtonLayout) retView).setListener(this);
            retView.setLayoutParams(layoutParams);
        } else if (gamepadComponentType == GamepadComponentType.ACTION_BUTTONS_FOUR) {
            ActionButtonModel actionButtonModel = preferences.actionButtonModel;
            // The four-button layout shares the toggle-touch setting with the single buttons.
            ActionButtonPanel.ActionButtonConfig options = new ActionButtonPanel.ActionButtonConfig(ActionButtonLayoutType.FOUR_BUTTONS_LAYOUT, actionButtonModel.getTouchOptimization(), true, actionButtonModel.getVibrateOnUp(), actionButtonModel.getVibrateOnDown(), true, preferences.touchModel.getToggleTouchMode());
            ActionButtonPanel actionButtonPanel = new ActionButtonPanel(this, options);
            retView = actionButtonPanel;
            actionButtonPanel.setListener(this);
            retView.setLayoutParams(layoutParams);
        } else if (gamepadComponentType == GamepadComponentType.TOUCH_PAD) {
            // The touch pad reports drags through onMove and taps through onPress and onRelease.
            TouchPadView.TouchPadConfig options = new TouchPadView.TouchPadConfig(true, true, false, true);
            TouchPadView touchPadView = new TouchPadView(this, options);
            retView = touchPadView;
            retView.setLayoutParams(layoutParams);
            touchPadView.setListener(this);
        }

        return retView;
    }

    /**
     * Places the new control at the placeholder's position, using left and top margins equal to
     * the placeholder's x and y and the placeholder's size. Button types instead use a detached
     * helper view placed so that the button's own size is centered on the placeholder. Example: a
     * placeholder at x=100, width 80, and a button width of 40 give 100 + (80/2 - 40/2) = 120.
     * Needs finished layout, since getX and getWidth are 0 before that.
     */
    private RelativeLayout.LayoutParams computeComponentLayoutParams(GamepadComponentType gamepadComponentType) {
        View relativeToView;
        // placeholder views for buttons carry their own size, centered on the layout's view
        RelativeLayout.LayoutParams relativeToParams = null;
        if (gamepadComponentType == GamepadComponentType.JOYSTICK_MAIN) {
            relativeToView = findViewById(R.id.leftAnalogStick);
        } else if (gamepadComponentType == GamepadComponentType.JOYSTICK_SECOND) {
            relativeToView = findViewById(R.id.rightAnalogStick);
        } else if (gamepadComponentType == GamepadComponentType.POV) {
            relativeToView = findViewById(R.id.povStick);
        } else if (gamepadComponentType == GamepadComponentType.SHARE_BUTTON) {
            relativeToView = new View(this);
            View relativeLayoutView = findViewById(R.id.startButton);
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) relativeLayoutView.getLayoutParams();
            RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(relativeLayoutParams);
            // Only the share, options and PS buttons pass their size through
            // AppUtils.percentToAngle; the trigger branches keep the placeholder's size.
            defaultParams.width = (int) AppUtils.percentToAngle(defaultParams.width);
            defaultParams.height = (int) AppUtils.percentToAngle(defaultParams.height);
            relativeToView.setX(relativeLayoutView.getX() + ((relativeLayoutView.getWidth() / 2f) - (defaultParams.width / 2f)));
            relativeToView.setY(relativeLayoutView.getY() + ((relativeLayoutView.getHeight() / 2f) - (defaultParams.height / 2f)));
            relativeToParams = defaultParams;
        } else if (gamepadComponentType == GamepadComponentType.OPTIONS_BUTTON) {
            relativeToView = new View(this);
            View relativeLayoutView = findViewById(R.id.menuButton);
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) relativeLayoutView.getLayoutParams();
            RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(relativeLayoutParams);
            defaultParams.width = (int) AppUtils.percentToAngle(defaultParams.width);
            defaultParams.height = (int) AppUtils.percentToAngle(defaultParams.height);
            relativeToView.setX(relativeLayoutView.getX() + ((relativeLayoutView.getWidth() / 2f) - (defaultParams.width / 2f)));
            relativeToView.setY(relativeLayoutView.getY() + ((relativeLayoutView.getHeight() / 2f) - (defaultParams.height / 2f)));
            relativeToParams = defaultParams;
        } else if (gamepadComponentType == GamepadComponentType.PS_BUTTON) {
            relativeToView = new View(this);
            View relativeLayoutView = findViewById(R.id.psButton);
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) relativeLayoutView.getLayoutParams();
            RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(relativeLayoutParams);
            defaultParams.width = (int) AppUtils.percentToAngle(defaultParams.width);
            defaultParams.height = (int) AppUtils.percentToAngle(defaultParams.height);
            relativeToView.setX(relativeLayoutView.getX() + ((relativeLayoutView.getWidth() / 2f) - (defaultParams.width / 2f)));
            relativeToView.setY(relativeLayoutView.getY() + ((relativeLayoutView.getHeight() / 2f) - (defaultParams.height / 2f)));
            relativeToParams = defaultParams;
        } else if (gamepadComponentType == GamepadComponentType.TRIGGER_BUTTON_LEFT) {
            relativeToView = new View(this);
            View relativeLayoutView = findViewById(R.id.leftTrigger);
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) relativeLayoutView.getLayoutParams();
            RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(relativeLayoutParams);
            relativeToView.setX(relativeLayoutView.getX() + ((relativeLayoutView.getWidth() / 2f) - (defaultParams.width / 2f)));
            relativeToView.setY(relativeLayoutView.getY() + ((relativeLayoutView.getHeight() / 2f) - (defaultParams.height / 2f)));
            relativeToParams = defaultParams;
        } else if (gamepadComponentType == GamepadComponentType.TRIGGER_BUTTON_RIGHT) {
            relativeToView = new View(this);
            View relativeLayoutView = findViewById(R.id.rightTrigger);
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) relativeLayoutView.getLayoutParams();
            RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(relativeLayoutParams);
            relativeToView.setX(relativeLayoutView.getX() + ((relativeLayoutView.getWidth() / 2f) - (defaultParams.width / 2f)));
            relativeToView.setY(relativeLayoutView.getY() + ((relativeLayoutView.getHeight() / 2f) - (defaultParams.height / 2f)));
            relativeToParams = defaultParams;
        } else if (gamepadComponentType == GamepadComponentType.ACTION_BUTTONS_FOUR) {
            relativeToView = findViewById(R.id.actionButtons);
        } else if (gamepadComponentType == GamepadComponentType.SHOULDER_REMOTE_LEFT) {
            relativeToView = findViewById(R.id.leftShoulder);
        } else if (gamepadComponentType == GamepadComponentType.SHOULDER_REMOTE_RIGHT) {
            relativeToView = findViewById(R.id.rightShoulder);
        } else if (gamepadComponentType == GamepadComponentType.TOUCH_PAD) {
            relativeToView = findViewById(R.id.touchPad);
        } else {
            relativeToView = findViewById(R.id.leftAnalogStick);
        }
        // Stick, pad, action and touch types take size straight from their placeholder.
        if (relativeToParams == null) {
            relativeToParams = (RelativeLayout.LayoutParams) relativeToView.getLayoutParams();
        }
        // Only width, height and margins carry over; any alignment rules on the placeholder are
        // not copied, and the float positions are truncated to int.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(relativeToParams.width, relativeToParams.height);
        layoutParams.setMargins((int) relativeToView.getX(), (int) relativeToView.getY(), 0, 0);
        return layoutParams;
    }

    /**
     * Touch pad drag deltas go straight to the connection.
     */
    @Override
    public void onMove(int dX, int dY) {
        streamController.sendTouchPadMove(dX, dY);
    }

    /**
     * Joystick move events are consumed even from unregistered devices, but only registered
     * gamepads are processed. A hat change is sent only when it differs from lastHatState. Batched
     * history samples are replayed oldest first, and then the current sample is handled with
     * position -1.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (isGamepadMotion(event)) {
            if (gamepads.get(event.getDeviceId()) != null) {
                int hatState = MotionUtil.getHatState(event);
                if (hatState != lastHatState) {
                    lastHatState = hatState;
                    // A centered hat also clears the held d-pad keys shared with dispatchKeyEvent,
                    // then sends a release.
                    if (hatState == 4) {
                        pressedKeys.clear();
                        streamController.sendDirectionReleased();
                    } else {
                        int direction = MotionUtil.hatStateToDirection(hatState);
                        // A direction of -1 from MotionUtil is not sent.
                        if (direction != -1) {
                            streamController.sendDirection(direction);
                        }
                    }
                }
                final int historySize = event.getHistorySize();
                for (int i = 0; i < historySize; i++) {
                    handleMotionEvent(event, i);
                }
                handleMotionEvent(event, -1);
            }
            return true;
        } else {
            return super.dispatchGenericMotionEvent(event);
        }
    }

    /**
     * With auto-hide on, a down touch cancels the timer and shows the controls, while up or cancel
     * restarts the 15 s hide timer. The event is always passed to the normal dispatch first, and
     * the method then returns false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (preferences.remotePreferenceModel.getAutoHideButtons()) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelHideButtons();
                    rootLayout.setVisibility(View.VISIBLE);
                    buttonPanel.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    scheduleHideButtons();
                    break;
                default:
                    break;
            }
        }
        super.dispatchTouchEvent(ev);
        return false;
    }


    /**
     * Each sample updates both sticks; a stick only sends when its mapped value changed.
     */
    private void handleMotionEvent(MotionEvent event, int historyPos) {
        InputDevice inputDevice = event.getDevice();
        updateMainStick(inputDevice, event, historyPos);
        updateSecondStick(inputDevice, event, historyPos);
    }

    /**
     * Maps the centered X/Y axes from -1..1 to 0..255: -1 gives 0, 0 gives 128 and 1 gives 255. It
     * sends only when either value differs from the last one sent.
     */
    private void updateMainStick(InputDevice inputDevice, MotionEvent motionEvent, int historyPos) {
        final float mainX = MotionUtil.getCenteredAxis(motionEvent, inputDevice, MotionEvent.AXIS_X, historyPos);
        final float mainY = MotionUtil.getCenteredAxis(motionEvent, inputDevice, MotionEvent.AXIS_Y, historyPos);
        final int adjustedMainX = Math.round(((mainX + 1) / 2) * 255);
        final int adjustedMainY = Math.round(((mainY + 1) / 2) * 255);
        if (this.mainStickX != adjustedMainX || this.mainStickY != adjustedMainY) {
            this.mainStickX = adjustedMainX;
            this.mainStickY = adjustedMainY;
            streamController.sendJoystickAxes(JoystickType.MAIN_JOYSTICK, this.mainStickX, this.mainStickY);
        }
    }

    /**
     * Same mapping for the second stick, read from AXIS_Z and AXIS_RZ.
     */
    private void updateSecondStick(InputDevice inputDevice, MotionEvent motionEvent, int historyPos) {
        final float secX = MotionUtil.getCenteredAxis(motionEvent, inputDevice, MotionEvent.AXIS_Z, historyPos);
        final float secY = MotionUtil.getCenteredAxis(motionEvent, inputDevice, MotionEvent.AXIS_RZ, historyPos);
        final int adjustedSecX = Math.round(((secX + 1) / 2) * 255);
        final int adjustedSecY = Math.round(((secY + 1) / 2) * 255);
        if (this.secondStickX != adjustedSecX || this.secondStickY != adjustedSecY) {
            this.secondStickX = adjustedSecX;
            this.secondStickY = adjustedSecY;
            streamController.sendJoystickAxes(JoystickType.SECOND_JOYSTICK, this.secondStickX, this.secondStickY);
        }
    }

    private void addComponentView(View componentView) {
        if (componentView != null) {
            rootLayout.addView(componentView);
        }
    }

    /**
     * A device counts as a gamepad when its sources include a joystick or gamepad bit and it
     * reports both X and Y motion ranges; an unknown id gives false.
     */
    private boolean isGamepadDevice(int deviceId) {
        InputDevice inputDevice = InputDevice.getDevice(deviceId);

        if (inputDevice == null) {
            return false;
        }

        int sources = inputDevice.getSources();

        return ((sources & InputDevice.SOURCE_JOYSTICK) != 0 || (sources & InputDevice.SOURCE_GAMEPAD) != 0) && MotionUtil.getMotionRange(inputDevice, MotionEvent.AXIS_X) != null && MotionUtil.getMotionRange(inputDevice, MotionEvent.AXIS_Y) != null;
    }

    /**
     * Its result is stored as GamepadDevice.useScanCodes, which switches dispatchKeyEvent to scan
     * codes. It is true only when the device has no trigger, brake, gas or throttle axis, has a
     * name containing none of the three listed spellings, and reports both RX and RY ranges.
     */
    private boolean isNonXboxGamepad(int deviceId) {
        InputDevice inputDevice = InputDevice.getDevice(deviceId);

        if (inputDevice == null) {
            return false;
        }

        // any trigger, pedal or throttle axis rules the device out
        InputDevice.MotionRange trigger = MotionUtil.getMotionRange(inputDevice, MotionEvent.AXIS_LTRIGGER);
        InputDevice.MotionRange brake = MotionUtil.getMotionRange(inputDevice, MotionEvent.AXIS_BRAKE);
        InputDevice.MotionRange accel = MotionUtil.getMotionRange(inputDevice, MotionEvent.AXIS_GAS);
        InputDevice.MotionRange rTrigger = MotionUtil.getMotionRange(inputDevice, MotionEvent.AXIS_RTRIGGER);
        InputDevice.MotionRange throttle = MotionUtil.getMotionRange(inputDevice, MotionEvent.AXIS_THROTTLE);
        if (trigger != null || brake != null || accel != null || rTrigger != null || throttle != null) {
            return false;
        }

        // the device needs a name that does not mark it as an Xbox controller
        String name = inputDevice.getName();
        if (name == null || name.contains("Xbox") || name.contains("XBox") || name.contains("X-Box")) {
            return false;
        }

        // both RX and RY axes must be present
        InputDevice.MotionRange rxRange = MotionUtil.getMotionRange(inputDevice, MotionEvent.AXIS_RX);
        InputDevice.MotionRange ryRange = MotionUtil.getMotionRange(inputDevice, MotionEvent.AXIS_RY);
        if (rxRange != null && ryRange != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adjusts the preferred display mode or refresh rate on the window attributes object. On M and
     * later, a mode replaces the current best when it has the same physical resolution, a width of
     * at most 4096 and a rate at least the best so far but under 63 Hz. For example, with 50, 60
     * and 90 Hz at the current resolution, it picks 60. Lollipop up to M instead picks the highest
     * listed rate above the current one and under 63.
     */
    private void configureDisplayRefreshRate() {
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // pick a mode with the current resolution and a refresh rate below 63 Hz
            Display.Mode ideal = display.getMode();
            for (Display.Mode candidate : display.getSupportedModes()) {
                boolean refreshRateAcceptable = candidate.getRefreshRate() >= ideal.getRefreshRate() && candidate.getRefreshRate() < 63;
                boolean hasIdealRes = ((candidate.getPhysicalWidth() >= ideal.getPhysicalWidth()) && (candidate.getPhysicalHeight() >= ideal.getPhysicalHeight()) && (candidate.getPhysicalWidth() <= 4096));
                boolean sameMode = (display.getMode().getPhysicalWidth() == candidate.getPhysicalWidth()) && (display.getMode().getPhysicalHeight() == candidate.getPhysicalHeight());
                if (sameMode && refreshRateAcceptable && hasIdealRes) {
                    ideal = candidate;
                }
            }
            layoutParams.preferredDisplayModeId = ideal.getModeId();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // pick the highest supported refresh rate below 63 Hz
            float ideal = display.getRefreshRate();
            for (float candidateRate : display.getSupportedRefreshRates()) {
                boolean refreshRateAcceptable = candidateRate > ideal && candidateRate < 63;
                if (refreshRateAcceptable) {
                    ideal = candidateRate;
                }
            }
            layoutParams.preferredRefreshRate = ideal;
        }
    }

    /**
     * Registers every gamepad-like device not already known, then applies audio routing when at
     * least one gamepad is present.
     */
    private void scanInputDevices() {
        for (int deviceId : inputManager.getInputDeviceIds()) {
            if (isGamepadDevice(deviceId)) {
                if (gamepads.get(deviceId) == null) {
                    // The scan-code choice is fixed when the device is first seen.
                    gamepads.put(deviceId, new GamepadDevice(deviceId, isNonXboxGamepad(deviceId)));
                }
            }
        }
        if (gamepads.size() > 0) {
            routeAudioOutput();
        }
    }

    /**
     * Shown only when the hint is enabled and the scan in onCreate found no gamepad; the message
     * depends on whether the device has the USB host feature.
     */
    private void showGamepadHintDialog() {
        if (preferences.applicationInfoModel.getShowGamepadHint() && gamepads.size() == 0) {
            String hintSummary;
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                hintSummary = getResources().getString(R.string.gamepadHintSummary);
            } else {
                hintSummary = getResources().getString(R.string.gamepadHintSummaryNoUsbHost);
            }
            String notShowAgain = getString(R.string.notShowAgain);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.gamepadHintTitle));
            builder.setMessage(hintSummary).setCancelable(false).setPositiveButton(notShowAgain, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int id) {
                    // The "not show again" button persists the choice, while the other button just
                    // closes the dialog.
                    preferences.disableShowGamepadHint();
                    dialog.cancel();
                }

            }).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            gamepadHintDialog = builder.create();
            gamepadHintDialog.show();
        }
    }

    /**
     * Removes any pending flag reset and drops the handler; called on the final back press and in
     * onDestroy, and a second call does nothing.
     */
    private void stopBackPressHandler() {
        if (backPressHandler != null) {
            backPressHandler.removeCallbacks(backPressRunnable);
            backPressHandler = null;
        }
    }

    /**
     * Stops stream and audio and releases both decoders. Nulling the decoder fields makes a later
     * call skip them, since both the final back press and onDestroy run this.
     */
    private void releaseStreamResources() {
        if (streamController != null) {
            streamController.stopStream();
            streamController.stopAudio();
        }
        if (vp8Decoder != null) {
            vp8Decoder.release();
            vp8Decoder = null;
        }
        if (h264Decoder != null) {
            h264Decoder.stop();
            h264Decoder = null;
        }
    }

    /**
     * Cancels a pending hide and drops the handler.
     */
    private void releaseHideHandler() {
        if (hideHandler != null) {
            cancelHideButtons();
            hideHandler = null;
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * STANDARD_LANDSCAPE maps to landscape; any other type maps to reverse landscape.
     */
    private void applyOrientation() {
        OrientationType orientationType = preferences.orientationModel.getOrientationType();
        int orientation = orientationType.equals(OrientationType.STANDARD_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        this.setRequestedOrientation(orientation);
    }

    /**
     * Uses the surface view's measured size, so it must run after layout. When the connection
     * returns no frame queue, the surface view gets no source.
     */
    private void startStream() {
        Surface surface = surfaceView.getSurfaceView().getHolder().getSurface();
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        boolean doNotDropFrames = preferences.remotePreferenceModel.getDoNotDropFrames();
        vp8Decoder = new VP8Decoder(surface, width, height, doNotDropFrames);
        h264Decoder = new VideoDecoder(surface, width, height, doNotDropFrames);
        frameQueue = streamController.startStream(vp8Decoder, h264Decoder);
        streamController.startAudio();
        if (frameQueue != null) {
            surfaceView.setSource(frameQueue);
        }
    }

    /**
     * Asks the connection to send the remote play state right after the stream starts.
     */
    private void requestStreamRestart() {
        streamController.sendRemotePlayState();
    }

    /**
     * Only one hide is pending at a time: all queued messages are removed before the 15000 ms
     * delay is posted again. Any exception is caught and ignored.
     */
    private void scheduleHideButtons() {
        try {
            if (preferences.remotePreferenceModel.getAutoHideButtons()) {
                hideHandler.removeCallbacksAndMessages(null);
                hideHandler.postDelayed(hideButtonsRunnable, 15000L);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Removes every pending callback and message on the hide handler.
     */
    private void cancelHideButtons() {
        try {
            hideHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
    }

    /**
     * Sizes the quality setting to the surface view's measured dimensions.
     */
    private void updateStreamQuality() {
        Size displaySize = new Size(surfaceView.getWidth(), surfaceView.getHeight());
        surfaceView.setStreamQuality(preferences.remotePreferenceModel.getRemoteStreamQuality(), displaySize);
    }

    /**
     * Forwards the code as a button-down to the connection.
     */
    @Override
    public void onButtonPress(int buttonType) {
        streamController.sendButtonDown(buttonType);
    }

    @Override
    public void onButtonRelease(int buttonType) {
        streamController.sendButtonUp(buttonType);
    }

    /**
     * The speakerphone state is captured only on the first override, so switching routes
     * repeatedly still restores the state from before any override.
     */
    public void routeAudioToHeadset(AudioManager audioManager) {
        if (!audioOverridden) {
            speakerWasOn = audioManager.isSpeakerphoneOn();
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        audioOverridden = true;
    }

    @Override
    public void onButtonPressed(GamepadButtonType buttonType, int buttonCode) {
        streamController.sendButtonDown(buttonCode);
    }

    @Override
    public void onButtonReleased(GamepadButtonType buttonType, int buttonCode) {
        streamController.sendButtonUp(buttonCode);
    }

    /**
     * Same as the headset route, but with the speakerphone on.
     */
    public void routeAudioToSpeaker(AudioManager audioManager) {
        if (!audioOverridden) {
            speakerWasOn = audioManager.isSpeakerphoneOn();
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        audioOverridden = true;
    }

    /**
     * A centered stick sends its reset event rather than an axis pair.
     */
    @Override
    public void onCentered(JoystickType stick) {
        streamController.sendJoystick(stick);
    }

    @Override
    public void onPositionChanged(JoystickType stick, int x, int y) {
        streamController.sendJoystickAxes(stick, x, y);
    }

    @Override
    public void onDirectionChanged(int direction) {
        streamController.sendDirection(direction);
    }

    /**
     * Touch pad tap press and release.
     */
    @Override
    public void onPress() {
        streamController.sendPress();
    }

    @Override
    public void onRelease() {
        streamController.sendRelease();
    }

    @Override
    public void onPressed(int code) {
        streamController.sendButtonDown(code);
    }

    @Override
    public void onReleased(int code) {
        streamController.sendButtonUp(code);
    }

    /**
     * The d-pad view's release, sent as a direction release.
     */
    @Override
    public void onReleased() {
        streamController.sendDirectionReleased();
    }

    /**
     * For each tilt stick, the raw values are rotated to the current display rotation and low-pass
     * filtered with that stick's setting. The filtered x and y are then passed to the stick. A
     * setting from 1 to 10 is scaled by 0.1, so 4 gives 0.4; any other value falls back to 0.6.
     * The main and second sticks keep separate filter state.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotatedValues;
        float lowPassValue;
        float xAccel;
        float yAccel;
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        for (JoystickView analogStick : analogSticks) {
            // Each stick works on a fresh copy, so event.values stays unchanged across iterations.
            rotatedValues = event.values.clone();
            rotatedValues = AppUtils.rotateAxes(rotation, rotatedValues);
            if (Objects.equals(analogStick.getJoystickType(), JoystickType.MAIN_JOYSTICK)) {
                lowPassValue = preferences.mainAnalogStickModel.getAccelLowPassValue();
                if (lowPassValue >= 1 && lowPassValue <= 10) {
                    lowPassValue *= 0.1f;
                } else {
                    lowPassValue = 0.6f;
                }
                mainAccelValues = AppUtils.lowPassFilter(rotatedValues, mainAccelValues, lowPassValue);
                xAccel = mainAccelValues[0];
                yAccel = mainAccelValues[1];
            } else {
                lowPassValue = preferences.secondAnalogStickModel.getAccelLowPassValue();
                if (lowPassValue >= 1 && lowPassValue <= 10) {
                    lowPassValue *= 0.1f;
                } else {
                    lowPassValue = 0.6f;
                }
                secondAccelValues = AppUtils.lowPassFilter(rotatedValues, secondAccelValues, lowPassValue);
                xAccel = secondAccelValues[0];
                yAccel = secondAccelValues[1];
            }
            analogStick.onAccelerometer(xAccel, yAccel);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only keys from registered gamepads are consumed. Their code comes from the scan code or the
     * key code, depending on the device, and is then translated. D-pad keys become directions
     * built from the key and the held set, while other keys become button down and up events.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        GamepadDevice gamepadDevice = gamepads.get(event.getDeviceId());
        if (gamepadDevice != null) {
            int eventKeyCode;
            if (gamepadDevice.useScanCodes) {
                eventKeyCode = MotionUtil.scanCodeToKeyCode(event.getScanCode());
            } else {
                eventKeyCode = event.getKeyCode();
            }
            int translatedKeyCode = MotionUtil.translateKeyCode(eventKeyCode);
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (MotionUtil.isDpadKey(eventKeyCode)) {
                        // The direction is computed before the new key joins the held set. Holding
                        // up then right calls getDirection(right, {up}).
                        int translatedDirection = MotionUtil.getDirection(translatedKeyCode, pressedKeys);
                        streamController.sendDirection(translatedDirection);
                        pressedKeys.add(translatedKeyCode);
                    } else {
                        streamController.sendButtonDown(translatedKeyCode);
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    if (MotionUtil.isDpadKey(eventKeyCode)) {
                        pressedKeys.remove(translatedKeyCode);
                        // After releasing the last d-pad key it sends a release; otherwise it
                        // resends a direction from the oldest key still held.
                        if (pressedKeys.isEmpty()) {
                            streamController.sendDirectionReleased();
                        } else {
                            int firstHeldKey = pressedKeys.iterator().next();
                            int translatedDirection = MotionUtil.getDirection(firstHeldKey, pressedKeys);
                            streamController.sendDirection(translatedDirection);
                        }
                    } else {
                        streamController.sendButtonUp(translatedKeyCode);
                    }
                    break;
                default:
                    break;
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * The first press shows a toast and arms a 2000 ms window. A second press inside it stops the
     * handler, releases stream resources, cancels the toast and lets the default back handling
     * run.
     */
    @Override
    public void onBackPressed() {
        if (backPressPending) {
            stopBackPressHandler();
            releaseStreamResources();
            backPressToast.cancel();
            super.onBackPressed();
        } else {
            backPressPending = true;
            backPressToast = Toast.makeText(this, getString(R.string.pressAgain), Toast.LENGTH_SHORT);
            backPressToast.show();
            backPressHandler.postDelayed(backPressRunnable, backPressTimeout);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be inflated before the findViewById calls below.
        setContentView(R.layout.activity_remote);

        headsetReceiver = new RemoteActivity.HeadsetReceiver();
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        preferences = PreferenceManager.getInstance(getApplicationContext());
        // The connection singleton gets this activity's handler, so its messages reach
        // ActivityHandler.
        streamController = ConnectionManager.getInstance(handler, getApplicationContext());
        rootLayout = findViewById(R.id.gamepadRootView);
        surfaceView = findViewById(R.id.imageSurfaceView);
        surfaceView.setDisplayMode(DisplayMode.FULLSCREEN);
        buttonPanel = findViewById(R.id.gamepadButtonPanel);
        buttonPanel.setListener(this);
        getWindow().getDecorView().setSystemUiVisibility(fullscreenFlags);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WIFI_LOCK_TAG);
            // With reference counting off, the single release in releaseWifiLock frees the lock.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }

        configureDisplayRefreshRate();
        applyOrientation();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getWindow().setSustainedPerformanceMode(true);
        }

        hideButtonsRunnable = new Runnable() {
            @Override
            public void run() {
                rootLayout.setVisibility(View.GONE);
                buttonPanel.setVisibility(View.GONE);
            }
        };

        // Stream start and control creation wait for the first layout pass; see layoutListener.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Gamepads are scanned before the hint dialog, so the hint appears only when none is
        // connected.
        scanInputDevices();
        showGamepadHintDialog();

    }

    /**
     * Releases everything in the reverse of setup, including restoring audio routing changed for
     * gamepad play.
     */
    @Override
    protected void onDestroy() {
        stopBackPressHandler();
        releaseStreamResources();
        releaseHideHandler();
        restoreAudioOutput();
        releaseWifiLock();
        super.onDestroy();
    }

    /**
     * Called only while resumed, between registerInputDeviceListener in onResume and unregister in
     * onPause. A new gamepad is registered once, triggers audio routing and shows a toast.
     */
    @Override
    public void onInputDeviceAdded(int deviceId) {
        if (isGamepadDevice(deviceId)) {
            if (gamepads.get(deviceId) == null) {
                gamepads.put(deviceId, new GamepadDevice(deviceId, isNonXboxGamepad(deviceId)));
                routeAudioOutput();
                Toast.makeText(this, getString(R.string.gamepadAdded), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {

    }

    /**
     * Only known gamepads are removed and announced; audio routing is left as it is.
     */
    @Override
    public void onInputDeviceRemoved(int deviceId) {
        if (gamepads.get(deviceId) != null) {
            gamepads.remove(deviceId);
            Toast.makeText(this, getString(R.string.gamepadRemoved), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pauses stream and audio and releases the decoders, while keeping frameQueue for onResume.
     * Also unregisters the device listener and headset receiver registered in onResume, and
     * dismisses any open dialogs.
     */
    @Override
    protected void onPause() {
        if (surfaceView != null) {
            surfaceView.stop();
        }
        if (streamController != null) {
            streamController.pauseStream();
            streamController.pauseAudio();
        }
        if (vp8Decoder != null) {
            vp8Decoder.release();
        }
        if (h264Decoder != null) {
            h264Decoder.stop();
        }
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(this);
        }
        if (gamepadHintDialog != null) {
            gamepadHintDialog.dismiss();
        }
        if (badDecoderDialog != null) {
            badDecoderDialog.dismiss();
        }
        if (couldNotStartDecoderDialog != null) {
            couldNotStartDecoderDialog.dismiss();
        }
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
        super.onPause();
    }

    /**
     * The sensor listener is re-registered only if registerSensorListener set it up, and the kept
     * frame queue is reattached before the stream resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (frameQueue != null) {
            surfaceView.setSource(frameQueue);
        }
        if (streamController != null) {
            streamController.resumeStream();
            streamController.resumeAudio();
        }
        if (inputManager != null) {
            inputManager.registerInputDeviceListener(this, null);
        }
        if (headsetReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, intentFilter);
        }
    }

    /**
     * The sensor listener is removed here rather than in onPause, and re-added in onResume.
     */
    @Override
    protected void onStop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onStop();
    }

    /**
     * Reapplies the fullscreen flags whenever focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(fullscreenFlags);
        }
    }

    /**
     * Per-device key decoding choice for dispatchKeyEvent.
     */
    private class GamepadDevice {

        private int deviceId;
        private boolean useScanCodes;

        public GamepadDevice(int deviceId, boolean useScanCodes) {
            this.deviceId = deviceId;
            this.useScanCodes = useScanCodes;
        }
    }

    /**
     * Holds the activity through a weak reference, so queued messages do not keep a finished
     * activity alive, and drops messages once it is gone. Message codes are HandlerMsg ordinals;
     * any other code is ignored.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<RemoteActivity> activityRef;

        ActivityHandler(RemoteActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            final RemoteActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (message.what == HandlerMsg.CONNECTION_LOST.ordinal()) {
                // On connection loss it finishes any activity started with the CHOOSE_PROFILE
                // request code, sets RESULT_OK and closes this screen.
                activity.finishActivity(ActivityResult.CHOOSE_PROFILE.ordinal());
                activity.setResult(RESULT_OK);
                activity.finish();
            } else if (message.what == HandlerMsg.COULD_NOT_START_STREAM.ordinal()) {
                String errorDialogMsg = activity.getString(R.string.couldNotStartSteam);
                int alertColor = ContextCompat.getColor(activity, R.color.colorRed);
                AppUtils.showSnackbar(activity, errorDialogMsg, alertColor);
            } else if (message.what == HandlerMsg.RESTART_REMOTE_STREAM.ordinal()) {
                String msg = activity.getString(R.string.restartRemoteSteam);
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            } else if (message.what == HandlerMsg.COULD_NOT_START_AUDIO.ordinal()) {
                String errorDialogMsg = activity.getString(R.string.couldNotStartAudio);
                int alertColor = ContextCompat.getColor(activity, R.color.colorRed);
                AppUtils.showSnackbar(activity, errorDialogMsg, alertColor);
            } else if (message.what == HandlerMsg.BAD_DECODER.ordinal() && activityRef.get().preferences.remotePreferenceModel.getShowWarnings()) {
                String decoderName = (String) message.obj;
                Resources resources = activityRef.get().getResources();

                AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                builder.setTitle(activityRef.get().getString(R.string.badDecoderTitle));
                builder.setMessage(resources.getString(R.string.badDecoder, decoderName, decoderName)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                // Kept in a field so onPause can dismiss it.
                activityRef.get().badDecoderDialog = builder.create();
                activityRef.get().badDecoderDialog.show();
            } else if (message.what == HandlerMsg.COULD_NOT_START_DECODER.ordinal()) {
                // Same dialog flow as the bad-decoder case, but shown regardless of the warnings
                // setting.
                String decoderName = (String) message.obj;
                Resources resources = activityRef.get().getResources();

                AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                builder.setTitle(activityRef.get().getString(R.string.couldNotStartDecoderTitle));
                builder.setMessage(resources.getString(R.string.couldNotStartDecoder, decoderName, decoderName)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                activityRef.get().couldNotStartDecoderDialog = builder.create();
                activityRef.get().couldNotStartDecoderDialog.show();
            } else if (message.what == HandlerMsg.FIRST_FRAME_DECODED.ordinal()) {
                // Removes the waiting image from its parent on the first decoded frame; later
                // messages find no view and do nothing.
                ImageView pleaseWaitImage = activityRef.get().findViewById(R.id.pleaseWaitImage);
                if (pleaseWaitImage != null) {
                    ViewParent pleaseWaitImageParent = pleaseWaitImage.getParent();
                    if (pleaseWaitImageParent instanceof ViewGroup) {
                        ((ViewGroup) pleaseWaitImageParent).removeView(pleaseWaitImage);
                    }
                }
            }
        }
    }

    /**
     * Reroutes audio on plug (state 1) or unplug (state 0), but only while a gamepad is
     * registered; other state values are ignored.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), Intent.ACTION_HEADSET_PLUG)) {
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        if (gamepads.size() > 0) {
                            routeAudioOutput();
                        }
                        break;
                    case 1:
                        if (gamepads.size() > 0) {
                            routeAudioOutput();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs once: it unregisters itself first so later layout passes do not restart the stream. The
     * order matters: the stream needs measured surface sizes, the controls need the placeholder
     * positions, and registerSensorListener needs analogSticks, which addGamepadComponents fills.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // streaming start
            startStream();
            requestStreamRestart();
            updateStreamQuality();
            addGamepadComponents();
            scheduleHideButtons();
            registerSensorListener();
        }
    };
}
