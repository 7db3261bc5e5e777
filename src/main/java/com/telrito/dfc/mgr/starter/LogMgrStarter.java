/*
 * A starter that holds one LogStartup and, on start, calls its init and then its startup, in that
 * order.
 */
package com.telrito.dfc.mgr.starter;

import com.telrito.common.logger.start.LogStartup;
import com.telrito.starter.CStarter;

public class LogMgrStarter implements CStarter{

	LogStartup logApp = new LogStartup();
	
	@Override
	public void before(CStarter other) throws Exception {
	}

	@Override
	public void start() throws Exception {
		logApp.init();
		logApp.startup();
	}
}
