// Stand-in for the maker's library org.corebounce (not available): a set of flags, each with a value.
package org.corebounce.caf;

import java.util.EnumMap;
import java.util.Map;

public class Flags {
	public enum Flag {
		IMAGE, NO_ROW_EDIT, ROW_ADAPTER, GUI_READONLY
	}

	private final Map<Flag, Object> values = new EnumMap<>(Flag.class);

	public Flags(Flag... flags) {
		for (Flag flag : flags)
			values.put(flag, Boolean.TRUE);
	}

	public void set(Flag flag, Object value) {
		values.put(flag, value);
	}

	public Object get(Flag flag) {
		return values.get(flag);
	}
}
