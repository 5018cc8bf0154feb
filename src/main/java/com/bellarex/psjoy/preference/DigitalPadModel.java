/*
 * Adds eightDirections, on by default, to the inherited vibration flags.
 */
package com.bellarex.psjoy.preference;

/**
 * The d-pad settings: vibration and eight directions.
 */
public class DigitalPadModel extends ButtonPreferenceModel {

    private boolean eightDirections = true;

    public boolean getEightDirections() {
        return eightDirections;
    }

    public void setEightDirections(boolean eightDirections) {
        this.eightDirections = eightDirections;
    }

    /**
     * Puts back the values PreferenceManager uses when nothing is stored.
     */
    public void resetToStandardValues() {
        // Resets the inherited flags first and then the d-pad's own flag, so a reset leaves no old
        // value behind.
        super.resetToStandardValues();
        eightDirections = true;
    }
}
