/*
 * Registers the plugin instance and, through the nested startup hook, connects the device driver
 * to the workbench. Once the plugin starts, the instance is kept in a static field. The startup
 * hook queues one asynchronous task on the SWT domain. That task creates the frontend, registers
 * it with the HID target manager, and gives it the recognised device models and the shared binding
 * backend. Only after that does it open the device stream, whose listener passes every motion and
 * button event to the frontend.
 */
package com.talmetra.driver.spacenavigator;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.HIDTargetManager;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import stubs.device.SpaceMouse;

public class Activator extends AbstractUIPlugin {

	public static final String ID = "com.talmetra.driver.spacenavigator";

	private static Activator plugin;

	public final Log log = new Log(ID);

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The static is set only after the superclass start returns, so getDefault yields null
		// before the framework starts the bundle.
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Starts the driver with the workbench: the frontend gets the connected devices, the bindings and
	 * every event of the devices.
	 */
	public static class Startup implements IStartup {

		@Override
		public void earlyStartup() {
			ExecDomain.SWT.schedule(new GuardedRunnable() {
				@Override
				public void runGuarded() {
					final SpaceNavigatorFrontend frontend = new SpaceNavigatorFrontend();
					HIDTargetManager.getDefault().addDriver(frontend);
					List<SpaceNavigatorHW> hardware = new ArrayList<>();
					// Ids without a known model make forDevice return null and are left out, so
					// the list may be empty.
					for (long devID : SpaceMouse.getDeviceIDs()) {
						SpaceNavigatorHW hw = SpaceNavigatorHW.forDevice(devID);
						if (hw != null) {
							hardware.add(hw);
						}
					}
					frontend.setHardware(hardware);
					// loadModelBackend creates the backend on its first call and returns that same
					// instance on every later call, including those from the preference page.
					frontend.setBindingManager(ButtonController.loadModelBackend(WorkbenchUtilities.getWorkbench()));
					SpaceMouse.open(new SpaceMouse.Listener() {
						@Override
						public void motion(long timestamp, int tx, int ty, int tz, int rx, int ry, int rz) {
							frontend.handleMotion(timestamp, tx, ty, tz, rx, ry, rz);
						}

						@Override
						public void buttons(long timestamp, int buttons) {
							frontend.handleButtons(timestamp, buttons);
						}
					});
				}
			}, Exec.ASYNC);
		}
	}
}
