/*
 * Builds a round button as a vertical layout: the top 65% holds a centred image and the bottom 35%
 * holds a text label. Resource ids, label text and a fallback height come from XML attributes, or
 * from fixed defaults when the button is built in code. After a layout pass, a one-shot
 * global-layout listener makes the view square and reapplies the image and label sizes. The
 * listener is registered again on orientation changes. Touch down swaps the background, image and
 * label colour to their pressed variants, and touch up or cancel restores them.
 */
package com.bellarex.psjoy.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.util.AppUtils;

public class CircleButton extends LinearLayout {

    private TextView labelView;
    private ImageView innerImage;

    private int backgroundResId;
    private int pressedBackgroundResId;
    private int innerButtonResId;
    private int pressedInnerButtonResId;
    private int labelColorResId;
    private int pressedLabelColorResId;
    private String labelText;
    private int heightDp;

    /**
     * Runs once per registration. It removes itself first, because setLayoutParams triggers
     * another layout pass and would otherwise call it again without end.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Make the button square, using the smaller side of the available size
            Size availableSize = getAvailableSize();
            // For example, an available size of 1080 x 450 gives size 450, so both width and
            // height become 450.
            int size = Math.min(availableSize.getWidth(), availableSize.getHeight());
            // Before the parent has been laid out its width can be 0, so a zero size is skipped
            // instead of shrinking the button to nothing.
            if (size > 0) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = size;
                layoutParams.height = size;
                CircleButton.this.setLayoutParams(layoutParams);
            }

            // Both sizes are read from dimension resources, so they are reapplied here whenever
            // the listener runs again after a configuration change.
            updateInnerImageSize();
            updateLabelTextSize();
        }
    };

    public CircleButton(Context context) {
        super(context);
        init(null);

        // Each constructor registers the listener, so the square sizing runs after the view's
        // first layout.
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);

        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);

        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    private void init(AttributeSet attrs) {
        // The order matters: the resource ids must be read before the container and children use
        // them, and the image is added before the label so that it sits above it.
        readAttributes(attrs);
        setupContainer();
        addInnerImage();
        addLabel();
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            String ns = "http://schemas.android.com/apk/res-auto";
            // An attribute that is not set leaves 0 here, and setBackgroundResource(0) removes the
            // background instead of drawing one.
            backgroundResId = attrs.getAttributeResourceValue(ns, "backgroundResourceId", 0);
            pressedBackgroundResId = attrs.getAttributeResourceValue(ns, "pressedBackgroundResourceId", 0);
            innerButtonResId = attrs.getAttributeResourceValue(ns, "innerButtonResourceId", 0);
            pressedInnerButtonResId = attrs.getAttributeResourceValue(ns, "pressedInnerButtonResourceId", 0);
            // Both label colours fall back to white when their attributes are absent.
            labelColorResId = attrs.getAttributeResourceValue(ns, "labelColor", R.color.colorWhite);
            pressedLabelColorResId = attrs.getAttributeResourceValue(ns, "pressedLabelColor", R.color.colorWhite);
            // circleButtonResource holds a string resource id whose text becomes the label.
            labelText = getResources().getString(attrs.getAttributeResourceValue(ns, "circleButtonResource", 0));
            // heightInDp is read as a plain integer (default 150) and is used by getAvailableSize
            // when the parent is taller or shorter than this view.
            heightDp = attrs.getAttributeIntValue(ns, "heightInDp", 150);
        } else {
            // Defaults when created from code
            backgroundResId = R.drawable.circle_button_background_white;
            pressedBackgroundResId = R.drawable.circle_button_background_white_pressed;
            innerButtonResId = R.drawable.ic_gamepad_standard;
            pressedInnerButtonResId = R.drawable.ic_gamepad_pressed;
            labelColorResId = R.color.colorWhite;
            pressedLabelColorResId = R.color.colorWhite;
            labelText = "Settings";
            heightDp = 150;
        }
    }

    private void setupContainer() {
        setOrientation(VERTICAL);
        setBackgroundResource(backgroundResId);
        // A weight sum of 1.0 makes the child weights 0.65 and 0.35 direct fractions of the
        // height. On a 450px button the image section gets about 292px and the label about 157px.
        setWeightSum(1.0f);
    }

    private void addInnerImage() {
        RelativeLayout imageLayout = createWeightedLayout(0.65f);

        innerImage = new ImageView(getContext());
        innerImage.setBackgroundResource(innerButtonResId);
        innerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // innerImage is assigned just above, so the null check in updateInnerImageSize passes and
        // the layout params are set before the view is added.
        updateInnerImageSize();

        imageLayout.addView(innerImage);
        addView(imageLayout);
    }

    /**
     * The image size is the drawable's intrinsic size times a factor from a dimension resource,
     * truncated to int. A 96px drawable with factor 0.5 becomes 48px. It always measures the
     * unpressed drawable, and leaves the params unchanged if the drawable cannot be loaded.
     */
    private void updateInnerImageSize() {
        if (innerImage != null) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), innerButtonResId);
            float scale = AppUtils.getFloatResource(getContext(), R.dimen.circle_button_image_size_factor);

            if (drawable != null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        (int) (drawable.getIntrinsicWidth() * scale),
                        (int) (drawable.getIntrinsicHeight() * scale));
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                innerImage.setLayoutParams(layoutParams);
            }
        }
    }

    private void addLabel() {
        RelativeLayout textLayout = createWeightedLayout(0.35f);

        labelView = new TextView(getContext());
        labelView.setText(labelText);
        labelView.setTextColor(ContextCompat.getColor(getContext(), labelColorResId));
        updateLabelTextSize();

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The label is pinned to the top of its section and centred horizontally, so it sits just
        // below the image area.
        textViewParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
        textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        labelView.setLayoutParams(textViewParams);

        textLayout.addView(labelView);
        addView(textLayout);
    }

    private void updateLabelTextSize() {
        if (labelView != null) {
            // getDimension already returns pixels, so COMPLEX_UNIT_PX stops the value from being
            // scaled a second time as sp.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.circle_button_text_size));
        }
    }

    private RelativeLayout createWeightedLayout(float weight) {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, weight);
        relativeLayout.setLayoutParams(layoutParams);
        return relativeLayout;
    }

    /**
     * The width always comes from the parent view. The height is this view's own height only when
     * it equals the parent's; otherwise it is heightDp converted to pixels. Without a View parent,
     * the view's own current size is used.
     */
    private Size getAvailableSize() {
        ViewParent parent = getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            int width = parentView.getWidth();
            // If the parent is as high as the view itself, just use the
            // actual view height. Otherwise use the given height in dp.
            int height = parentView.getHeight() == getHeight()
                    ? getHeight() : AppUtils.dpToPx(getContext(), heightDp);
            return new Size(width, height);
        } else {
            return new Size(getWidth(), getHeight());
        }
    }

    /**
     * Only the unpressed drawable is applied now; the pressed one is shown on the next touch down.
     */
    public void setInnerButtonResources(int resId, int pressedResId) {
        innerButtonResId = resId;
        pressedInnerButtonResId = pressedResId;

        innerImage.setBackgroundResource(innerButtonResId);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Re-registering the listener resizes the square from the new parent dimensions after a
        // rotation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super call keeps the standard click handling. Returning true regardless means this
        // view receives the rest of each gesture after ACTION_DOWN.
        super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundResource(pressedBackgroundResId);
                innerImage.setBackgroundResource(pressedInnerButtonResId);
                labelView.setTextColor(ContextCompat.getColor(getContext(), pressedLabelColorResId));
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // CANCEL restores the normal look in the same way as UP, so a gesture taken over by a
            // parent does not leave the button looking pressed.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setBackgroundResource(backgroundResId);
                innerImage.setBackgroundResource(innerButtonResId);
                labelView.setTextColor(ContextCompat.getColor(getContext(), labelColorResId));
                break;
            default:
                break;
        }
        return true;
    }
}
