/*
 * Abstract command handler that writes one fixed navigation mode into the navigation-mode field of
 * every SpaceNavigatorFrontend driver. The subclass constructor chooses the mode. The three nested
 * subclasses bind CAMERA, OBJECT and HELICOPTER, so each one can be registered as its own
 * parameterless handler.
 */
package com.talmetra.driver.spacenavigator.commands;

import com.talmetra.driver.spacenavigator.SpaceNavigatorFrontend;

import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.ITargetCameraNavigation.NavigationMode;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public abstract class NavigationModeCommand extends AbstractHandler {

	/**
	 * Set once by the constructor and read on each execute.
	 */
	private NavigationMode navigationMode;

	protected NavigationModeCommand(NavigationMode navigationMode) {
		this.navigationMode = navigationMode;
	}

	/*
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		for (SpaceNavigatorFrontend frontend : HIDTargetManager.getDefault().getDrivers(SpaceNavigatorFrontend.class)) {
			// Goes through the field info's trySet, the same path SpaceNavigatorMenu's setMode
			// methods use, so both routes change the mode the same way.
			frontend.getFieldInfo(SpaceNavigatorFrontend.F_NAVIGATION_MODE).trySet(navigationMode);
		}
		return null;
	}

	public static class CameraMode extends NavigationModeCommand {

		public CameraMode() {
			super(NavigationMode.CAMERA);
		}
	}

	public static class ObjectMode extends NavigationModeCommand {

		public ObjectMode() {
			super(NavigationMode.OBJECT);
		}
	}

	public static class HelicopterMode extends NavigationModeCommand {

		public HelicopterMode() {
			super(NavigationMode.HELICOPTER);
		}
	}
}
