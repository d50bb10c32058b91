// Stand-in for the maker's library org.corebounce (not available): knows the HID drivers and the navigation target.
package org.corebounce.ui.hid;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.ui.hid.ITargetCameraNavigation.NavigationMode;

public class HIDTargetManager {
	public static final long DEFAULT_TIMEOUT_MS = 1000;
	private static final HIDTargetManager DEFAULT = new HIDTargetManager();

	private final List<IHIDDriver> drivers = new CopyOnWriteArrayList<>();
	private volatile ITargetCameraNavigation target;
	private volatile EnumSet<NavigationMode> allowed = EnumSet.allOf(NavigationMode.class);

	public static HIDTargetManager getDefault() {
		return DEFAULT;
	}

	public void addDriver(IHIDDriver driver) {
		drivers.add(driver);
	}

	public <T> List<T> getDrivers(Class<T> cls) {
		List<T> res = new ArrayList<>();
		for (IHIDDriver driver : drivers)
			if (cls.isInstance(driver))
				res.add(cls.cast(driver));
		return res;
	}

	public <T> T getFirstDriver(Class<T> cls) {
		List<T> res = getDrivers(cls);
		return res.isEmpty() ? null : res.get(0);
	}

	/** Called by the host's 3D view with the modes it supports. */
	public void setNavigationTarget(ITargetCameraNavigation target, EnumSet<NavigationMode> allowed) {
		this.allowed = allowed;
		this.target = target;
	}

	public EnumSet<NavigationMode> getAllowedNavigationModes() {
		return allowed;
	}

	/** The registered target (null if none). */
	public ITargetCameraNavigation requestCameraNavigation(IHIDDriver driver, long timeoutMs) {
		return target;
	}
}
