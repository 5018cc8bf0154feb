/*
 * Nine named gamepad buttons: PS, start, menu, triggers, shoulders and software volume buttons.
 */
package com.bellarex.psjoy.enumeration;

public enum GamepadButtonType {

    PS_BUTTON,
    START_BUTTON,
    MENU_BUTTON,
    TRIGGER_BUTTON_LEFT,
    TRIGGER_BUTTON_RIGHT,
    SHOULDER_BUTTON_RIGHT,
    SHOULDER_BUTTON_LEFT,
    SOFTWARE_VOLUME_BUTTON_LEFT,
    SOFTWARE_VOLUME_BUTTON_RIGHT
}
