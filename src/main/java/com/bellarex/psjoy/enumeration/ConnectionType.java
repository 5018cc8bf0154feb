/*
 * Two connection transports to choose between: Wi-Fi and Bluetooth.
 */
package com.bellarex.psjoy.enumeration;

public enum ConnectionType {

    WiFi,
    BLUETOOTH
}
