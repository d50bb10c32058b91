/*
 * Command handler that opens the workbench preference dialog on the page whose id is
 * Preferences.ID.
 */
package com.talmetra.driver.spacenavigator.commands;

import com.talmetra.driver.spacenavigator.Preferences;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ShowPreferencesCommand extends AbstractHandler {

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String id = Preferences.ID;
		// The same id is passed as the only entry of the page filter, so the dialog lists just
		// that page; no parent shell and no page data are given.
		PreferencesUtil.createPreferenceDialogOn(null, id, new String[] { id }, null).open();

		return null;
	}

}
