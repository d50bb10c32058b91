/*
 * Command handler that passes the factor 1.5 to mulSpeed on every SpaceNavigatorFrontend driver
 * the HID target manager returns, and returns null because the command has no result.
 */
package com.talmetra.driver.spacenavigator.commands;

import com.talmetra.driver.spacenavigator.SpaceNavigatorFrontend;

import org.corebounce.ui.hid.HIDTargetManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class IncreaseSpeedCommand extends AbstractHandler {

	/*
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// If the manager returns no such drivers, the loop does not run and nothing changes.
		for (SpaceNavigatorFrontend frontend : HIDTargetManager.getDefault().getDrivers(SpaceNavigatorFrontend.class)) {
			frontend.mulSpeed(1.5f);
		}
		return null;
	}
}
