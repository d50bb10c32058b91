package com.talmetra.driver.spacenavigator;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.TriggerSequence;

/** A command with its key or button binding (or none) in the command tree. */
public class BindingElement extends ModelElement {
	private final String id;
	private String category = "";
	private final TriggerSequence triggerSequence;

	BindingElement(BindingModel model, ParameterizedCommand command, Binding binding) {
		super(model.controller);
		parent = model;
		modelObject = binding == null ? command : binding;
		triggerSequence = binding == null ? null : binding.getTriggerSequence();
		id = command.getId();
		name = name(command);
		description = id;
		try {
			Command cmd = command.getCommand();
			if (cmd.getDescription() != null)
				description = cmd.getDescription();
			category = cmd.getCategory().getName();
		} catch (NotDefinedException e) {
			// not defined by the host: show the id
		}
	}

	/** The command's name, or its id when the host does not define it. */
	static String name(ParameterizedCommand command) {
		try {
			return command.getName();
		} catch (NotDefinedException e) {
			return command.getId();
		}
	}

	public String getId() {
		return id;
	}

	public String getCategory() {
		return category;
	}

	public TriggerSequence getTriggerSequence() {
		return triggerSequence;
	}
}
