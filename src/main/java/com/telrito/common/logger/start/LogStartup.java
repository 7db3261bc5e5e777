package com.telrito.common.logger.start;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Starts the server's logging (log4j): {@link #init()} reads {@code conf/log4j.properties},
 * or without it logs INFO and above to the console; {@link #startup()} reports the start.
 */
public class LogStartup {
	public static final String LOG_CONFIG = "conf/log4j.properties";

	private boolean _started = false;

	public void init() {
		File conf = new File(LOG_CONFIG);
		if (conf.isFile()) {
			PropertyConfigurator.configure(conf.getAbsolutePath());
		} else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
	}

	public synchronized void startup() {
		if (_started)
			return;
		_started = true;
		Logger.getLogger(LogStartup.class).info("Logging started");
	}
}
