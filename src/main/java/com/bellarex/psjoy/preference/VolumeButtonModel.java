package com.bellarex.psjoy.preference;

/**
 * The volume buttons' vibration settings.
 */
public class VolumeButtonModel extends ButtonPreferenceModel {
}
