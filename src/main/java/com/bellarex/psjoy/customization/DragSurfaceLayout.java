package com.bellarex.psjoy.customization;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The surface on which the components of a custom profile are arranged.
 */
public class DragSurfaceLayout extends RelativeLayout {

    public DragSurfaceLayout(Context context) {
        super(context);
    }

    public DragSurfaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSurfaceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The bounds of a view on the surface, in pixels relative to the surface, as
     * {@link android.view.View#getLeft} and its siblings give them.
     */
    public static class ViewBounds {

        private final int leftOfView;
        private final int topOfView;
        private final int rightOfView;
        private final int bottomOfView;

        public ViewBounds(int leftOfView, int topOfView, int rightOfView, int bottomOfView) {
            this.leftOfView = leftOfView;
            this.topOfView = topOfView;
            this.rightOfView = rightOfView;
            this.bottomOfView = bottomOfView;
        }

        public int getLeftOfView() {
            return this.leftOfView;
        }

        public int getTopOfView() {
            return this.topOfView;
        }

        public int getRightOfView() {
            return this.rightOfView;
        }

        public int getBottomOfView() {
            return this.bottomOfView;
        }
    }
}
