// Stand-in for the maker's library org.corebounce (not available): plug-in images, created once.
package org.corebounce.swt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ImageRegistry {
	private static final Map<String, Image> IMAGES = new ConcurrentHashMap<>();

	public static Image getPluginImage(String pluginId, String path) {
		return IMAGES.computeIfAbsent(pluginId + ':' + path, k -> {
			ImageDescriptor d = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, path);
			return d == null ? null : d.createImage(true, Display.getDefault());
		});
	}
}
