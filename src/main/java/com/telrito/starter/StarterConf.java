package com.telrito.starter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The start modules of a process: the class of each module by name, and the names to start in
 * order. Read from a properties file:
 * <pre>
 * module.log=com.telrito.dfc.mgr.starter.LogMgrStarter
 * modules=log,mo,dao
 * cell.modules=...
 * </pre>
 */
public class StarterConf implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_FILE = "conf/starter.conf";

	public static final String KEY_MODULES = "modules";

	public static final String KEY_CELL_MODULES = "cell.modules";

	public static final String PREFIX_MODULE = "module.";

	private final Map<String, String> _moduleClasses = new LinkedHashMap<String, String>();

	private final List<String> _modules = new ArrayList<String>();

	private final List<String> _cellModules = new ArrayList<String>();

	public static StarterConf load(File fl) throws Exception {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(fl)) {
			prop.load(in);
		}
		return fromProperties(prop);
	}

	public static StarterConf fromProperties(Properties prop) {
		StarterConf conf = new StarterConf();
		for (String key : prop.stringPropertyNames()) {
			if (key.startsWith(PREFIX_MODULE))
				conf._moduleClasses.put(key.substring(PREFIX_MODULE.length()), prop.getProperty(key).trim());
		}
		split(prop.getProperty(KEY_MODULES), conf._modules);
		split(prop.getProperty(KEY_CELL_MODULES), conf._cellModules);
		return conf;
	}

	private static void split(String text, List<String> into) {
		if (text == null)
			return;
		for (String s : text.split(",")) {
			s = s.trim();
			if (!s.isEmpty())
				into.add(s);
		}
	}

	/** Module name to class name. */
	public Map<String, String> getModuleClasses() {
		return _moduleClasses;
	}

	/** Names of the modules a server starts, in order. */
	public List<String> getModules() {
		return _modules;
	}

	/** Names of the modules an agent starts in cell cluster mode, in order. */
	public List<String> getCellModules() {
		return _cellModules;
	}
}
