// Stand-in for the maker's library org.corebounce (not available): runs a task on the UI thread, coalescing requests.
package org.corebounce.ui;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;

public abstract class SWTAsyncExecOnce {
	private final AtomicBoolean pending = new AtomicBoolean();

	/** Runs runOnSWTThread() once, however many calls come before it runs. */
	public void asyncExec() {
		if (pending.compareAndSet(false, true))
			Display.getDefault().asyncExec(() -> {
				pending.set(false);
				runOnSWTThread();
			});
	}

	public abstract void runOnSWTThread();
}
