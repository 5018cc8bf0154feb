/*
 * Holds one flag, off by default; the initializer and resetToStandardValues both give false and
 * have to be changed together.
 */
package com.bellarex.psjoy.preference;

/**
 * The battery saver setting.
 */
public class BatterySaverModel {

    private boolean batterySaverOn = false;

    public boolean getBatterySaverOn() {
        return batterySaverOn;
    }

    public void setBatterySaverOn(boolean batterySaverOn) {
        this.batterySaverOn = batterySaverOn;
    }

    /**
     * Puts back the values PreferenceManager uses when nothing is stored.
     */
    public void resetToStandardValues() {
        batterySaverOn = false;
    }
}
