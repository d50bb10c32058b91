// Stand-in for the maker's library org.corebounce (not available): thread queries.
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public class EXE {
	public static boolean isSWTThread() {
		return Display.getCurrent() != null;
	}
}
