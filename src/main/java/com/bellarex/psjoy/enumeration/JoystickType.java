/*
 * Identifies which joystick is meant: the main one or the second.
 */
package com.bellarex.psjoy.enumeration;

public enum JoystickType {

    MAIN_JOYSTICK,
    SECOND_JOYSTICK
}
