// Stand-in for the maker's library org.corebounce (not available): reflection helpers and constants.
package org.corebounce.util;

import java.lang.reflect.Method;

public class ClassUtilities {
	public static final Class<String> CLS_String = String.class;
	public static final Object[] EMPTY_ObjectA = {};

	public static Method getMethod(Class<?> cls, String name, Class<?>... types) throws NoSuchMethodException {
		return cls.getMethod(name, types);
	}

	public static int identityHashCode(Object o) {
		return System.identityHashCode(o);
	}
}
