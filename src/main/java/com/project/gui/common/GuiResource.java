package com.project.gui.common;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

/**
 * Icons and images from the classpath folder images/. A missing image gives a blank 16x16
 * placeholder, so a view never fails for want of its art.
 */
public class GuiResource {
	public static final String IMAGE_ROOT = "images/";

	private static final Map<String, ImageIcon> _cache = new ConcurrentHashMap<>();

	/** The icon at images/ + path. */
	public static ImageIcon getIcon(String path) {
		return getIconWithFullPath(IMAGE_ROOT + (path == null ? "" : trimSlash(path)));
	}

	/** The icon at the classpath path as given (e.g. "images/dfc/job.png"). */
	public static ImageIcon getIconWithFullPath(String path) {
		return _cache.computeIfAbsent(path == null ? "" : trimSlash(path), GuiResource::load);
	}

	public static Image getImage(String path) {
		return getIcon(path).getImage();
	}

	public static Image getImageWithFullPath(String path) {
		return getIconWithFullPath(path).getImage();
	}

	/** No bundle: the key is the text. */
	public static String getString(String key) {
		return key;
	}

	static ImageIcon load(String path) {
		ClassLoader cl = GuiResource.class.getClassLoader();
		URL url = path.isEmpty() ? null : cl.getResource(path);
		if (url == null && !path.isEmpty() && !path.startsWith(IMAGE_ROOT)) {
			url = cl.getResource(IMAGE_ROOT + path); // a "full" path given without the images folder
		}
		if (url != null) {
			ImageIcon icon = new ImageIcon(url);
			if (icon.getIconWidth() > 0) {
				return icon;
			}
		}
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	static String trimSlash(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}
}
