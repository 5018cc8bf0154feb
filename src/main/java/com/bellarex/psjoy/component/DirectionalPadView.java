/*
 * Shows a directional pad whose background image follows the pressed direction, and reports
 * direction changes and releases to one listener. Touches come from the view's own events, always
 * treated as pointer 0, or from a multi-touch layout through onPointerMove and onPointerUp. Both
 * paths set an offset on the radial base class and then call computeDirection. A pointer claims
 * the pad only once its offset leaves the dead zone, and from then on only that pointer can change
 * or release it until releasePointer resets pointerId and direction to -1.
 */
package com.bellarex.psjoy.component;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.enumeration.PovDirection;

public class DirectionalPadView extends RadialTouchLayout implements MultiTouchLayout.TouchTarget {

    /**
     * Only the first listener given to setListener is kept; while it is null, no callbacks or
     * vibrations happen.
     */
    private DirectionListener listener;
    private DirectionalPadOptions options;
    private int baseImageResource;
    private final int unsetValue = -1;
    /**
     * Id of the pointer that owns the pad, or -1 when none does; updateDirection sets it and
     * releasePointer clears it.
     */
    private int pointerId = unsetValue;
    /**
     * PovDirection ordinal currently shown, or -1 after a release; it is also the key into
     * imageResources.
     */
    private int direction = unsetValue;
    private SparseIntArray imageResources = new SparseIntArray();

    public DirectionalPadView(Context context, DirectionalPadOptions options) {
        super(context);
        this.options = options;
        setupImages();
    }

    /**
     * Ignores a repeat of the current direction and any pointer other than the owner; an idle pad
     * is claimed by whichever pointer first yields a direction. For example, with pointer 2
     * holding UP, pointer 3 moving to LEFT is dropped, while pointer 2 moving to LEFT swaps the
     * image and notifies.
     */
    private void updateDirection(int inputDirection, int inputPointerId) {
        if (direction != inputDirection && (pointerId == inputPointerId || pointerId < 0)) {
            pointerId = inputPointerId;
            direction = inputDirection;
            setBackgroundResource(getDirectionPadImageResource());
            notifyDirectionChanged(inputDirection);
        }
    }

    /**
     * The view's own events are handled as a single touch, so ownership is tracked under pointer
     * id 0.
     */
    private void handleTouch(MotionEvent event) {
        setOffsetFromEvent(event, 0);
        computeDirection(0);
    }

    /**
     * SparseIntArray.get returns 0 for an absent key, so a direction without an entry falls back
     * to the standard pad drawable.
     */
    private int getDirectionPadImageResource() {
        int imageResource = imageResources.get(direction);
        return imageResource == 0 ? R.drawable.directional_pad : imageResource;
    }

    /**
     * Vibrates only when a listener is set, and only after the listener returns. An exception from
     * either is swallowed, so it cannot escape the touch handler, and it also skips the vibration.
     */
    private void notifyReleased() {
        try {
            if (listener != null) {
                listener.onReleased();
                if (options.vibrateOnRelease)
                    vibrator.vibrate(vibrationMillis);
            }
        }
        catch (Exception ignored) {}
    }

