/*
 * Turns a template or a saved profile into draggable views on a full-screen surface, lets the user
 * move them between the surface and the dock, and writes the final view bounds back as a profile.
 * Intent extras are read into fields in onCreate. After the first global layout,
 * addStartComponents builds ProfileEntry objects, either from stored preferences or from reference
 * views, turns each into a TextView through addComponent, and decrements the dock counter for its
 * type. The dock and drag callbacks keep the two sides balanced: taking a piece from the dock adds
 * a view, and dropping a view on the dock removes it and increments the count. Saving reads every
 * draggable view's bounds back into entries, keyed by the view's tag.
 */
package com.bellarex.psjoy;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellarex.psjoy.customization.ComponentAdapter;
import com.bellarex.psjoy.customization.DockPanel;
import com.bellarex.psjoy.customization.DragSurfaceLayout;
import com.bellarex.psjoy.enumeration.CustomizeAction;
import com.bellarex.psjoy.enumeration.DragMode;
import com.bellarex.psjoy.enumeration.GamepadComponentType;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.enumeration.OrientationType;
import com.bellarex.psjoy.enumeration.ProfileType;
import com.bellarex.psjoy.gui.MovableLinearLayout;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.state.ComponentCounter;
import com.bellarex.psjoy.state.ProfileEntry;
import com.bellarex.psjoy.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The profile editor. It opens on a template (PROFILE_TYPE TEMPLATE and TEMPLATE_NAME) or a saved
 * profile (OLD and PROFILE_NAME; NEW opens empty) and lays its components out on a drag surface,
 * full screen in the gamepad's orientation, so a place here is the same place on the gamepad screen.
 * The dock panel holds one of each component the gamepad builds: a long click on one puts it on the
 * surface, and a component dropped on the dock goes back into it. Saving stores the arrangement
 * under a name as ProfileEntry items and returns the name as PROFILE_NAME with RESULT_OK.
 * It also gives GamepadActivity the components of a template.
 */
