// Stand-in for the maker's library org.corebounce (not available): a selection listener ignoring default selection.
package org.corebounce.ui;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public abstract class DefaultSelectionListener implements SelectionListener {
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
}