    private void notifyDirectionChanged(int direction) {
        try {
            if (listener != null) {
                listener.onDirectionChanged(direction);
                if (options.vibrateOnPress)
                    vibrator.vibrate(vibrationMillis);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Keys are PovDirection ordinals, so the values that computeDirection stores in direction look
     * up the matching image.
     */
    private void setupImages() {
        if (options.remoteStyle) {
            baseImageResource = R.drawable.directional_pad_remote;
            imageResources.put(PovDirection.UP.ordinal(), R.drawable.directional_pad_remote_up);
            imageResources.put(PovDirection.LEFT.ordinal(), R.drawable.directional_pad_remote_left);
            imageResources.put(PovDirection.DOWN.ordinal(), R.drawable.directional_pad_remote_down);
            imageResources.put(PovDirection.RIGHT.ordinal(), R.drawable.directional_pad_remote_right);
            imageResources.put(PovDirection.UP_LEFT.ordinal(), R.drawable.directional_pad_remote_up_left);
            imageResources.put(PovDirection.UP_RIGHT.ordinal(), R.drawable.directional_pad_remote_up_right);
            imageResources.put(PovDirection.DOWN_LEFT.ordinal(), R.drawable.directional_pad_remote_down_left);
            imageResources.put(PovDirection.DOWN_RIGHT.ordinal(), R.drawable.directional_pad_remote_down_right);
        }
        else {
            baseImageResource = R.drawable.directional_pad;
            imageResources.put(PovDirection.UP.ordinal(), R.drawable.directional_pad_up);
            imageResources.put(PovDirection.LEFT.ordinal(), R.drawable.directional_pad_left);
            imageResources.put(PovDirection.DOWN.ordinal(), R.drawable.directional_pad_down);
            imageResources.put(PovDirection.RIGHT.ordinal(), R.drawable.directional_pad_right);
            imageResources.put(PovDirection.UP_LEFT.ordinal(), R.drawable.directional_pad_up_left);
            imageResources.put(PovDirection.UP_RIGHT.ordinal(), R.drawable.directional_pad_up_right);
            imageResources.put(PovDirection.DOWN_LEFT.ordinal(), R.drawable.directional_pad_down_left);
            imageResources.put(PovDirection.DOWN_RIGHT.ordinal(), R.drawable.directional_pad_down_right);
        }
        setBackgroundResource(baseImageResource);
    }

    /**
     * While the offset stays inside the square dead zone on both axes nothing happens, so the
     * current direction is kept rather than released. The angle is truncated to whole degrees: 200
     * gives LEFT in both modes, while 45 gives DOWN_RIGHT in eight-way mode but RIGHT in four-way
     * mode.
     */
    private void computeDirection(int pointerId) {
        if (offsetX < -deadZone
                || offsetX > deadZone
                || offsetY < -deadZone
                || offsetY > deadZone) {

            int degree = (int) getTouchDegree();
            PovDirection povDirection;

            // Straight directions get 60-degree sectors and diagonals 30, with upper bounds
            // inclusive; anything above 330 or at most 30 is RIGHT.
            if (options.eightWay) {
                if (degree > 30 && degree <= 60)
                    povDirection = PovDirection.DOWN_RIGHT;
                else if (degree > 60 && degree <= 120)
                    povDirection = PovDirection.DOWN;
                else if (degree > 120 && degree <= 150)
                    povDirection = PovDirection.DOWN_LEFT;
                else if (degree > 150 && degree <= 210)
                    povDirection = PovDirection.LEFT;
                else if (degree > 210 && degree <= 240)
                    povDirection = PovDirection.UP_LEFT;
                else if (degree > 240 && degree <= 300)
                    povDirection = PovDirection.UP;
                else if (degree > 300 && degree <= 330)
                    povDirection = PovDirection.UP_RIGHT;
                else
                    povDirection = PovDirection.RIGHT;
            }
            else {
                // Four-way sectors are DOWN 45-135, LEFT 135-225, UP 225-315 and RIGHT for the
                // rest. A boundary angle belongs to the sector that ends there, so 135 is DOWN.
                if (degree > 45 && degree <= 135)
                    povDirection = PovDirection.DOWN;
                else if (degree > 225 && degree <= 315)
                    povDirection = PovDirection.UP;
                else if (degree > 135 && degree <= 225)
                    povDirection = PovDirection.LEFT;
                else
                    povDirection = PovDirection.RIGHT;
            }

            updateDirection(povDirection.ordinal(), pointerId);
        }
    }

    /**
     * Only the owning pointer can release; the pad returns to its base image and the listener
     * hears of each release once.
     */
    private void releasePointer(int pointerId) {
        if (this.pointerId == pointerId) {
            this.pointerId = unsetValue;
            this.direction = unsetValue;
            setBackgroundResource(baseImageResource);
            notifyReleased();
        }
    }

    // TouchTarget implementation

    @Override
    public void onPointerUp(int pointerId) {
        // The unset check keeps a call for pointer -1 from matching an idle pad and reporting a
        // release.
        if (this.pointerId != unsetValue && pointerId == this.pointerId)
            releasePointer(pointerId);
    }

    @Override
    public void onPointerMove(PointF point, int pointerId) {
        // While one pointer owns the pad, moves of other pointers are ignored.
        if (this.pointerId == unsetValue || this.pointerId == pointerId) {
            setOffset(point.x, point.y);
            computeDirection(pointerId);
        }
    }

    public void setListener(DirectionListener listener) {
        if (this.listener == null)
            this.listener = listener;
    }

    // View overrides

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!options.touchEnabled)
            return false;

        super.onTouchEvent(event);

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                handleTouch(event);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases only if pointer 0, the id that handleTouch uses, owns the pad.
                releasePointer(0);
                return true;
        }

        // Other actions, such as extra fingers going down, are left unconsumed.
        return false;
    }

    public interface DirectionListener {
        void onDirectionChanged(int direction);
        void onReleased();
    }

    public static class DirectionalPadOptions {
        final boolean eightWay;
        final boolean touchEnabled;
        final boolean vibrateOnPress;
        final boolean vibrateOnRelease;
        final boolean remoteStyle;

        /**
         * vibrateOnRelease comes before vibrateOnPress here, the reverse of the field order, so
         * callers must pass them in this order.
         */
        public DirectionalPadOptions(boolean eightWay, boolean touchEnabled, boolean vibrateOnRelease,
                                     boolean vibrateOnPress, boolean remoteStyle) {
            this.eightWay = eightWay;
            this.touchEnabled = touchEnabled;
            this.vibrateOnPress = vibrateOnPress;
            this.vibrateOnRelease = vibrateOnRelease;
            this.remoteStyle = remoteStyle;
        }
    }
}
