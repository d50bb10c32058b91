// Stand-in for the maker's library org.corebounce (not available): shows a model's list of rows in table viewers.
package org.corebounce.adapters;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.caf.Flags;
import org.corebounce.caf.IRowAdapter;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;

public abstract class ListAdapter<T> {
	private final List<TableViewer> viewers = new ArrayList<>();

	protected abstract T createRow(T data);

	protected abstract List<T> getFromModel();

	public List<T> get() {
		return getFromModel();
	}

	public void update() {
		for (TableViewer viewer : viewers)
			viewer.refresh();
	}

	/** Builds the columns from the IRowAdapter under Flag.ROW_ADAPTER. */
	@SuppressWarnings("unchecked")
	public void register(TableViewer viewer, Flags flags) {
		IRowAdapter<T> rows = (IRowAdapter<T>) flags.get(Flags.Flag.ROW_ADAPTER);
		viewer.getTable().setHeaderVisible(true);
		for (int i = 0; i < rows.getNumColumns(); i++) {
			int col = i;
			TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
			column.getColumn().setText(rows.getName(col));
			column.getColumn().setWidth(rows.getWidth(col, false));
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object row) {
					return rows.getString(get(), (T) row, col);
				}
			});
		}
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(get());
		viewers.add(viewer);
		viewer.getTable().addDisposeListener(e -> viewers.remove(viewer));
	}
}
