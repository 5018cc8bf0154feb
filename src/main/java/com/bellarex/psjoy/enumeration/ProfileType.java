/*
 * Profile kinds to tell apart: old, new, or template.
 */
package com.bellarex.psjoy.enumeration;

public enum ProfileType {

    OLD,
    NEW,
    TEMPLATE
}
