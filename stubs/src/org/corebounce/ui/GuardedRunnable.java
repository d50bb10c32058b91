// Stand-in for the maker's library org.corebounce (not available): a task skipped once its widget is gone; throws are logged.
package org.corebounce.ui;

import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Widget;

public abstract class GuardedRunnable implements Runnable {
	private final Widget widget;

	public GuardedRunnable() {
		this(null);
	}

	public GuardedRunnable(Widget widget) {
		this.widget = widget;
	}

	@Override
	public void run() {
		if (widget != null && widget.isDisposed())
			return;
		try {
			runGuarded();
		} catch (Throwable t) {
			Log.log(IStatus.ERROR, "org.corebounce", String.valueOf(t), t);
		}
	}

	public abstract void runGuarded();
}
