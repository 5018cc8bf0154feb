/*
 * Loads every app setting from one private SharedPreferences file into a set of in-memory model
 * objects, and writes them back on request. A single instance is built on first use, and its
 * constructor fills every model field once from stored values or hard-coded defaults. Callers
 * change a model's public fields and then call the matching save method, which rewrites that
 * group's keys with apply(). Profile names are kept as a JSON string array, and each profile's
 * entries are kept as JSON under a key equal to the profile name. Gson handles both. Enum settings
 * are stored as text and read back with valueOf.
 */
package com.bellarex.psjoy.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellarex.psjoy.state.ProfileEntry;
import com.bellarex.psjoy.enumeration.AudioMode;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.InputMode;
import com.bellarex.psjoy.enumeration.OrientationType;
import com.bellarex.psjoy.enumeration.RemoteStreamQuality;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one model per settings group plus the store they come from. Each model is read once at
 * construction, so changes made to the file by other code after that are not reflected in the
 * models. Most groups have a create method that reads keys with defaults and a save method that
 * writes the same keys back.
 */
public class PreferenceManager {
    /*
     ********************************************************************************************
     * Application Info
     ********************************************************************************************
     */
    private final String NEW_SERVER_VERSION_AVAILABLE = "NEW_SERVER_VERSION_AVAILABLE_V1.0.3";
    /**
     * Application-info keys are read into applicationInfoModel and written only by the disable
     * methods and setOpeningCounter, never by a bulk save. Changing one of these key strings makes
     * any stored value unreachable, so the flag falls back to its default of true.
     */
    private final String OPENED_FOR_THE_FIRST_TIME = "OPENED_FOR_THE_FIRST_TIME";
    private final String SHOW_GAMEPAD_HINT = "SHOW_GAMEPAD_HINT";
    /**
     * Stored as an int with a default of 0. setOpeningCounter only writes values below 4, so once
     * 3 is stored it never grows past it through this class.
     */
    private final String OPENED_COUNTER = "OPENED_COUNTER";
    /*
     ********************************************************************************************
     * Remote Preference
     ********************************************************************************************
     */
    private final String REMOTE_STREAM_QUALITY = "REMOTE_STREAM_QUALITY";
    /**
     * Remote boolean keys are each paired one-to-one with a getter and setter on
     * RemotePreferenceModel, in both createAndPopulateRemoteModel and saveRemotePreferences.
     */
    private final String REMOTE_STREAM_WARNINGS = "REMOTE_STREAM_WARNINGS";
    private final String REMOTE_STREAM_DO_NOT_DROP_FRAMES = "REMOTE_STREAM_DO_NOT_DROP_FRAMES";
    private final String REMOTE_AUTO_HIDE = "REMOTE_AUTO_HIDE";
    private final String REMOTE_SHOW_TRIGGER_BUTTONS = "REMOTE_SHOW_TRIGGER_BUTTONS";
    private final String REMOTE_AUDIO_MODE = "REMOTE_AUDIO_MODE";
    /*
     ********************************************************************************************
     * Connection Preference
     ********************************************************************************************
     */
    private final String CONNECTION_AUTO_CONNECT = "CONNECTION_AUTO_CONNECT";
    /**
     * Port keys are written with putInt and read with getInt. SharedPreferences throws
     * ClassCastException if a key holds a different type, so these must stay ints on both sides.
     */
    private final String CONNECTION_PORT = "CONNECTION_PORT";
    private final String CONTROL_PORT = "CONTROL_PORT";
    private final String STREAMING_PORT = "STREAMING_PORT";
    private final String AUDIO_PORT = "AUDIO_PORT";
    private final String BROADCAST_PORT = "BROADCAST_PORT";
    private final String CONNECTION_TYPE = "CONNECTION_TYPE";
    /*
     ********************************************************************************************
     * Profile names
     ********************************************************************************************
     */
    private final String PROFILE_NAMES = "PROFILE_NAMES";
    /*
     ********************************************************************************************
     * App status
     ********************************************************************************************
     */
    private final String APP_STATUS = "APP_STATUS";
    /*
     ********************************************************************************************
     * Touch Preference
     ********************************************************************************************
     */
    private final String TOUCH_TOUCH_DRAG_MODE = "TOUCH_TOUCH_DRAG_MODE";
    /**
     * Read and written together with TOUCH_TOUCH_DRAG_MODE as the two flags of
     * TouchPreferenceModel, both defaulting to false.
     */
    private final String TOGGLE_TOUCH_MODE = "TOGGLE_TOUCH_MODE";
    /*
     ********************************************************************************************
     * Orientation Preference
     ********************************************************************************************
     */
    private final String ORIENTATION_TYPE = "ORIENTATION_TYPE";
    /*
     ********************************************************************************************
     * Main Analog Stick Preference
     ********************************************************************************************
     */
    private final String ANALOG_MAIN_INPUT_MODE = "ANALOG_MAIN_INPUT_MODE";
    /**
     * The main and second sticks share the AnalogStickPreferenceModel type but use separate key
     * sets. This lets each stick be stored and saved independently with identical defaults.
     */
    private final String ANALOG_MAIN_AUTO_RETURN = "ANALOG_MAIN_AUTO_RETURN";
    private final String ANALOG_MAIN_X_INVERTED = "ANALOG_MAIN_X_INVERTED";
    private final String ANALOG_MAIN_Y_INVERTED = "ANALOG_MAIN_Y_INVERTED";
    private final String ANALOG_MAIN_PROCESS_TOUCH_X = "ANALOG_MAIN_PROCESS_TOUCH_X";
    private final String ANALOG_MAIN_PROCESS_TOUCH_Y = "ANALOG_MAIN_PROCESS_TOUCH_Y";
    private final String ANALOG_MAIN_PROCESS_ACCEL_X = "ANALOG_MAIN_PROCESS_ACCEL_X";
    private final String ANALOG_MAIN_PROCESS_ACCEL_Y = "ANALOG_MAIN_PROCESS_ACCEL_Y";
    private final String ANALOG_MAIN_ACCEL_SENSITIVITY = "ANALOG_MAIN_ACCEL_SENSITIVITY";
    private final String ANALOG_MAIN_ACCEL_THRESHOLD = "ANALOG_MAIN_ACCEL_THRESHOLD";
    private final String ANALOG_MAIN_LOW_PASS = "ANALOG_MAIN_LOW_PASS";
    private final String ANALOG_MAIN_VIBRATE = "ANALOG_MAIN_VIBRATE";
    private final String ANALOG_MAIN_SLOWLY_RETURN_TO_CENTER = "ANALOG_MAIN_SLOWLY_RETURN_TO_CENTER";
    /*
     ********************************************************************************************
     * Second Analog Stick Preference
     ********************************************************************************************
     */
    private final String ANALOG_SECOND_INPUT_MODE = "ANALOG_SECOND_INPUT_MODE";
    /**
     * Mirror of the main-stick keys with a different prefix. A key added to one stick needs a
     * matching key here, or the second stick will not persist that setting.
     */
    private final String ANALOG_SECOND_AUTO_RETURN = "ANALOG_SECOND_AUTO_RETURN";
    private final String ANALOG_SECOND_X_INVERTED = "ANALOG_SECOND_X_INVERTED";
    private final String ANALOG_SECOND_Y_INVERTED = "ANALOG_SECOND_Y_INVERTED";
    private final String ANALOG_SECOND_PROCESS_TOUCH_X = "ANALOG_SECOND_PROCESS_TOUCH_X";
    private final String ANALOG_SECOND_PROCESS_TOUCH_Y = "ANALOG_SECOND_PROCESS_TOUCH_Y";
    private final String ANALOG_SECOND_PROCESS_ACCEL_X = "ANALOG_SECOND_PROCESS_ACCEL_X";
    private final String ANALOG_SECOND_PROCESS_ACCEL_Y = "ANALOG_SECOND_PROCESS_ACCEL_Y";
    private final String ANALOG_SECOND_ACCEL_SENSITIVITY = "ANALOG_SECOND_ACCEL_SENSITIVITY";
    private final String ANALOG_SECOND_ACCEL_THRESHOLD = "ANALOG_SECOND_ACCEL_THRESHOLD";
    private final String ANALOG_SECOND_LOW_PASS = "ANALOG_SECOND_LOW_PASS";
    private final String ANALOG_SECOND_VIBRATE = "ANALOG_SECOND_VIBRATE";
    private final String ANALOG_SECOND_SLOWLY_RETURN_TO_CENTER = "ANALOG_SECOND_SLOWLY_RETURN_TO_CENTER";
    /*
     ********************************************************************************************
     * Digital Pad Preference
     ********************************************************************************************
     */
    private final String DIGITAL_VIBRATE_ON_DOWN = "DIGITAL_VIBRATE_ON_DOWN";
    private final String DIGITAL_VIBRATE_ON_UP = "DIGITAL_VIBRATE_ON_UP";
    private final String DIGITAL_EIGHT_DIRECTIONS = "DIGITAL_EIGHT_DIRECTIONS";
    /*
     ********************************************************************************************
     * Action Button Preference
     ********************************************************************************************
     */
    private final String ACTION_BUTTON_VIBRATE_ON_DOWN = "ACTION_BUTTON_VIBRATE_ON_DOWN";
    private final String ACTION_BUTTON_VIBRATE_ON_UP = "ACTION_BUTTON_VIBRATE_ON_UP";
    private final String ACTION_BUTTON_TOUCH_ALGORITHM = "ACTION_BUTTON_TOUCH_ALGORITHM";
    /*
     ********************************************************************************************
     * Menu Button Preference
     ********************************************************************************************
     */
    private final String MENU_BUTTON_VIBRATE_ON_DOWN = "MENU_BUTTON_VIBRATE_ON_DOWN";
    private final String MENU_BUTTON_VIBRATE_ON_UP = "MENU_BUTTON_VIBRATE_ON_UP";
    /*
     ********************************************************************************************
     * PS Button Preference
     ********************************************************************************************
     */
    private final String PS_BUTTON_VIBRATE_ON_DOWN = "PS_BUTTON_VIBRATE_ON_DOWN";
    private final String PS_BUTTON_VIBRATE_ON_UP = "PS_BUTTON_VIBRATE_ON_UP";
    /*
     ********************************************************************************************
     * Button
     ********************************************************************************************
     */
    private final String TRIGGER_BUTTON_VIBRATE_ON_DOWN = "TRIGGER_BUTTON_VIBRATE_ON_DOWN";
    private final String TRIGGER_BUTTON_VIBRATE_ON_UP = "TRIGGER_BUTTON_VIBRATE_ON_UP";
    /*
     ********************************************************************************************
     * Button
     ********************************************************************************************
     */
    private final String SHOULDER_BUTTON_VIBRATE_ON_DOWN = "SHOULDER_BUTTON_VIBRATE_ON_DOWN";
    private final String SHOULDER_BUTTON_VIBRATE_ON_UP = "SHOULDER_BUTTON_VIBRATE_ON_UP";
    /*
     ********************************************************************************************
     * Button
     ********************************************************************************************
     */
    private final String VOLUME_BUTTON_VIBRATE_ON_DOWN = "VOLUME_BUTTON_VIBRATE_ON_DOWN";
    private final String VOLUME_BUTTON_VIBRATE_ON_UP = "VOLUME_BUTTON_VIBRATE_ON_UP";
    /*
     ********************************************************************************************
     * Battery Saver Model
     ********************************************************************************************
     */
    private final String BATTERY_SAVER = "BATTERY_SAVER";

