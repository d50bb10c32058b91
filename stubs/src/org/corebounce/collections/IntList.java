// Stand-in for the maker's library org.corebounce (not available): a list of ints.
package org.corebounce.collections;

import java.util.Arrays;
import java.util.Objects;

public class IntList {
	private int[] items = new int[8];
	private int size;

	public void add(int value) {
		grow();
		items[size++] = value;
	}

	public void addFirst(int value) {
		grow();
		System.arraycopy(items, 0, items, 1, size++);
		items[0] = value;
	}

	/** Removes the first occurrence of value (not an index). */
	public boolean remove(int value) {
		for (int i = 0; i < size; i++)
			if (items[i] == value) {
				System.arraycopy(items, i + 1, items, i, --size - i);
				return true;
			}
		return false;
	}

	public int getFirst() {
		return items[Objects.checkIndex(0, size)];
	}

	public int[] toSimpleArray() {
		return Arrays.copyOf(items, size);
	}

	private void grow() {
		if (size == items.length)
			items = Arrays.copyOf(items, size * 2);
	}
}
