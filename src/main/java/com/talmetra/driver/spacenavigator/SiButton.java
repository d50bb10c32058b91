package com.talmetra.driver.spacenavigator;

/** The device buttons, in the button bit order of the SpacePilot Pro. */
public enum SiButton {
	BUTTON_MENU("Menu"), BUTTON_FIT("Fit"), BUTTON_T("T"), BUTTON_R("R"), BUTTON_F("F"), BUTTON_L("L"), BUTTON_2D("2D"),
	BUTTON_ISO("ISO"), BUTTON_ESC("Esc"), BUTTON_ALT("Alt"), BUTTON_SHIFT("Shift"), BUTTON_CTRL("Ctrl"),
	BUTTON_PANEL("Panel"), BUTTON_PLUS("+"), BUTTON_MINUS("-"), BUTTON_1("1"), BUTTON_2("2");

	private static final SiButton[] VALUES = values();
	private final String label;

	SiButton(String label) {
		this.label = label;
	}

	/** The values, shared: do not modify. */
	public static SiButton[] valuesro() {
		return VALUES;
	}

	@Override
	public String toString() {
		return label;
	}
}
