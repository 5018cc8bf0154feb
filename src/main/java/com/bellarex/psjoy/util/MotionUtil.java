package com.bellarex.psjoy.util;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Set;

public final class MotionUtil {

    /**
     * Gets a filtered axis value
     *
     * @param lastEvent the motion event
     * @param device the device
     * @param axis the axis
     * @param historyPos the history pos
     * @return a filtered axis value
     */
    public static float getCenteredAxis(MotionEvent lastEvent, InputDevice device, int axis, int historyPos) {
        // A missing event or device reads as 0.
        if (lastEvent == null || device == null)
            return 0;

        // The range is looked up for the event's own source. If the device has no range for it,
        // the result is 0.
        InputDevice.MotionRange motionRange = device.getMotionRange(axis, lastEvent.getSource());

        if(motionRange != null) {

            // A value whose magnitude is at most flat, equality included, is reported as 0.
            final float flat = motionRange.getFlat();

            float value;
            // A negative historyPos reads the current sample; otherwise it reads that historical
            // sample.
            if (historyPos < 0)
            {
                value = lastEvent.getAxisValue(axis);
            }
            else
            {
                value = lastEvent.getHistoricalAxisValue(axis, historyPos);
            }

            // Ignore axis values that are within the 'flat' region of the Joystick axis
            if (Math.abs(value) > flat)
            {
                return value;
            }
        }

        return 0;
    }

    /**
     * Maps a raw button code (304 - 316) to the corresponding Android key code.
     *
     * @param scanCode the raw button code
     * @return the key code, or 0 if unknown
     */
    public static int scanCodeToKeyCode(int scanCode) {
        // Unknown codes yield 0, which equals KeyEvent.KEYCODE_UNKNOWN.
        switch (scanCode) {
            case 304:
                return KeyEvent.KEYCODE_BUTTON_X;
            case 305:
                return KeyEvent.KEYCODE_BUTTON_A;
            case 306:
                return KeyEvent.KEYCODE_BUTTON_B;
            case 307:
                return KeyEvent.KEYCODE_BUTTON_Y;
            case 308:
                return KeyEvent.KEYCODE_BUTTON_L1;
            case 309:
                return KeyEvent.KEYCODE_BUTTON_R1;
            case 310:
                return KeyEvent.KEYCODE_BUTTON_L2;
            case 311:
                return KeyEvent.KEYCODE_BUTTON_R2;
            case 312:
                return KeyEvent.KEYCODE_BUTTON_SELECT;
            case 313:
                return KeyEvent.KEYCODE_BUTTON_START;
            case 314:
                return KeyEvent.KEYCODE_BUTTON_THUMBL;
            case 315:
                return KeyEvent.KEYCODE_BUTTON_THUMBR;
            case 316:
                return KeyEvent.KEYCODE_BUTTON_MODE;


            default:
                return KeyEvent.KEYCODE_UNKNOWN;
        }
    }

    /**
     * Resolves the d-pad direction.
     * Directions: 0 up, 1 right, 2 down, 3 left;
     * diagonals: 4 up-right, 5 down-right, 6 down-left, 7 up-left.
     *
     * @param direction the given direction
     * @param directions The pressed directions
     * @return the d-pad direction
     */
    public static int getDirection(int direction, Set<Integer> directions) {

        // This uses the d-pad numbering 0 up, 1 right, 2 down, 3 left. When both neighbours are
        // pressed, the first check wins, so up with left and right held gives 4. A pressed
        // opposite direction is ignored. Directions above 3, or ones with no pressed neighbour,
        // come back unchanged.
        switch (direction) {
            case 0:
                if(directions.contains(1)) {
                    return 4;
                } else if(directions.contains(3)) {
                    return 7;
                }
                break;
            case 1:
                if(directions.contains(0)) {
                    return 4;
                } else if(directions.contains(2)) {
                    return 5;
                }
                break;
            case 2:
                if(directions.contains(1)) {
                    return 5;
                } else if(directions.contains(3)) {
                    return 6;
                }
                break;
            case 3:
                if(directions.contains(2)) {
                    return 6;
                } else if(directions.contains(0)) {
                    return 7;
                }
                break;
        }

        return direction;
    }

