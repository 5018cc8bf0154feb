/*
 * Holds one stick's settings as plain fields with getters and setters; nothing is read from or
 * written to storage here. Each field's initializer and resetToStandardValues give the same
 * defaults, so a new model equals a reset one. A changed default therefore has to be changed in
 * both places. The setters store what they are given without checks, so the caller must keep the
 * accelerometer numbers in range and the input mode non-null.
 */
package com.bellarex.psjoy.preference;

import com.bellarex.psjoy.enumeration.InputMode;

/**
 * The settings of one analog stick, main or second: input mode, axes, accelerometer and return to centre.
 */
public class AnalogStickPreferenceModel {

    private InputMode inputMode = InputMode.TOUCH;
    private boolean autoReturnToCenter = true;
    private boolean xAxisInverted = false;
    private boolean yAxisInverted = false;
    private boolean processTouchX = true;
    private boolean processTouchY = true;
    private boolean processAccelX = true;
    private boolean processAccelY = true;
    /**
     * The accelerometer tuning values are stored as given: the int sensitivity, the float
     * threshold and the int low-pass value are not converted or clamped here.
     */
    private int accelSensitivity = 3;
    private float accelThresholdValue = 2f;
    private int accelLowPassValue = 6;
    private boolean vibration = false;
    /**
     * Both return-to-centre flags default to true and vibration defaults to false, whereas the
     * button models vibrate on press by default.
     */
    private boolean slowlyReturnToCenter = true;

    public InputMode getInputMode() {
        return inputMode;
    }

    /**
     * Accepts null; no default is put back in its place.
     */
    public void setInputMode(InputMode inputMode) {
        this.inputMode = inputMode;
    }

    public boolean getAutoReturnToCenter() {
        return autoReturnToCenter;
    }

    public void setAutoReturnToCenter(boolean autoReturnToCenter) {
        this.autoReturnToCenter = autoReturnToCenter;
    }

    public boolean isXAxisInverted() {
        return xAxisInverted;
    }

    public void setXAxisInverted(boolean xAxisInverted) {
        this.xAxisInverted = xAxisInverted;
    }

    public boolean isYAxisInverted() {
        return yAxisInverted;
    }

    public void setYAxisInverted(boolean yAxisInverted) {
        this.yAxisInverted = yAxisInverted;
    }

    public boolean isProcessTouchX() {
        return processTouchX;
    }

    public void setProcessTouchX(boolean processTouchX) {
        this.processTouchX = processTouchX;
    }

    public boolean isProcessTouchY() {
        return processTouchY;
    }

    public void setProcessTouchY(boolean processTouchY) {
        this.processTouchY = processTouchY;
    }

    public boolean isProcessAccelX() {
        return processAccelX;
    }

    public void setProcessAccelX(boolean processAccelX) {
        this.processAccelX = processAccelX;
    }

    public boolean isProcessAccelY() {
        return processAccelY;
    }

    public void setProcessAccelY(boolean processAccelY) {
        this.processAccelY = processAccelY;
    }

    public int getAccelSensitivity() {
        return accelSensitivity;
    }

    public void setAccelSensitivity(int accelSensitivity) {
        this.accelSensitivity = accelSensitivity;
    }

    public float getAccelThresholdValue() {
        return accelThresholdValue;
    }

    public void setAccelThresholdValue(float accelThresholdValue) {
        this.accelThresholdValue = accelThresholdValue;
    }

    public int getAccelLowPassValue() {
        return accelLowPassValue;
    }

    public void setAccelLowPassValue(int accelLowPassValue) {
        this.accelLowPassValue = accelLowPassValue;
    }

    public boolean getVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public boolean getSlowlyReturnToCenter() {
        return slowlyReturnToCenter;
    }

    public void setSlowlyReturnToCenter(boolean slowlyReturnToCenter) {
        this.slowlyReturnToCenter = slowlyReturnToCenter;
    }

    /**
     * Puts back the values PreferenceManager uses when nothing is stored.
     */
    public void resetToStandardValues() {
        // Gives every field, in declaration order, the value its initializer gives. A field added
        // to the class needs a line here too, or a reset leaves its old value.
        inputMode = InputMode.TOUCH;
        autoReturnToCenter = true;
        xAxisInverted = false;
        yAxisInverted = false;
        processTouchX = true;
        processTouchY = true;
        processAccelX = true;
        processAccelY = true;
        accelSensitivity = 3;
        accelThresholdValue = 2f;
        accelLowPassValue = 6;
        vibration = false;
        slowlyReturnToCenter = true;
    }
}
