/*
 * Wraps one button as a binding trigger whose equality, hash, text and order all come from the
 * button. Ordering follows enum declaration order, and compareTo requires another ButtonTrigger.
 */
package com.talmetra.driver.spacenavigator;

import org.eclipse.jface.bindings.Trigger;

/** One device button as a binding trigger. */
public final class ButtonTrigger extends Trigger {
	private final SiButton button;

	public ButtonTrigger(SiButton button) {
		this.button = button;
	}

	public SiButton getButton() {
		return button;
	}

	public int ordinal() {
		return button.ordinal();
	}

	@Override
	public int compareTo(Object o) {
		return button.compareTo(((ButtonTrigger) o).button);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ButtonTrigger t && t.button == button;
	}

	@Override
	public int hashCode() {
		return button.hashCode();
	}

	@Override
	public String toString() {
		return button.toString();
	}
}