    /**
     * Gets the d-pad direction from a hat axis value.
     * Values: 0 up, 1 left, 2 right, 3 down, 4 center,
     * 5 up-left, 6 up-right, 7 down-left, 8 down-right.
     *
     * @param lastEvent the given MotionEvent
     * @return The d-pad direction
     */
    public static int getHatState(MotionEvent lastEvent) {

        if(lastEvent == null)
            return 4;

        // Hat numbering differs from the d-pad numbering, and hatStateToDirection converts between
        // them. Only exact ±1 values match, so fractional values end up as center. A dy of -1
        // counts as up.
        float dx = lastEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
        float dy = lastEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Diagonals are tested first. After them, one exact axis is enough, so dx -1 with dy 0.5
        // gives left.
        if (Float.compare(dx, -1f) == 0 && Float.compare(dy, -1f) == 0) {
            return 5;
        } else if (Float.compare(dx, 1f) == 0 && Float.compare(dy, -1f) == 0) {
            return 6;
        } else if (Float.compare(dx, 1f) == 0 && Float.compare(dy, 1f) == 0) {
            return 8;
        } else if (Float.compare(dx, -1f) == 0 && Float.compare(dy, 1f) == 0) {
            return 7;
        } else if (Float.compare(dx, -1f) == 0) {
            return 1;
        } else if (Float.compare(dx, 1f) == 0) {
            return 2;
        } else if (Float.compare(dy, -1f) == 0) {
            return 0;
        } else if (Float.compare(dy, 1f) == 0) {
            return 3;
        }

        return 4;
    }

    /**
     * Gets the motion range for the given axis.
     *
     * @param device The input device.
     * @param axis The axis.
     * @return The motion range.
     */
    public static InputDevice.MotionRange getMotionRange(InputDevice device, int axis) {
        // The joystick source is tried before the gamepad source. The result can still be null,
        // and device must not be null.
        InputDevice.MotionRange range = device.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        if (range == null) {
            range = device.getMotionRange(axis, InputDevice.SOURCE_GAMEPAD);
        }

        return range;
    }

    /**
     * Maps the key code to a direction or button index.
     *
     * @param keyCode the given key code
     * @return The direction or button index, or -1 if unknown
     */
    public static int translateKeyCode(int keyCode) {
        // D-pad keys and buttons share one result range: RIGHT and A both give 1, DOWN and B give
        // 2, LEFT and X give 3. Only isDpadKey tells them apart.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return 0;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 3;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_A:
                return 1;
            case KeyEvent.KEYCODE_BUTTON_B:
                return 2;
            case KeyEvent.KEYCODE_BUTTON_X:
                return 3;
            case KeyEvent.KEYCODE_BUTTON_Y:
                return 4;
            case KeyEvent.KEYCODE_BUTTON_L1:
                return 5;
            case KeyEvent.KEYCODE_BUTTON_R1:
                return 6;
            case KeyEvent.KEYCODE_BUTTON_L2:
                return 11;
            case KeyEvent.KEYCODE_BUTTON_R2:
                return 12;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return 9;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return 10;
            case KeyEvent.KEYCODE_BUTTON_START:
                return 8;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return 7;
            case KeyEvent.KEYCODE_BUTTON_MODE:
                return 13;
            default:
                return -1;
        }
    }

    /**
     * Gets the d-pad direction from a hat value
     *
     * @param hatState the hat value
     * @return the d-pad direction
     */
    public static int hatStateToDirection(int hatState) {
        // This converts hat numbering into the numbering used by getDirection. Center
        // (4) and unknown values give -1.
        switch (hatState) {
            case 0:
                return 0;
            case 1:
                return 3;
            case 2:
                return 1;
            case 3:
                return 2;
            case 5:
                return 7;
            case 6:
                return 4;
            case 7:
                return 6;
            case 8:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Checks if the given key code is a virtual key code from a dpad.
     *
     * @param keyCode the key code
     * @return true if it is a dpad key code
     */
    public static boolean isDpadKey(int keyCode) {
        // DPAD_CENTER is not counted.
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }
}
