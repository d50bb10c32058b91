package com.talmetra.driver.spacenavigator;

/** The model without buttons, selected until devices are set. */
public class NoHardware extends SpaceNavigatorHW {
	public NoHardware() {
		super("No Device", 0, "/icons/info.png");
	}
}
