/*
 * Four sides for a panel position: left, right, top, bottom.
 */
package com.bellarex.psjoy.enumeration;

public enum PanelPosition {

    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
