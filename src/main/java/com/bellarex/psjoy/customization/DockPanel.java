/*
 * A LinearLayout that docks to one screen edge and holds a toggle button and a list of component
 * counters that slides in and out. init reads XML attributes, or uses defaults, sets orientation
 * and gravity for the edge, then builds the button and list containers and adds them with the list
 * on the outer side. On each global layout pass the animations are rebuilt from the list
 * container's current size, and the panel is kept on top while open. The button toggles the panel
 * with a translate animation, and the animating flag blocks any other open or close until that
 * animation ends.
 */
package com.bellarex.psjoy.customization;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.enumeration.GamepadComponentType;
import com.bellarex.psjoy.enumeration.PanelPosition;
import com.bellarex.psjoy.util.AppUtils;
import com.bellarex.psjoy.state.ComponentCounter;

import java.util.ArrayList;
import java.util.List;

public class DockPanel extends LinearLayout {

    /**
     * Namespace for the custom attributes componentPosition, isPanelOpen, panelSize,
     * panelButtonResource and animationDuration.
     */
    private final String namespace = "http://schemas.android.com/apk/res-auto";
    private FrameLayout buttonContainer;
    private FrameLayout listContainer;
    /**
     * Edge the panel docks to; readAttributes always sets it, with LEFT when it is unset or
     * invalid.
     */
    private PanelPosition position;
    /**
     * Set as soon as an open or close starts, not when its animation ends, so the toggle button
     * reads the target state.
     */
    private boolean open;
    /**
     * Width of the list for LEFT/RIGHT or its height for TOP/BOTTOM, passed through
     * AppUtils.dpToPx; the default is 150.
     */
    private int panelSize;
    private int buttonResource;
    private ComponentAdapter<ComponentCounter> itemAdapter;
    private int animationDuration;
    /**
     * Null until the first layout pass runs createAnimations, then replaced on every pass.
     */
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * True from an animation's start to its end; while it is set, openPanel, closePanel,
     * showListPanel and hideListPanel do nothing.
     */
    private boolean animating = false;
    private List<DockPanelListener> listeners = new ArrayList<>();
    /**
     * Runs after each layout of the tree, so the slide distances follow the list container's
     * latest size.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            createAnimations();
            keepOnTopIfOpen();
        }
    };
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ComponentCounter item = itemAdapter.getItem(position);

            // Decrements only when the row exists, its count is above zero and at least one
            // listener is registered; with no listeners a long press changes nothing. On an
            // action-button row, every action-button row drops by one.
            if (item != null && item.getCount() > 0 && listeners.size() > 0) {
                decrementComponent(item);
                notifyListeners(item);
            }

            // Returning false leaves the long click unconsumed.
            return false;
        }
    };


    public DockPanel(Context context) {
        super(context);
        init(null);

        // Registered after init, which builds the containers that createAnimations reads.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public DockPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);

        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public DockPanel(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);

        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void init(AttributeSet attrs) {
        readAttributes(attrs);
        applyOrientation();
        createContainers();
        createToggleButton();
        createListView();
        addViewsWithOrder();

        // A panel that starts closed has its list GONE; the button stays visible either way.
        listContainer.setVisibility(open ? VISIBLE : GONE);
    }

    private void addViewsWithOrder() {
        // The list goes on the outer side: after the button for RIGHT/BOTTOM and before it for
        // LEFT/TOP, so the button sits on the inner side of the list.
        if (position == PanelPosition.RIGHT || position == PanelPosition.BOTTOM) {
            addView(buttonContainer);
            addView(listContainer);
        } else {
            addView(listContainer);
            addView(buttonContainer);
        }
    }

    /**
     * With hideOnEnd false (show), the visibility is applied at the start so the list can be seen
     * sliding in. With it true (hide), the visibility is applied at the end so the list stays
     * visible while sliding out.
     */
    private void bindAnimationListener(Animation animation, final int visibility, final boolean hideOnEnd) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;

