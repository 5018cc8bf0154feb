/*
 * Turns touches on a plain view into press, move and release callbacks for one listener, with an
 * optional short vibration after each callback. onTouchEvent branches on the action. A down
 * records the start position, a move is reported only when the whole-pixel position has changed,
 * and an up reports the release. When the config asks for a transparent background, the pad's
 * drawable is shown only while a finger is down.
 */
package com.bellarex.psjoy.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.bellarex.psjoy.R;

public class TouchPadView extends View {

    /**
     * Fixed at construction and read at creation to choose the background, then on every touch to
     * choose the background and the vibration.
     */
    private final TouchPadConfig config;

    private TouchPadListener listener;

    protected Vibrator vibrator;
    /**
     * Vibration length in milliseconds, the unit Vibrator.vibrate(long) takes.
     */
    protected final int vibrateDuration = 30;

    /**
     * Last reported position in whole pixels, truncated from the event's float coordinates; it is
     * set on down and after each reported move.
     */
    private int lastX = 0;
    private int lastY = 0;

    public TouchPadView(Context context, TouchPadConfig config) {
        super(context);

        this.config = config;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        applyBackground();
    }

    private void notifyPress() {
        // Vibration only happens when a listener is set, and it starts after the callback returns.
        if (listener != null) {
            listener.onPress();

            if (config.vibrateOnPress)
                vibrator.vibrate(vibrateDuration);
        }
    }

    private void notifyMove(int positionX, int positionY) {
        if (listener != null) {
            listener.onMove(positionX, positionY);

            if (config.vibrateOnMove)
                vibrator.vibrate(vibrateDuration);
        }
    }

    // Prevents continuously notifying, despite there was no move motion (e.g., tapping or holding position)
    private boolean hasMoved(MotionEvent event) {
        // The coordinates are truncated before comparing, so a move from x 10.2 to 10.7 counts as
        // no move because both give 10.
        return (lastX - (int) event.getX()) != 0 || (lastY - (int) event.getY()) != 0;
    }

    private void notifyRelease() {
        if (listener != null) {
            listener.onRelease();

            if (config.vibrateOnRelease)
                vibrator.vibrate(vibrateDuration);
        }
    }

    private void applyBackground() {
        if (config.transparentBackground)
            setBackgroundColor(Color.TRANSPARENT);
        else
            setBackgroundResource(R.drawable.touch_pad_remote);
    }

    /**
     * Only the first call that passes a non-null listener takes effect; later calls are ignored,
     * so the listener can't be replaced or cleared.
     */
    public void setListener(TouchPadListener listener) {
        if (this.listener == null)
            this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A transparent pad shows its drawable only from down to up; ACTION_UP restores
                // transparency.
                if (config.transparentBackground)
                    setBackgroundResource(R.drawable.touch_pad_remote);

                lastX = (int) event.getX();
                lastY = (int) event.getY();

                notifyPress();
                break;
            case MotionEvent.ACTION_UP:
                if (config.transparentBackground)
                    setBackgroundColor(Color.TRANSPARENT);

                notifyRelease();
                break;
            case MotionEvent.ACTION_MOVE:
                if (hasMoved(event)) {
                    int currentX = (int) event.getX();
                    int currentY = (int) event.getY();

                    notifyMove(currentX, currentY);

                    lastX = currentX;
                    lastY = currentY;
                }
                break;
        }

        // Returns true for every action, including unhandled ones, so the view keeps getting the
        // gesture's later events after ACTION_DOWN.
        return true;
    }

    public interface TouchPadListener {
        void onPress();

        void onRelease();

        void onMove(int positionX, int positionY);
    }

    public static class TouchPadConfig {
        final boolean transparentBackground;
        final boolean vibrateOnMove;
        final boolean vibrateOnPress;
        final boolean vibrateOnRelease;

        /**
         * The parameter order is background, press, release, move, which differs from the field
         * order, so call sites must follow this constructor.
         */
        public TouchPadConfig(boolean transparentBackground, boolean vibrateOnPress, boolean vibrateOnRelease, boolean vibrateOnMove) {
            this.transparentBackground = transparentBackground;
            this.vibrateOnPress = vibrateOnPress;
            this.vibrateOnRelease = vibrateOnRelease;
            this.vibrateOnMove = vibrateOnMove;
        }
    }
}