    //Share Preferences
    private static final String PSJOY_SETTINGS = "PSJOY_SETTINGS";

    //Preference Models
    public RemotePreferenceModel remotePreferenceModel;
    /**
     * The model fields are public and replaced only during construction. Callers mutate them in
     * place, and save methods read from these same objects, so holding a reference across a save
     * is fine.
     */
    public ConnectionPreferenceModel connectModel;
    public TouchPreferenceModel touchModel;
    public OrientationPreferenceModel orientationModel;
    public AnalogStickPreferenceModel mainAnalogStickModel;
    public AnalogStickPreferenceModel secondAnalogStickModel;
    public DigitalPadModel digitalPadModel;
    public ActionButtonModel actionButtonModel;
    public MenuButtonModel menuButtonModel;
    public PsButtonModel psButtonModel;
    public TriggerButtonModel triggerButtonModel;
    public ShoulderButtonModel shoulderButtonModel;
    public VolumeButtonModel volumeButtonModel;
    public BatterySaverModel batterySaverModel;
    public ProfileNamePreferenceModel profileNameModel;
    /**
     * Populated after the button models. Only the disable methods and setOpeningCounter change it,
     * and each of them also writes the matching key.
     */
    public ApplicationInfoModel applicationInfoModel;


    /**
     * Backing store for every read and write in this class. It is set once in the constructor and
     * must be non-null before createAndPopulatePreferences runs.
     */
    private SharedPreferences preferences;
    /**
     * One Gson instance serves both the profile-name array and the per-profile entry lists.
     */
    private Gson gson;

