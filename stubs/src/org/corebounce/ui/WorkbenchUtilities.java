// Stand-in for the maker's library org.corebounce (not available): workbench look-ups.
package org.corebounce.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IServiceLocator;

public class WorkbenchUtilities {
	public static IWorkbench getWorkbench() {
		return PlatformUI.getWorkbench();
	}

	public static IWorkbenchPart getActivePart() {
		IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		return page == null ? null : page.getActivePart();
	}

	public static Shell getActiveShell() {
		Shell shell = Display.getDefault().getActiveShell();
		IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
		return shell != null || window == null ? shell : window.getShell();
	}

	public static <T> T getService(IServiceLocator locator, Class<T> api) {
		return locator.getService(api);
	}
}
