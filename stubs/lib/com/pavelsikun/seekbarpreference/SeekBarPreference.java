// Stand-in for the seek bar preference library (com.pavelsikun), which no registry serves; see README.
package com.pavelsikun.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in for the SeekBarPreference of the material seek bar preference library, which no
 * registry serves. It holds only the members the app calls: a preference that shows a seek bar
 * from android:min to android:max under its title and stores the chosen int under its key.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String SEEK_BAR_TAG = "seekbar";

    private final int minValue;
    private final int maxValue;
    private int currentValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:min and android:max, where the library reads its own msbp_minValue and
        // msbp_maxValue attributes.
        this.minValue = readInt(context, attrs, android.R.attr.min, 0);
        this.maxValue = readInt(context, attrs, android.R.attr.max, 100);
        this.currentValue = this.minValue;
    }

    private static int readInt(Context context, AttributeSet attrs, int attr, int defaultValue) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        int value = a.getInt(0, defaultValue);
        a.recycle();
        return value;
    }

    /**
     * @return the value shown and stored
     */
    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Shows and stores the given value, kept within min and max.
     */
    public void setCurrentValue(int value) {
        this.currentValue = Math.max(minValue, Math.min(maxValue, value));
        persistInt(this.currentValue);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            currentValue = getPersistedInt(currentValue);
        } else {
            setCurrentValue((Integer) defaultValue);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The usual title and summary row, with the seek bar beneath it.
        LinearLayout layout = new LinearLayout(getContext());
        // Builds only the title row and a bare bar, with no current-value text or value-entry
        // dialog as the library's layout has.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(layout));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setTag(SEEK_BAR_TAG);
        layout.addView(seekBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewWithTag(SEEK_BAR_TAG);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Stored at once, without rebinding the view, so a drag is not interrupted.
        int value = minValue + progress;
        if (fromUser && value != currentValue && callChangeListener(value)) {
            currentValue = value;
            persistInt(value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
