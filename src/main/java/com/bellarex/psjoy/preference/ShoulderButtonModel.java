package com.bellarex.psjoy.preference;

/**
 * The shoulder buttons' vibration settings.
 */
public class ShoulderButtonModel extends ButtonPreferenceModel {
}
