/*
 * Tracks a count and a remaining value, plus scale factors, for one gamepad component type. The
 * constructor stores both numbers twice, as current and initial values. decrement, increment and
 * reset then move count and remaining between those initial values and a separate reset value.
 */
package com.bellarex.psjoy.state;

import com.bellarex.psjoy.enumeration.GamepadComponentType;

public class ComponentCounter {

    private GamepadComponentType componentType;

    private int count;

    private int initialCount;

    private int remaining;

    private int initialRemaining;

    /**
     * Value that remaining takes once decrement drops count below 1.
     */
    private int resetValue;

    private float scaleX;

    private float scaleY;

    public ComponentCounter(GamepadComponentType componentType, int count, int remaining, int resetValue, float scaleX, float scaleY) {
        this.componentType = componentType;
        this.count = count;
        this.initialCount = count;
        this.remaining = remaining;
        this.initialRemaining = remaining;
        this.resetValue = resetValue;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public GamepadComponentType getComponentType() {
        return componentType;
    }

    public int getCount() {
        return count;
    }

    public int getRemaining() {
        return remaining;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * Example: count 1, remaining 3, resetValue 0 gives count 0, remaining 0; later calls keep
     * lowering count below zero.
     */
    public void decrement() {
        count--;
        if(count < 1) {
            remaining = resetValue;
        }
    }

    /**
     * Always restores remaining to its initial value, even if count never fell below 1.
     */
    public void increment() {
        count++;
        remaining = initialRemaining;
    }

    public void reset() {
        count = initialCount;
        remaining = initialRemaining;
    }
}