    //Singleton
    private static PreferenceManager managerInstance;

    /**
     * Stores the preferences and Gson before populating, because every create method reads from
     * preferences and the profile-name loader also uses gson.
     */
    private PreferenceManager(SharedPreferences sharedPref) {
        this.preferences = sharedPref;
        this.gson = new Gson();
        createAndPopulatePreferences();
    }

    /**
     * Returns the shared instance, creating it on the first call. Later calls ignore the context
     * argument and return the instance built from the first one.
     */
    public static PreferenceManager getInstance(Context context) {
        if (managerInstance == null) {
            // getSharedPreferences is called only here, so the file is opened once per process for
            // this class.
            managerInstance = new PreferenceManager(getSharedPreferences(context));
        }

        return managerInstance;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE keeps the named file readable only by this app, and every key below lives
        // in that single file.
        return context.getSharedPreferences(PSJOY_SETTINGS, Context.MODE_PRIVATE);
    }

    /*
 ********************************************************************************************
 *  Init
 ********************************************************************************************
 */
    private void createAndPopulatePreferences() {
        // Each create method reads its own keys and returns a new model. The order matters only in
        // that all fields are assigned before getInstance hands out the instance.
        remotePreferenceModel = createAndPopulateRemoteModel();
        connectModel = createAndPopulateConnectModel();
        touchModel = createAndPopulateTouchModel();
        orientationModel = createAndPopulateOrientationModel();
        mainAnalogStickModel = createAndPopulateMainAnalogStickModel();
        secondAnalogStickModel = createAndPopulateSecondAnalogStickModel();
        digitalPadModel = createAndPopulateDigitalPadModel();
        actionButtonModel = createAndPopulateActionButtonModel();
        menuButtonModel = createAndPopulateMenuButtonModel();
        psButtonModel = createAndPopulatePsButtonModel();
        triggerButtonModel = createAndPopulateTriggerButtonModel();
        shoulderButtonModel = createAndPopulateShoulderButtonModel();
        volumeButtonModel = createAndPopulateVolumeButtonModel();
        applicationInfoModel = createAndPopulateApplicationInfoModel();
        batterySaverModel = createAndPopulateBatterySaverModel();
        // The profile-name list is loaded from a JSON string rather than typed keys, via
        // createProfileNamePreferenceModel.
        profileNameModel = createProfileNamePreferenceModel();
    }

