package com.telrito.web.tomcat;

import com.telrito.dfc.microService.EmbedTomcatSrv;
import com.telrito.starter.CStarter;

/**
 * Start module of the server's HTTP service (EmbedTomcatSrv on base.httpServerPort), which the
 * clients' Log Tool and version check read.
 */
public class TomcatStarter implements CStarter {
	@Override
	public void before(CStarter other) throws Exception {
	}

	@Override
	public void start() throws Exception {
		EmbedTomcatSrv.getInstance().start();
	}
}
