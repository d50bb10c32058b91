/*
 * Describes one device model: its name, id, picture and the triggers for its buttons in bit order.
 * forDevice maps the two known ids to models. getButtons turns a button bit mask into triggers.
 * The left and right accessors split the buttons for display. getDefaultBindings turns the
 * frontend's default button-to-command table into bindings, but only for buttons this model has.
 */
package com.talmetra.driver.spacenavigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.corebounce.swt.ImageRegistry;
import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.swt.graphics.Image;

/** A device model: its name, id, picture and buttons. */
public class SpaceNavigatorHW {
	/** The buttons in the order of the device's button bits. */
	public final ButtonTrigger[] allButtons;
	private final String name;
	private final long devID;
	private final String imagePath;

	public SpaceNavigatorHW(String name, long devID, String imagePath, SiButton... buttons) {
		this.name = name;
		this.devID = devID;
		this.imagePath = imagePath;
		allButtons = new ButtonTrigger[buttons.length];
		for (int i = 0; i < buttons.length; i++)
			allButtons[i] = new ButtonTrigger(buttons[i]);
	}

	/** The known model of a device id, or null. */
	public static SpaceNavigatorHW forDevice(long devID) {
		// The id 0xC626 gets the two-button model, and 0xC629 gets every SiButton in declaration
		// order.
		if (devID == 0xC626)
			return new SpaceNavigatorHW("SpaceNavigator", devID, "/icons/spacenavigator.png", SiButton.BUTTON_1, SiButton.BUTTON_2);
		if (devID == 0xC629)
			return new SpaceNavigatorHW("SpacePilot Pro", devID, "/icons/spacepilotpro.png", SiButton.valuesro());
		return null;
	}

	public String getName() {
		return name;
	}

	public long getDevID() {
		return devID;
	}

	public Image getImage() {
		// The picture is looked up in the image registry by plugin id and path on each call.
		return ImageRegistry.getPluginImage(Activator.ID, imagePath);
	}

	/** The buttons of the set bits of mask. */
	public List<ButtonTrigger> getButtons(int mask) {
		List<ButtonTrigger> res = new ArrayList<>();
		// Bit i selects allButtons[i], and bits at or beyond the button count are ignored. On the
		// SpacePilot Pro, mask 0b101 yields Menu and T.
		for (int i = 0; i < allButtons.length; i++)
			if ((mask >> i & 1) != 0)
				res.add(allButtons[i]);
		return res;
	}

	public ButtonTrigger getFirstButton(int mask) {
		List<ButtonTrigger> buttons = getButtons(mask);
		// Returns null when no known bit is set, for example when the mask is 0.
		return buttons.isEmpty() ? null : buttons.get(0);
	}

	public ButtonTrigger[] getLeftButtons() {
		// The left half takes the extra button: 17 buttons split 9 and 8, and 2 buttons split 1
		// and 1.
		return Arrays.copyOf(allButtons, (allButtons.length + 1) / 2);
	}

	public ButtonTrigger[] getRightButtons() {
		return Arrays.copyOfRange(allButtons, (allButtons.length + 1) / 2, allButtons.length);
	}

	public List<ButtonBinding> getDefaultBindings(BindingManager manager) {
		List<ButtonBinding> res = new ArrayList<>();
		// Results follow the order of DEFAULT_BINDINGS, and entries for buttons this model lacks
		// produce nothing.
		for (SpaceNavigatorFrontend.B2C b2c : SpaceNavigatorFrontend.DEFAULT_BINDINGS)
			for (ButtonTrigger trigger : allButtons)
				if (trigger.getButton() == b2c.button)
					res.add(new ButtonBinding(manager, trigger, b2c.cmdId));
		return res;
	}
}
