/*
 * Input sources: touch, accelerometer, or a mix of both.
 */
package com.bellarex.psjoy.enumeration;

public enum InputMode {

    TOUCH,
    ACCELEROMETER,
    MIXED
}
