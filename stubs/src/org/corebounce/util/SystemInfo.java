// Stand-in for the maker's library org.corebounce (not available): system queries.
package org.corebounce.util;

public class SystemInfo {
	/** A time for SWT events, in milliseconds. */
	public static int getMessageTime() {
		return (int) System.currentTimeMillis();
	}
}
