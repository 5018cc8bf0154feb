package com.bellarex.psjoy.preference;

/**
 * The menu buttons' vibration settings.
 */
public class MenuButtonModel extends ButtonPreferenceModel {
}