    /*
     ********************************************************************************************
     *  RemotePreferenceModel
     ********************************************************************************************
     */
    private RemotePreferenceModel createAndPopulateRemoteModel() {
        RemotePreferenceModel model = new RemotePreferenceModel();
        // The stored text goes through valueOf, so it must equal a constant name exactly.
        // Otherwise IllegalArgumentException is thrown during construction. When the key is
        // absent, MEDIUM's string is used.
        model.setRemoteStreamQuality(RemoteStreamQuality.valueOf(preferences.getString(REMOTE_STREAM_QUALITY, RemoteStreamQuality.MEDIUM.toString())));
        model.setShowWarnings(preferences.getBoolean(REMOTE_STREAM_WARNINGS, true));
        model.setDoNotDropFrames(preferences.getBoolean(REMOTE_STREAM_DO_NOT_DROP_FRAMES, false));
        model.setAutoHideButtons(preferences.getBoolean(REMOTE_AUTO_HIDE, true));
        model.setShowTriggerButtons(preferences.getBoolean(REMOTE_SHOW_TRIGGER_BUTTONS, true));
        // Same text-to-enum round trip as stream quality, with AUTO as the default when nothing is
        // stored.
        model.setAudioMode(AudioMode.valueOf(preferences.getString(REMOTE_AUDIO_MODE, AudioMode.AUTO.toString())));
        return model;
    }

    /**
     * Writes all six remote keys in one editor transaction. The quality and audio mode must be
     * non-null, since toString is called on each.
     */
    public void saveRemotePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(REMOTE_STREAM_QUALITY, remotePreferenceModel.getRemoteStreamQuality().toString());
        editor.putBoolean(REMOTE_STREAM_WARNINGS, remotePreferenceModel.getShowWarnings());
        editor.putBoolean(REMOTE_STREAM_DO_NOT_DROP_FRAMES, remotePreferenceModel.getDoNotDropFrames());
        editor.putBoolean(REMOTE_AUTO_HIDE, remotePreferenceModel.getAutoHideButtons());
        editor.putBoolean(REMOTE_SHOW_TRIGGER_BUTTONS, remotePreferenceModel.getShowTriggerButtons());
        editor.putString(REMOTE_AUDIO_MODE, remotePreferenceModel.getAudioMode().toString());
        // apply() updates the in-memory preferences immediately and writes to disk asynchronously,
        // with no result reported back.
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  ConnectPreferenceModel
    ********************************************************************************************
    */
    private ConnectionPreferenceModel createAndPopulateConnectModel() {
        ConnectionPreferenceModel model = new ConnectionPreferenceModel();
        model.setAutoConnect(preferences.getBoolean(CONNECTION_AUTO_CONNECT, false));
        // Defaults to WiFi's string when the key is absent. A stored value that is not a constant
        // name makes valueOf throw.
        model.setConnectionType(ConnectionType.valueOf(preferences.getString(CONNECTION_TYPE, (ConnectionType.WiFi.toString()))));
        // Default ports are 39696, 39697 for control, 39698 for broadcast, 39705 for streaming and
        // 39710 for audio. Each is replaced by whatever int was last saved.
        model.setConnectionPort(preferences.getInt(CONNECTION_PORT, 39696));
        model.setControlPort(preferences.getInt(CONTROL_PORT, 39697));
        model.setBroadcastPort(preferences.getInt(BROADCAST_PORT, 39698));
        model.setStreamingPort(preferences.getInt(STREAMING_PORT, 39705));
        model.setAudioPort(preferences.getInt(AUDIO_PORT, 39710));
        return model;
    }

