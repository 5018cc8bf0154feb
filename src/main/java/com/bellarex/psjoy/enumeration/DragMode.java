/*
 * Drag modes for placement: free movement, or snapping in grid mode.
 */
package com.bellarex.psjoy.enumeration;

public enum DragMode {

    FREE_MODE,
    GRID_MODE
}
