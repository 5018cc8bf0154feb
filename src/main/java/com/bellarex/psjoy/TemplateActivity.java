/*
 * Holds a shared table of gamepad layouts, each an ordered list of component types keyed by a
 * template name read from string resources. A subclass activity must call loadTemplates before
 * getTemplate returns anything but an empty list. The map is static, so templates loaded by one
 * activity are visible to every later getTemplate call.
 */
package com.bellarex.psjoy;

import android.app.Activity;

import com.bellarex.psjoy.enumeration.GamepadComponentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TemplateActivity extends Activity
{
	/**
	 * Keys are the resource strings as resolved when loadTemplates ran, so a lookup must pass
	 * exactly that text.
	 */
	protected static Map<String, List<GamepadComponentType>> templates = new HashMap<>();

	/**
	 * Builds four fresh lists (standard 11 entries, shooter 8, jump 7, racing 7) and swaps them
	 * in. Clearing first makes a reload replace the table rather than merge into it. If two
	 * template strings had the same text, the later put would win.
	 */
	protected void loadTemplates()
	{
		List<GamepadComponentType> standard =  new ArrayList<>();
		standard.add(GamepadComponentType.JOYSTICK_MAIN);
		standard.add(GamepadComponentType.JOYSTICK_SECOND);
		standard.add(GamepadComponentType.ACTION_BUTTONS_FOUR);
		standard.add(GamepadComponentType.POV);
		standard.add(GamepadComponentType.OPTIONS_BUTTON);
		standard.add(GamepadComponentType.SHARE_BUTTON);
		standard.add(GamepadComponentType.PS_BUTTON);
		standard.add(GamepadComponentType.TRIGGER_BUTTON_LEFT);
		standard.add(GamepadComponentType.TRIGGER_BUTTON_RIGHT);
		standard.add(GamepadComponentType.SHOULDER_BUTTON_LEFT);
		standard.add(GamepadComponentType.SHOULDER_BUTTON_RIGHT);

		List<GamepadComponentType> shooter = new ArrayList<>();
		shooter.add(GamepadComponentType.JOYSTICK_MAIN);
		shooter.add(GamepadComponentType.JOYSTICK_SECOND);
		shooter.add(GamepadComponentType.ACTION_BUTTONS_FOUR);
		shooter.add(GamepadComponentType.OPTIONS_BUTTON);
		shooter.add(GamepadComponentType.SHARE_BUTTON);
		shooter.add(GamepadComponentType.PS_BUTTON);
		shooter.add(GamepadComponentType.SHOULDER_BUTTON_LEFT);
		shooter.add(GamepadComponentType.SHOULDER_BUTTON_RIGHT);

		// Jump and racing use the two-button action cluster instead of four; jump has no joystick,
		// and racing has only the main one.
		List<GamepadComponentType> jump =  new ArrayList<>();
		jump.add(GamepadComponentType.POV);
		jump.add(GamepadComponentType.ACTION_BUTTONS_TWO);
		jump.add(GamepadComponentType.OPTIONS_BUTTON);
		jump.add(GamepadComponentType.SHARE_BUTTON);
		jump.add(GamepadComponentType.PS_BUTTON);
		jump.add(GamepadComponentType.SHOULDER_BUTTON_LEFT);
		jump.add(GamepadComponentType.SHOULDER_BUTTON_RIGHT);

		List<GamepadComponentType> racing = new ArrayList<>();
		racing.add(GamepadComponentType.JOYSTICK_MAIN);
		racing.add(GamepadComponentType.ACTION_BUTTONS_TWO);
		racing.add(GamepadComponentType.OPTIONS_BUTTON);
		racing.add(GamepadComponentType.SHARE_BUTTON);
		racing.add(GamepadComponentType.PS_BUTTON);
		racing.add(GamepadComponentType.SHOULDER_BUTTON_LEFT);
		racing.add(GamepadComponentType.SHOULDER_BUTTON_RIGHT);

		templates.clear();
		templates.put(getResources().getString(R.string.standardTemplate), standard);
		templates.put(getResources().getString(R.string.shooterTemplate), shooter);
		templates.put(getResources().getString(R.string.jumpTemplate), jump);
		templates.put(getResources().getString(R.string.racingTemplate), racing);
	}

	/**
	 * Returns the stored list itself, so a caller that edits it changes the template for every
	 * later lookup. An unknown name, or a call before loadTemplates, gets a new empty list.
	 */
	public static List<GamepadComponentType> getTemplate(String name)
	{
		List<GamepadComponentType> template = templates.get(name);
		return template != null ? template : new ArrayList<>();
	}
}
