/*
 * Shows a NumberPicker in the preference dialog and stores the confirmed number as an int. The
 * bounds are read from android:min and android:max once, in the constructor. onCreateDialogView
 * builds a new picker each time the dialog opens, and onBindDialogView then sets the picker to
 * those bounds and to the current value. onDialogClosed reads the picker back only on the positive
 * button, and the number must pass callChangeListener before setValue stores it.
 */
package com.bellarex.psjoy.patch;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * A preference that picks a number, from android:min to android:max, in a dialog with a
 * NumberPicker. The chosen number is stored as an int under the preference's key. The value it
 * had before the last change is kept, so a change can be taken back with revertValue.
 */
public class NumberPickerPreference extends DialogPreference {

    private final int minValue;
    private final int maxValue;

    /**
     * Holds 0 until onSetInitialValue runs, so 0 is also the fallback that getPersistedInt
     * receives there.
     */
    private int value;
    /**
     * Only one step back is kept. After setValue(5) from 3, revertValue gives 3, and a second
     * revertValue gives 3 again.
     */
    private int previousValue;

    private NumberPicker picker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.minValue = readInt(context, attrs, android.R.attr.min, 0);
        this.maxValue = readInt(context, attrs, android.R.attr.max, 65535);
    }

    /**
     * Reads one attribute through a one-entry TypedArray, so its value is at index 0; the array is
     * recycled before the result is returned.
     */
    private static int readInt(Context context, AttributeSet attrs, int attr, int defaultValue) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        int result = a.getInt(0, defaultValue);
        a.recycle();
        return result;
    }

    /**
     * @return the number shown and stored
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Shows and stores the given number; the number it replaces is kept for revertValue.
     */
    public void setValue(int value) {
        this.previousValue = this.value;
        this.value = value;
        persistInt(value);
        notifyChanged();
    }

    /**
     * Takes back the last change: the number held before it is shown again.
     * @param persist whether the number is also stored again
     */
    public void revertValue(boolean persist) {
        this.value = this.previousValue;
        if (persist) {
            persistInt(this.value);
        }
        notifyChanged();
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout frame = new FrameLayout(getContext());
        this.picker = new NumberPicker(getContext());
        frame.addView(this.picker, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        return frame;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        this.picker.setMinValue(this.minValue);
        this.picker.setMaxValue(this.maxValue);
        // The bounds are set before the value because NumberPicker clamps a value to its current
        // range. With wrapping off, the wheel stops at min and max instead of going round.
        this.picker.setWrapSelectorWheel(false);
        this.picker.setValue(this.value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Takes a number typed into the picker's field that was not confirmed yet.
            this.picker.clearFocus();
            int chosen = this.picker.getValue();
            // If the listener returns false, neither value nor previousValue changes.
            if (callChangeListener(chosen)) {
                setValue(chosen);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, this.minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            this.value = getPersistedInt(this.value);
            // previousValue is set equal to the restored value, so revertValue before any change
            // does nothing.
            this.previousValue = this.value;
        } else {
            setValue((Integer) defaultValue);
        }
    }
}
