// Stand-in for the maker's library org.corebounce (not available): math helpers.
package org.corebounce.math;

public class MathUtilities {
	public static float clamp(float min, float max, float value) {
		return Math.max(min, Math.min(max, value));
	}
}
