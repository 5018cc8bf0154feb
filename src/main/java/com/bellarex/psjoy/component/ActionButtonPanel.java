/*
 * Turns touches on a square panel into press and release events for up to four face buttons, shown
 * as cross, circle, square and triangle. The buttons are built once, after the first global layout
 * pass, and sized from the panel's width and height for the chosen layout. Each pointer goes
 * through handlePointer or onPointerMove, which pick one of four handlers. When sticky is set, a
 * button is chosen by touch angle; otherwise it is chosen by hit-testing button bounds. When
 * latched is set, each new touch toggles a button; otherwise a button stays pressed only while a
 * pointer holds it. Every change reaches the listener through notifyPress or notifyRelease,
 * carrying the button's view id.
 */
package com.bellarex.psjoy.component;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.enumeration.ActionButtonLayoutType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ActionButtonPanel extends RadialTouchLayout implements MultiTouchLayout.TouchTarget {

    /**
     * Indices into buttons and buttonIcons, in the order layoutButtons adds them; addButton gives
     * each the view id index plus one, so the listener sees cross 1, circle 2, square 3 and
     * triangle 4.
     */
    private static class IDS {

        private static final int CROSS_BUTTON = 0;
        private static final int CIRCLE_BUTTON = 1;
        private static final int SQUARE_BUTTON = 2;
        private static final int TRIANGLE_BUTTON = 3;
    }

    /**
     * sticky selects angle-based choice over hit-testing, latched selects toggling over
     * hold-to-press, multiTouch lets onTouchEvent consume events, and remoteStyle swaps the icon
     * set; the vibrate flags are read only when a listener is set.
     */
    public static class ActionButtonConfig {

        final ActionButtonLayoutType layoutType;
        final boolean sticky;
        final boolean multiTouch;
        final boolean vibrateOnRelease;
        final boolean vibrateOnPress;
        final boolean remoteStyle;
        final boolean latched;

        public ActionButtonConfig(
                ActionButtonLayoutType layoutType,
                boolean sticky,
                boolean multiTouch,
                boolean vibrateOnRelease,
                boolean vibrateOnPress,
                boolean remoteStyle,
                boolean latched
        ) {
            this.layoutType = layoutType;
            this.sticky = sticky;
            this.multiTouch = multiTouch;
            this.vibrateOnRelease = vibrateOnRelease;
            this.vibrateOnPress = vibrateOnPress;
            this.remoteStyle = remoteStyle;
            this.latched = latched;
        }
    }

    public interface ActionButtonListener {
        void onButtonPress(int id);
        void onButtonRelease(int id);
    }

    /**
     * Added in addButton to any index above the triangle's, so index 4 would get id 14, clear of
     * the ids 1 to 4.
     */
    private final int idOffset = 10;
    private final ActionButtonConfig config;
    private ActionButtonListener listener;
    /**
     * Filled once by loadIcons in the constructor, in the same order as IDS.
     */
    private List<Integer> buttonIcons = new ArrayList<>();
    private List<ImageButton> buttons = new ArrayList<>();
    /**
     * Hold mode: maps each pointer id to the button it keeps pressed; bindButton, through
     * isIdFree, keeps a button from being held by two pointers at once.
     */
    private SparseArray<ImageButton> pointerButtons = new SparseArray<>();
    /**
     * Latched mode: buttons currently toggled on; this set outlives the touch that toggled them,
     * so a later touch on the same button turns it off.
     */
    private Set<ImageButton> toggledButtons = new HashSet<>();
    /**
     * Latched mode: maps each pointer to the button it last landed on, so a pointer that stays on
     * or moves within a button does not toggle it again on every move event; removePointer clears
     * the entry when the pointer lifts.
     */
    private SparseArray<ImageButton> activeButtons = new SparseArray<>();

    public ActionButtonPanel(Context context, ActionButtonConfig config) {
        super(context);
        this.config = config;
        // Buttons need the panel's size, so they are created in layoutListener rather than here.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        loadIcons();
    }

    /**
     * Square params, width by width. The four-button layout forms a diamond; two buttons put
     * circle top-right and cross bottom-left; one button is centred. An index a layout does not
     * place gets no rules.
     */
    private RelativeLayout.LayoutParams buildLayoutParams(int index, int width, int margin) {
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, width);
        if (config.layoutType == ActionButtonLayoutType.FOUR_BUTTONS_LAYOUT) {
            switch (index) {
                case IDS.CIRCLE_BUTTON:
                    param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    param.rightMargin = margin;
                    break;
                case IDS.SQUARE_BUTTON:
                    param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    param.leftMargin = margin;
                    break;
                case IDS.TRIANGLE_BUTTON:
                    param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    param.topMargin = margin;
                    break;
                case IDS.CROSS_BUTTON:
                    param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    param.bottomMargin = margin;
                    break;
                default:
                    break;
            }
        } else if (config.layoutType == ActionButtonLayoutType.TWO_BUTTONS_LAYOUT) {
            switch (index) {
                case IDS.CIRCLE_BUTTON:
                    param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    param.rightMargin = margin;
                    param.topMargin = margin;
                    break;
                case IDS.CROSS_BUTTON:
                    param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    param.leftMargin = margin;
                    param.bottomMargin = margin;
                    break;
                default:
                    break;
            }
        } else {
            param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }
        return param;
    }

    /**
     * The view is not clickable, so its pressed state comes only from this panel's touch logic; it
     * is appended to buttons, so list position matches index only because layoutButtons adds
     * indices in order from 0.
     */
    private void addButton(int index, float width, float margin, int icon) {
        RelativeLayout.LayoutParams params = buildLayoutParams(index, (int) width, (int) margin);
        ImageButton button = new ImageButton(this.getContext());
        button.setId(index <= IDS.TRIANGLE_BUTTON ? index + 1 : index + idOffset);
        button.setClickable(false);
        button.setBackgroundResource(icon);
        button.setLayoutParams(params);
        this.addView(button);
        buttons.add(button);
    }

    /**
     * Flips the toggled state only when no pointer has this button in activeButtons, and records
     * the pointer either way, so holding or sliding over a button toggles it once per touch.
     * Example: pointer 0 lands on circle, which turns on; its later move events still hit circle
     * but isActive is now true, so nothing changes until the pointer lifts and a new touch turns
     * it off.
     */
    private void toggleButton(int index, int pointerId) {
        ImageButton button = buttonAt(index);
        if (button != null) {
            if (!isActive(button)) {
                if (toggledButtons.contains(button)) {
                    toggledButtons.remove(button);
                    button.setPressed(false);
                    notifyRelease(button.getId());
                } else {
                    toggledButtons.add(button);
                    button.setPressed(true);
                    notifyPress(button.getId());
                }
            }
            activeButtons.put(pointerId, button);
        }
    }

    /**
     * The inherited offset is updated from this pointer's position first, since every handler
     * reads offsetX and offsetY.
     */
    private void handlePointer(MotionEvent event, int pointerId, int pointerIndex) {
        setOffsetFromEvent(event, pointerIndex);
        if (config.sticky) {
            if (config.latched) {
                handleDirectionalTouch(pointerId);
            } else {
                handleHoldDirectional(pointerId);
            }
        } else {
            if (config.latched) {
                handleHitTest(pointerId);
            } else {
                handleHoldHit(pointerId);
            }
        }
    }

    /**
     * Linear scan of activeButtons values; true if any pointer currently rests on the candidate.
     */
    private boolean isActive(ImageButton candidate) {
        boolean active = false;
        for (int i = 0; i < activeButtons.size(); i ++) {
            ImageButton button = activeButtons.valueAt(i);
            if (Objects.equals(button, candidate)) {
                active = true;
                break;
            }
        }
        return active;
    }

    /**
     * True when no other pointer holds a button with the same view id; the pointer's own entry is
     * skipped, so a pointer never blocks itself.
     */
    private boolean isIdFree(ImageButton button, int pointerId) {
        for (int i = 0; i < pointerButtons.size(); i ++) {
            int key = pointerButtons.keyAt(i);
            if (key != pointerId && pointerButtons.get(key).getId() == button.getId()) {
                return false;
            }
        }
        return true;
    }

    private int iconFor(int index) {
        return index <= buttonIcons.size() ?
                buttonIcons.get(index) :
                R.drawable.action_button_cross;
    }

    /**
     * Removes itself on the first global layout so layoutButtons runs only once; without the
     * removal each later layout pass would add another set of buttons.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            layoutButtons();
        }
    };

    /**
     * remoteStyle picks the alternative drawables; both lists keep the IDS order cross, circle,
     * square, triangle.
     */
    private void loadIcons() {
        if (config.remoteStyle) {
            buttonIcons.addAll(Arrays.asList(
                    R.drawable.action_button_remote_cross,
                    R.drawable.action_button_remote_circle,
                    R.drawable.action_button_remote_square,
                    R.drawable.action_button_remote_triangle));
        } else {
            buttonIcons.addAll(Arrays.asList(
                    R.drawable.action_button_cross,
                    R.drawable.action_button_circle,
                    R.drawable.action_button_square,
                    R.drawable.action_button_triangle));
        }
    }

    /**
     * Hold-mode press with three cases: a pointer holding nothing takes the button if no other
     * pointer has it; a pointer already holding this button changes nothing; a pointer holding
     * another button releases it first, but only if the new one is free. A button held by another
     * pointer is never taken.
     */
    private void bindButton(int buttonIndex, int pointerId) {
        ImageButton button = buttonAt(buttonIndex);
        ImageButton current = pointerButtons.get(pointerId);
        if (button != null) {
            if (current == null) {
                if (!isIdFree(button, pointerId)) {
                    return;
                }
            } else {
                if (button.getId() == current.getId()) {
                    return;
                }
                if (isIdFree(button, pointerId)) {
                    releaseBinding(pointerId);
                } else {
                    return;
                }
            }
            pointerButtons.put(pointerId, button);
            button.setPressed(true);
            notifyPress(button.getId());
        }
    }

    /**
     * sideSum is computed before the local width is declared, so it uses the inherited panel width
     * plus height, and the integer halving happens before dividing by 100. Example: 400 by 300
     * gives sideSum 700, half 350, unit 3.5, so four buttons of 105 px with 7 px margins; two
     * buttons would be 133 px with 31.5 px margins, cast down to 31 in addButton.
     */
    private void layoutButtons() {
        int sideSum = width + height;
        float unit = (sideSum / 2) / 100f;
        float width = 30 * unit;
        float margin = 3 * unit;
        // These defaults hold for any layout type not named below; the four-button type keeps the
        // 30-unit width but narrows the margin to 2 units.
        int numButtons = 4;
        if (config.layoutType == ActionButtonLayoutType.TWO_BUTTONS_LAYOUT) {
            numButtons = 2;
            width = 38 * unit;
            margin = 9 * unit;
        } else if (config.layoutType == ActionButtonLayoutType.ONE_BUTTON_LAYOUT) {
            width = 48 * unit;
            margin = 0 * unit;
            numButtons = 1;
        } else if (config.layoutType == ActionButtonLayoutType.FOUR_BUTTONS_LAYOUT) {
            margin = 2 * unit;
        }
        for (int i = 0; i < numButtons; i ++) {
            addButton(i, width, margin, iconFor(i));
        }
    }

    /**
     * The listener call and the optional vibration share one try block, so a throw from either is
     * swallowed and touch handling goes on; without a listener there is no vibration either.
     */
    private void notifyPress(int id) {
        try {
            if (listener != null) {
                listener.onButtonPress(id);
                if (config.vibrateOnPress) {
                    vibrator.vibrate(vibrationMillis);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counterpart of notifyPress for releases, vibrating only when vibrateOnRelease is set.
     */
    private void notifyRelease(int id) {
        try {
            if (listener != null) {
                listener.onButtonRelease(id);
                if (config.vibrateOnRelease) {
                    vibrator.vibrate(vibrationMillis);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends a latched touch: the pointer stops marking its button active, so the next touch on it
     * can toggle again, while the toggled state itself stays.
     */
    private void removePointer(int pointerId) {
        activeButtons.remove(pointerId);
    }

    // Button selected with sticky + latched
    private void handleDirectionalTouch(int pointerId) {
        // Dispatches on how many buttons were built, not on config.layoutType.
        if (buttons.size() == 4) {
            // Offsets within deadZone on both axes count as the centre and select no button.
            if (offsetX < -deadZone ||
                offsetX  > deadZone ||
                offsetY < -deadZone ||
                offsetY > deadZone) {

                // Above 45 up to 135 selects cross, above 225 up to 315 triangle, above 135 up to
                // 225 square, and anything else, including 0 to 45 and above 315, circle. Example:
                // 100 gives cross, 330 gives circle.
                int degree = (int) getTouchDegree();
                if (degree > 45 && degree <= 135) {
                    toggleButton(IDS.CROSS_BUTTON, pointerId);
                } else if (degree > 225 && degree <= 315) {
                    toggleButton(IDS.TRIANGLE_BUTTON, pointerId);
                } else if (degree > 135 && degree <= 225) {
                    toggleButton(IDS.SQUARE_BUTTON, pointerId);
                } else {
                    toggleButton(IDS.CIRCLE_BUTTON, pointerId);
                }
            } else {
                // Back in the centre, the pointer no longer rests on a button, so moving out again
                // toggles the chosen button once more.
                activeButtons.remove(pointerId);
            }
        } else if (buttons.size() == 2) {
            // This layout has no dead zone: only an offset of exactly zero on either axis counts
            // as the centre.
            if (offsetX == 0 || offsetY == 0) {
                activeButtons.remove(pointerId);
            } else {
                int degree = (int) getTouchDegree();
                // Above 45 up to 225 selects cross; every other angle selects circle.
                if (degree > 45 && degree <= 225) {
                    toggleButton(IDS.CROSS_BUTTON, pointerId);
                } else {
                    toggleButton(IDS.CIRCLE_BUTTON, pointerId);
                }
            }
        } else {
            // With one button, any touch toggles it.
            toggleButton(IDS.CROSS_BUTTON, pointerId);
        }
    }

    /**
     * Each button's bounds are widened by 10 px left and right. The offset plus the centre gives a
     * point in this panel's coordinates, the same space as the child bounds. Every rectangle
     * containing the point is toggled, and a miss clears the pointer's active button.
     */
    private void handleHitTest(int pointerId) {
        boolean hit = false;
        for (int i = 0; i < buttons.size(); i++) {
            int left = buttons.get(i).getLeft();
            int top = buttons.get(i).getTop();
            int right = buttons.get(i).getRight();
            int bottom = buttons.get(i).getBottom();

            Rect rect = new Rect(left - 10, top, right + 10, bottom);
            if (rect.contains(((int) offsetX) + centerX, ((int) offsetY) + centerY)) {
                toggleButton(i, pointerId);
                hit = true;
            }
        }
        if (!hit) {
            activeButtons.remove(pointerId);
        }
    }

    /**
     * Same widened rectangles as handleHitTest, but a hit binds the button and a miss releases
     * whatever the pointer held.
     */
    private void handleHoldHit(int pointerId) {
        // Simply assign a button while pressed

        boolean hit = false;
        for (int i = 0; i < buttons.size(); i++) {
            int left = buttons.get(i).getLeft();
            int top = buttons.get(i).getTop();
            int right = buttons.get(i).getRight();
            int bottom = buttons.get(i).getBottom();

            Rect rect = new Rect(left - 10, top, right + 10, bottom);
            if (rect.contains(((int) offsetX) + centerX, ((int) offsetY) + centerY)) {
                bindButton(i, pointerId);
                hit = true;
            }
        }
        if (!hit) {
            releaseBinding(pointerId);
        }
    }

    /**
     * Same angle ranges and centre rules as handleDirectionalTouch, but binding instead of
     * toggling, and returning to the centre releases the held button.
     */
    private void handleHoldDirectional(int pointerId) {
        if (buttons.size() == 4) {

            if (offsetX < -deadZone ||
                offsetX > deadZone ||
                offsetY < -deadZone ||
                offsetY > deadZone) {

                int degree = (int) getTouchDegree();
                if (degree > 45 && degree <= 135) {
                    bindButton(IDS.CROSS_BUTTON, pointerId);
                } else if (degree > 225 && degree <= 315) {
                    bindButton(IDS.TRIANGLE_BUTTON, pointerId);
                } else if (degree > 135 && degree <= 225) {
                    bindButton(IDS.SQUARE_BUTTON, pointerId);
                } else {
                    bindButton(IDS.CIRCLE_BUTTON, pointerId);
                }
            } else {
                releaseBinding(pointerId);
            }
        } else if (buttons.size() == 2) {
            if (offsetX == 0 || offsetY == 0) {
                releaseBinding(pointerId);
            } else {
                int degree = (int) getTouchDegree();
                if (degree > 45 && degree <= 225) {
                    bindButton(IDS.CROSS_BUTTON, pointerId);
                } else {
                    bindButton(IDS.CIRCLE_BUTTON, pointerId);
                }
            }
        } else {
            bindButton(IDS.CROSS_BUTTON, pointerId);
        }
    }

    /**
     * A pointer holding nothing is ignored, so a second call for the same pointer does nothing.
     */
    private void releaseBinding(int pointerId) {
        ImageButton button = pointerButtons.get(pointerId);
        if (button != null) {
            button.setPressed(false);
            notifyRelease(button.getId());
            pointerButtons.remove(pointerId);
        }
    }

    private ImageButton buttonAt(int index) {
        ImageButton button = null;
        if (index <= buttons.size()) {
            button = buttons.get(index);
        }
        return button;
    }

    /**
     * TouchTarget entry point: in latched mode it only forgets the pointer, keeping toggled
     * buttons on, while in hold mode it releases the pointer's button.
     */
    @Override
    public void onPointerUp(int pointerId) {
        if (config.latched) {
            removePointer(pointerId);
        } else {
            releaseBinding(pointerId);
        }
    }

    /**
     * TouchTarget move entry point; it takes the position through setOffset instead of from a
     * MotionEvent, then dispatches the same way handlePointer does.
     */
    @Override
    public void onPointerMove(PointF pointerPosition, int pointerId) {
        setOffset(pointerPosition.x, pointerPosition.y);
        if (config.sticky) {
            if (config.latched) {
                handleDirectionalTouch(pointerId);
            } else {
                handleHoldDirectional(pointerId);
            }
        } else {
            if (config.latched) {
                handleHitTest(pointerId);
            } else {
                handleHoldHit(pointerId);
            }
        }
    }

    /**
     * Only the first non-null listener is kept; later calls are ignored.
     */
    public void setListener(ActionButtonListener listener) {
        if (this.listener == null) {
            this.listener = listener;
        }
    }

    /**
     * Handles events itself only when multiTouch is set; otherwise it returns false and does not
     * consume the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (config.multiTouch) {
            super.onTouchEvent(event);

            int action = event.getActionMasked();
            // For down and up actions, the action index names the pointer that changed; the move
            // case below reads every pointer instead.
            int index = event.getActionIndex();
            int id = event.getPointerId(index);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    handlePointer(event, id, index);
                    break;
                // A lifting pointer ends its touch the same way as onPointerUp.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    if (config.latched) {
                        removePointer(id);
                    } else {
                        releaseBinding(id);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // A cancel ends the gesture of every pointer still down.
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        if (config.latched) {
                            removePointer(event.getPointerId(i));
                        } else {
                            releaseBinding(event.getPointerId(i));
                        }
                    }
                    break;
                }
                // A move event carries positions for all pointers, so each one is dispatched again
                // with its own index.
                case MotionEvent.ACTION_MOVE: {
                    int size = event.getPointerCount();
                    for (int i = 0; i < size; i++) {
                        id = event.getPointerId(i);
                        handlePointer(event, id, i);
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        }
        return false;
    }
}
