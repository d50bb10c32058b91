// Stand-in for the maker's library org.corebounce (not available): writes to the Eclipse log.
package org.corebounce.rcp;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Log {
	private final String pluginId;

	public Log(String pluginId) {
		this.pluginId = pluginId;
	}

	public void severe(String message, Throwable t) {
		log(IStatus.ERROR, pluginId, message, t);
	}

	public static void log(int severity, String pluginId, String message, Throwable t) {
		ILog.of(Log.class).log(new Status(severity, pluginId, message, t));
	}
}
