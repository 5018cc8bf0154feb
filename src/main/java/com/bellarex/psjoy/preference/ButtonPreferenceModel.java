/*
 * Base of the per-kind button models, which reuse its two vibration flags. The action button and
 * d-pad models each add a field and extend resetToStandardValues by calling this one first.
 */
package com.bellarex.psjoy.preference;

/**
 * The vibration settings every kind of button has: on press and on release.
 */
public class ButtonPreferenceModel {

    /**
     * Vibration on press is on and vibration on release is off by default, and the reset method
     * restores the same pair.
     */
    private boolean vibrateOnDown = true;
    private boolean vibrateOnUp = false;

    public boolean getVibrateOnDown() {
        return vibrateOnDown;
    }

    public void setVibrateOnDown(boolean vibrateOnDown) {
        this.vibrateOnDown = vibrateOnDown;
    }

    public boolean getVibrateOnUp() {
        return vibrateOnUp;
    }

    public void setVibrateOnUp(boolean vibrateOnUp) {
        this.vibrateOnUp = vibrateOnUp;
    }

    /**
     * Puts back the values PreferenceManager uses when nothing is stored.
     */
    public void resetToStandardValues() {
        vibrateOnDown = true;
        vibrateOnUp = false;
    }
}
