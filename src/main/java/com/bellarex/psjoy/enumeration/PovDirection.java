/*
 * Eight POV directions: cardinal ones clockwise from UP, then diagonals clockwise from UP_RIGHT.
 */
package com.bellarex.psjoy.enumeration;

public enum PovDirection {

    UP, RIGHT, DOWN, LEFT,
    UP_RIGHT, DOWN_RIGHT, DOWN_LEFT, UP_LEFT;
}
