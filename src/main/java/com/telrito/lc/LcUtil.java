package com.telrito.lc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes licence files (Java properties).
 */
public class LcUtil {

	private LcUtil() {
	}

	/**
	 * The properties of a licence file.
	 *
	 * @throws LicenseException when the file is missing or unreadable
	 */
	public static Properties loadProps(String file) {
		File f = new File(file);
		if (!f.isFile()) {
			throw new LicenseException("No license file: " + f.getAbsolutePath());
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			throw new LicenseException("Can not read the license file " + f.getAbsolutePath(), e);
		}
		return p;
	}

	/** Writes a licence file. */
	public static void saveProp(String file, Properties prop) {
		File f = new File(file);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(f)) {
			prop.store(out, "license");
		} catch (IOException e) {
			throw new LicenseException("Can not write the license file " + f.getAbsolutePath(), e);
		}
	}
}
