/*
 * Holds the preference page's binding model and its listeners, and creates the one binding backend
 * shared with the device frontends. init builds the model and must run before getBindingModel or
 * setDefaultBindings are used. setDefaultBindings resets every registered frontend and then
 * rebuilds the model, which fires "bindings". loadModelBackend fills the backend first with the
 * workbench's key bindings and then with the button bindings saved in the preferences.
 */
package com.talmetra.driver.spacenavigator;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.rcp.preferences.PluginPreferences;
import org.corebounce.ui.hid.HIDTargetManager;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.contexts.ContextManager;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.jface.bindings.keys.KeyBinding;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.keys.IBindingService;

/** Owns the binding model of the preference page and the shared binding backend. */
public class ButtonController {
	static BindingManager backend;
	private final List<IPropertyChangeListener> listeners = new ArrayList<>();
	private BindingModel model;

	public void init(IWorkbench workbench) {
		model = new BindingModel(this, loadModelBackend(workbench));
		model.build();
	}

	public BindingModel getBindingModel() {
		return model;
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Listeners are called in the order they were added, on the caller's thread.
	 */
	void fire(PropertyChangeEvent event) {
		for (IPropertyChangeListener listener : listeners)
			listener.propertyChange(event);
	}

	public void setDefaultBindings(IBindingService bindingService) {
		for (SpaceNavigatorFrontend frontend : HIDTargetManager.getDefault().getDrivers(SpaceNavigatorFrontend.class))
			frontend.setDefaultBindings();
		model.refresh();
	}

	/** The one backend: the workbench's key bindings and the button bindings (on creation the saved ones). */
	public static synchronized BindingManager loadModelBackend(IWorkbench workbench) {
		// The backend is created only on the first call, and later calls ignore their workbench
		// argument. The method is synchronized, so two concurrent first calls cannot create two
		// managers.
		if (backend == null) {
			BindingManager manager = new BindingManager(new ContextManager(), new CommandManager());
			// an added and removed binding leaves an empty array: getBindings() never returns null
			Binding none = new ButtonBinding(manager, new ButtonTrigger(SiButton.BUTTON_1), (String) null);
			manager.addBinding(none);
			manager.removeBinding(none);
			for (Binding binding : workbench.getService(IBindingService.class).getBindings())
				if (binding instanceof KeyBinding)
					manager.addBinding(binding);
			PluginPreferences prefs = PluginPreferences.get(Activator.getDefault());
			for (SiButton button : SiButton.valuesro()) {
				// The preference key is the enum constant name, for example "BUTTON_FIT", and its
				// value is a command id. An empty value leaves that button unbound.
				String id = prefs.getString(button.name());
				if (!id.isEmpty())
					manager.addBinding(new ButtonBinding(manager, new ButtonTrigger(button), id));
			}
			backend = manager;
		}
		return backend;
	}
}
