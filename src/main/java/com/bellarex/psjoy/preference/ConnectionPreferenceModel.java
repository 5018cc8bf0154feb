/*
 * Holds the connection choices as plain fields: auto-connect off, WiFi, and five default port
 * numbers. The defaults are written twice, at the fields and in resetToStandardValues. The two
 * must stay in step so that a reset gives the same state as a new model.
 */
package com.bellarex.psjoy.preference;

import com.bellarex.psjoy.enumeration.ConnectionType;

/**
 * The connection settings: the connection type, auto-connect and the five ports.
 */
public class ConnectionPreferenceModel {

    private boolean autoConnect = false;
    private ConnectionType connectionType = ConnectionType.WiFi;
    /**
     * Ports are stored as given; nothing here checks that they fall within 0 to 65535 or that the
     * five differ from each other.
     */
    private int connectionPort = 39696;
    private int controlPort = 39697;
    private int broadcastPort = 39698;
    private int streamingPort = 39705;
    private int audioPort = 39710;

    public boolean getAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * A null type is accepted and is returned as is by getConnectionType.
     */
    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public int getConnectionPort() {
        return connectionPort;
    }

    public void setConnectionPort(int connectionPort) {
        this.connectionPort = connectionPort;
    }

    public int getControlPort() {
        return controlPort;
    }

    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }

    public int getBroadcastPort() {
        return broadcastPort;
    }

    public void setBroadcastPort(int broadcastPort) {
        this.broadcastPort = broadcastPort;
    }

    public int getStreamingPort() {
        return streamingPort;
    }

    public void setStreamingPort(int streamingPort) {
        this.streamingPort = streamingPort;
    }

    public int getAudioPort() {
        return audioPort;
    }

    public void setAudioPort(int audioPort) {
        this.audioPort = audioPort;
    }

    /**
     * Puts back the values PreferenceManager uses when nothing is stored.
     */
    public void resetToStandardValues() {
        // Puts every field back, ports included, so any port the user set is replaced by its
        // default after a reset.
        autoConnect = false;
        connectionType = ConnectionType.WiFi;
        connectionPort = 39696;
        controlPort = 39697;
        broadcastPort = 39698;
        streamingPort = 39705;
        audioPort = 39710;
    }
}