                if (!hideOnEnd)
                    listContainer.setVisibility(visibility);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hideOnEnd)
                    listContainer.setVisibility(visibility);

                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            try {
                // The attribute holds an index into PanelPosition.values(). A missing value makes
                // parseInt throw, and so does an index out of range when the array is read; either
                // way the catch falls back to LEFT.
                int position = Integer.parseInt(attrs.getAttributeValue(namespace, "componentPosition"));
                this.position = PanelPosition.values()[position];
            } catch (Exception e) {
                this.position = PanelPosition.LEFT;
            }
            this.open = attrs.getAttributeBooleanValue(namespace, "isPanelOpen", true);
            this.panelSize = attrs.getAttributeIntValue(namespace, "panelSize", 150);
            this.buttonResource = attrs.getAttributeResourceValue(namespace, "panelButtonResource", 0);
            this.animationDuration = attrs.getAttributeIntValue(namespace, "animationDuration", 500);
        } else {
            this.position = PanelPosition.LEFT;
            this.open = true;
            this.panelSize = 150;
            this.buttonResource = 0;
            this.animationDuration = 500;
        }
    }

    private void notifyListeners(ComponentCounter counter) {
        // Listeners are called in the order they were added; addListener doesn't check for
        // duplicates, so a listener added twice is called twice.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onComponentChanged(counter);
        }
    }

    /**
     * The three action-button types form one group that incrementComponent and decrementComponent
     * change together.
     */
    private boolean isActionButtons(ComponentCounter counter) {
        GamepadComponentType componentType = counter.getComponentType();
        return componentType == GamepadComponentType.ACTION_BUTTONS_ONE ||
                componentType == GamepadComponentType.ACTION_BUTTONS_TWO ||
                componentType == GamepadComponentType.ACTION_BUTTONS_FOUR;
    }

    private FrameLayout createContainer() {
        return new FrameLayout(getContext());
    }

    private void openPanel() {
        if (!animating) {
            // bringToFront runs first so the sliding panel draws above its siblings. The animation
            // runs on the whole DockPanel, toggle button included.
            bringToFront();
            setAnimation(showAnimation);
            startAnimation(showAnimation);
            open = true;
        }
    }

    private ViewGroup.LayoutParams getContainerLayoutParams() {
        // Side panels fill the height and top or bottom panels fill the width; the other dimension
        // wraps the content.
        if (position == PanelPosition.LEFT || position == PanelPosition.RIGHT)
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        else
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private ViewGroup.LayoutParams getListViewLayoutParams() {
        if (position == PanelPosition.LEFT || position == PanelPosition.RIGHT)
            return new FrameLayout.LayoutParams(AppUtils.dpToPx(getContext(), panelSize), ViewGroup.LayoutParams.MATCH_PARENT);
        else
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(getContext(), panelSize));
    }

    private void closePanel() {
        if (!animating) {
            bringToFront();
            setAnimation(hideAnimation);
            startAnimation(hideAnimation);
            open = false;
        }
    }

    @SuppressLint("RtlHardcoded")
    private void applyOrientation() {
        int gravity;

        // LEFT/RIGHT stack the children horizontally and TOP/BOTTOM stack them vertically, and
        // gravity pins them to that edge. Any other value returns before setGravity.
        switch (position) {
            case LEFT:
                setOrientation(HORIZONTAL);
                gravity = Gravity.LEFT;
                break;
            case TOP:
                setOrientation(VERTICAL);
                gravity = Gravity.TOP;
                break;
            case RIGHT:
                setOrientation(HORIZONTAL);
                gravity = Gravity.RIGHT;
                break;
            case BOTTOM:
                setOrientation(VERTICAL);
                gravity = Gravity.BOTTOM;
                break;
            default:
                return;
        }

        setGravity(gravity);
    }

    private void createContainers() {
        buttonContainer = createContainer();
        listContainer = createContainer();

        buttonContainer.setLayoutParams(getContainerLayoutParams());
        listContainer.setLayoutParams(getContainerLayoutParams());
        listContainer.setBackgroundResource(R.drawable.dock_panel_background_left);
    }

    private void createToggleButton() {
        ImageButton button = new ImageButton(getContext());
        button.setPadding(0, 0, 0, 0);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // These margins are in pixels.
        layoutParams.setMargins(15, 15, 15, 15);
        button.setLayoutParams(layoutParams);

        button.setBackgroundColor(Color.TRANSPARENT);
        // buttonResource is 0 when the attribute is missing or no attributes were given.
        button.setImageResource(buttonResource);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during an animation reach openPanel or closePanel, but the animating guard
                // ignores them.
                if (open)
                    closePanel();
                else
                    openPanel();
            }
        });

        buttonContainer.addView(button);
    }

    private void createListView() {
        ListView listView = new ListView(getContext());
        listView.setLayoutParams(getListViewLayoutParams());

        List<ComponentCounter> items = new ArrayList<>();

        // The adapter starts empty and is filled once by addComponents.
        itemAdapter = new ComponentAdapter<>(getContext(), R.layout.dock_panel_list_item, items);

        listView.setAdapter(itemAdapter);

        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.colorAccent)));
        listView.setDividerHeight(3);
        listView.setOnItemLongClickListener(itemLongClickListener);

        listContainer.addView(listView);
    }

    private void createAnimations() {
        // Each distance is the list container's current width or height. Example: LEFT with a 300
        // px wide list, hide moves x from 0 to -300 and show moves it from -300 to 0.
        switch (position) {
            case RIGHT:
                hideAnimation = new TranslateAnimation(0, listContainer.getWidth(), 0, 0);
                showAnimation = new TranslateAnimation(listContainer.getWidth(), 0, 0, 0);
                break;
            case BOTTOM:
                hideAnimation = new TranslateAnimation(0, 0, 0, listContainer.getHeight());
                showAnimation = new TranslateAnimation(0, 0, listContainer.getHeight(), 0);
                break;
            case LEFT:
                hideAnimation = new TranslateAnimation(0, -listContainer.getWidth(), 0, 0);
                showAnimation = new TranslateAnimation(-listContainer.getWidth(), 0, 0, 0);
                break;
            case TOP:
                hideAnimation = new TranslateAnimation(0, 0, 0, -listContainer.getHeight());
                showAnimation = new TranslateAnimation(0, 0, -listContainer.getHeight(), 0);
                break;
        }

        hideAnimation.setDuration(animationDuration);
        showAnimation.setDuration(animationDuration);

        // Both animations share the configured duration and an accelerating curve that starts slow
        // and speeds up.
        hideAnimation.setInterpolator(new AccelerateInterpolator());
        showAnimation.setInterpolator(new AccelerateInterpolator());

        // Listeners are bound to the new objects on every rebuild. Hide sets GONE at its end and
        // show sets VISIBLE at its start.
        bindAnimationListener(hideAnimation, GONE, true);
        bindAnimationListener(showAnimation, VISIBLE, false);
    }

    private void keepOnTopIfOpen() {
        // bringToFront asks for another layout pass, so it is only called while a sibling is above;
        // called on every pass it would lay the screen out again without end.
        ViewGroup parent = (ViewGroup) getParent();
        // The parent's last child is drawn last, so it appears on top.
        if (open && parent.getChildAt(parent.getChildCount() - 1) != this)
            bringToFront();
    }

    public ComponentCounter findComponent(GamepadComponentType componentType) {
        // Linear search that returns the first counter of the given type, or null when none
        // matches.
        for (ComponentCounter componentCounter : itemAdapter.getItems()) {
            if (componentCounter.getComponentType() == componentType)
                return componentCounter;
        }
        return null;
    }

    public void resetComponents() {
        for (ComponentCounter componentCounter : itemAdapter.getItems())
            componentCounter.reset();

        // Called after the counts change so the list rows redraw with the new values.
        itemAdapter.notifyDataSetChanged();
    }

    public void addListener(DockPanelListener listener) {
        listeners.add(listener);
    }

    public void incrementComponent(ComponentCounter counter) {
        // Example: incrementing ACTION_BUTTONS_TWO adds one to every action-button row in the
        // adapter, and the passed counter changes only if it is one of them. Other types change
        // only the given counter.
        if (isActionButtons(counter)) {
            for (ComponentCounter c : itemAdapter.getItems()) {
                if (isActionButtons(c))
                    c.increment();
            }
        } else {
            counter.increment();
        }

        itemAdapter.notifyDataSetChanged();
    }

    public void addComponents(List<ComponentCounter> underlyingComponents) {
        // Only fills an empty adapter; later calls leave the list as it is, so repeated calls add
        // no duplicates.
        if (itemAdapter.isEmpty()) {
            for (ComponentCounter counter : underlyingComponents) {
                itemAdapter.add(counter);
            }
        }
    }

    public void hideListPanel() {
        // Hides the list at once with no animation; does nothing while an animation runs.
        if (!animating) {
            listContainer.setVisibility(GONE);
            open = false;
        }
    }

    public void decrementComponent(ComponentCounter counter) {
        if (isActionButtons(counter)) {
            for (ComponentCounter c : itemAdapter.getItems()) {
                if (isActionButtons(c))
                    c.decrement();
            }
        } else {
            counter.decrement();
        }

        itemAdapter.notifyDataSetChanged();
    }

    public void showListPanel() {
        // Shows the list at once with no animation and no bringToFront; does nothing while an
        // animation runs.
        if (!animating) {
            listContainer.setVisibility(VISIBLE);
            open = true;
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        // Brought to the front before becoming visible so it reappears above its siblings.
        bringToFront();
        setVisibility(VISIBLE);
    }

    public interface DockPanelListener {
        void onComponentChanged(ComponentCounter counter);
    }
}
