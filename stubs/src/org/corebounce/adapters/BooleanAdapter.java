// Stand-in for the maker's library org.corebounce (not available): a boolean field, bindable to check menu items.
package org.corebounce.adapters;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.MenuItem;

public class BooleanAdapter {
	private final AdaptableHelper.FieldInfo field;

	BooleanAdapter(AdaptableHelper.FieldInfo field) {
		this.field = field;
	}

	public boolean get() {
		return (Boolean) field.get();
	}

	public void set(boolean value) {
		field.trySet(value);
	}

	/** Binds an SWT.CHECK item both ways. */
	public void register(MenuItem item) {
		field.bind(item, () -> item.setSelection(get()));
		item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> set(item.getSelection())));
	}
}
