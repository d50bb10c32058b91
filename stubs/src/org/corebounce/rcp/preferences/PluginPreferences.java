// Stand-in for the maker's library org.corebounce (not available): a plug-in's saved preferences.
package org.corebounce.rcp.preferences;

import java.io.IOException;

import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class PluginPreferences {
	private final IPreferenceStore store;

	private PluginPreferences(IPreferenceStore store) {
		this.store = store;
	}

	public static PluginPreferences get(AbstractUIPlugin plugin) {
		return new PluginPreferences(plugin.getPreferenceStore());
	}

	public static void save(AbstractUIPlugin plugin) {
		try {
			((IPersistentPreferenceStore) plugin.getPreferenceStore()).save();
		} catch (IOException e) {
			Log.log(IStatus.ERROR, plugin.getBundle().getSymbolicName(), "Cannot save preferences", e);
		}
	}

	public void setDefault(String key, float value) {
		store.setDefault(key, value);
	}

	public void setDefault(String key, boolean value) {
		store.setDefault(key, value);
	}

	public void setDefault(String key, String value) {
		store.setDefault(key, value);
	}

	public void setValue(String key, float value) {
		store.setValue(key, value);
	}

	public void setValue(String key, boolean value) {
		store.setValue(key, value);
	}

	public void setValue(String key, String value) {
		store.setValue(key, value);
	}

	public float getFloat(String key) {
		return store.getFloat(key);
	}

	public boolean getBoolean(String key) {
		return store.getBoolean(key);
	}

	public String getString(String key) {
		return store.getString(key);
	}
}
