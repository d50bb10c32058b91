/*
 * Keeps a flat list of command elements built from the shared backend and the workbench's defined
 * commands, plus lookups from binding to element and from command to element. build clears and
 * refills all three. refresh calls build and then announces the new list. Selection changes are
 * announced only when the element actually changes. Every announcement goes through the
 * controller's fire, which calls its registered listeners.
 */
package com.talmetra.driver.spacenavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.jface.bindings.keys.KeyBinding;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/** The commands and their key and button bindings shown in the command tree. */
public class BindingModel extends ModelElement {
	private final BindingManager backend;
	private final List<BindingElement> bindings = new ArrayList<>();
	private final Map<Binding, BindingElement> bindingToElement = new HashMap<>();
	private final Map<ParameterizedCommand, BindingElement> commandToElement = new HashMap<>();
	private ModelElement selectedElement;

	BindingModel(ButtonController controller, BindingManager backend) {
		super(controller);
		this.backend = backend;
	}

	/** Rebuilds the elements from the backend and the defined commands. */
	void build() {
		// All three collections are cleared together so that the maps never point at elements from
		// an earlier build.
		bindings.clear();
		bindingToElement.clear();
		commandToElement.clear();
		for (Binding binding : backend.getBindings()) {
			ParameterizedCommand command = binding.getParameterizedCommand();
			// Every key or button binding that has a command gets its own element. Because of
			// putIfAbsent, a command bound twice keeps its first element in commandToElement.
			if (command != null && (binding instanceof KeyBinding || binding instanceof ButtonBinding)) {
				BindingElement element = new BindingElement(this, command, binding);
				bindings.add(element);
				bindingToElement.put(binding, element);
				commandToElement.putIfAbsent(command, element);
			}
		}
		// In the second pass, each defined command that is not yet in the map gets one unbound
		// element with no parameters, so commands without a binding also appear.
		for (Command cmd : PlatformUI.getWorkbench().getService(ICommandService.class).getDefinedCommands()) {
			ParameterizedCommand command = new ParameterizedCommand(cmd, null);
			if (!commandToElement.containsKey(command)) {
				BindingElement element = new BindingElement(this, command, null);
				bindings.add(element);
				commandToElement.put(command, element);
			}
		}
	}

	public List<BindingElement> getBindings() {
		return bindings;
	}

	public Map<Binding, BindingElement> getBindingToElement() {
		return bindingToElement;
	}

	public Map<ParameterizedCommand, BindingElement> getCommandToElement() {
		return commandToElement;
	}

	public void setSelectedElement(ModelElement element) {
		ModelElement old = selectedElement;
		// The check is by identity, so setting the same element again fires nothing.
		if (old != element) {
			selectedElement = element;
			controller.fire(new PropertyChangeEvent(this, "selectedElement", old, element));
		}
	}

	public void refresh() {
		build();
		controller.fire(new PropertyChangeEvent(this, "bindings", null, bindings));
	}
}
