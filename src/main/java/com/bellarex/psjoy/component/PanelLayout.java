/*
 * Builds a sliding panel docked to one edge, made of a content strip filled by a subclass and a
 * narrow strip holding a toggle button. The constructor reads attributes, sets orientation and
 * gravity, creates both strips and lets setupContent fill the content before both are added. After
 * the first layout pass, a one-shot listener builds slide animations sized to the measured content
 * and hides the content if the panel starts closed. Each toggle tap then slides the whole layout
 * by the content size. Taps are ignored while an animation runs.
 */
package com.bellarex.psjoy.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bellarex.psjoy.enumeration.PanelPosition;
import com.bellarex.psjoy.util.AppUtils;

public abstract class PanelLayout extends LinearLayout {

    /**
     * Custom attributes are read from this namespace by name rather than through declared
     * styleables.
     */
    private final String namespace = "http://schemas.android.com/apk/res-auto";

    protected RelativeLayout toggleLayout;
    protected RelativeLayout contentLayout;

    private int panelBackgroundResource;
    private int panelButtonResource;

    protected PanelPosition position;
    /**
     * Flipped as soon as an open or close animation starts, not when it ends.
     */
    protected boolean panelOpen;

    private int animationDuration;
    /**
     * Content thickness in dp, converted to pixels when the content layout params are built.
     */
    protected int panelSize;

    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Set while a show or hide animation runs; open and close do nothing while it is true.
     */
    private boolean animating = false;

