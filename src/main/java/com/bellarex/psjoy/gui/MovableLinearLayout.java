/*
 * Exposes this layout's translation as a fraction of its own width or height, so a value of 1
 * moves it by its full size. Getter and setter pairs named xFraction and yFraction make it
 * animatable by property name.
 */
package com.bellarex.psjoy.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MovableLinearLayout extends LinearLayout {

    public MovableLinearLayout(Context context) {
        super(context);
    }

    public MovableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getXFraction() {
        int width = this.getWidth();
        // A zero width returns 0 and avoids dividing by zero. For example, width 400 with
        // translationX 200 gives 0.5.
        return (width == 0) ? 0 : this.getTranslationX() / this.getWidth();
    }

    public float getYFraction() {
        int height = this.getHeight();
        return (height == 0) ? 0 : this.getTranslationY() / this.getHeight();
    }

    public void setXFraction(float xFraction) {
        // For example, -1 on a 400px-wide layout moves it 400px to the left. Before layout the
        // width is 0, so every fraction gives a translation of 0.
        this.setTranslationX(this.getWidth() * xFraction);
    }

    public void setYFraction(float yFraction) {
        this.setTranslationY(this.getHeight() * yFraction);
    }
}
