// Stand-in for the maker's library org.corebounce (not available): describes the columns of a table of rows.
package org.corebounce.caf;

import java.util.List;

import org.eclipse.swt.graphics.Font;

public interface IRowAdapter<T> {
	T createRow(T prototype);

	String getString(List<T> root, T row, int columnIdx);

	Object getValue(List<T> root, T row, int columnIdx);

	Object getLeadValue(List<T> rootList, T leadRow, int columnIdx);

	Flags getFlags(int columnIdx);

	String getName(int columnIdx);

	int getNumColumns();

	Class<?> getType(int columnIdx);

	int getWidth(int columnIdx, boolean proposal);

	void set(List<T> rootList, T row, int columnIdx, Object value);

	void setColumnNames(String[] names);

	Font getFont(T row, int columnIdx);

	String getTooltipText(T row, int columnIdx);

	String getColumnWidthKey(int columnIdx);

	String getRefFile();
}
