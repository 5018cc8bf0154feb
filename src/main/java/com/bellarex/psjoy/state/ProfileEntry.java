/*
 * Holds one component's type and its x, y, width and height exactly as passed to the constructor;
 * there are no setters, so an entry stays as it was built. No check is made on the numbers, so
 * negative sizes or positions off the screen are kept as given.
 */
package com.bellarex.psjoy.state;

import com.bellarex.psjoy.enumeration.GamepadComponentType;

/**
 * One component of a saved gamepad profile: its type and the box it takes on the screen, in
 * pixels. PreferenceManager stores a profile as a gson list of these.
 */
public class ProfileEntry {

    private GamepadComponentType componentType;
    private int x;
    private int y;
    private int width;
    private int height;

    public ProfileEntry(GamepadComponentType componentType, int x, int y, int width, int height) {
        this.componentType = componentType;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public GamepadComponentType getComponentType() {
        return componentType;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
