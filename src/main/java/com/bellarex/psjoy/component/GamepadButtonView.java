/*
 * Shows a gamepad button image and reports presses and releases, tagged with its type and code, to
 * every registered listener, with optional vibration. A multi-touch layout drives it through
 * onPointerMove and onPointerUp, which call press and release, so listeners hear only of real
 * changes in pressed state. The view's own touch events either notify on each down and up, or in
 * toggle mode flip the pressed state on each down.
 */
package com.bellarex.psjoy.component;

import android.content.Context;
import android.graphics.PointF;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bellarex.psjoy.enumeration.GamepadButtonType;

import java.util.ArrayList;
import java.util.List;

public class GamepadButtonView extends AppCompatImageView implements MultiTouchLayout.TouchTarget {

    private final ButtonOptions options;
    /**
     * Listeners are called in the order they were added; duplicates are not filtered, so a
     * listener added twice is notified twice.
     */
    private List<ButtonListener> listeners = new ArrayList<>();
    private final int pointerId = -1;
    protected Vibrator vibrator;
    protected final int vibrationDuration = 30;

    public GamepadButtonView(Context context, ButtonOptions options) {
        super(context);
        this.options = options;
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        setupView();
    }

    /**
     * The isPressed guard makes repeated moves of a held pointer notify only once.
     */
    private void press() {
        if (!isPressed()) {
            setPressed(true);
            handlePress();
        }
    }

    private void release() {
        if (isPressed()) {
            setPressed(false);
            handleRelease();
        }
    }

    /**
     * A listener that throws ends the loop, so the listeners after it miss that event.
     */
    private void notifyPressed() {
        try {
            for (ButtonListener listener : listeners)
                listener.onButtonPressed(options.buttonType, options.buttonCode);
        }
        catch (Exception ignored) {}
    }

    private void notifyReleased() {
        try {
            for (ButtonListener listener : listeners)
                listener.onButtonReleased(options.buttonType, options.buttonCode);
        }
        catch (Exception ignored) {}
    }

    private void handlePress() {
        notifyPressed();
        if (options.vibrateOnPress)
            vibrator.vibrate(vibrationDuration);
    }

    private void handleRelease() {
        notifyReleased();
        if (options.vibrateOnRelease)
            vibrator.vibrate(vibrationDuration);
    }

    /**
     * Clears the background and padding so the image alone fills the view, scaled to fit with its
     * aspect ratio kept.
     */
    private void setupView() {
        setBackground(null);
        setPadding(0,0,0,0);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }

    // TouchTarget implementation

    @Override
    public void onPointerUp(int pointerId) {
        release();
    }

    @Override
    public void onPointerMove(PointF point, int pointerId) {
        press();
    }

    public void addListener(ButtonListener listener) {
        listeners.add(listener);
    }

    // View overrides

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!options.enabled)
            return false;

        // In toggle mode the base class is skipped, so only press and release change the pressed
        // state.
        if (!options.toggle)
            super.onTouchEvent(event);

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                if (options.toggle) {
                    if (isPressed())
                        release();
                    else
                        press();
                }
                else {
                    // Calls handlePress directly, bypassing the pressed-state guard, so each down
                    // notifies.
                    handlePress();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!options.toggle)
                    handleRelease();
                break;
            }

            // Returning true for every event while enabled keeps the later events of the gesture
            // coming to this view.
            return true;
        }

    public interface ButtonListener {
        void onButtonPressed(GamepadButtonType buttonType, int buttonCode);
        void onButtonReleased(GamepadButtonType buttonType, int buttonCode);
    }

    public static class ButtonOptions {
        final boolean toggle;
        final boolean enabled;
        final boolean vibrateOnRelease;
        final boolean vibrateOnPress;
        final int buttonCode;
        final GamepadButtonType buttonType;

        /**
         * The arguments come in a different order from the fields, and each flag is assigned by
         * name.
         */
        public ButtonOptions(int buttonCode, GamepadButtonType buttonType, boolean toggle, boolean enabled,
                             boolean vibrateOnRelease, boolean vibrateOnPress) {
            this.buttonCode = buttonCode;
            this.buttonType = buttonType;
            this.toggle = toggle;
            this.enabled = enabled;
            this.vibrateOnRelease = vibrateOnRelease;
            this.vibrateOnPress = vibrateOnPress;
        }
    }
}
