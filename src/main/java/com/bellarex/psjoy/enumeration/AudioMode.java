/*
 * Names the audio output choices: speaker, headphone, or automatic selection.
 */
package com.bellarex.psjoy.enumeration;

public enum AudioMode {

    SPEAKER,
    HEADPHONE,
    AUTO
}
