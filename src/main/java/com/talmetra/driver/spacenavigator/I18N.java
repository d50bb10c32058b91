/*
 * Enum constants hold the plug-in's user-facing texts, and value fills their numbered placeholders
 * through MessageFormat, so callers pass the arguments in placeholder order and get the finished
 * string.
 */
package com.talmetra.driver.spacenavigator;

import java.text.MessageFormat;

/** The plug-in's texts; {0}, {1}, ... are the arguments of value. */
public enum I18N {
	_3D_MOUSE("3D Mouse"),
	BUTTON("Button"),
	BUTTON_KEY("Button/Key"),
	CATEGORY("Category"),
	COMMAND("Command"),
	FAST("Fast"),
	MID("Mid"),
	SLOW("Slow"),
	OK("OK"),
	OVERALL_SPEED("Overall Speed"),
	NEW_BUTTON_BINDING("New Button Binding"),
	RESTORE_BUTTON_DEFAULTS("Restore Button Defaults"),
	/**
	 * The {0} placeholder takes value's first argument, so value("X") gives "X Command and Camera
	 * Mapping"; with no argument MessageFormat leaves the "{0}" in the text as it is.
	 */
	COMMAND_AND_CAMERA_MAPPING("{0} Command and Camera Mapping"),
	IN_ORDER_TO_BIND_A_COMMAND_TO_A_BUTTON_SELECT_THE_COMMAND_BELOW_AND_PRESS_THE_DESIRED_BUTTON_ON_THE_NAVIGATION_DEVICE(
			"In order to bind a command to a button, select the command below and press the desired button on the navigation device."),
	MULTIPLE_DEVICES_DETECTED_CONFIGURATION_SHOWN_FOR(
			"Multiple devices detected. Configuration shown for {0} (ID {1})."),
	NO_NAVIGATION_DEVICE_DETECTED_CONNECT_YOUR_NAVIGATION_DEVICE_AND_RESTART(
			"No navigation device detected. Connect your navigation device and restart {0}."),
	PROBLEM_RETRIEVING_IMAGE_FOR_A_COMMAND("Problem retrieving image for a command: {0}"),
	THE_COMMAND_IS_NOW_ASSIGNED_TO_BUTTON(
			"The command {0} ({1}) is now assigned to button {2}."),
	THIS_WILL_RESTORE_ALL_BUTTONS_TO_THE_DEFAULT_SETTINGS_AND_REMOVE_ANY_USER_CHANGES_ARE_YOU_SURE_YOU_WANT_TO_DO_THIS(
			"This will restore all buttons to the default settings and remove any user changes. Are you sure you want to do this?");

	private final String text;

	I18N(String text) {
		this.text = text;
	}

	/** The text with its arguments filled in (a single quote in a text must be doubled). */
	public String value(Object... args) {
		// A new MessageFormat is parsed on each call, so a stray brace in a text fails only here,
		// when that constant is first formatted.
		return MessageFormat.format(text, args);
	}
}
