package com.talmetra.driver.spacenavigator;

import org.eclipse.core.commands.ParameterizedCommand;

/** A row of the button tables: a button and its command (null when unbound). */
public final class ButtonCommandMapping {
	private final ButtonTrigger trigger;
	private final ParameterizedCommand command;

	public ButtonCommandMapping(ButtonTrigger trigger, ParameterizedCommand command) {
		this.trigger = trigger;
		this.command = command;
	}

	public ButtonTrigger getTrigger() {
		return trigger;
	}

	public SiButton getButton() {
		return trigger.getButton();
	}

	public ParameterizedCommand getCommand() {
		return command;
	}

	public String getCommandName() {
		return command == null ? "" : BindingElement.name(command);
	}
}
