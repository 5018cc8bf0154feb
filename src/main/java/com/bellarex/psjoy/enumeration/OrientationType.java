/*
 * Two landscape orientations to choose between: standard and reverse.
 */
package com.bellarex.psjoy.enumeration;

public enum OrientationType {

    STANDARD_LANDSCAPE,
    REVERSE_LANDSCAPE
}
