/*
 * Four stream quality levels, ordered from high down to very low.
 */
package com.bellarex.psjoy.enumeration;

public enum RemoteStreamQuality {

    HIGH,
    MEDIUM,
    LOW,
    VERY_LOW
}
