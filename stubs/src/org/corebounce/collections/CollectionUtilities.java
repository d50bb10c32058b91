// Stand-in for the maker's library org.corebounce (not available): collection helpers.
package org.corebounce.collections;

import java.util.Collection;

public class CollectionUtilities {
	public static <T> void addAll(Collection<T> target, Iterable<? extends T> source) {
		for (T t : source)
			target.add(t);
	}
}
