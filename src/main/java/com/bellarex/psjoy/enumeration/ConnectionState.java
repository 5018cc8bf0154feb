/*
 * Connection lifecycle states, from none through discovering and connecting to connected.
 */
package com.bellarex.psjoy.enumeration;

public enum ConnectionState {

    STATE_NONE,
    STATE_DISCOVERING,
    STATE_CONNECTING,
    STATE_CONNECTED
}
