/*
 * Routes the pointers of each touch gesture to child views that implement TouchTarget. Each target
 * gets its own pointer's position relative to the target's bounds, and a release when that pointer
 * is done with it. onTouchEvent picks a pointer, or every pointer on MOVE, and hands it to
 * dispatchMultiTouch or dispatchSingleTouch, which walk all children and update per-pointer maps.
 * releaseTarget and releasePointer clear those maps when a finger lifts or the gesture is
 * cancelled. Sticky targets are claimed by the pointer that lands on them and keep following it
 * outside their bounds.
 */
package com.bellarex.psjoy.component;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bellarex.psjoy.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiTouchLayout extends RelativeLayout
{
    /**
     * Set once in the constructor; it selects which dispatch and release pair runs for the whole
     * life of the layout.
     */
    private final boolean multiTouch;

    /**
     * Maps a pointer id to the target that pointer is currently driving. Only bindTarget fills it,
     * so in multi-touch mode only sticky targets appear here.
     */
    private SparseArray<TouchTarget> activeTargets = new SparseArray<>();
    /**
     * Maps a pointer id to the sticky target that pointer claimed. While an entry exists, the
     * pointer is kept away from every non-sticky target.
     */
    private SparseArray<TouchTarget> pressedTargets = new SparseArray<>();
    /**
     * Holds non-sticky targets switched on by a pointer entering them in multi-touch mode. The
     * next entry into a target in this set switches it off again.
     */
    private Set<TouchTarget> heldTargets = new HashSet<>();
    /**
     * Maps a pointer id to the non-sticky views it is inside and has already acted on, so repeated
     * MOVE events over the same view do not act again. A view leaves the set when the pointer
     * exits it or lifts.
     */
    private SparseArray<Set<TouchTarget>> lockedTargets = new SparseArray<>();

    /**
     * Filled by addTarget; membership is tested by view id, not by reference.
     */
    private List<TouchTarget> stickyTargets = new ArrayList<>();

    public MultiTouchLayout(Context context, boolean allowMultiTouch)
    {
        super(context);
        multiTouch = allowMultiTouch;
    }

    /**
     * Multi-touch release for one lifted or cancelled pointer. A claimed sticky target gets
     * onPointerUp and loses both map entries. Then the pointer's locked set is emptied, so its
     * views count as fresh entries later. Toggled views stay in heldTargets and remain switched
     * on.
     */
    private void releaseTarget(int pointerId)
    {
        TouchTarget target = activeTargets.get(pointerId);

        if (isPressedBy((View) target, pointerId))
        {
            pressedTargets.remove(pointerId);
            activeTargets.remove(pointerId);

            if (target != null)
            {
                target.onPointerUp(pointerId);
            }
        }

        Set<TouchTarget> targets = lockedTargets.get(pointerId);
        if (targets != null)
        {
            for (TouchTarget t : targets)
            {
                if (t instanceof ActionButtonPanel) // only momentary views are released when the finger lifts
                {
                    t.onPointerUp(pointerId);
                }
            }

            // The emptied set stays mapped to the pointer id and is reused when that id comes
            // back.
            targets.clear();
        }
    }

    /**
     * Handles one pointer in multi-touch mode by testing it against every TouchTarget child in
     * turn. A return ends the scan for this pointer, so children after that point are not visited
     * for this event.
     */
    private void dispatchMultiTouch(MotionEvent motionEvent, int pointerId, int pointerIndex)
    {
        for (int k = 0, childCount = getChildCount(); k < childCount; k++)
        {
            View view = getChildAt(k);

            if (!(view instanceof TouchTarget))
                continue;

            Rect viewRectangle = AppUtils.getViewBounds(view);

            boolean isSticky = isSticky(view);
            boolean pressedSticky = isPressedBy(view, pointerId);

            boolean isMoving = motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE;

            // x and y are relative to the child's bounds. For example, bounds with left 100 and
            // top 50 and a pointer at (130, 80) give (30, 30). rawX and rawY are the truncated
            // pointer position used for the hit test.
            float x = motionEvent.getX(pointerIndex) - viewRectangle.left;
            float y = motionEvent.getY(pointerIndex) - viewRectangle.top;
            int rawX = (int) motionEvent.getX(pointerIndex);
            int rawY = (int) motionEvent.getY(pointerIndex);

            if (viewRectangle.contains(rawX, rawY))
            {
                if (isSticky)
                {
                    // A pointer already driving a different sticky target may not take this one,
                    // and the scan stops.
                    if (isStickyPointer(pointerId) && isDifferentTarget(pointerId, view))
                        return;

                    releaseIfChanged(view, pointerId);

                    // Only a DOWN or POINTER_DOWN landing inside can claim a sticky target. A
                    // finger sliding in during MOVE is ignored and ends the scan.
                    if (!pressedSticky)
                    {
                        if (isMoving)
                            return;
                    }

                    // From here on, this pointer skips non-sticky targets and follows this view
                    // beyond its bounds.
                    bindTarget(view, pointerId, new PointF(x, y));
                    pressedTargets.put(pointerId, (TouchTarget) view);
                }
                else
                {
                    if (!hasPressedTarget(pointerId))
                    {
                        // A second entry into a switched-on view locks it for this pointer, takes
                        // it out of heldTargets and sends onPointerUp. Trace for a view V: first
                        // entry locks V, adds it to heldTargets and sends a move. Later MOVEs
                        // inside V skip it because it is locked. Leaving V unlocks it. Entering
                        // again switches it off.
                        if (heldTargets.contains(view) && (!(view instanceof ActionButtonPanel)))
                        {
                            if (isLocked(view))
                            {
                                continue;
                            }

                            Set<TouchTarget> targets = lockedTargets.get(pointerId);
                            if (targets == null)
                            {
                                targets = new HashSet<>();
                                lockedTargets.put(pointerId, targets);
                            }

                            TouchTarget target = (TouchTarget) view;
                            targets.add(target);
                            heldTargets.remove(view);

                            target.onPointerUp(pointerId);
                        }
                        else
                        {
                            // A first entry locks the view for this pointer and marks it held. An
                            // ActionButtonPanel reaches here on every event inside it and gets a
                            // move each time.
                            Set<TouchTarget> targets = lockedTargets.get(pointerId);
                            if (targets == null)
                            {
                                targets = new HashSet<>();
                                lockedTargets.put(pointerId, targets);
                            }

                            if (isLocked(view) && !(view instanceof ActionButtonPanel)) // momentary views may be pressed again while locked
                            {
                                continue;
                            }

                            TouchTarget target = (TouchTarget) view;
                            targets.add(target);
                            heldTargets.add(target);

                            target.onPointerMove(new PointF(x, y), pointerId);
                        }
                    }
                }
            }
            else if (isSticky && pressedSticky)
            {
                // A claimed sticky target keeps receiving its pointer outside its bounds, so x and
                // y can be negative or exceed the view's size.
                bindTarget(view, pointerId, new PointF(x, y));
            }
            else
            {
                // Leaving unlocks the view for this pointer, so re-entering counts as a new entry.
                // An ActionButtonPanel is released at once, since it is pressed only while a
                // pointer is inside.
                Set<TouchTarget> lockedSet = lockedTargets.get(pointerId);
                if (lockedSet != null)
                    lockedSet.remove(view);

                if (view instanceof ActionButtonPanel)
                    ((TouchTarget) view).onPointerUp(pointerId);
            }
        }

    }

    /**
     * Releases the pointer's current target when it is a different view, compared by id. With no
     * current target, nothing happens.
     */
    private void releaseIfChanged(View view, int pointerId)
    {
        TouchTarget currentlyPressed = activeTargets.get(pointerId);
        if (currentlyPressed != null && ((View) currentlyPressed).getId() != view.getId())
        {
            currentlyPressed.onPointerUp(pointerId);
            activeTargets.remove(pointerId);
        }
    }

    /**
     * Replaces any earlier current target without releasing it, so callers release first when
     * needed.
     */
    private void bindTarget(View view, int pointerId, PointF point)
    {
        TouchTarget target = (TouchTarget) view;
        target.onPointerMove(point, pointerId);
        activeTargets.put(pointerId, target);
    }

    /**
     * Also true when the pointer has no current target.
     */
    private boolean isDifferentTarget(int pointerId, View view)
    {
        TouchTarget target = activeTargets.get(pointerId);
        return target == null || ((View) target).getId() != view.getId();
    }

    /**
     * Checks the locks of every pointer, so a view locked by one finger counts as locked for all
     * others.
     */
    private boolean isLocked(View view)
    {
        for (int i = 0; i < lockedTargets.size(); i++)
        {
            Set<TouchTarget> lockedSet = lockedTargets.valueAt(i);

            if (lockedSet != null)
            {
                if (lockedSet.contains(view))
                    return true;
            }
        }

        return false;
    }

    /**
     * Single-touch handling. Sticky targets behave as in multi-touch mode. Any other view under
     * the pointer becomes its current target, so sliding between views hands the pointer from one
     * to the next.
     */
    private void dispatchSingleTouch(MotionEvent motionEvent, int pointerId, int pointerIndex)
    {
        for (int k = 0, childCount = getChildCount(); k < childCount; k++)
        {
            View view = getChildAt(k);

            if (!(view instanceof TouchTarget))
                continue;

            Rect viewRectangle = AppUtils.getViewBounds(view);

            boolean isSticky = isSticky(view);
            boolean pressedSticky = isPressedBy(view, pointerId);

            boolean isMoving = motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE;

            float x = motionEvent.getX(pointerIndex) - viewRectangle.left;
            float y = motionEvent.getY(pointerIndex) - viewRectangle.top;
            int rawX = (int) motionEvent.getX(pointerIndex);
            int rawY = (int) motionEvent.getY(pointerIndex);

            if (viewRectangle.contains(rawX, rawY))
            {
                if (isSticky)
                {
                    if (isStickyPointer(pointerId) && isDifferentTarget(pointerId, view))
                        return;

                    // Here the previous target may be a non-sticky view; it is released before the
                    // sticky one is bound.
                    releaseIfChanged(view, pointerId);

                    if (!pressedSticky)
                    {
                        if (isMoving)
                            return;
                    }

                    bindTarget(view, pointerId, new PointF(x, y));
                    pressedTargets.put(pointerId, (TouchTarget) view);
                }
                else
                {
                    if (!hasPressedTarget(pointerId))
                    {
                        // Whichever view the scan reaches first, the old view is released exactly
                        // once: either here, or through releaseIfSame when the scan finds it
                        // outside the pointer.
                        releaseIfChanged(view, pointerId);
                        bindTarget(view, pointerId, new PointF(x, y));
                    }
                }
            }
            else if (isSticky && pressedSticky)
            {
                bindTarget(view, pointerId, new PointF(x, y));
            }
            else
            {
                // Only the pointer's own current target is released; other views outside the
                // pointer are untouched.
                releaseIfSame(view, pointerId);
            }
        }
    }

    /**
     * With no current target nothing happens, so a null view is never dereferenced.
     */
    private void releaseIfSame(View view, int pointerId)
    {
        TouchTarget currentlyPressed = activeTargets.get(pointerId);
        if (currentlyPressed != null && ((View) currentlyPressed).getId() == view.getId())
        {
            currentlyPressed.onPointerUp(pointerId);
            activeTargets.remove(pointerId);
        }
    }

    /**
     * Ids come from generateViewId in addTarget, so each added target has its own id.
     */
    private boolean isSticky(View view)
    {
        if (view == null) return false;

        for (TouchTarget t : stickyTargets)
        {
            if (view.getId() == ((View) t).getId())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Single-touch release: drops the sticky claim if any, then releases whatever target the
     * pointer was driving. A pointer with no target changes nothing.
     */
    private void releasePointer(int pointerId)
    {
        View currentlyPressed = (View) activeTargets.get(pointerId);

        if (isPressedBy(currentlyPressed, pointerId))
        {
            pressedTargets.remove(pointerId);
        }

        releaseIfSame(currentlyPressed, pointerId);
    }

    private boolean hasPressedTarget(int pointerId)
    {
        return pressedTargets.get(pointerId) != null;
    }

    /**
     * False when either side is missing, so callers may pass a null view.
     */
    private boolean isPressedBy(View view, int pointerId)
    {
        TouchTarget target = pressedTargets.get(pointerId);

        return target != null && view != null && ((View) target).getId() == view.getId();
    }

    private boolean isStickyPointer(int pointerId)
    {
        TouchTarget target = activeTargets.get(pointerId);
        return target != null && isSticky((View) target);
    }

    /**
     * Objects that are not Views are ignored. The id is overwritten with a generated one because
     * targets are compared by id throughout this class.
     */
    public void addTarget(TouchTarget target, boolean sticky)
    {
        if (!(target instanceof View))
            return;

        View view = (View) target;
        view.setId(View.generateViewId());
        addView(view);

        if (sticky)
        {
            stickyTargets.add(target);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        // The superclass result is ignored; returning true keeps the rest of the gesture coming to
        // this layout.
        super.onTouchEvent(motionEvent);

        final int action = motionEvent.getActionMasked();
        // For DOWN, POINTER_DOWN, UP and POINTER_UP, the action index names the pointer that
        // changed.
        int pointerIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(pointerIndex);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (multiTouch)
                {
                    dispatchMultiTouch(motionEvent, pointerId, pointerIndex);
                }
                else
                {
                    dispatchSingleTouch(motionEvent, pointerId, pointerIndex);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // A MOVE event carries every pointer still down, so each is dispatched with its
                // own index.
                for (int size = motionEvent.getPointerCount(), i = 0; i < size; i++)
                {
                    int id = motionEvent.getPointerId(i);

                    if (multiTouch)
                    {
                        dispatchMultiTouch(motionEvent, id, i);
                    }
                    else
                    {
                        dispatchSingleTouch(motionEvent, id, i);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (multiTouch)
                {
                    releaseTarget(pointerId);
                }
                else
                {
                    releasePointer(pointerId);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the gesture of every pointer still down.
                for (int size = motionEvent.getPointerCount(), i = 0; i < size; i++)
                {
                    if (multiTouch)
                    {
                        releaseTarget(motionEvent.getPointerId(i));
                    }
                    else
                    {
                        releasePointer(motionEvent.getPointerId(i));
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Implemented by child views. onPointerMove gets the position relative to the view's bounds
     * and can arrive many times per gesture. onPointerUp tells the view a pointer has released it;
     * toggled views also get it when switched off.
     */
    public interface TouchTarget
    {
        void onPointerMove(PointF point, int pointerId);

        void onPointerUp(int pointerId);
    }
}
