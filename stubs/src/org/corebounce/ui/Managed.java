// Stand-in for the maker's library org.corebounce (not available): holds a value.
package org.corebounce.ui;

public class Managed<T> {
	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
