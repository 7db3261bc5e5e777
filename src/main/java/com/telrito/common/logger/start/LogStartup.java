package com.telrito.common.logger.start;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import com.telrito.common.util.SystemOutLog;

/**
 * Starts the server's logging (log4j): {@link #init()} reads {@code conf/log4j.properties},
 * or without it logs INFO and above to the console, and keeps the process's output in
 * {@code logs/output.log} too (where a tiny-service member reads its last output);
 * {@link #startup()} reports the start.
 */
public class LogStartup {
	public static final String LOG_CONFIG = "conf/log4j.properties";

	private boolean _started = false;

	public void init() throws IOException {
		new SystemOutLog("logs/output.log").redirectSystemOut(true);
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
