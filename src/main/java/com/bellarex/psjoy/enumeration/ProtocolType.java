/*
 * Transport protocols to choose between: UDP or TCP.
 */
package com.bellarex.psjoy.enumeration;

public enum ProtocolType {

    UDP,
    TCP
}
