/*
 * Abstract command handler that inverts one boolean field, named by the subclass, on every
 * SpaceNavigatorFrontend driver. ToggleRotate targets F_ROTATE and TogglePanZoom targets
 * F_PAN_ZOOM, the fields the menu's check items use.
 */
package com.talmetra.driver.spacenavigator.commands;

import com.talmetra.driver.spacenavigator.SpaceNavigatorFrontend;

import org.corebounce.adapters.BooleanAdapter;
import org.corebounce.ui.hid.HIDTargetManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public abstract class ToggleStateCommand extends AbstractHandler {

	private String field;

	protected ToggleStateCommand(String field) {
		this.field = field;
	}

	/*
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		for (SpaceNavigatorFrontend frontend : HIDTargetManager.getDefault().getDrivers(SpaceNavigatorFrontend.class)) {
			// Reads the current value and then writes its negation, so each frontend flips on its
			// own: one at true and one at false end up false and true.
			final boolean state = ((BooleanAdapter)frontend.getFieldInfo(field).getAdapter()).get();
			((BooleanAdapter)frontend.getFieldInfo(field).getAdapter()).set(!state);
		}
		return null;
	}

	public static class ToggleRotate extends ToggleStateCommand {

		public ToggleRotate() {
			super(SpaceNavigatorFrontend.F_ROTATE);
		}
	}

	public static class TogglePanZoom extends ToggleStateCommand {

		public TogglePanZoom() {
			super(SpaceNavigatorFrontend.F_PAN_ZOOM);
		}
	}
}
