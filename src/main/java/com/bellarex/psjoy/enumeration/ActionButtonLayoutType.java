/*
 * Lists the three action-button layouts, by button count: four, two or one.
 */
package com.bellarex.psjoy.enumeration;

public enum ActionButtonLayoutType {

    FOUR_BUTTONS_LAYOUT,
    TWO_BUTTONS_LAYOUT,
    ONE_BUTTON_LAYOUT;
}
