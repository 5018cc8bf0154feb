/*
 * Exercises the profile editor under Robolectric in a 640x360 dp landscape configuration. The
 * first test connects to a StandInServer and makes a profile from the Standard template through
 * the chooser and editor. It then plays that profile on the gamepad, checks the button events the
 * server logs, reopens the profile for editing and deletes it. The second test checks the dock's
 * shared counts for the action-button groups. Helpers send raw touch events and run the main
 * looper after each, so drags and dialog clicks take effect before the next assertion. Results
 * pass between activities by hand with receiveResult.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bellarex.psjoy.component.GamepadButtonView;
import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.customization.DockPanel;
import com.bellarex.psjoy.customization.DragSurfaceLayout;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.GamepadComponentType;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.enumeration.ProfileType;
import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.state.ServerInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/**
 * A profile made from a template in the editor, played on the gamepad and deleted; and the
 * dock panel's counting rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CreateProfileActivityTest {

    /**
     * Stays null in the dock test, which starts no server.
     */
    private StandInServer server;

    @After
    public void tearDown() throws InterruptedException {
        // Null when the test made no manager, as in the dock test.
        ConnectionManager connection = ReflectionHelpers.getStaticField(ConnectionManager.class, "instance");
        if (connection != null) connection.release();
        if (this.server != null) this.server.stop();
        // Cleared so the next test reloads profiles from storage instead of reusing state held in
        // memory.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    /**
     * A null intent is accepted; the gamepad is started that way. The looper runs after setup, so
     * work posted during creation is finished.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void longClick(ListView list, int position) {
        // The listener is called directly with a null view and an id equal to the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private static void chooseDialogItem(int index) {
        // Clicks the chosen entry of the latest list dialog, then runs the posted work.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and the meta state is 0.
        long now = SystemClock.uptimeMillis();
        // x and y are taken in the view's own coordinates, since the event is sent to that view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Drags the editor's component of that type by (dx, dy), a finger on its centre. */
    private static void drag(CreateProfileActivity editor, GamepadComponentType type, int dx, int dy) {
        DragSurfaceLayout surface = editor.findViewById(R.id.dragSurface);
        View component = surface.findViewWithTag(type);
        // The finger starts at the component's centre in surface coordinates. For example, left
        // 100 and width 80 give x 140.
        float x = component.getLeft() + component.getWidth() / 2f;
        float y = component.getTop() + component.getHeight() / 2f;
        touch(surface, MotionEvent.ACTION_DOWN, x, y);
        // One move at half the offset, then the up at the full offset. A dx of -60 moves x to x-30
        // and then to x-60.
        touch(surface, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f);
        touch(surface, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static ListView dockList(CreateProfileActivity editor) {
        DockPanel dock = editor.findViewById(R.id.dockPanel);
        // The list is the first child of the dock's first child, so this depends on DockPanel's
        // view tree.
        return (ListView) ((ViewGroup) dock.getChildAt(0)).getChildAt(0);
    }

    private static int count(CreateProfileActivity editor, GamepadComponentType type) {
        return ((DockPanel) editor.findViewById(R.id.dockPanel)).findComponent(type).getCount();
    }

    @Test
    public void profileFromATemplateIsArrangedSavedPlayedAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The session is up before the gamepad opens, so button presses later reach the server.
        this.server = new StandInServer().start();
        ConnectionManager.getInstance(new Handler(Looper.getMainLooper()), app)
                .connect(new ServerInfo("1", "Desk", "127.0.0.1", ConnectionType.WiFi));
        assertTrue(this.server.waitFor("connected 127.0.0.1", 10000));

        // The gamepad opens the chooser; a long click on the Standard template opens the editor.
        GamepadActivity gamepad = start(GamepadActivity.class, null);
        // Opening the gamepad starts the chooser at once.
        Intent chooserIntent = shadowOf(gamepad).getNextStartedActivity();
        ChooseProfileActivity chooser = start(ChooseProfileActivity.class, chooserIntent);
        ListView profiles = chooser.findViewById(R.id.profileList);
        longClick(profiles, 0);
        chooseDialogItem(0);
        // The editor is started for a result, so its result can be handed back to the chooser.
        Intent editorIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
        CreateProfileActivity editor = start(CreateProfileActivity.class, editorIntent);

        // The right shoulder button is moved, the PS button is dropped on the dock; saved as "Mine".
        View shoulder = ((ViewGroup) editor.findViewById(R.id.dragSurface)).findViewWithTag(GamepadComponentType.SHOULDER_BUTTON_RIGHT);
        // The expected place is worked out before the drag: the current left minus 60 and the
        // current top plus 100.
        int left = shoulder.getLeft() - 60;
        int top = shoulder.getTop() + 100;
        drag(editor, GamepadComponentType.SHOULDER_BUTTON_RIGHT, -60, 100);
        drag(editor, GamepadComponentType.PS_BUTTON, -260, 0);
        editor.findViewById(R.id.saveProfileButton).performClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(save).getView()).setText("Mine");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        shadowOf(chooser).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Four rows come before it, so the new profile is at index 4.
        assertEquals("Mine", profiles.getAdapter().getItem(4));

        // Chosen, it opens on the gamepad without the PS button and with the shoulder at its place.
        profiles.performItemClick(null, 4, 4);
        shadowOf(gamepad).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();
        Map<Integer, GamepadButtonView> buttons = new HashMap<>();
        ViewGroup root = gamepad.findViewById(R.id.gamepadRootView);
        // Buttons are keyed by the buttonCode read by reflection from each button's options field.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof GamepadButtonView)
                buttons.put(ReflectionHelpers.getField(ReflectionHelpers.getField(root.getChildAt(i), "options"), "buttonCode"),
                        (GamepadButtonView) root.getChildAt(i));
        // Key 13 must be absent. Key 6 is the button whose margins must match the dragged place.
        assertFalse(buttons.containsKey(13));
        GamepadButtonView played = buttons.get(6);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) played.getLayoutParams();
        assertEquals(left, params.leftMargin);
        assertEquals(top, params.topMargin);
        // (5, 5) lies inside the button, so the down and up both land on it.
        touch(played, MotionEvent.ACTION_DOWN, 5, 5);
        touch(played, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(this.server.waitFor("button down 6", 5000));
        assertTrue(this.server.waitFor("button up 6", 5000));

        // Edited, it opens as saved; deleted in the chooser, it leaves the list and the storage.
        ChooseProfileActivity again = start(ChooseProfileActivity.class, chooserIntent);
        ListView list = again.findViewById(R.id.profileList);
        longClick(list, 4);
        chooseDialogItem(0);
        CreateProfileActivity edit = start(CreateProfileActivity.class, shadowOf(again).getNextStartedActivity());
        DragSurfaceLayout surface = edit.findViewById(R.id.dragSurface);
        // The template puts 11 views on the surface, as the dock test shows. Dropping one leaves
        // 10.
        assertEquals(10, surface.getDraggableViews().size());
        assertEquals(left, surface.findViewWithTag(GamepadComponentType.SHOULDER_BUTTON_RIGHT).getLeft());
        longClick(list, 4);
        // Dialog item 1 deletes the profile, leaving the four rows before it.
        chooseDialogItem(1);
        assertEquals(4, list.getAdapter().getCount());
        // Clearing the singleton makes getInstance reload from storage, so the checks see what was
        // stored.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
        assertFalse(PreferenceManager.getInstance(app).profileNameModel.getProfileNameList().contains("Mine"));
        assertTrue(PreferenceManager.getInstance(app).loadProfilePreferences("Mine").isEmpty());
    }

    @Test
    public void dockCountsTheActionButtonsTogetherAndNeverTakesFromAnEmptyOne() {
        // The editor is opened straight on the Standard template, without the chooser.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateProfileActivity.class)
                .putExtra(IntentMsg.PROFILE_TYPE.toString(), ProfileType.TEMPLATE.toString())
                .putExtra(IntentMsg.TEMPLATE_NAME.toString(), RuntimeEnvironment.getApplication().getString(R.string.standardTemplate));
        CreateProfileActivity editor = start(CreateProfileActivity.class, intent);
        DragSurfaceLayout surface = editor.findViewById(R.id.dragSurface);
        ListView dock = dockList(editor);

        // The template's four action buttons used up every action-button count; none is taken at 0.
        assertEquals(0, count(editor, GamepadComponentType.ACTION_BUTTONS_TWO));
        // The long-pressed row is ACTION_BUTTONS_TWO, as the tag check at the end shows. With its
        // count at 0, nothing is added.
        longClick(dock, 4);
        assertEquals(0, count(editor, GamepadComponentType.ACTION_BUTTONS_TWO));
        assertEquals(11, surface.getDraggableViews().size());

        // Back in the dock, all three counts go up; taking two buttons takes all three down again.
        drag(editor, GamepadComponentType.ACTION_BUTTONS_FOUR, -600, 0);
        for (GamepadComponentType type : new GamepadComponentType[]{GamepadComponentType.ACTION_BUTTONS_FOUR,
                GamepadComponentType.ACTION_BUTTONS_TWO, GamepadComponentType.ACTION_BUTTONS_ONE})
            assertEquals(1, count(editor, type));
        // With each count at 1, the long click places ACTION_BUTTONS_TWO on the surface as the
        // eleventh view, at index 10. All three counts fall to 0.
        longClick(dock, 4);
        assertEquals(0, count(editor, GamepadComponentType.ACTION_BUTTONS_ONE));
        assertEquals(0, count(editor, GamepadComponentType.ACTION_BUTTONS_FOUR));
        assertEquals(GamepadComponentType.ACTION_BUTTONS_TWO, surface.getDraggableViews().get(10).getTag());
    }
}
