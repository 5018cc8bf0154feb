/*
 * Holds the orientation type, standard landscape unless set. The setter accepts any value, null
 * included, and resetToStandardValues restores the same standard landscape value as the field's
 * initializer.
 */
package com.bellarex.psjoy.preference;

import com.bellarex.psjoy.enumeration.OrientationType;

/**
 * The gamepad's screen orientation.
 */
public class OrientationPreferenceModel {

    private OrientationType orientationType = OrientationType.STANDARD_LANDSCAPE;

    public OrientationType getOrientationType() {
        return orientationType;
    }

    public void setOrientationType(OrientationType orientationType) {
        this.orientationType = orientationType;
    }

    /**
     * Puts back the values PreferenceManager uses when nothing is stored.
     */
    public void resetToStandardValues() {
        orientationType = OrientationType.STANDARD_LANDSCAPE;
    }
}
