/*
 * Adds one flag, touchOptimization, to the inherited vibration settings; its default of true is
 * written both at the field and in resetToStandardValues.
 */
package com.bellarex.psjoy.preference;

/**
 * The action buttons' settings: vibration and the touch optimization.
 */
public class ActionButtonModel extends ButtonPreferenceModel {

    private boolean touchOptimization = true;

    public boolean getTouchOptimization() {
        return touchOptimization;
    }

    public void setTouchOptimization(boolean touchOptimization) {
        this.touchOptimization = touchOptimization;
    }

    /**
     * Puts back the values PreferenceManager uses when nothing is stored.
     */
    public void resetToStandardValues() {
        // Resets the inherited vibration flags before this class's own flag.
        super.resetToStandardValues();
        touchOptimization = true;
    }
}
