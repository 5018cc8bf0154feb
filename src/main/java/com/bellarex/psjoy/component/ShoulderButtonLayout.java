/*
 * Shows two shoulder buttons in opposite corners of a square touch area and reports presses and
 * releases to a ShoulderListener by fixed ids. onTouchEvent turns each pointer's position into an
 * offset and angle around the center. updateTouch picks the button whose half of the circle holds
 * that angle. pressButton and releaseButton keep pressedButtons so that each pointer holds at most
 * one button and no button is held by two pointers. The config decides side, corners, drawables,
 * ids, the angle split and vibration.
 */
package com.bellarex.psjoy.component;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bellarex.psjoy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShoulderButtonLayout extends RadialTouchLayout
{
    private final int maxPointers = 10;
    private ShoulderListener listener;

    private List<ImageButton> buttons = new ArrayList<>();
    private List<Integer> drawableIds = new ArrayList<>();

    /**
     * Maps a pointer id to the button that pointer holds.
     */
    private SparseArray<ImageButton> pressedButtons = new SparseArray<>();
    private final ShoulderConfig config;

    public ShoulderButtonLayout(Context context, ShoulderConfig config)
    {
        super(context);
        this.config = config;

        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        initDrawables();
    }

    /**
     * Runs once after the first layout. By then onLayout has called updateGeometry, so width and
     * height hold real sizes for layoutButtons.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            layoutButtons();
        }
    };

    /**
     * Indexes 0 and 1 map to the two drawables in the order initDrawables added them.
     */
    private int getDrawableId(int buttonIndex)
    {
        if (buttonIndex <= drawableIds.size())
        {
            return drawableIds.get(buttonIndex);
        }
        else
        {
            return R.drawable.shoulder_remote_l1_button;
        }
    }

    /**
     * The left side puts index 0 in the top-left corner and index 1 in the bottom-right. The right
     * side uses bottom-left and top-right. Each button is inset from both edges of its corner by
     * the margin.
     */
    private RelativeLayout.LayoutParams createLayoutParams(int buttonIndex, int size, int margin)
    {
        RelativeLayout.LayoutParams lp;

        lp = new RelativeLayout.LayoutParams(size, size);
        if (config.leftSide)
        {
            switch (buttonIndex)
            {
                case 0: // upper button
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    lp.leftMargin = margin;
                    lp.topMargin = margin;
                    break;

                case 1: // lower button
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    lp.rightMargin = margin;
                    lp.bottomMargin = margin;
                    break;
            }
        }
        else
        {
            switch (buttonIndex)
            {
                case 0: // lower button
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    lp.leftMargin = margin;
                    lp.bottomMargin = margin;
                    break;

                case 1: // upper button
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    lp.rightMargin = margin;
                    lp.topMargin = margin;
                    break;
            }
        }

        return lp;
    }

    private void addButton(int buttonIndex, float buttonSize, float margin, int resId)
    {
        int size = (int) buttonSize;

        RelativeLayout.LayoutParams lp = createLayoutParams(buttonIndex, size, (int) margin);

        ImageButton button = new ImageButton(getContext());
        // the view id is the button id reported to the listener
        int id;
        // pressButton and isButtonFree compare buttons by these ids, so the two values on a side
        // must differ.
        if (config.leftSide)
            id = buttonIndex == 0 ? 11 : 5;
        else
            id = buttonIndex == 0 ? 6 : 12;

        button.setId(id);
        // Not clickable, so the button does not take touches for itself; pressButton and
        // releaseButton set its pressed look instead.
        button.setClickable(false);
        button.setBackgroundResource(resId);
        button.setLayoutParams(lp);

        addView(button);

        buttons.add(button);
    }

    /**
     * buttonIndex is the slot index, not the view id. If this pointer already holds the button,
     * nothing happens, so the listener is not notified twice. If another pointer holds it, the
     * press is dropped and the current button is kept. When switching, the old button is released
     * first, so the listener sees the release before the new press.
     */
    private void pressButton(int buttonIndex, int pointerId)
    {
        ImageButton button = getButton(buttonIndex);
        ImageButton pressed = pressedButtons.get(pointerId);

        if (button != null)
        {
            if (pressed == null)
            {
                if (!isButtonFree(button, pointerId))
                    return;
            }
            else
            {
                if (button.getId() != pressed.getId())
                {
                    if (!isButtonFree(button, pointerId))
                        return;

                    // different button than last press -> release old button
                    releaseButton(pointerId);
                }
                else
                {
                    return;
                }
            }

            pressedButtons.put(pointerId, button);

            // Gives the button its pressed drawable state, since it never handles touches itself.
            button.setPressed(true);
            notifyPressed(button.getId());
        }
    }

    /**
     * The offset is kept in shared fields and read straight away by updateTouch, so the two calls
     * must stay together for each pointer.
     */
    private void handlePointer(MotionEvent event, int pointerId, int pointerIndex)
    {
        setOffsetFromEvent(event, pointerIndex);
        updateTouch(pointerId);
    }

    /**
     * True unless another pointer already holds this button. Buttons are compared by id, and the
     * calling pointer's own entry is skipped.
     */
    private boolean isButtonFree(ImageButton button, int pointerId)
    {
        for (int i = 0; i < pressedButtons.size(); i++)
        {
            int otherId = pressedButtons.keyAt(i);
            if (otherId != pointerId)
            {
                ImageButton otherPressed = pressedButtons.get(otherId);
                if (otherPressed.getId() == button.getId())
                    return false;
            }
        }

        return true;
    }

    private void initDrawables()
    {
        if (config.leftSide)
        {
            drawableIds.addAll(Arrays.asList(R.drawable.shoulder_remote_l2_button, R.drawable.shoulder_remote_l1_button));
        }
        else
        {
            drawableIds.addAll(Arrays.asList(R.drawable.shoulder_remote_r1_button, R.drawable.shoulder_remote_r2_button));
        }
    }

    private void notifyPressed(int id)
    {
        if (listener != null)
        {
            listener.onPressed(id);

            // Vibration happens only when a listener is set.
            if (config.vibrateOnPress)
                vibrator.vibrate(vibrationMillis);
        }
    }

    private void layoutButtons()
    {
        // Width and height are equal after updateGeometry, so factor is width / 100. A 200 px area
        // gives factor 2.0, 100 px buttons and 18 px margins.
        float factor = ((this.width + this.height) / 2) / 100f;

        float buttonSize = 50f * factor;
        float margin = 9f * factor;

        int buttonCount = 2;
        for (int i = 0; i < buttonCount; ++i)
        {
            int resId = getDrawableId(i);
            addButton(i, buttonSize, margin, resId);
        }
    }

    private void notifyReleased(int id)
    {
        if (listener != null)
        {
            listener.onReleased(id);

            if (config.vibrateOnRelease)
                vibrator.vibrate(vibrationMillis);
        }
    }

    /**
     * Only the exact center releases the pointer's button; any other offset picks one. Left side:
     * angles above 135 up to 315 select index 0, the half holding the top-left corner; offset
     * (-10, 0) gives 180. Right side: above 45 up to 225 select index 0, the half holding the
     * bottom-left corner; offset (0, 10) gives 90. The cast drops the fraction before comparing.
     */
    private void updateTouch(int pointerId)
    {
        if (offsetX != 0 || offsetY != 0)
        {
            int degree;

            if (config.leftSide)
            {
                degree = (int) getTouchDegree();
                if (degree > 135 && degree <= 315)
                {
                    pressButton(0, pointerId);
                }
                else
                {
                    pressButton(1, pointerId);
                }
            }
            else
            {
                degree = (int) getTouchDegree();
                if (degree > 45 && degree <= 225)
                {
                    pressButton(0, pointerId);
                }
                else
                {
                    pressButton(1, pointerId);
                }
            }
        }
        else
        {
            releaseButton(pointerId);
        }
    }

    /**
     * Clears the pressed look, notifies the release and drops the entry. A pointer without a
     * button changes nothing.
     */
    private void releaseButton(int pointerId)
    {
        ImageButton button = pressedButtons.get(pointerId);
        if (button != null)
        {
            button.setPressed(false);

            notifyReleased(button.getId());
            pressedButtons.remove(pointerId);
        }
    }

    private ImageButton getButton(int index)
    {
        return (index <= buttons.size()) ? buttons.get(index) : null;
    }

    /**
     * Once a listener is set, later calls are ignored; until then, presses and releases notify
     * nobody.
     */
    public void setListener(ShoulderListener listener)
    {
        if (this.listener == null)
        {
            this.listener = listener;
        }
    }

    /**
     * Returns true so the rest of the gesture is delivered here. MOVE carries every active
     * pointer, so each one is re-evaluated. POINTER_UP releases only the pointer at the action
     * index, CANCEL every pointer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        super.onTouchEvent(motionEvent);
        final int action = motionEvent.getActionMasked();
        int pointerIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(pointerIndex);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                handlePointer(motionEvent, pointerId, pointerIndex);
                break;

            case MotionEvent.ACTION_MOVE:
                for (int size = motionEvent.getPointerCount(), i = 0; i < size; i++)
                {
                    int id = motionEvent.getPointerId(i);
                    handlePointer(motionEvent, id, i);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                releaseButton(pointerId);
                break;

            case MotionEvent.ACTION_CANCEL:
                for (int size = motionEvent.getPointerCount(), i = 0; i < size; i++)
                {
                    releaseButton(motionEvent.getPointerId(i));
                }
                break;
        }

        return true;
    }

    public interface ShoulderListener
    {
        void onPressed(int id);

        void onReleased(int id);
    }

    /**
     * Options fixed at construction: which side the layout serves, and whether releases and
     * presses vibrate.
     */
    public static class ShoulderConfig
    {
        final boolean vibrateOnRelease;
        final boolean vibrateOnPress;
        private final boolean leftSide;

        public ShoulderConfig(boolean leftSide, boolean vibrateOnRelease, boolean vibrateOnPress)
        {
            this.leftSide = leftSide;
            this.vibrateOnRelease = vibrateOnRelease;
            this.vibrateOnPress = vibrateOnPress;
        }
    }
}