    /**
     * Writes connection type, auto-connect and all five ports together, so a partial change still
     * rewrites every connection key from the model.
     */
    public void saveConnectionPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CONNECTION_TYPE, connectModel.getConnectionType().toString());
        editor.putBoolean(CONNECTION_AUTO_CONNECT, connectModel.getAutoConnect());
        editor.putInt(BROADCAST_PORT, connectModel.getBroadcastPort());
        editor.putInt(CONNECTION_PORT, connectModel.getConnectionPort());
        editor.putInt(CONTROL_PORT, connectModel.getControlPort());
        editor.putInt(STREAMING_PORT, connectModel.getStreamingPort());
        editor.putInt(AUDIO_PORT, connectModel.getAudioPort());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  TouchPreferenceModel
    ********************************************************************************************
    */
    private TouchPreferenceModel createAndPopulateTouchModel() {
        TouchPreferenceModel model = new TouchPreferenceModel();
        // Both touch flags default to false when the keys are absent.
        model.setDragTouchMode(preferences.getBoolean(TOUCH_TOUCH_DRAG_MODE, false));
        model.setToggleTouchMode(preferences.getBoolean(TOGGLE_TOUCH_MODE, false));
        return model;
    }

    public void saveTouchPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(TOUCH_TOUCH_DRAG_MODE, touchModel.getDragTouchMode());
        editor.putBoolean(TOGGLE_TOUCH_MODE, touchModel.getToggleTouchMode());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  OrientationPreferenceModel
    ********************************************************************************************
    */
    private OrientationPreferenceModel createAndPopulateOrientationModel() {
        OrientationPreferenceModel model = new OrientationPreferenceModel();
        // Falls back to STANDARD_LANDSCAPE when nothing is stored, using the same valueOf round
        // trip as the other enum settings.
        model.setOrientationType(OrientationType.valueOf(preferences.getString(ORIENTATION_TYPE, OrientationType.STANDARD_LANDSCAPE.toString())));
        return model;
    }

    public void saveOrientationPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ORIENTATION_TYPE, orientationModel.getOrientationType().toString());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  AnalogStickPreferenceModel
    ********************************************************************************************
    */
    private AnalogStickPreferenceModel createAndPopulateMainAnalogStickModel() {
        AnalogStickPreferenceModel model = new AnalogStickPreferenceModel();
        // The input mode defaults to TOUCH. Auto-return, the four process flags and slow return
        // default to true, while axis inversion and vibration default to false.
        model.setInputMode(InputMode.valueOf(preferences.getString(ANALOG_MAIN_INPUT_MODE, InputMode.TOUCH.toString())));
        model.setAutoReturnToCenter(preferences.getBoolean(ANALOG_MAIN_AUTO_RETURN, true));
        model.setXAxisInverted(preferences.getBoolean(ANALOG_MAIN_X_INVERTED, false));
        model.setYAxisInverted(preferences.getBoolean(ANALOG_MAIN_Y_INVERTED, false));
        model.setProcessTouchX(preferences.getBoolean(ANALOG_MAIN_PROCESS_TOUCH_X, true));
        model.setProcessTouchY(preferences.getBoolean(ANALOG_MAIN_PROCESS_TOUCH_Y, true));
        model.setProcessAccelX(preferences.getBoolean(ANALOG_MAIN_PROCESS_ACCEL_X, true));
        model.setProcessAccelY(preferences.getBoolean(ANALOG_MAIN_PROCESS_ACCEL_Y, true));
        // Sensitivity defaults to 3 and the low-pass value to 6, both as ints. The threshold
        // defaults to 2f as a float, so each must be saved with the same put type.
        model.setAccelSensitivity(preferences.getInt(ANALOG_MAIN_ACCEL_SENSITIVITY, 3));
        model.setAccelThresholdValue(preferences.getFloat(ANALOG_MAIN_ACCEL_THRESHOLD, 2f));
        model.setAccelLowPassValue(preferences.getInt(ANALOG_MAIN_LOW_PASS, 6));
        model.setVibration(preferences.getBoolean(ANALOG_MAIN_VIBRATE, false));
        model.setSlowlyReturnToCenter(preferences.getBoolean(ANALOG_MAIN_SLOWLY_RETURN_TO_CENTER, true));
        return model;
    }

    /**
     * Persists every main-stick field from mainAnalogStickModel in one transaction, mirroring the
     * keys read in createAndPopulateMainAnalogStickModel.
     */
    public void saveMainAnalogStickPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ANALOG_MAIN_INPUT_MODE, mainAnalogStickModel.getInputMode().toString());
        editor.putBoolean(ANALOG_MAIN_AUTO_RETURN, mainAnalogStickModel.getAutoReturnToCenter());
        editor.putBoolean(ANALOG_MAIN_X_INVERTED, mainAnalogStickModel.isXAxisInverted());
        editor.putBoolean(ANALOG_MAIN_Y_INVERTED, mainAnalogStickModel.isYAxisInverted());
        editor.putBoolean(ANALOG_MAIN_PROCESS_TOUCH_X, mainAnalogStickModel.isProcessTouchX());
        editor.putBoolean(ANALOG_MAIN_PROCESS_TOUCH_Y, mainAnalogStickModel.isProcessTouchY());
        editor.putBoolean(ANALOG_MAIN_PROCESS_ACCEL_X, mainAnalogStickModel.isProcessAccelX());
        editor.putBoolean(ANALOG_MAIN_PROCESS_ACCEL_Y, mainAnalogStickModel.isProcessAccelY());
        editor.putInt(ANALOG_MAIN_ACCEL_SENSITIVITY, mainAnalogStickModel.getAccelSensitivity());
        // putFloat matches the getFloat used when loading, which keeps the stored type consistent
        // for this key.
        editor.putFloat(ANALOG_MAIN_ACCEL_THRESHOLD, mainAnalogStickModel.getAccelThresholdValue());
        editor.putInt(ANALOG_MAIN_LOW_PASS, mainAnalogStickModel.getAccelLowPassValue());
        editor.putBoolean(ANALOG_MAIN_VIBRATE, mainAnalogStickModel.getVibration());
        editor.putBoolean(ANALOG_MAIN_SLOWLY_RETURN_TO_CENTER, mainAnalogStickModel.getSlowlyReturnToCenter());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  AnalogStickPreferenceModel
    ********************************************************************************************
    */
    private AnalogStickPreferenceModel createAndPopulateSecondAnalogStickModel() {
        // Same defaults as the main stick, read from the SECOND keys, so both sticks start
        // configured identically.
        AnalogStickPreferenceModel model = new AnalogStickPreferenceModel();
        model.setInputMode(InputMode.valueOf(preferences.getString(ANALOG_SECOND_INPUT_MODE, InputMode.TOUCH.toString())));
        model.setAutoReturnToCenter(preferences.getBoolean(ANALOG_SECOND_AUTO_RETURN, true));
        model.setXAxisInverted(preferences.getBoolean(ANALOG_SECOND_X_INVERTED, false));
        model.setYAxisInverted(preferences.getBoolean(ANALOG_SECOND_Y_INVERTED, false));
        model.setProcessTouchX(preferences.getBoolean(ANALOG_SECOND_PROCESS_TOUCH_X, true));
        model.setProcessTouchY(preferences.getBoolean(ANALOG_SECOND_PROCESS_TOUCH_Y, true));
        model.setProcessAccelX(preferences.getBoolean(ANALOG_SECOND_PROCESS_ACCEL_X, true));
        model.setProcessAccelY(preferences.getBoolean(ANALOG_SECOND_PROCESS_ACCEL_Y, true));
        model.setAccelSensitivity(preferences.getInt(ANALOG_SECOND_ACCEL_SENSITIVITY, 3));
        model.setAccelThresholdValue(preferences.getFloat(ANALOG_SECOND_ACCEL_THRESHOLD, 2f));
        model.setAccelLowPassValue(preferences.getInt(ANALOG_SECOND_LOW_PASS, 6));
        model.setVibration(preferences.getBoolean(ANALOG_SECOND_VIBRATE, false));
        model.setSlowlyReturnToCenter(preferences.getBoolean(ANALOG_SECOND_SLOWLY_RETURN_TO_CENTER, true));
        return model;
    }

    /**
     * Persists the second stick's fields only. Saving one stick never touches the other stick's
     * keys.
     */
    public void saveSecondAnalogStickPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ANALOG_SECOND_INPUT_MODE, secondAnalogStickModel.getInputMode().toString());
        editor.putBoolean(ANALOG_SECOND_AUTO_RETURN, secondAnalogStickModel.getAutoReturnToCenter());
        editor.putBoolean(ANALOG_SECOND_X_INVERTED, secondAnalogStickModel.isXAxisInverted());
        editor.putBoolean(ANALOG_SECOND_Y_INVERTED, secondAnalogStickModel.isYAxisInverted());
        editor.putBoolean(ANALOG_SECOND_PROCESS_TOUCH_X, secondAnalogStickModel.isProcessTouchX());
        editor.putBoolean(ANALOG_SECOND_PROCESS_TOUCH_Y, secondAnalogStickModel.isProcessTouchY());
        editor.putBoolean(ANALOG_SECOND_PROCESS_ACCEL_X, secondAnalogStickModel.isProcessAccelX());
        editor.putBoolean(ANALOG_SECOND_PROCESS_ACCEL_Y, secondAnalogStickModel.isProcessAccelY());
        editor.putInt(ANALOG_SECOND_ACCEL_SENSITIVITY, secondAnalogStickModel.getAccelSensitivity());
        editor.putFloat(ANALOG_SECOND_ACCEL_THRESHOLD, secondAnalogStickModel.getAccelThresholdValue());
        editor.putInt(ANALOG_SECOND_LOW_PASS, secondAnalogStickModel.getAccelLowPassValue());
        editor.putBoolean(ANALOG_SECOND_VIBRATE, secondAnalogStickModel.getVibration());
        editor.putBoolean(ANALOG_SECOND_SLOWLY_RETURN_TO_CENTER, secondAnalogStickModel.getSlowlyReturnToCenter());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  DigitalPadModel
    ********************************************************************************************
    */
    private DigitalPadModel createAndPopulateDigitalPadModel() {
        DigitalPadModel model = new DigitalPadModel();
        // Vibration on press defaults to true and on release to false. Eight-direction mode
        // defaults to true.
        model.setVibrateOnDown(preferences.getBoolean(DIGITAL_VIBRATE_ON_DOWN, true));
        model.setVibrateOnUp(preferences.getBoolean(DIGITAL_VIBRATE_ON_UP, false));
        model.setEightDirections(preferences.getBoolean(DIGITAL_EIGHT_DIRECTIONS, true));
        return model;
    }

    public void saveDigitalPadPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DIGITAL_VIBRATE_ON_DOWN, digitalPadModel.getVibrateOnDown());
        editor.putBoolean(DIGITAL_VIBRATE_ON_UP, digitalPadModel.getVibrateOnUp());
        editor.putBoolean(DIGITAL_EIGHT_DIRECTIONS, digitalPadModel.getEightDirections());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  ActionButtonModel
    ********************************************************************************************
    */
    private ActionButtonModel createAndPopulateActionButtonModel() {
        ActionButtonModel model = new ActionButtonModel();
        model.setVibrateOnDown(preferences.getBoolean(ACTION_BUTTON_VIBRATE_ON_DOWN, true));
        model.setVibrateOnUp(preferences.getBoolean(ACTION_BUTTON_VIBRATE_ON_UP, false));
        // The stored key is named for a touch algorithm but feeds the model's touch-optimization
        // flag, which defaults to true.
        model.setTouchOptimization(preferences.getBoolean(ACTION_BUTTON_TOUCH_ALGORITHM, true));
        return model;
    }

    /**
     * Writes the two vibration flags and the touch-optimization flag under the same keys they were
     * loaded from.
     */
    public void saveActionButtonPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(ACTION_BUTTON_VIBRATE_ON_DOWN, actionButtonModel.getVibrateOnDown());
        editor.putBoolean(ACTION_BUTTON_VIBRATE_ON_UP, actionButtonModel.getVibrateOnUp());
        editor.putBoolean(ACTION_BUTTON_TOUCH_ALGORITHM, actionButtonModel.getTouchOptimization());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  MenuButtonModel
    ********************************************************************************************
    */
    private MenuButtonModel createAndPopulateMenuButtonModel() {
        MenuButtonModel model = new MenuButtonModel();
        // Like every button model below, the menu button defaults to vibrating on press only.
        model.setVibrateOnDown(preferences.getBoolean(MENU_BUTTON_VIBRATE_ON_DOWN, true));
        model.setVibrateOnUp(preferences.getBoolean(MENU_BUTTON_VIBRATE_ON_UP, false));
        return model;
    }

    public void saveMenuButtonPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(MENU_BUTTON_VIBRATE_ON_DOWN, menuButtonModel.getVibrateOnDown());
        editor.putBoolean(MENU_BUTTON_VIBRATE_ON_UP, menuButtonModel.getVibrateOnUp());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  PsButtonModel
    ********************************************************************************************
    */
    private PsButtonModel createAndPopulatePsButtonModel() {
        PsButtonModel model = new PsButtonModel();
        model.setVibrateOnDown(preferences.getBoolean(PS_BUTTON_VIBRATE_ON_DOWN, true));
        model.setVibrateOnUp(preferences.getBoolean(PS_BUTTON_VIBRATE_ON_UP, false));
        return model;
    }

    public void savePsButtonPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PS_BUTTON_VIBRATE_ON_DOWN, psButtonModel.getVibrateOnDown());
        editor.putBoolean(PS_BUTTON_VIBRATE_ON_UP, psButtonModel.getVibrateOnUp());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  TriggerButtonModel
    ********************************************************************************************
    */
    private TriggerButtonModel createAndPopulateTriggerButtonModel() {
        TriggerButtonModel model = new TriggerButtonModel();
        // Trigger buttons follow the same press-on, release-off vibration defaults.
        model.setVibrateOnDown(preferences.getBoolean(TRIGGER_BUTTON_VIBRATE_ON_DOWN, true));
        model.setVibrateOnUp(preferences.getBoolean(TRIGGER_BUTTON_VIBRATE_ON_UP, false));
        return model;
    }

    public void saveTriggerButtonPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(TRIGGER_BUTTON_VIBRATE_ON_DOWN, triggerButtonModel.getVibrateOnDown());
        editor.putBoolean(TRIGGER_BUTTON_VIBRATE_ON_UP, triggerButtonModel.getVibrateOnUp());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  ShoulderButtonModel
    ********************************************************************************************
    */
    private ShoulderButtonModel createAndPopulateShoulderButtonModel() {
        ShoulderButtonModel model = new ShoulderButtonModel();
        // Shoulder buttons use the same pair of vibration keys with the same defaults.
        model.setVibrateOnDown(preferences.getBoolean(SHOULDER_BUTTON_VIBRATE_ON_DOWN, true));
        model.setVibrateOnUp(preferences.getBoolean(SHOULDER_BUTTON_VIBRATE_ON_UP, false));
        return model;
    }

    public void saveShoulderButtonPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOULDER_BUTTON_VIBRATE_ON_DOWN, shoulderButtonModel.getVibrateOnDown());
        editor.putBoolean(SHOULDER_BUTTON_VIBRATE_ON_UP, shoulderButtonModel.getVibrateOnUp());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  VolumeButtonModel
    ********************************************************************************************
    */
    private VolumeButtonModel createAndPopulateVolumeButtonModel() {
        VolumeButtonModel model = new VolumeButtonModel();
        // Volume buttons use the same pair of vibration keys with the same defaults.
        model.setVibrateOnDown(preferences.getBoolean(VOLUME_BUTTON_VIBRATE_ON_DOWN, true));
        model.setVibrateOnUp(preferences.getBoolean(VOLUME_BUTTON_VIBRATE_ON_UP, false));
        return model;
    }

    public void saveVolumeButtonPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(VOLUME_BUTTON_VIBRATE_ON_DOWN, volumeButtonModel.getVibrateOnDown());
        editor.putBoolean(VOLUME_BUTTON_VIBRATE_ON_UP, volumeButtonModel.getVibrateOnUp());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  BatterySaverModel
    ********************************************************************************************
    */
    private BatterySaverModel createAndPopulateBatterySaverModel() {
        BatterySaverModel model = new BatterySaverModel();
        // Battery saver defaults to off when the key is absent.
        model.setBatterySaverOn(preferences.getBoolean(BATTERY_SAVER, false));
        return model;
    }

    public void saveBatterySaverPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(BATTERY_SAVER, batterySaverModel.getBatterySaverOn());
        editor.apply();
    }

    /*
    ********************************************************************************************
    *  ProfileNameModel
    ********************************************************************************************
    */
    private ProfileNamePreferenceModel createProfileNamePreferenceModel(){
        // An absent key yields an empty string, which getProfileNameList turns into an empty list
        // without calling Gson.
        String json = preferences.getString(PROFILE_NAMES, "");
        ArrayList<String> profileNameList = getProfileNameList(json);
        return new ProfileNamePreferenceModel(profileNameList);
    }

    private ArrayList<String> getProfileNameList(String json) {
        // Skips parsing for an empty string, so a fresh install starts with no profile names.
        if(json.isEmpty()){
            return new ArrayList<>();
        }

        // Parses the JSON array written by createProfile or deleteProfile. A null result is
        // replaced by an empty list on the next line.
        String[] profileNames = gson.fromJson(json, String[].class);
        if(profileNames == null){
            return new ArrayList<>();
        }
        
        // Copies into an ArrayList because Arrays.asList is fixed-size, and the model must be able
        // to add and remove names.
        return new ArrayList<>(Arrays.asList(profileNames));
    }

    /*
    ********************************************************************************************
    *  ApplicationInfoModel
    ********************************************************************************************
    */
    private ApplicationInfoModel createAndPopulateApplicationInfoModel(){
        ApplicationInfoModel model = new ApplicationInfoModel();
        // The update notification, first-open flag and gamepad hint all default to true until
        // their disable methods store false.
        model.setShowServerUpdateNotification(preferences.getBoolean(NEW_SERVER_VERSION_AVAILABLE, true));
        model.setWasOpenedForTheFirstTime(preferences.getBoolean(OPENED_FOR_THE_FIRST_TIME, true));
        model.setShowGamepadHint(preferences.getBoolean(SHOW_GAMEPAD_HINT, true));
        // The opened counter starts at 0 when no value is stored.
        model.setOpenedCounter(preferences.getInt(OPENED_COUNTER, 0));
        return model;
    }

    /*
    ********************************************************************************************
    *  Public
    ********************************************************************************************
    */

    public void disableShowServerUpdateNotification(){
        // Updates the model first and then stores false, so the current session and later launches
        // both see the notification disabled.
        applicationInfoModel.setShowServerUpdateNotification(false);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NEW_SERVER_VERSION_AVAILABLE, false);
        editor.apply();
    }

    public void disableShowGamepadHint(){
        // Same pattern as the notification flag: the model is changed in memory and false is
        // persisted under SHOW_GAMEPAD_HINT.
        applicationInfoModel.setShowGamepadHint(false);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_GAMEPAD_HINT, false);
        editor.apply();
    }

    public void disableOpenedForTheFirstTime(){
        // Clears the first-open flag in both the model and storage. It defaults to true only until
        // this runs once.
        applicationInfoModel.setWasOpenedForTheFirstTime(false);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(OPENED_FOR_THE_FIRST_TIME, false);
        editor.apply();
    }

    public void setOpeningCounter(int openedCounter){
        // Values of 4 or more are ignored entirely, leaving both model and storage unchanged. For
        // example, passing 3 stores 3, while passing 4 afterwards leaves 3 in place.
        if(openedCounter < 4) {
            applicationInfoModel.setOpenedCounter(openedCounter);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(OPENED_COUNTER, openedCounter);
            editor.apply();
        }
    }

    public PiracyChecker saveAppStatus(PiracyChecker piracyChecker){
        // Hands this class's preferences and the APP_STATUS key to the checker. The returned
        // checker replaces the argument, and the original checker is returned unchanged if
        // preferences is null.
        if(preferences != null) {
            piracyChecker = piracyChecker.saveResultToSharedPreferences(preferences, APP_STATUS);
        }

        return piracyChecker;
    }

    public void saveProfilePreferences(String name, List<ProfileEntry> entries){
        SharedPreferences.Editor editor = preferences.edit();
        // The profile name is used directly as the key, so profile data shares one key namespace
        // with the settings keys in this file. The list is written as a JSON array.
        editor.putString(name, gson.toJson(entries));
        editor.apply();
    }

    public List<ProfileEntry> loadProfilePreferences(String name){
        // An absent profile yields an empty string. Gson parses that to null, which the check
        // below turns into an empty list.
        String json = preferences.getString(name, "");
        // The TypeToken subclass keeps the generic element type, so Gson builds ProfileEntry
        // objects instead of untyped maps.
        Type listType = new TypeToken<List<ProfileEntry>>() {}.getType();
        List<ProfileEntry> entries = gson.fromJson(json, listType);
        if(entries == null){
            entries = new ArrayList<>();
        }
        return entries;
    }

    public void createProfile(String profileName){
        // A name already in the list is not added again and nothing is written. Creating a profile
        // stores only its name, not any entries.
        if(profileNameModel.isNotContainingProfileName(profileName)){
            profileNameModel.addNewProfileName(profileName);
            // toArray produces an Object array of strings, which Gson writes as a JSON string
            // array that getProfileNameList reads back as String[].
            String json = gson.toJson(profileNameModel.getProfileNameList().toArray());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PROFILE_NAMES, json);
            editor.apply();
        }
    }

    /**
     * Removes the name from the list and also deletes the profile's entry data stored under that
     * name, both in one editor transaction.
     */
    public void deleteProfile(String profileName){
        SharedPreferences.Editor editor = preferences.edit();
        profileNameModel.removeProfileName(profileName);
        String json = gson.toJson(profileNameModel.getProfileNameList().toArray());
        editor.putString(PROFILE_NAMES, json);
        // Removes the key named by the profile, which is where saveProfilePreferences stored that
        // profile's entries.
        editor.remove(profileName);
        editor.apply();
    }
}
