/*
 * Draws a square joystick, an outer ring bitmap with a knob bitmap on top, and turns the knob's
 * offset from the center into two 0 to 255 axis values for a listener. The offset in stickX and
 * stickY is in pixels, clamped to plus or minus range. It is set by the view's own touch events,
 * by onPointerMove from a multi-touch layout, or by onAccelerometer, and each path ends in
 * updateStick, which computes the axes, reports them and moves the knob. One active pointer id
 * owns the stick; when it lifts, returnToCenter snaps the stick back or steps it back through
 * Handler callbacks that a new touch cancels. Sizes come from onLayout, but the draw rectangles
 * are built once by a global layout listener, and onDraw draws nothing until they exist.
 */
package com.bellarex.psjoy.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.enumeration.InputMode;
import com.bellarex.psjoy.enumeration.JoystickType;

public class JoystickView extends View implements MultiTouchLayout.TouchTarget {

    private JoystickListener listener;
    private final JoystickOptions options;

    private Bitmap knobBitmap;
    private Bitmap outerBitmap;
    private Paint outerPaint;
    private Paint knobPaint;

    private int width;
    private int height;
    private int centerX;
    private int centerY;

    // stick position derived from the accelerometer
    private float accelX;
    private float accelY;

    private int knobRadius;
    /**
     * Largest stick offset in pixels from the center on either axis; every input path clamps to
     * it.
     */
    private int range;

    private Rect outerSrcRect;
    private Rect outerDestRect;
    private Rect knobSrcRect;
    private Rect knobDestRect;

    private float stickX;
    private float stickY;
    /**
     * Offset at the last report to the listener; reportPosition compares pixel offsets with it,
     * not axis values.
     */
    private float lastX;
    private float lastY;
    private int axisX;
    private int axisY;
    /**
     * Minimum accelerometer change in pixels needed to move the stick; set in updateRects.
     */
    private float jitterThreshold;

    /**
     * Edge that last triggered a vibration, so that staying on or returning to the same edge does
     * not vibrate again.
     */
    private Edge lastEdge;

    private Vibrator vibrator;

    private final int noPointerId = -1;
    /**
     * Id of the owning pointer, or -1; the posted return steps read it when they run and do
     * nothing if a touch has begun.
     */
    private volatile int activePointerId = noPointerId;

    /**
     * Converts a pixel offset to axis units as 255 divided by range.
     */
    private float scale;
    private final float maxValue = 255;
    private final int vibrationDuration = 30;

    private Handler handler;

    public JoystickView(Context context, JoystickOptions options) {
        super(context);
        this.options = options;
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        initialize();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Uses the smaller measured side so the geometry stays square. For a 200 px side the center is
     * 100, knobRadius is 100 - 50 = 50 and range is 100 - 60 = 40, giving a scale of 255 / 40 =
     * 6.375.
     */
    private void updateSize() {
        width = Math.min(getMeasuredWidth(), getMeasuredHeight());
        height = width;

        centerX = width / 2;
        centerY = centerX;

        knobRadius = Math.min(centerX, centerY) - (width / 4);
        range = Math.min(centerX, centerY) - (int)(width * 0.30);

        scale = maxValue / range;
    }

    /**
     * Reads the active pointer, not the one that caused the event, and measures it from the view
     * center; an axis turned off in options keeps its old value.
     */
    private void moveStick(MotionEvent event) {
        int pointerIndex = event.findPointerIndex(activePointerId);
        float x = event.getX(pointerIndex) - centerX;
        float y = event.getY(pointerIndex) - centerY;

        stickX = options.moveX ? Math.max(Math.min(x, range), -range) : stickX;
        stickY = options.moveY ? Math.max(Math.min(y, range), -range) : stickY;

        updateStick();
    }

    /**
     * With no parent constraint the view asks for 200 px; otherwise it takes the full size
     * offered.
     */
    private int measureDimension(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.UNSPECIFIED) // no constraints
            return 200; // in px

        return size; // EXACTLY | AT_MOST
    }

    private void updateRects() {
        outerSrcRect = new Rect(0, 0, outerBitmap.getWidth(), outerBitmap.getHeight());
        outerDestRect = new Rect(0,0, width, height);

        knobSrcRect = new Rect(0, 0, knobBitmap.getWidth(), knobBitmap.getHeight());
        knobDestRect = new Rect(centerX - knobRadius,
                centerY - knobRadius,
                centerX + knobRadius,
                centerY + knobRadius);
        // The division by 100 is on ints and truncates before the float multiply, so a 250 px view
        // gives 2 times sensitivity, not 2.5.
        jitterThreshold = ( Math.min(width, height) / 100 ) * options.sensitivity;
    }

