package com.telrito.starter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start-module container: creates the modules named in the starter configuration and starts
 * them in order; before a module starts, every other module gets its before hook.
 */
public class GlobalReflect {

	/**
	 * Starts the server modules of conf/starter.conf (or the file given).
	 */
	public static void main(String[] args) throws Exception {
		StarterConf conf = StarterConf.load(new File(args.length > 0 ? args[0] : StarterConf.DEFAULT_FILE));
		try {
			startModules(conf, conf.getModules());
		} catch (Throwable err) {
			// a module that fails ends the start: the threads already started must not keep the
			// process alive
			err.printStackTrace();
			System.exit(1);
		}
		System.out.println("************ Server started ************");
	}

	/**
	 * Starts the cell-cluster modules of conf/starter.conf; nothing without that file or key.
	 */
	public static void startCellServer() throws Exception {
		File fl = new File(StarterConf.DEFAULT_FILE);
		if (!fl.isFile())
			return;
		StarterConf conf = StarterConf.load(fl);
		startModules(conf, conf.getCellModules());
	}

	/**
	 * Creates the named modules, then for each in order calls before(it) on the others and
	 * start() on it.
	 */
	public static List<CStarter> startModules(StarterConf conf, List<String> names) throws Exception {
		List<CStarter> lst = new ArrayList<CStarter>();
		for (String name : names) {
			String clsName = conf.getModuleClasses().get(name);
			if (clsName == null)
				throw new Exception("Start module is not defined : " + name);
			Class<?> cls = Class.forName(clsName, true, Thread.currentThread().getContextClassLoader());
			lst.add((CStarter) cls.getDeclaredConstructor().newInstance());
		}
		for (CStarter module : lst) {
			for (CStarter other : lst) {
				if (other != module)
					other.before(module);
			}
			module.start();
		}
		return lst;
	}
}
