/*
 * Checks MotionUtil's gamepad rules under Robolectric, which backs the KeyEvent constants and the
 * MotionEvent that hat() builds with Android's framework classes. The first test maps raw scan
 * codes to key codes, then key codes to the numbers sent on. The second test builds a joystick
 * event for each HAT_X/HAT_Y pair and reads it through getHatState and then hatStateToDirection.
 * The third test gives getDirection a pressed direction together with a set of held ones.
 */
package com.bellarex.psjoy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gamepad rules RemoteActivity reads keys, hats and held d-pad keys by. */
@RunWith(RobolectricTestRunner.class)
public class MotionUtilTest {

    @Test
    public void keysMapToButtonsAndDirections() {
        // raw scan codes 304..316 name the gamepad keys; others are unknown
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, MotionUtil.scanCodeToKeyCode(304));
        assertEquals(KeyEvent.KEYCODE_BUTTON_MODE, MotionUtil.scanCodeToKeyCode(316));
        assertEquals(KeyEvent.KEYCODE_UNKNOWN, MotionUtil.scanCodeToKeyCode(317));
        // d-pad keys give directions, buttons give the codes the server knows; both share 1..3
        assertEquals(0, MotionUtil.translateKeyCode(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(1, MotionUtil.translateKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT));
        // DPAD_RIGHT and BUTTON_A both give 1, so the number alone can't tell a direction from a
        // button; isDpadKey below is what separates them.
        assertEquals(1, MotionUtil.translateKeyCode(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(11, MotionUtil.translateKeyCode(KeyEvent.KEYCODE_BUTTON_L2));
        assertEquals(13, MotionUtil.translateKeyCode(KeyEvent.KEYCODE_BUTTON_MODE));
        assertEquals(-1, MotionUtil.translateKeyCode(KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(MotionUtil.isDpadKey(KeyEvent.KEYCODE_DPAD_LEFT));
        // DPAD_CENTER is a d-pad key code but names no direction, so isDpadKey rejects it.
        assertFalse(MotionUtil.isDpadKey(KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(MotionUtil.isDpadKey(KeyEvent.KEYCODE_BUTTON_A));
    }

    @Test
    public void hatValuesGiveDirectionsOnlyAtFullDeflection() {
        // hat numbering (0 up, 1 left, 2 right, 3 down, 4 centre, 5..8 diagonals) to d-pad numbering
        int[][] cases = {{0, -1, 0, 0}, {-1, 0, 1, 3}, {1, 0, 2, 1}, {0, 1, 3, 2}, {-1, -1, 5, 7},
                {1, -1, 6, 4}, {-1, 1, 7, 6}, {1, 1, 8, 5}, {0, 0, 4, -1}};
        for (int[] c : cases) {
            // Each row is HAT_X, HAT_Y, the expected hat state and the expected direction. For
            // example, {-1, 0, 1, 3} means an x of -1 is hat state 1 (left), which is direction 3;
            // centre (4) has no direction and gives -1.
            int hat = MotionUtil.getHatState(hat(c[0], c[1]));
            assertEquals(c[2], hat);
            assertEquals(c[3], MotionUtil.hatStateToDirection(hat));
        }
        // one exact axis is enough; fractions count as centre
        assertEquals(1, MotionUtil.getHatState(hat(-1, .5f)));
        // Both axes at .9 are not exact, so even a near-full diagonal stays centre (4).
        assertEquals(4, MotionUtil.getHatState(hat(.9f, -.9f)));
        // A null event counts as centre rather than throwing.
        assertEquals(4, MotionUtil.getHatState(null));
    }

    @Test
    public void heldNeighboursMakeDiagonals() {
        // Using the direction numbers above, up (0) with right (1) held gives up-right (4), and
        // left (3) with down (2) held gives down-left (6).
        assertEquals(4, MotionUtil.getDirection(0, set(1)));
        assertEquals(7, MotionUtil.getDirection(0, set(3)));
        assertEquals(5, MotionUtil.getDirection(2, set(1)));
        assertEquals(6, MotionUtil.getDirection(3, set(2)));
        // with both neighbours held the first check wins; the opposite direction is ignored
        assertEquals(4, MotionUtil.getDirection(0, set(1, 3)));
        assertEquals(0, MotionUtil.getDirection(0, set(2)));
        // A diagonal passed in (5) comes back unchanged, even with up held.
        assertEquals(5, MotionUtil.getDirection(5, set(0)));
    }

    private static MotionEvent hat(float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, x);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, y);
        // One pointer, ACTION_MOVE, source SOURCE_JOYSTICK; every axis other than the two hat axes
        // stays 0.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    private static HashSet<Integer> set(Integer... directions) {
        return new HashSet<>(Arrays.asList(directions));
    }
}
