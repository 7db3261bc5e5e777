package com.telrito.lc;

import java.io.File;
import java.util.Properties;

/**
 * Loads the licence of the installation: the file {@link #FILE_NAME} in the folder conf (or the
 * file named by the system property {@code license.file}). Without a readable licence every read
 * refuses with LicenseException.
 */
public class LcLoader {
	public static final String FILE_EXT = "lic";
	public static final String FILE_NAME = "license." + FILE_EXT;
	public static final String KEY_EXPIRED_TIME = "KEY_EXPIRED_TIME";
	public static final String KEY_SERVICE_DATE = "KEY_SERVICE_DATE";
	public static final String KEY_SERVICE_VERSION = "KEY_SERVICE_VERSION";
	public static final String KEY_LOCATION = "KEY_LOCATION";

	private Properties props = null;
	private String file = null;

	/** Path of the licence file. */
	public String getLicenseFile() {
		return System.getProperty("license.file", "conf" + File.separator + FILE_NAME);
	}

	/** Reads the licence file again. */
	public synchronized void reload() {
		String f = getLicenseFile();
		props = LcUtil.loadProps(f);
		file = new File(f).getAbsolutePath();
	}

	private synchronized Properties props() {
		if (props == null) {
			reload();
		}
		return props;
	}

	/** A licence value, or null when the licence lacks it. */
	public String get(String key) {
		return props().getProperty(key);
	}

	/** A number of the licence; a missing or bad value refuses. */
	public long getLong(String key) {
		String v = get(key);
		try {
			return Long.parseLong(v.trim());
		} catch (RuntimeException e) {
			throw new LicenseException("The license has no valid " + key + ": " + v);
		}
	}

	/** Where the licence was read from. */
	public String getLoadedFile() {
		props();
		return file;
	}
}
