// Stand-in for the maker's library org.corebounce (not available): number boxing.
package org.corebounce.util;

public class NumberUtilities {
	public static Float valueOf(float value) {
		return Float.valueOf(value);
	}
}
