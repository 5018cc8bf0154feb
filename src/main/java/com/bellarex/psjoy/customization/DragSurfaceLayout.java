/*
 * Turns a finger gesture into margin changes on one child: onInterceptTouchEvent claims a down
 * that lands on a draggable view, onTouchEvent records where the finger and the view started,
 * shifts the view's margins on each move, and on up or cancel applies the last position and
 * reports the bounds to the listener. The drag state fields hold only between a down and its up or
 * cancel. Hit tests read bounds from layout params rather than from the laid-out position.
 */
package com.bellarex.psjoy.customization;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bellarex.psjoy.enumeration.DragMode;
import com.bellarex.psjoy.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The surface on which the components of a custom profile are arranged. Views added with
 * {@link #addDraggableView} are placed by the left and top margins of their RelativeLayout params,
 * as GamepadActivity places a saved profile's components, and a finger moves them: the margins
 * follow the finger, in GRID_MODE snapped to a grid. Other children stay where they are.
 */
public class DragSurfaceLayout extends RelativeLayout {

    /**
     * The step of GRID_MODE, in dp.
     */
    private static final int GRID_SIZE_DP = 16;

    /**
     * A subset of the children; only these can be hit or moved, and the list keeps the order of
     * adding, not of drawing.
     */
    private final List<View> draggableViews = new ArrayList<>();
    private DragMode dragMode = DragMode.FREE_MODE;
    private DragListener dragListener;
    /**
     * The view under the finger between ACTION_DOWN and its up or cancel, else null; move events
     * with no dragged view change nothing.
     */
    private View draggedView;
    /**
     * Finger position at ACTION_DOWN, in surface pixels; every move is measured from it, not from
     * the previous event.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Margins at ACTION_DOWN; the new margins are these plus the finger's travel.
     */
    private int viewStartLeft;
    private int viewStartTop;

    public DragSurfaceLayout(Context context) {
        super(context);
    }

    public DragSurfaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSurfaceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addDraggableView(View view) {
        this.draggableViews.add(view);
        addView(view);
    }

    public void removeDraggableView(View view) {
        this.draggableViews.remove(view);
        removeView(view);
    }

    /**
     * The draggable views in the order they were added.
     */
    public List<View> getDraggableViews() {
        return this.draggableViews;
    }

    public DragMode getDragMode() {
        return this.dragMode;
    }

    public void setDragMode(DragMode dragMode) {
        this.dragMode = dragMode;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * The bounds a draggable view takes by its params, which hold its place before the next layout
     * pass has moved it there.
     */
    public ViewBounds getViewBounds(View view) {
        // Width and height are read from the params as stored, so they give a size only when set
        // in pixels.
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        return new ViewBounds(params.leftMargin, params.topMargin,
                params.leftMargin + params.width, params.topMargin + params.height);
    }

    /**
     * The topmost draggable view under the point, or null.
     */
    private View findDraggableView(float x, float y) {
        // Children are searched last to first, since later children draw on top; bringToFront
        // during a drag moves a view to the end.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (this.draggableViews.contains(child)
                    && AppUtils.getViewBounds(getViewBounds(child)).contains((int) x, (int) y))
                return child;
        }
        return null;
    }

    /**
     * A touch that starts on a draggable view is taken from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting on ACTION_DOWN sends the rest of the gesture to onTouchEvent; a down
        // elsewhere reaches the children as usual.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                && findDraggableView(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.draggedView = findDraggableView(event.getX(), event.getY());
                // Returning false refuses the gesture, so no further events of it arrive here.
                if (this.draggedView == null)
                    return false;

                LayoutParams params = (LayoutParams) this.draggedView.getLayoutParams();
                this.touchStartX = event.getX();
                this.touchStartY = event.getY();
                this.viewStartLeft = params.leftMargin;
                this.viewStartTop = params.topMargin;
                // Moves the view to the end of the child order, so it draws over the others and
                // wins later hit tests.
                this.draggedView.bringToFront();

                if (this.dragListener != null)
                    this.dragListener.onDragStarted(this.draggedView);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (this.draggedView != null)
                    moveDraggedView(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.draggedView != null) {
                    // The last event's position is applied on cancel too, so the view stays where
                    // the finger last was.
                    moveDraggedView(event);
                    View view = this.draggedView;
                    // Cleared before the listener runs, so a callback sees no drag in progress.
                    this.draggedView = null;

                    if (this.dragListener != null)
                        this.dragListener.onDragEnded(view, getViewBounds(view));
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * The view moves by as much as the finger did since it went down. In GRID_MODE its left and top
     * edges land on the nearest grid line, e.g. 16 dp at density 1: 23 becomes 16 and 25 becomes 32.
     */
    private void moveDraggedView(MotionEvent event) {
        // The float travel is cut toward zero, so a move of 3.7 px shifts the view 3 px.
        int left = this.viewStartLeft + (int) (event.getX() - this.touchStartX);
        int top = this.viewStartTop + (int) (event.getY() - this.touchStartY);

        if (this.dragMode == DragMode.GRID_MODE) {
            // The grid step is GRID_SIZE_DP turned into pixels by AppUtils.dpToPx.
            int grid = AppUtils.dpToPx(getContext(), GRID_SIZE_DP);
            left = Math.round(left / (float) grid) * grid;
            top = Math.round(top / (float) grid) * grid;
        }

        LayoutParams params = (LayoutParams) this.draggedView.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        // Setting the params again requests a layout, which moves the view on screen.
        this.draggedView.setLayoutParams(params);
    }

    /**
     * Told when a finger picks a draggable view up and when it lets it go, with the bounds it was
     * let go at.
     */
    public interface DragListener {

        void onDragStarted(View view);

        void onDragEnded(View view, ViewBounds bounds);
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
