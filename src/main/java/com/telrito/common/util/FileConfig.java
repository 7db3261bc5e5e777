/*
 * Holds one Properties set loaded from a file path. Typed getters parse the text through
 * ToolBasic, and setters change only memory until save is called. Reloading compares the file's
 * modification time with the last one seen. save records the time it wrote, so its own write does
 * not count as a change.
 */
package com.telrito.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Settings in a Properties file; reloadIfChanged() picks up edits made to the file. */
public class FileConfig {
	private final String _file;
	private final Properties _prop = new Properties();
	private long _lastModified = -1;

	public FileConfig(String sFile) {
		_file = sFile;
		reloadIfChanged();
	}

	/** Reads the file again when it changed since the last read. */
	public synchronized boolean reloadIfChanged() {
		File f = new File(_file);
		// A missing file counts as time 0, so deleting the file clears the settings once; the
		// initial -1 makes the constructor's call always load.
		long lm = f.isFile() ? f.lastModified() : 0;
		if (lm == _lastModified)
			return false;
		_lastModified = lm;
		_prop.clear();
		if (lm > 0) {
			try (InputStream in = new FileInputStream(f)) {
				_prop.load(in);
			} catch (IOException e) {
				// A failed read is logged and leaves the settings empty, but the time is kept, so
				// the read is not retried until the file changes again.
				ToolUtilities.error("FileConfig", "Failed to read " + f.getAbsolutePath(), e);
			}
		}
		return true;
	}

	public synchronized String getString(String key) {
		return _prop.getProperty(key);
	}

	public synchronized String getString(String key, String sDefault) {
		return _prop.getProperty(key, sDefault);
	}

	public int getInt(String key, int iDefault) {
		return ToolBasic.getInteger(getString(key), iDefault);
	}

	public double getDouble(String key, double dDefault) {
		return ToolBasic.getDouble(getString(key), dDefault);
	}

	public boolean getBoolean(String key, boolean blDefault) {
		return ToolBasic.getBoolean(getString(key), blDefault);
	}

	public synchronized void setString(String key, String value) {
		// A null value removes the key, because Properties cannot hold null.
		if (value == null)
			_prop.remove(key);
		else
			_prop.setProperty(key, value);
	}

	public void setInt(String key, int v) {
		setString(key, String.valueOf(v));
	}

	public void setDouble(String key, double v) {
		setString(key, String.valueOf(v));
	}

	public void save() throws IOException {
		save(_file);
	}

	/** Writes the settings to the file. */
	public synchronized void save(String sFile) throws IOException {
		File f = new File(sFile);
		if (f.getAbsoluteFile().getParentFile() != null)
			f.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			_prop.store(out, null);
		}
		// Only a save to this object's own file updates the time; saving elsewhere leaves the next
		// reload check as it was.
		if (sFile.equals(_file))
			_lastModified = f.lastModified();
	}
}
