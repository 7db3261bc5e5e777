/*
 * Wraps the inherited Tomcat invoker process as one shared instance under a fixed display name;
 * start hands off to startTomcat.
 */
package com.telrito.dfc.microService;

import com.telrito.web.tomcat.Tomcat3Svr.ApacheTomcatInvokerProcess;

public class EmbedTomcatSrv extends ApacheTomcatInvokerProcess {
	
	private static EmbedTomcatSrv instance  = null;
	
	/**
	 * Synchronized so that concurrent first callers create just one instance.
	 */
	public static synchronized EmbedTomcatSrv getInstance() {
		if (instance == null) {
			instance = new EmbedTomcatSrv();
		}
		return instance;
	}
	
	protected EmbedTomcatSrv() {
		super("Embeded Tomcat Srv");		
	}
	
	public void start() throws Exception {
		startTomcat();
	}
}
