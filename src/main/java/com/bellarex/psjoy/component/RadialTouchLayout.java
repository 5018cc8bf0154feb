/*
 * Base for circular touch controls. It keeps the geometry of a square area in the top-left of the
 * view and turns a touch into an offset from that area's center and an angle in degrees, with y
 * growing downward.
 */
package com.bellarex.psjoy.component;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.bellarex.psjoy.util.AngleUtil;

public abstract class RadialTouchLayout extends RelativeLayout
{
    protected final int vibrationMillis = 30;

    protected int centerX;
    protected int centerY;

    protected int height;
    protected int width;

    protected float deadZone;

    protected float offsetX;
    protected float offsetY;

    protected Rect bounds;
    protected Vibrator vibrator;

    public RadialTouchLayout(Context context)
    {
        super(context);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    protected final void updateGeometry()
    {
        // Uses the smaller measured side: a 300 by 200 view gives width and height 200, center
        // (100, 100) and a dead zone of 20, while bounds still cover the full 300 by 200.
        width = Math.min(getMeasuredWidth(), getMeasuredHeight());
        height = width;

        centerX = width / 2;
        centerY = width / 2;

        deadZone = (width / 100.0f) * 10;

        bounds = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    protected final void setOffset(float x, float y)
    {
        offsetX = x - centerX;
        offsetY = y - centerY;
    }

    protected final void setOffsetFromEvent(MotionEvent motionEvent, int pointerIndex)
    {
        offsetX = motionEvent.getX(pointerIndex) - centerX;
        offsetY = motionEvent.getY(pointerIndex) - centerY;
    }

    /**
     * Axis points are mapped directly. Since screen y grows downward, a touch straight below the
     * center gives 90 and straight above gives 270.
     */
    protected final double getTouchDegree()
    {
        double degree;

        if (offsetX == 0 && offsetY > 0)
        {
            degree = 90;
        }
        else if (offsetX == 0 && offsetY < 0)
        {
            degree = 270;
        }
        else if (offsetX > 0 && offsetY == 0)
        {
            degree = 0;
        }
        else if (offsetX < 0 && offsetY == 0)
        {
            degree = 180;
        }
        else
        {
            degree = AngleUtil.angleDegrees(offsetX, offsetY);
        }

        return degree;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Geometry is refreshed on every layout, so subclasses read sizes from the latest pass.
        super.onLayout(changed, l, t, r, b);
        updateGeometry();
    }
}
