/*
 * Lazily loads member settings from a file path, conf/MicroServiceMember.conf by default, and
 * caches the parsed config. When the file is absent, each getter returns null or false instead of
 * failing.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.FileConfig;
import com.telrito.common.util.ToolUtilities;
import com.telrito.ms.tool.CmnUtil;

public class MsMemberConf extends MsConf {

	public static final String CONF_FILE_MS_MEMBER = "conf/MicroServiceMember.conf";

	static String _file = CONF_FILE_MS_MEMBER;

	static FileConfig _conf;

	public static final String DEFAULT_ZK_ADDR = null;

	/**
	 * Clearing the cache makes the next getConf load from the new path.
	 */
	public synchronized static void initConfigFile(String filePath) {
		_file = filePath;
		_conf = null;
	}

	/**
	 * An unreadable file leaves the cache null, so each later call checks the file again. A parse
	 * error is rethrown as a runtime exception.
	 */
	public synchronized static FileConfig getConf() {
		if (_conf == null) {
			try {
				if (CmnUtil.isFileReadable(_file)) {
					_conf = new FileConfig(_file);
				}
			} catch (Exception exp) {
				ToolUtilities.throwRuntimeException(exp);
			}
		}
		return _conf;
	}

	public static String getZkAddress() {
		// getConf is called twice; each call is synchronized, so a concurrent initConfigFile could
		// change the result between them.
		return getConf() == null ? null
				: getConf().getString("zookeeper.address", DEFAULT_ZK_ADDR);
	}

	public static boolean isEnableMicroService() {
		return getConf() == null ? false
				: getConf().getBoolean("EnableMicroService", false);
	}

	public static boolean isProvideService() {
		return getConf() == null ? false : getConf().getBoolean("EnableProvideService",
				false);
	}

	public static String getString(String key) {
		return getConf() == null ? null : getConf().getString(key);
	}
}
