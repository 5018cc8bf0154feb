/*
 * Every gamepad component kind: two joysticks, POV, the three action-button layouts, share,
 * options, PS, triggers, shoulders, remote shoulders, touch pad and software volume buttons.
 */
package com.bellarex.psjoy.enumeration;

public enum GamepadComponentType {

    JOYSTICK_MAIN,
    JOYSTICK_SECOND,
    POV,
    ACTION_BUTTONS_FOUR,
    ACTION_BUTTONS_TWO,
    ACTION_BUTTONS_ONE,
    SHARE_BUTTON,
    OPTIONS_BUTTON,
    PS_BUTTON,
    TRIGGER_BUTTON_LEFT,
    TRIGGER_BUTTON_RIGHT,
    SHOULDER_BUTTON_RIGHT,
    SHOULDER_BUTTON_LEFT,
    SHOULDER_REMOTE_LEFT,
    SHOULDER_REMOTE_RIGHT,
    TOUCH_PAD,
    SOFTWARE_VOLUME_BUTTON_LEFT,
    SOFTWARE_VOLUME_BUTTON_RIGHT
}
