// Stand-in for the maker's library org.corebounce (not available): ids from classes.
package org.corebounce.rcp;

public class IDUtilities {
	public static String id(Class<?> cls) {
		return cls.getName();
	}
}
