/*
 * Two customization states: editing in progress, or idle.
 */
package com.bellarex.psjoy.enumeration;

public enum CustomizeAction {

    EDITING,
    IDLE
}
