package com.bellarex.psjoy.preference;

/**
 * The trigger buttons' vibration settings.
 */
public class TriggerButtonModel extends ButtonPreferenceModel {
}
