/*
 * A user-level binding in the default accelerator scheme and the window context whose trigger is
 * one device button. The two public constructors take a command id or a model element. Both pass
 * to the private constructor, which resolves a ParameterizedCommand through command(). The trigger
 * sequence is built once and always holds exactly that one button.
 */
package com.talmetra.driver.spacenavigator;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.jface.bindings.Trigger;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/** Binds a workbench command to a device button. */
public final class ButtonBinding extends Binding {
	private final ButtonTrigger trigger;
	private final TriggerSequence sequence;

	public ButtonBinding(BindingManager manager, ButtonTrigger trigger, String commandId) {
		this(trigger, (Object) commandId);
	}

	public ButtonBinding(BindingManager manager, ButtonTrigger trigger, ModelElement element) {
		this(trigger, element.getModelObject());
	}

	private ButtonBinding(ButtonTrigger trigger, Object command) {
		super(command(command), "org.eclipse.ui.defaultAcceleratorConfiguration", "org.eclipse.ui.contexts.window", null, null, null, USER);
		this.trigger = trigger;
		sequence = new Sequence(trigger);
	}

	/** The command of a command id, Binding or ParameterizedCommand. */
	private static ParameterizedCommand command(Object o) {
		// A Binding yields its own command, and a String is looked up in the command service with
		// no parameters. Any other object is cast, so it must already be a ParameterizedCommand.
		if (o instanceof Binding b)
			return b.getParameterizedCommand();
		if (o instanceof String id)
			return new ParameterizedCommand(PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(id), null);
		return (ParameterizedCommand) o;
	}

	public SiButton getButton() {
		return trigger.getButton();
	}

	@Override
	public TriggerSequence getTriggerSequence() {
		return sequence;
	}

	static final class Sequence extends TriggerSequence {
		Sequence(Trigger... triggers) {
			super(triggers);
		}

		@Override
		public String format() {
			// The formatted sequence is the button label, for example "Fit". An empty sequence
			// formats as "".
			return triggers.length == 0 ? "" : triggers[0].toString();
		}

		@Override
		public TriggerSequence[] getPrefixes() {
			// A one-button sequence has only one prefix, the empty sequence.
			return new TriggerSequence[] { new Sequence() };
		}
	}
}
