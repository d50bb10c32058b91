/*
 * Command handler that pops up the 3D mouse context menu near the cursor. It uses the event
 * trigger as the frontend when the trigger is a SpaceNavigatorFrontend, and otherwise the first
 * registered one. The menu is built through SpaceNavigatorMenu.createPopup and shown
 * asynchronously in the SWT domain. When the menu hides, the frontend's button state is cleared
 * and the menu is disposed, again asynchronously.
 */
package com.talmetra.driver.spacenavigator.commands;

import com.talmetra.driver.spacenavigator.SpaceNavigatorFrontend;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.HIDTargetManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;

public class ShowSpaceNavigatorMenu extends AbstractHandler {

	/*
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {

		final SpaceNavigatorFrontend frontend = getFrontend(event.getTrigger());
		// If no frontend is found, no menu is created or shown.
		if (frontend != null) {

			final Menu popup = SpaceNavigatorMenu.createPopup(WorkbenchUtilities.getActiveShell(), frontend, SWT.POP_UP);
			Point cursorLocation = popup.getDisplay().getCursorLocation();
			// Places the menu corner 24 px left of and 16 px above the cursor; for example, a
			// cursor at (500, 300) puts the menu at (476, 284).
			popup.setLocation(cursorLocation.x - 24, cursorLocation.y - 16);
			popup.addMenuListener(new MenuListener() {
				@Override public void menuShown(MenuEvent event) { }
				@Override public void menuHidden(MenuEvent event) {
					frontend.clearButtonState();
					// Disposal is deferred so that the menu is not disposed from inside its own
					// hide event.
					ExecDomain.SWT.schedule(new GuardedRunnable(popup) {
						@Override
						public void runGuarded() {
							popup.dispose();
						}
					}, Exec.ASYNC);
				}
			});
			// Making the menu visible is scheduled asynchronously, so execute returns before the
			// menu appears.
			ExecDomain.SWT.schedule(new GuardedRunnable(popup) {
				@Override
				public void runGuarded() {
					popup.setVisible(true);
				}
			}, Exec.ASYNC);
		}
		return null;
	}

	private static SpaceNavigatorFrontend getFrontend(final Object object) {
		if (object instanceof SpaceNavigatorFrontend) {
			return (SpaceNavigatorFrontend)object;
		}
		else {
			// This may return null when no driver is registered, and execute treats that case as
			// nothing to show.
			return HIDTargetManager.getDefault().getFirstDriver(SpaceNavigatorFrontend.class);
		}
	}
}