    public PanelLayout(Context context) {
        super(context);
        init(null);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public PanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public PanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Runs after the first layout, when the content has a measured size. It removes itself first
     * so later layouts do not rebuild the animations. A panel declared closed is hidden here
     * without animating.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            createAnimations();
            bringToFrontIfOpen();
            contentLayout.setVisibility(panelOpen ? VISIBLE : GONE);
        }
    };

    /**
     * Position must be read before orientation and layout params are chosen, and the strips must
     * exist before setupContent runs. Since this runs from the constructor, subclass field
     * initializers have not run yet when setupContent is called.
     */
    private void init(AttributeSet attrs) {
        readAttributes(attrs);

        applyOrientation();

        createPanels();
        createToggleButton();

        setupContent();

        setClickable(false);

        // add children in order, so the toggle sits on the inner side of the content
        if (position == PanelPosition.RIGHT || position == PanelPosition.BOTTOM) {
            addView(toggleLayout);
            addView(contentLayout);
        } else {
            addView(contentLayout);
            addView(toggleLayout);
        }
    }

    /**
     * At call time, position, panelOpen and panelSize hold their final values, and contentLayout
     * is not yet attached to this layout.
     */
    protected abstract void setupContent();

    /**
     * Show sets VISIBLE at its start so the content is seen sliding in. Hide sets GONE only at its
     * end so the content stays visible while sliding out. The animating flag brackets both.
     */
    private void addAnimationListener(Animation animation, final int visibility, final boolean setVisibilityOnEnd) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                if (!setVisibilityOnEnd) {
                    contentLayout.setVisibility(visibility);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (setVisibilityOnEnd) {
                    contentLayout.setVisibility(visibility);
                }
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private RelativeLayout createLayout() {
        return new RelativeLayout(getContext());
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            try {
                // getAttributeValue gives null when the attribute is absent, so parseInt throws.
                // An index outside PanelPosition.values() throws as well. Both cases land in the
                // catch.
                int position = Integer.parseInt(attrs.getAttributeValue(namespace, "panelPosition"));
                this.position = PanelPosition.values()[position];
            } catch (Exception e) {
                // no position or wrong one provided -> set LEFT as default
                this.position = PanelPosition.LEFT;
            }

            // Defaults when an attribute is missing: open, 150 dp, no background or button image,
            // 500 ms.
            panelOpen = attrs.getAttributeBooleanValue(namespace, "isPanelOpen", true);
            panelSize = attrs.getAttributeIntValue(namespace, "panelSize", 150);
            panelBackgroundResource = attrs.getAttributeResourceValue(namespace, "panelBackgroundResource", 0);
            panelButtonResource = attrs.getAttributeResourceValue(namespace, "panelButtonResource", 0);
            animationDuration = attrs.getAttributeIntValue(namespace, "animationDuration", 500);
        } else {
            // Same defaults for panels created in code without an attribute set.
            position = PanelPosition.LEFT;
            panelOpen = true;
            panelSize = 150;
            animationDuration = 500;
            panelBackgroundResource = 0;
            panelButtonResource = 0;
        }
    }

    /**
     * Raises the layout above its siblings before sliding, so it draws over them during the
     * animation.
     */
    private void open() {
        if (!animating) {
            bringToFront();
            setAnimation(showAnimation);
            startAnimation(showAnimation);
            panelOpen = true;
        }
    }

    private void close() {
        if (!animating) {
            bringToFront();
            setAnimation(hideAnimation);
            startAnimation(hideAnimation);
            panelOpen = false;
        }
    }

    @SuppressLint("RtlHardcoded")
    private void applyOrientation() {
        int gravity;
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

    /**
     * The toggle strip wraps its button across the panel axis. The content strip has the fixed
     * panel size along that axis and fills the other direction.
     */
    private void createPanels() {
        toggleLayout = createLayout();
        contentLayout = createLayout();

        toggleLayout.setLayoutParams(getPanelLayoutParams());
        contentLayout.setLayoutParams(getContainerLayoutParams());

        // A resource of 0 clears the background.
        contentLayout.setBackgroundResource(panelBackgroundResource);
    }

    private void createToggleButton() {
        ImageButton toggleButton = new ImageButton(getContext());
        toggleButton.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Margins are raw pixels, 15 on each side, not dp.
        rl.setMargins(15, 15, 15, 15);
        toggleButton.setLayoutParams(rl);
        // A transparent background leaves only the image visible.
        toggleButton.setBackgroundColor(Color.TRANSPARENT);
        toggleButton.setImageResource(panelButtonResource);

        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelOpen) {
                    close();
                } else {
                    open();
                }
            }
        });

        toggleLayout.addView(toggleButton);
    }

    private ViewGroup.LayoutParams getContainerLayoutParams() {
        if (position == PanelPosition.LEFT || position == PanelPosition.RIGHT) {
            return new ViewGroup.LayoutParams(AppUtils.dpToPx(getContext(), panelSize), ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(getContext(), panelSize));
        }
    }

    private ViewGroup.LayoutParams getPanelLayoutParams() {
        if (position == PanelPosition.LEFT || position == PanelPosition.RIGHT) {
            return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds absolute pixel translations of the whole layout, by the content size toward its edge.
     * For LEFT with 300 px wide content, hide moves x from 0 to -300 and show from -300 back to 0.
     * Because the toggle strip sits on the inner side of the content, it ends up at the edge once
     * the content is GONE.
     */
    private void createAnimations() {

        float widthSize = contentLayout.getWidth();
        float heightSize = contentLayout.getHeight();

        switch (position) {
            case LEFT:
                hideAnimation = new TranslateAnimation(0, -widthSize, 0, 0);
                showAnimation = new TranslateAnimation(-widthSize, 0, 0, 0);
                break;
            case RIGHT:
                hideAnimation = new TranslateAnimation(0, widthSize, 0, 0);
                showAnimation = new TranslateAnimation(widthSize, 0, 0, 0);
                break;
            case TOP:
                hideAnimation = new TranslateAnimation(0, 0, 0, -heightSize);
                showAnimation = new TranslateAnimation(0, 0, -heightSize, 0);
                break;
            case BOTTOM:
                hideAnimation = new TranslateAnimation(0, 0, 0, heightSize);
                showAnimation = new TranslateAnimation(0, 0, heightSize, 0);
                break;
            default:
                break;
        }

        hideAnimation.setDuration(animationDuration);
        showAnimation.setDuration(animationDuration);
        // AccelerateInterpolator starts slow and speeds up toward the end of each slide.
        hideAnimation.setInterpolator(new AccelerateInterpolator());
        showAnimation.setInterpolator(new AccelerateInterpolator());

        addAnimationListener(hideAnimation, View.GONE, true);
        addAnimationListener(showAnimation, View.VISIBLE, false);
    }

    /**
     * Lets an initially open panel draw above its siblings from the first layout.
     */
    private void bringToFrontIfOpen() {
        if (panelOpen) {
            bringToFront();
        }
    }
}
