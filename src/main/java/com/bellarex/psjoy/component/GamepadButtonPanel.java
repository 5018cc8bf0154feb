/*
 * Builds a row of three gamepad buttons inside the inherited content layout and forwards their
 * presses and releases to one listener. setupContent adds the PS button centred, then a start
 * button to its left and a menu button to its right, each sized from panelSize converted from dp
 * to pixels. The panel registers itself as listener of every button. Events therefore reach the
 * outer listener only through onButtonPressed and onButtonReleased, and are dropped while none is
 * set.
 */
package com.bellarex.psjoy.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.enumeration.GamepadButtonType;
import com.bellarex.psjoy.util.AppUtils;

public class GamepadButtonPanel extends PanelLayout implements GamepadButtonView.ButtonListener {

    private GamepadButtonView.ButtonListener listener;
    /**
     * Used both as the PS button's view id and as its ButtonOptions value; the start and menu
     * layout rules point at this view id, so it must differ from the other buttons' ids.
     */
    private final int psButtonId = 13;
    private final int startButtonId = 7;
    private final int menuButtonId = 8;
    private final int shareButtonId = 9;
    private final int touchpadButtonId = 10;

    public GamepadButtonPanel(Context context) {
        super(context);
    }

    public GamepadButtonPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GamepadButtonPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The button is 0.75 of panelSize in pixels on each side. Example: if panelSize converts to
     * 120 px, it is 90 by 90 and centred in contentLayout.
     */
    private void addPsButton() {
        GamepadButtonView psButton = new GamepadButtonView(getContext(),
                new GamepadButtonView.ButtonOptions(psButtonId, GamepadButtonType.PS_BUTTON, false, true, false, true));
        psButton.setId(psButtonId);
        psButton.setBackgroundResource(R.drawable.ps_button);
        psButton.addListener(this);
        int psWidth = (int) (AppUtils.dpToPx(getContext(), panelSize) * 0.75);
        int psHeight = (int) (AppUtils.dpToPx(getContext(), panelSize) * 0.75);
        RelativeLayout.LayoutParams psButtonParams = new RelativeLayout.LayoutParams(psWidth, psHeight);
        psButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        psButton.setLayoutParams(psButtonParams);
        contentLayout.addView(psButton);
    }

    /**
     * Centred, then placed left of the PS button with a right margin of one full panelSize,
     * leaving a gap of that size between them. Example: with panelSize at 120 px, the button is 78
     * by 78 and sits 120 px left of the PS button.
     */
    private void addStartButton() {
        GamepadButtonView startButton = new GamepadButtonView(getContext(),
                new GamepadButtonView.ButtonOptions(startButtonId, GamepadButtonType.START_BUTTON, false, true, false, true));
        startButton.setId(startButtonId);
        startButton.setBackgroundResource(R.drawable.share_button);
        startButton.addListener(this);
        int startWidth = (int) (AppUtils.dpToPx(getContext(), panelSize) * 0.65);
        int startHeight = (int) (AppUtils.dpToPx(getContext(), panelSize) * 0.65);
        RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(startWidth, startHeight);
        startParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        startParams.addRule(RelativeLayout.LEFT_OF, psButtonId);
        startParams.setMargins(0, 0, AppUtils.dpToPx(getContext(), panelSize), 0);
        startButton.setLayoutParams(startParams);
        contentLayout.addView(startButton);
    }

    /**
     * Mirror of the start button on the right side: it sits right of the PS button with a left
     * margin of one panelSize.
     */
    private void addMenuButton() {
        GamepadButtonView menuButton = new GamepadButtonView(getContext(),
                new GamepadButtonView.ButtonOptions(menuButtonId, GamepadButtonType.MENU_BUTTON, false, true, false, true));
        menuButton.setId(menuButtonId);
        menuButton.setBackgroundResource(R.drawable.options_button);
        menuButton.addListener(this);
        int menuWidth = (int) (AppUtils.dpToPx(getContext(), panelSize) * 0.65);
        int menuHeight = (int) (AppUtils.dpToPx(getContext(), panelSize) * 0.65);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(menuWidth, menuHeight);
        menuParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        menuParams.addRule(RelativeLayout.RIGHT_OF, psButtonId);
        menuParams.setMargins(AppUtils.dpToPx(getContext(), panelSize), 0, 0, 0);
        menuButton.setLayoutParams(menuParams);
        contentLayout.addView(menuButton);
    }

    /**
     * Adds the PS button before the two buttons whose rules refer to its id.
     */
    @Override
    protected void setupContent() {
        addPsButton();
        addStartButton();
        addMenuButton();
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setListener(GamepadButtonView.ButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Passes on the type and key code exactly as the button reported them.
     */
    @Override
    public void onButtonPressed(GamepadButtonType buttonType, int buttonKeyCode) {
        if (listener != null) {
            listener.onButtonPressed(buttonType, buttonKeyCode);
        }
    }

    @Override
    public void onButtonReleased(GamepadButtonType buttonType, int buttonKeyCode) {
        if (listener != null) {
            listener.onButtonReleased(buttonType, buttonKeyCode);
        }
    }
}
