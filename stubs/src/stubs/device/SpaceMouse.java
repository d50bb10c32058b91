// Stand-in for the 3D mouse and its native driver (the device can't be had here). It reports the devices that the
// system property spacemouse.devices names (hex device ids, comma separated; unset = none) and delivers the events
// typed on standard input, one a line, on the UI thread, stamped with the time they arrive:
//   motion TX TY TZ RX RY RZ      buttons MASK      (MASK: the bits of the pressed buttons; buttons 0 releases all)
package stubs.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.eclipse.swt.widgets.Display;

public class SpaceMouse {

	public interface Listener {
		void motion(long timestamp, int tx, int ty, int tz, int rx, int ry, int rz);

		void buttons(long timestamp, int buttons);
	}

	static Listener listener;

	public static long[] getDeviceIDs() {
		return Arrays.stream(System.getProperty("spacemouse.devices", "").split(",")).filter(s -> !s.isBlank())
				.mapToLong(s -> Long.parseLong(s.trim(), 16)).toArray();
	}

	public static void open(Listener l) {
		listener = l;
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					try {
						deliver(line);
					} catch (RuntimeException e) {
						System.err.println("expected: motion TX TY TZ RX RY RZ | buttons MASK");
					}
				}
			} catch (IOException e) {
				// no more input
			}
		}, "SpaceMouse");
		reader.setDaemon(true);
		reader.start();
	}

	/** Delivers one event line, as the device's driver would, on the UI thread. */
	public static void deliver(String line) {
		long timestamp = System.currentTimeMillis();
		String[] w = line.trim().split("\\s+");
		int[] v = Arrays.stream(w).skip(1).mapToInt(Integer::decode).toArray();
		Runnable event = w[0].equals("motion") ? () -> listener.motion(timestamp, v[0], v[1], v[2], v[3], v[4], v[5])
				: w[0].equals("buttons") ? () -> listener.buttons(timestamp, v[0]) : null;
		if (event == null || v.length != (w[0].equals("motion") ? 6 : 1))
			throw new IllegalArgumentException(line);
		Display.getDefault().asyncExec(event);
	}
}
