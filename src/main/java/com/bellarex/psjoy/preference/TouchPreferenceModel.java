/*
 * Holds two touch-mode flags, both off by default. Each setter changes only its own field, so the
 * model allows both to be true at once; resetToStandardValues turns both off again.
 */
package com.bellarex.psjoy.preference;

/**
 * The touch settings: drag touch mode and toggle touch mode.
 */
public class TouchPreferenceModel {

    private boolean dragTouchMode = false;
    private boolean toggleTouchMode = false;

    public boolean getDragTouchMode() {
        return dragTouchMode;
    }

    public void setDragTouchMode(boolean dragTouchMode) {
        this.dragTouchMode = dragTouchMode;
    }

    public boolean getToggleTouchMode() {
        return toggleTouchMode;
    }

    public void setToggleTouchMode(boolean toggleTouchMode) {
        this.toggleTouchMode = toggleTouchMode;
    }

    /**
     * Puts back the values PreferenceManager uses when nothing is stored.
     */
    public void resetToStandardValues() {
        dragTouchMode = false;
        toggleTouchMode = false;
    }
}
