package com.bellarex.psjoy.preference;

/**
 * The PS buttons' vibration settings.
 */
public class PsButtonModel extends ButtonPreferenceModel {
}
