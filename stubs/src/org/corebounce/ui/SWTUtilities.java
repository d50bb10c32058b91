// Stand-in for the maker's library org.corebounce (not available): SWT constants.
package org.corebounce.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class SWTUtilities {
	public static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
}
