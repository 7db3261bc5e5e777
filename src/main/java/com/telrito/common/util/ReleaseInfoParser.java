/*
 * Loads the release properties once per parser, from a file read as UTF-8, and answers each getter
 * with the stored value or a fixed default. getInstance lazily builds one shared parser for the
 * relative VERSION_FILE path, resolved against the working directory; createAnotherParser builds a
 * new one on each call.
 */
package com.telrito.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The release information of an installation, read from its conf/version.conf (Properties:
 * product.name, version, fix.bugs, new.features).
 */
public class ReleaseInfoParser {
	public static final String VERSION_FILE = "conf/version.conf";
	private static ReleaseInfoParser _instance;

	private final Properties _prop = new Properties();

	protected ReleaseInfoParser(String sFile) {
		File f = new File(sFile);
		// A missing path or a directory is skipped without a message, and a read failure is only
		// logged; in both cases the properties stay empty and every getter returns its default.
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				_prop.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException e) {
				ToolUtilities.error("ReleaseInfo", "Failed to read " + f.getAbsolutePath(), e);
			}
		}
	}

	/** The release information of this installation. */
	public static synchronized ReleaseInfoParser getInstance() {
		if (_instance == null)
			_instance = new ReleaseInfoParser(VERSION_FILE);
		return _instance;
	}

	/** The release information in another version file. */
	public static ReleaseInfoParser createAnotherParser(String sFile) {
		return new ReleaseInfoParser(sFile);
	}

	public String getServerVersion() {
		return _prop.getProperty("version", "1.0.0");
	}

	public String getProductName() {
		return _prop.getProperty("product.name", "DSP");
	}

	public String getFixBugs() {
		return _prop.getProperty("fix.bugs", "");
	}

	public String getNewFeatures() {
		return _prop.getProperty("new.features", "");
	}
}
