// Stand-in for the maker's library org.corebounce (not available): builds input fields for a model's @AdaptableFields.
package org.corebounce.adapters;

import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import java.util.Comparator;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class ObjectAdapterFactory {
	/** One labelled field per @AdaptableField of model (an AdaptableHelper), in prefix order. */
	public static void createInputFields(Composite parent, Object model) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		for (AdaptableHelper.FieldInfo f : ((AdaptableHelper) model).fields.values().stream()
				.sorted(Comparator.comparing(f -> f.spec.prefix())).toList()) {
			new Label(c, SWT.NONE).setText(f.name + ":");
			Class<?> type = f.getType();
			if (type == boolean.class) {
				Button b = new Button(c, SWT.CHECK);
				f.bind(b, () -> b.setSelection((Boolean) f.get()));
				b.addSelectionListener(widgetSelectedAdapter(e -> f.trySet(b.getSelection())));
			} else if (type.isEnum()) {
				Composite radios = new Composite(c, SWT.NONE);
				radios.setLayout(new RowLayout());
				Image[] images = (Image[]) f.get(Flags.Flag.IMAGE);
				for (Object v : type.getEnumConstants()) {
					Button b = new Button(radios, SWT.RADIO);
					b.setText(v.toString());
					if (images != null)
						b.setImage(images[((Enum<?>) v).ordinal()]);
					f.bind(b, () -> b.setSelection(f.get() == v));
					b.addSelectionListener(widgetSelectedAdapter(e -> {
						if (b.getSelection())
							f.trySet(v);
					}));
				}
			} else {
				AdaptableField a = f.spec;
				int scale = (int) Math.pow(10, a.digits());
				Spinner s = new Spinner(c, SWT.BORDER);
				s.setValues(0, Math.round(a.min() * scale), Math.round(a.max() * scale), a.digits(), 1, scale);
				f.bind(s, () -> s.setSelection(Math.round(((Number) f.get()).floatValue() * scale)));
				s.addSelectionListener(widgetSelectedAdapter(e -> f.trySet(s.getSelection() / (float) scale)));
			}
		}
	}
}
