/*
 * A starter whose start() runs initService inherited from dfcApp; its before hook is empty.
 */
package com.telrito.dfc.mgr.starter;

import com.telrito.dfc.mgr.dfcApp;
import com.telrito.starter.CStarter;

public class DfcStarter extends dfcApp implements CStarter {
	@Override
	public void before(CStarter other) throws Exception {
	}

	@Override
	public void start() throws Exception {
		this.initService();
	}
}