public class CreateProfileActivity extends TemplateActivity implements
        DockPanel.DockPanelListener,
        DragSurfaceLayout.DragListener {

    /**
     * The components GamepadActivity builds, in the dock's order.
     */
    private static final List<GamepadComponentType> DOCK_COMPONENTS = Arrays.asList(
            GamepadComponentType.JOYSTICK_MAIN,
            GamepadComponentType.JOYSTICK_SECOND,
            GamepadComponentType.POV,
            GamepadComponentType.ACTION_BUTTONS_FOUR,
            GamepadComponentType.ACTION_BUTTONS_TWO,
            GamepadComponentType.ACTION_BUTTONS_ONE,
            GamepadComponentType.SHARE_BUTTON,
            GamepadComponentType.OPTIONS_BUTTON,
            GamepadComponentType.PS_BUTTON,
            GamepadComponentType.TRIGGER_BUTTON_LEFT,
            GamepadComponentType.TRIGGER_BUTTON_RIGHT,
            GamepadComponentType.SHOULDER_BUTTON_LEFT,
            GamepadComponentType.SHOULDER_BUTTON_RIGHT,
            GamepadComponentType.SOFTWARE_VOLUME_BUTTON_LEFT,
            GamepadComponentType.SOFTWARE_VOLUME_BUTTON_RIGHT);

    /**
     * Dock icons are drawn opaque while the dock holds the component and faded once it is used up.
     */
    private static final int ICON_ALPHA = 255;
    private static final int USED_UP_ICON_ALPHA = 80;

    // Immersive sticky fullscreen with hidden navigation, as on the gamepad screen.
    private final int systemUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    /**
     * These are set once in onCreate. profileType decides whether addStartComponents loads saved
     * entries (OLD) or builds defaults from templateName, and profileName also seeds the save
     * dialog's text field.
     */
    private PreferenceManager preferences;
    private DragSurfaceLayout dragSurface;
    private DockPanel dockPanel;
    private MovableLinearLayout customizeToolbar;
    private ProfileType profileType;
    private String profileName;
    private String templateName;

    /**
     * The surface is filled after the first layout, because a component's default place is read
     * from the laid-out reference views of the gamepad layout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The listener removes itself first so the start components are added only once;
            // otherwise later layout passes, such as those caused by adding the views, would add
            // every component again.
            dragSurface.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            addStartComponents();
        }
    };

    /**
     * The components of the named template, in the template's order. The templates must have been
     * loaded (the profile chooser does it); an unknown name gives an empty list.
     */
    public static List<GamepadComponentType> getComponentTypes(String name) {
        // Static, so it can be called without an editor instance; the lookup goes to the template
        // data inherited from TemplateActivity.
        return getTemplate(name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);
        // Templates must be loaded before anything reads them, because addStartComponents looks up
        // templateName in them.
        loadTemplates();
        preferences = PreferenceManager.getInstance(getApplicationContext());

        Intent intent = getIntent();
        // valueOf throws if PROFILE_TYPE is missing or is not an enum name, so every caller must
        // send it; PROFILE_NAME and TEMPLATE_NAME are read as they come and may be null.
        profileType = ProfileType.valueOf(intent.getStringExtra(IntentMsg.PROFILE_TYPE.toString()));
        profileName = intent.getStringExtra(IntentMsg.PROFILE_NAME.toString());
        templateName = intent.getStringExtra(IntentMsg.TEMPLATE_NAME.toString());

        dragSurface = findViewById(R.id.dragSurface);
        dockPanel = findViewById(R.id.dockPanel);
        customizeToolbar = findViewById(R.id.customizeToolbar);

        dragSurface.setDragListener(this);
        dockPanel.addListener(this);
        // The dock is filled before any layout happens, so the later decrements in
        // addStartComponents find a counter for every type they place.
        dockPanel.addComponents(createCounters());

        findViewById(R.id.saveProfileButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDialog();
            }
        });
        findViewById(R.id.resetProfileButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every component goes back into the dock.
                for (View view : new ArrayList<>(dragSurface.getDraggableViews()))
                    dragSurface.removeDraggableView(view);
                // The loop runs over a copy so that removing views cannot disturb iteration over
                // the surface's own list; resetComponents then restores the dock counts as a whole
                // instead of incrementing once per removed view.
                dockPanel.resetComponents();
            }
        });
        ((CheckBox) findViewById(R.id.gridModeCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked selects grid mode, unchecked selects free mode.
                dragSurface.setDragMode(isChecked ? DragMode.GRID_MODE : DragMode.FREE_MODE);
            }
        });

        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        // Locks the editor to the landscape direction the stored orientation names, so a stored x
        // and y point at the same screen spot on the gamepad; any value other than
        // STANDARD_LANDSCAPE gives reverse landscape.
        setRequestedOrientation(preferences.orientationModel.getOrientationType() == OrientationType.STANDARD_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        // Reference views have no size or position until they are laid out, which is why the start
        // components wait for this listener.
        dragSurface.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * One of each dock component; shoulder and volume buttons are wide, so their icons are flat.
     */
    private List<ComponentCounter> createCounters() {
        // Each counter starts with one piece and switches between the two alpha values; the last
        // argument is 0.5f for the four wide types and 1f for every other type.
        List<ComponentCounter> counters = new ArrayList<>();
        for (GamepadComponentType type : DOCK_COMPONENTS) {
            boolean wide = type == GamepadComponentType.SHOULDER_BUTTON_LEFT
                    || type == GamepadComponentType.SHOULDER_BUTTON_RIGHT
                    || type == GamepadComponentType.SOFTWARE_VOLUME_BUTTON_LEFT
                    || type == GamepadComponentType.SOFTWARE_VOLUME_BUTTON_RIGHT;
            counters.add(new ComponentCounter(type, 1, ICON_ALPHA, USED_UP_ICON_ALPHA, 1f, wide ? 0.5f : 1f));
        }
        return counters;
    }

    /**
     * A saved profile's entries, or the template's components at their default places; each is
     * taken out of the dock.
     */
    private void addStartComponents() {
        // Starts empty; for OLD the stored list replaces it.
        List<ProfileEntry> entries = new ArrayList<>();
        if (profileType == ProfileType.OLD) {
            entries = preferences.loadProfilePreferences(profileName);
        } else {
            // Every type other than OLD takes this branch, NEW included, and gets whatever
            // getTemplate returns for templateName.
            for (GamepadComponentType type : getTemplate(templateName))
                entries.add(createDefaultEntry(type));
        }

        for (ProfileEntry entry : entries) {
            addComponent(entry);
            // Each placed type takes its single piece out of the dock, so a type already on the
            // surface cannot be pulled from the dock a second time.
            dockPanel.decrementComponent(dockPanel.findComponent(entry.getComponentType()));
        }
    }

    /**
     * The place GamepadActivity gives the component in a template: the box of its reference view
     * in the gamepad layout, the jump template's pad on the left. Trigger, menu and PS buttons
     * keep the whole box, which the gamepad shrinks around its centre as it does for a template.
     * A shoulder button takes the reference drawable's size, scaled by the screen width, and the
     * right one ends where its reference is. Volume buttons have no reference and take the left
     * stick's, as on the gamepad.
     */
    private ProfileEntry createDefaultEntry(GamepadComponentType type) {
        // The reference views belong to this activity's layout, which is why this only runs after
        // layout, whether from addStartComponents or from a dock pick.
        View reference = findViewById(getReferenceId(type));
        int x = (int) reference.getX();
        int y = (int) reference.getY();

        if (type == GamepadComponentType.SHOULDER_BUTTON_LEFT || type == GamepadComponentType.SHOULDER_BUTTON_RIGHT) {
            Drawable shoulder = ContextCompat.getDrawable(this, R.drawable.reference_drawable_shoulder);
            // Example: a 100 by 40 drawable at scale 1.5 becomes a 150 by 60 entry; with a
            // reference x of 900 the entry starts at 750, so its right edge sits at 900, while a
            // reference x of 0 is kept as it is.
            double scale = AppUtils.getScreenWidthScale(getResources().getConfiguration().smallestScreenWidthDp);
            int width = (int) (shoulder.getIntrinsicWidth() * scale);
            int height = (int) (shoulder.getIntrinsicHeight() * scale);
            return new ProfileEntry(type, x > 0 ? x - width : x, y, width, height);
        }

        return new ProfileEntry(type, x, y, reference.getWidth(), reference.getHeight());
    }

    private int getReferenceId(GamepadComponentType type) {
        switch (type) {
            case JOYSTICK_SECOND:
                return R.id.rightAnalogStick;
            case POV:
                // The left pad is used only for the jump template; any other templateName, null
                // included, gives the right pad.
                return getString(R.string.jumpTemplate).equals(templateName) ? R.id.leftPovStick : R.id.rightPovStick;
            case ACTION_BUTTONS_FOUR:
            case ACTION_BUTTONS_TWO:
            case ACTION_BUTTONS_ONE:
                // All three action button groups share one box.
                return R.id.actionButtons;
            case SHARE_BUTTON:
                return R.id.menuButton;
            case OPTIONS_BUTTON:
                return R.id.startButton;
            case PS_BUTTON:
                return R.id.psButton;
            case TRIGGER_BUTTON_LEFT:
                return R.id.triggerButtonLeft;
            case TRIGGER_BUTTON_RIGHT:
                return R.id.triggerButtonRight;
            case SHOULDER_BUTTON_LEFT:
                return R.id.shoulderButtonLeft;
            case SHOULDER_BUTTON_RIGHT:
                return R.id.shoulderButtonRight;
            default:
                // JOYSTICK_MAIN, both volume buttons and any type not listed fall back to the left
                // stick's box.
                return R.id.leftAnalogStick;
        }
    }

    /**
     * A component on the surface: its picture with its name on it, at the entry's place and size;
     * its tag is its type.
     */
    private void addComponent(ProfileEntry entry) {
        TextView view = new TextView(this);
        // saveProfile and onDragEnded cast the tag back to a type, so every draggable view must
        // carry one.
        view.setBackgroundResource(ComponentAdapter.getDrawable(this, entry.getComponentType()));
        view.setText(ComponentAdapter.getName(this, entry.getComponentType()));
        view.setTextColor(ContextCompat.getColor(this, R.color.customizeComponentText));
        view.setGravity(Gravity.CENTER);
        view.setTag(entry.getComponentType());

        // Placement is by left and top margin inside the surface, and the width and height come
        // straight from the entry.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(entry.getWidth(), entry.getHeight());
        params.setMargins(entry.getX(), entry.getY(), 0, 0);
        view.setLayoutParams(params);
        dragSurface.addDraggableView(view);
    }

    /**
     * A component taken from the dock goes to its default place.
     */
    @Override
    public void onComponentChanged(ComponentCounter counter) {
        // The new view appears at the default place for the current template; for example, a POV
        // picked while editing the jump template lands on the left pad.
        addComponent(createDefaultEntry(counter.getComponentType()));
    }

    @Override
    public void onDragStarted(View view) {
        setCustomizeAction(CustomizeAction.EDITING);
    }

    /**
     * A component let go over the dock goes back into it.
     */
    @Override
    public void onDragEnded(View view, DragSurfaceLayout.ViewBounds bounds) {
        setCustomizeAction(CustomizeAction.IDLE);

        // Any overlap between the released view's bounds and the dock counts, even if only a
        // corner overlaps; the drop point alone does not decide it.
        if (Rect.intersects(AppUtils.getViewBounds(bounds), AppUtils.getViewBounds(dockPanel))) {
            dragSurface.removeDraggableView(view);
            dockPanel.incrementComponent(dockPanel.findComponent((GamepadComponentType) view.getTag()));
        }
    }

    /**
     * While a component is dragged the toolbar slides up out of the way; it comes back after.
     */
    private void setCustomizeAction(CustomizeAction action) {
        // The property is looked up by name on the toolbar object; its target is -1 while editing
        // and 0 when idle.
        ObjectAnimator.ofFloat(customizeToolbar, "yFraction", action == CustomizeAction.EDITING ? -1f : 0f).start();
    }

    /**
     * Asks for the profile's name (a saved profile's own name to begin with) and saves it.
     */
    private void showSaveDialog() {
        final EditText nameText = new EditText(this);
        nameText.setSingleLine();
        // When no PROFILE_NAME came with the intent, the field starts empty.
        nameText.setText(profileName);

        new AlertDialog.Builder(this)
                .setTitle(R.string.saveProfileTitle)
                .setView(nameText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.saveProfile, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed, so "  A " is saved as "A".
                        saveProfile(nameText.getText().toString().trim());
                    }
                })
                .show();
    }

    private void saveProfile(String name) {
        // An empty or all-space name only shows a toast; the dialog has already closed, so the
        // user has to press save again.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.profileNameMissing, Toast.LENGTH_SHORT).show();
            return;
        }

        List<ProfileEntry> entries = new ArrayList<>();
        // Bounds come from the surface rather than from the original layout params, so dragged
        // positions are what gets saved; the size is computed as right minus left, so left 120 and
        // right 320 gives a width of 200.
        for (View view : dragSurface.getDraggableViews()) {
            DragSurfaceLayout.ViewBounds bounds = dragSurface.getViewBounds(view);
            entries.add(new ProfileEntry((GamepadComponentType) view.getTag(), bounds.getLeftOfView(), bounds.getTopOfView(),
                    bounds.getRightOfView() - bounds.getLeftOfView(), bounds.getBottomOfView() - bounds.getTopOfView()));
        }

        // The name is registered before its entries are written.
        preferences.createProfile(name);
        preferences.saveProfilePreferences(name, entries);

        // The chooser's onActivityResult reads this name and adds it to its list if it is new.
        Intent data = new Intent();
        data.putExtra(IntentMsg.PROFILE_NAME.toString(), name);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
