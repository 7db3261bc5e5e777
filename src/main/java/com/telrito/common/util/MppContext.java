package com.telrito.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The process settings, read from conf/base.conf (a Properties file), and the role of this
 * process (client, worker, standby server).
 */
public class MppContext {
	private static final Properties _prop = new Properties();
	private static volatile boolean _loaded = false;
	private static volatile String _confFile = null;
	private static volatile boolean _isClient = false;
	private static volatile boolean _isWorker = false;
	private static volatile boolean _isStandBy = false;

	/** Reads the settings file; later reads of the same keys see its values. */
	public static synchronized void init(String sConfFile) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(sConfFile)) {
			p.load(in);
		}
		_prop.clear();
		_prop.putAll(p);
		_confFile = new File(sConfFile).getAbsolutePath();
		_loaded = true;
		_isStandBy = ToolBasic.getBoolean(_prop.getProperty("base.standby"), false);
	}

	/** Loads conf/base.conf of the working directory when init was not called. */
	private static void ensureLoaded() {
		if (_loaded)
			return;
		synchronized (MppContext.class) {
			if (_loaded)
				return;
			_loaded = true;
			File f = new File("conf/base.conf");
			if (f.isFile()) {
				try {
					init(f.getPath());
				} catch (IOException e) {
					System.err.println("Failed to read " + f.getAbsolutePath() + " : " + e);
				}
			}
		}
	}

	public static String getConfFile() {
		return _confFile;
	}

	/** The value of the key (a system property of the same name wins), null if absent. */
	public static String getProperty(String key) {
		ensureLoaded();
		String v = System.getProperty(key);
		return v != null ? v : _prop.getProperty(key);
	}

	public static String getString(String key) {
		return getProperty(key);
	}

	public static String getString(String key, String sDefault) {
		String v = getProperty(key);
		return v == null ? sDefault : v.trim();
	}

	public static void setString(String key, String value) {
		ensureLoaded();
		if (value == null)
			_prop.remove(key);
		else
			_prop.setProperty(key, value);
	}

	public static int getInt(String key) {
		return getInt(key, 0);
	}

	public static int getInt(String key, int iDefault) {
		return ToolBasic.getInteger(getProperty(key), iDefault);
	}

	public static long getLong(String key, long lDefault) {
		return ToolBasic.getLong(getProperty(key), lDefault);
	}

	public static boolean getBoolean(String key, boolean blDefault) {
		return ToolBasic.getBoolean(getProperty(key), blDefault);
	}

	public static String getDBDriver() {
		return getString("base.DBPool.driverName", "org.h2.Driver");
	}

	public static String getDBUrl() {
		return getString("base.DBPool.dbName", null);
	}

	public static String getDBUserName() {
		return getString("base.DBPool.dbuser", "");
	}

	public static String getDBPwd() {
		return getString("base.DBPool.dbpasswd", "");
	}

	public static int getRmiPort() {
		return getInt("base.rmi.port", 10000);
	}

	/** "light" or "normal". */
	public static String getRmiType() {
		return getString("base.rmi.type", "normal");
	}

	public static boolean isRmiLight() {
		return "light".equalsIgnoreCase(getRmiType());
	}

	public static boolean getRmiEnabled() {
		return getBoolean("base.rmi.enable", true);
	}

	/** RMI call time-out in milliseconds (0: none). */
	public static int getRmiTimeout() {
		return getInt("base.rmi.timeout", 0);
	}

	public static int getHttpPort() {
		return getInt("base.httpServerPort", 8080);
	}

	/** Most trace lines a running job keeps. */
	public static int getTraceMaxLine() {
		return getInt("base.trace.maxLine", 1000);
	}

	/** The folder the server keeps its files in (default the working directory). */
	public static String getRootDir() {
		return getString("base.rootDir", ToolBasic.getCurrentDirectory());
	}

	public static boolean isClient() {
		return _isClient;
	}

	public static void setAsClient(boolean bl) {
		_isClient = bl;
	}

	public static boolean isWorker() {
		return _isWorker;
	}

	public static void setAsWorker(boolean bl) {
		_isWorker = bl;
	}

	/** A standby server starts on a database another server already set up. */
	public static boolean isStandyBy() {
		ensureLoaded();
		return _isStandBy;
	}

	public static void setStandyBy(boolean bl) {
		_isStandBy = bl;
	}
}
