/*
 * Holds the remote play settings as plain fields with getters and setters, with no storage of its
 * own. The defaults are medium quality, warnings shown, doNotDropFrames off, buttons auto-hidden,
 * trigger buttons shown and AUTO audio.
 */
package com.bellarex.psjoy.preference;

import com.bellarex.psjoy.enumeration.AudioMode;
import com.bellarex.psjoy.enumeration.RemoteStreamQuality;

/**
 * The remote play settings: stream quality, warnings, frame dropping, auto-hide, trigger buttons and audio mode.
 */
public class RemotePreferenceModel {

    private RemoteStreamQuality remoteStreamQuality = RemoteStreamQuality.MEDIUM;
    private boolean showWarnings = true;
    private boolean doNotDropFrames = false;
    private boolean autoHideButtons = true;
    private boolean showTriggerButtons = true;
    /**
     * Both enum fields accept null through their setters; only resetToStandardValues or a later
     * set call puts a value back.
     */
    private AudioMode audioMode = AudioMode.AUTO;

    public RemoteStreamQuality getRemoteStreamQuality() {
        return remoteStreamQuality;
    }

    public void setRemoteStreamQuality(RemoteStreamQuality remoteStreamQuality) {
        this.remoteStreamQuality = remoteStreamQuality;
    }

    public boolean getShowWarnings() {
        return showWarnings;
    }

    public void setShowWarnings(boolean showWarnings) {
        this.showWarnings = showWarnings;
    }

    public boolean getDoNotDropFrames() {
        return doNotDropFrames;
    }

    public void setDoNotDropFrames(boolean doNotDropFrames) {
        this.doNotDropFrames = doNotDropFrames;
    }

    public boolean getAutoHideButtons() {
        return autoHideButtons;
    }

    public void setAutoHideButtons(boolean autoHideButtons) {
        this.autoHideButtons = autoHideButtons;
    }

    public boolean getShowTriggerButtons() {
        return showTriggerButtons;
    }

    public void setShowTriggerButtons(boolean showTriggerButtons) {
        this.showTriggerButtons = showTriggerButtons;
    }

    public AudioMode getAudioMode() {
        return audioMode;
    }

    public void setAudioMode(AudioMode audioMode) {
        this.audioMode = audioMode;
    }

    /**
     * Puts back the values PreferenceManager uses when nothing is stored.
     */
    public void resetToStandardValues() {
        // Gives the same values as the field initializers. A setting added to the class must be
        // added here too, or a reset keeps its old value.
        remoteStreamQuality = RemoteStreamQuality.MEDIUM;
        showWarnings = true;
        doNotDropFrames = false;
        autoHideButtons = true;
        showTriggerButtons = true;
        audioMode = AudioMode.AUTO;
    }
}
