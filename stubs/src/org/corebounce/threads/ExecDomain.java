// Stand-in for the maker's library org.corebounce (not available): where a task runs.
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public enum ExecDomain {
	SWT;

	/** Runs the task later on the UI thread (ASYNC, the only mode). */
	public void schedule(Runnable task, Exec mode) {
		Display.getDefault().asyncExec(task);
	}
}
