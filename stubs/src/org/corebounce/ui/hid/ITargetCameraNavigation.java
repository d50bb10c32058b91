// Stand-in for the maker's library org.corebounce (not available): a 3D view whose camera a HID driver moves.
package org.corebounce.ui.hid;

public interface ITargetCameraNavigation {
	enum NavigationMode {
		CAMERA, OBJECT, HELICOPTER;

		@Override
		public String toString() {
			return name().charAt(0) + name().substring(1).toLowerCase();
		}
	}

	void navigate(NavigationMode mode, float tx, float ty, float tz, float rx, float ry, float rz, boolean absolute);
}