    /**
     * Without autoCenter the stick stays where the pointer lifted.
     */
    private void returnToCenter() {
        if (options.autoCenter) {

            if (options.smoothReturn) {

                // Steps are fixed at release as one fifth of the way back, so from a stickX of 40
                // each step adds -8 and five steps reach 0.
                final double stepX = (0 - stickX) / 5;
                final double stepY = (0 - stickY) / 5;

                for (int i = 0; i < 5; i++) {
                    final int index = i;
                    // The five steps run at 0, 40, 80, 120 and 160 ms. Each step is skipped if a
                    // pointer has taken the stick in the meantime, and only the last one reports
                    // onCentered.
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (activePointerId == noPointerId) {
                                stickX += stepX;
                                stickY += stepY;
                                updateStick();

                                if (listener != null)
                                    if (index == 4)
                                        listener.onCentered(options.joystickType);
                            }
                        }
                    }, i * 40);
                }
            }
            else {
                stickX = 0;
                stickY = 0;
                updateStick();
                listener.onCentered(options.joystickType);
            }
        }
    }

    /**
     * The int cast applies to the sum before halving. With a scale of 6.375, a stickX of -40 gives
     * 0 / 2 = 0, a centered stick gives 255 / 2 = 127, and +40 gives 510 / 2 = 255. Inversion
     * negates the result, so an inverted axis runs from 0 to -255.
     */
    private void updateStick() {

        axisX = (int)(stickX * scale + maxValue) / 2;
        axisY = (int)(stickY * scale + maxValue) / 2;
        
        if (options.invertX)
            axisX *= -1;

        if (options.invertY)
            axisY *= -1;

        // The report uses the axes just computed; the knob rectangle is then rebuilt and
        // invalidate schedules onDraw.
        reportPosition();
        updateKnobRect();
        invalidate();
    }

    /**
     * Reports only when either offset has moved by at least changeThreshold pixels since the last
     * report, and only then moves the baseline, so small moves add up until they reach it. With no
     * listener the baseline never moves.
     */
    private void reportPosition() {
        if (listener != null) {
            boolean xChanged = Math.abs(stickX - lastX) >= options.changeThreshold;
            boolean yChanged = Math.abs(stickY - lastY) >= options.changeThreshold;

            if (xChanged || yChanged) {
                lastX = stickX;
                lastY = stickY;

                listener.onPositionChanged(options.joystickType, axisX, axisY);

			    // Edge vibration is checked only when a change is reported.
			    if (options.vibrateOnEdge)
                    vibrateOnEdge();
            }
        }
    }

    private void updateKnobRect() {
        float centeredX = stickX + centerX;
        float centeredY = stickY + centerY;
        knobDestRect = new Rect((int)centeredX - knobRadius,
                (int)centeredY - knobRadius,
                (int)centeredX + knobRadius,
                (int)centeredY + knobRadius);
    }

    /**
     * An edge is one axis at an extreme, 0 or 255, while the other axis is strictly between 108
     * and 148, around the center value 127; for example, axisX 127 with axisY 0 is TOP. Each edge
     * vibrates once until a different edge is reached.
     */
    private void vibrateOnEdge() {
        if (axisX > 108 && axisX < 148 && axisY == 0 && lastEdge != Edge.TOP) {
			lastEdge = Edge.TOP;
            vibrator.vibrate(vibrationDuration);
        }
        else if (axisX > 108 && axisX < 148 && axisY == 255 && lastEdge != Edge.BOTTOM) {
			lastEdge = Edge.BOTTOM;
            vibrator.vibrate(vibrationDuration);
        }
        else if (axisY > 108 && axisY < 148 && axisX == 255 && lastEdge != Edge.RIGHT) {
		    lastEdge = Edge.RIGHT;
            vibrator.vibrate(vibrationDuration);
        }
		if (axisY > 108 && axisY < 148 && axisX == 0 && lastEdge != Edge.LEFT) {
		    lastEdge = Edge.LEFT;
            vibrator.vibrate(vibrationDuration);
        }
    }

    private void initialize() {
        loadBitmaps();
        createHandler();
    }

    /**
     * The main joystick gets the left-hand outer ring and any other type gets the right-hand one;
     * the filtering paints smooth the bitmaps when they are scaled into the destination
     * rectangles.
     */
    private void loadBitmaps() {
        if (options.remoteStyle) {
            outerBitmap = BitmapFactory.decodeResource(getResources(), options.joystickType == JoystickType.MAIN_JOYSTICK ?
                    R.drawable.outer_joystick_remote_left : R.drawable.outer_joystick_remote_right);
            knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inner_joystick_remote);
            outerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            knobPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }
        else {
            outerBitmap = BitmapFactory.decodeResource(getResources(), options.joystickType == JoystickType.MAIN_JOYSTICK ?
                    R.drawable.outer_joystick_left : R.drawable.outer_joystick_right);
            knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inner_joystick);
            outerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            knobPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }
    }

    /**
     * Handler() binds to the looper of the constructing thread, so the smooth-return steps run
     * there.
     */
    private void createHandler() {
        handler = new Handler();
    }

    private void setCurrentPointerId(int pointerId) {
        activePointerId = pointerId;
    }

    /**
     * Ignored unless the input mode is ACCELEROMETER or MIXED. The reading is negated, negated
     * again when the matching invert option is set, and scaled so that accelerometerSensitivity
     * units reach full range: with a sensitivity of 5 and a range of 40, a reading of -2.5 becomes
     * 2.5 / 5 * 40 = 20 px before clamping.
     */
    public void onAccelerometer(float inputAccelX, float inputAccelY) {
        if (options.inputMode == InputMode.ACCELEROMETER ||
                options.inputMode == InputMode.MIXED) {
            
            inputAccelX *= -1;
            inputAccelY *= -1;

            // Invert accelerometer input
            float invertX = options.invertX ? inputAccelX * -1 : inputAccelX;
            float invertY = options.invertY ? inputAccelY * -1 : inputAccelY;

            accelX = invertX / options.accelerometerSensitivity * range;
            accelY = invertY / options.accelerometerSensitivity * range;
            
            accelX = Math.max(Math.min(accelX, range), -range);
            accelY = Math.max(Math.min(accelY, range), -range);
            
            // Decrease joystick jitter
            if (accelX - stickX <= -jitterThreshold ||
                    accelX - stickX >= jitterThreshold ||
                    accelY - stickY <= -jitterThreshold ||
                    accelY - stickY >= jitterThreshold) {
                
                // Reached only when the reading differs from the current offset by at least
                // jitterThreshold on some axis; an axis whose accelerometer flag is off keeps its
                // current offset.
                stickX = options.accelerometerX ? accelX : stickX;
                stickY = options.accelerometerY ? accelY : stickY;

                updateStick();
            }
        }
    }

    // TouchTarget implementation

    @Override
    public void onPointerUp(int pointerId) {
        // Only the owning pointer's lift releases the stick; other pointers are ignored.
        if (activePointerId != noPointerId) {
            if (pointerId == activePointerId) {
                setCurrentPointerId(noPointerId);
                returnToCenter();
            }
        }
    }

    @Override
    public void onPointerMove(PointF point, int pointerId) {
        // Pointers are ignored in pure accelerometer mode. The first move only claims the stick
        // and cancels any pending return steps; the stick moves from the next move on, with the
        // point measured from the view center.
        if (options.inputMode != InputMode.ACCELEROMETER) {
            if (activePointerId == noPointerId) {
                setCurrentPointerId(pointerId);
                handler.removeCallbacksAndMessages(null);
            }
            else if (activePointerId != noPointerId) {
                float x = point.x - centerX;
                float y = point.y - centerY;

                stickX = options.moveX ? Math.max(Math.min(x, range), -range) : stickX;
                stickY = options.moveY ? Math.max(Math.min(y, range), -range) : stickY;

                updateStick();
            }
        }
    }

    /**
     * Only the first listener is kept.
     */
    public void setListener(JoystickListener listener) {
        if (this.listener == null)
            this.listener = listener;
    }

    public JoystickType getJoystickType() {
        return options.joystickType;
    }

    // View overrides

    @Override
    protected void onDraw(Canvas canvas) {
        // Cancel if not ready
        if (outerSrcRect == null || outerDestRect == null ||
                knobSrcRect == null || knobDestRect == null)
            return;

        // Draw outer and knob
        canvas.save();
        canvas.drawBitmap(outerBitmap, outerSrcRect, outerDestRect, outerPaint);
        canvas.drawBitmap(knobBitmap, knobSrcRect, knobDestRect, knobPaint);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputes center, knob radius, range and scale on every layout.
        updateSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureDimension(widthMeasureSpec),
                measureDimension(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view's own touch events count only in TOUCH or MIXED mode with touch enabled;
        // otherwise they are left unconsumed.
        if (!((options.inputMode == InputMode.TOUCH || options.inputMode == InputMode.MIXED) &&
                options.touchEnabled))
            return false;

        super.onTouchEvent(event);

        int pointerIndex;

        switch (event.getActionMasked()) {

            // The first finger claims the stick and stops any return steps still pending.
            case MotionEvent.ACTION_DOWN:
                if (activePointerId == noPointerId) {
                    activePointerId = event.getPointerId(0);
                    handler.removeCallbacksAndMessages(null);
                    return true;
                }
                break;

            // A further finger takes over only if no pointer currently owns the stick.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (activePointerId == noPointerId) {
                    pointerIndex = event.getActionIndex();
                    setCurrentPointerId(event.getPointerId(pointerIndex));
                    handler.removeCallbacksAndMessages(null);
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (activePointerId != noPointerId) {
                    moveStick(event);
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activePointerId != noPointerId) {
                    setCurrentPointerId(noPointerId);
                    returnToCenter();
                    return true;
                }
                break;

            // A lifted finger releases the stick only if it is the owner.
            case MotionEvent.ACTION_POINTER_UP:
                if (activePointerId != noPointerId) {
                    pointerIndex = event.getActionIndex();
                    if (event.getPointerId(pointerIndex) == activePointerId) {
                        setCurrentPointerId(noPointerId);
                        returnToCenter();
                        return true;
                    }
                }
                break;
        }

        // Events that are not acted on, such as a second finger while one owns the stick, are not
        // consumed.
        return false;
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Remove listener first, it is only needed once
            getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Square the view in whatever orientation
            int size = Math.min(getWidth(),getHeight());

            // Sets the view to the smaller of its laid-out width and height, then builds the
            // source and destination rectangles from the sizes that updateSize stored during
            // layout.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;

            setLayoutParams(layoutParams);
            updateRects();
        }
    };

    public interface JoystickListener {
        void onPositionChanged(JoystickType type, int x, int y);
        void onCentered(JoystickType type);
    }

    public enum Edge {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    public static class JoystickOptions {

        final JoystickType joystickType;
        final InputMode inputMode;
        final boolean autoCenter;
        final boolean invertX;
        final boolean invertY;
        final boolean moveX;
        final boolean moveY;
        final boolean accelerometerX;
        final boolean accelerometerY;
        final boolean touchEnabled;
        final int accelerometerSensitivity;
        final float sensitivity;
        final boolean vibrateOnEdge;
        final float changeThreshold;
        final boolean remoteStyle;
        final boolean smoothReturn;

        /**
         * inputMode comes before joystickType here, the reverse of the field order.
         */
        public JoystickOptions(InputMode inputMode,
                               JoystickType joystickType,
                               boolean autoCenter,
                               boolean invertX,
                               boolean invertY,
                               boolean moveX,
                               boolean moveY,
                               boolean accelerometerX,
                               boolean accelerometerY,
                               boolean touchEnabled,
                               int accelerometerSensitivity,
                               float sensitivity,
                               boolean vibrateOnEdge,
                               float changeThreshold,
                               boolean remoteStyle,
                               boolean smoothReturn) {

            this.inputMode                  = inputMode;
            this.joystickType               = joystickType;
            this.autoCenter                 = autoCenter;
            this.invertX                    = invertX;
            this.invertY                    = invertY;
            this.moveX                      = moveX;
            this.moveY                      = moveY;
            this.accelerometerX             = accelerometerX;
            this.accelerometerY             = accelerometerY;
            this.touchEnabled               = touchEnabled;
            this.accelerometerSensitivity   = accelerometerSensitivity;
            this.sensitivity                = sensitivity;
            this.vibrateOnEdge              = vibrateOnEdge;
            this.changeThreshold            = changeThreshold;
            this.remoteStyle                = remoteStyle;
            this.smoothReturn               = smoothReturn;
        }
    }
}
