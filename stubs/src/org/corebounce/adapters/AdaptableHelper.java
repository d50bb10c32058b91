// Stand-in for the maker's library org.corebounce (not available): finds the @AdaptableField getters/setters of a model.
package org.corebounce.adapters;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.eclipse.swt.widgets.Widget;

public class AdaptableHelper {
	final Map<String, FieldInfo> fields = new HashMap<>();

	public AdaptableHelper() {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods()) {
				AdaptableField a = m.getAnnotation(AdaptableField.class);
				if (a == null)
					continue;
				FieldInfo f = fields.computeIfAbsent(a.name(), FieldInfo::new);
				m.setAccessible(true);
				if (m.getParameterCount() == 0 && f.getter == null) {
					f.getter = m;
					f.spec = a;
				} else if (m.getParameterCount() == 1 && f.setter == null)
					f.setter = m;
			}
	}

	public FieldInfo getFieldInfo(String name) {
		return fields.get(name);
	}

	/** One field of the model; widgets bound to it follow every trySet. */
	public class FieldInfo extends Flags {
		final String name;
		AdaptableField spec;
		Method getter, setter;
		private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

		FieldInfo(String name) {
			this.name = name;
		}

		Class<?> getType() {
			return getter.getReturnType();
		}

		public Object get() {
			return invoke(getter);
		}

		public void trySet(Object value) {
			if (value instanceof Number n && getType() == float.class)
				value = n.floatValue();
			invoke(setter, value);
			for (Runnable r : listeners)
				if (EXE.isSWTThread())
					r.run();
				else
					ExecDomain.SWT.schedule(r, Exec.ASYNC);
		}

		public Object getAdapter() {
			return getType() == boolean.class ? new BooleanAdapter(this) : null;
		}

		/** Runs update now and after every change until the widget is disposed. */
		public void bind(Widget widget, Runnable update) {
			Runnable r = new GuardedRunnable(widget) {
				@Override
				public void runGuarded() {
					update.run();
				}
			};
			listeners.add(r);
			widget.addDisposeListener(e -> listeners.remove(r));
			r.run();
		}

		private Object invoke(Method m, Object... args) {
			try {
				return m.invoke(AdaptableHelper.this, args);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(name, e);
			}
		}
	}
}
