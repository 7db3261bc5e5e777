package com.telrito.web.tomcat;

import com.telrito.common.util.MppContext;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;

/**
 * The embedded HTTP service of the server and the agents.
 */
public class Tomcat3Svr {
	public static final String CONF_PORT = "com.telrito.web.tomcat.port";
	public static final String CONF_HOST = "com.telrito.web.tomcat.host";
	public static final String CONF_DOC_BASE = "com.telrito.web.tomcat.docBase";

	/**
	 * One embedded Tomcat: listens on base.conf CONF_HOST (127.0.0.1) : CONF_PORT (8080) and
	 * serves the files of CONF_DOC_BASE (webapps/ROOT) at "/".
	 */
	public static class ApacheTomcatInvokerProcess {
		private final String name;
		private Tomcat tomcat = null;

		public ApacheTomcatInvokerProcess(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public synchronized void startTomcat() throws Exception {
			if (tomcat != null)
				return;
			File base = new File("work", "tomcat").getAbsoluteFile();
			File docBase = new File(MppContext.getString(CONF_DOC_BASE, "webapps/ROOT")).getAbsoluteFile();
			base.mkdirs();
			docBase.mkdirs();
			Tomcat tc = new Tomcat();
			tc.setBaseDir(base.getPath());
			Connector connector = new Connector();
			connector.setPort(MppContext.getInt(CONF_PORT, 8080));
			connector.setProperty("address", MppContext.getString(CONF_HOST, "127.0.0.1"));
			tc.setConnector(connector);
			Context ctx = tc.addContext("", docBase.getPath());
			Tomcat.addServlet(ctx, "default", new DefaultServlet());
			ctx.addServletMappingDecoded("/", "default");
			tc.start();
			tomcat = tc;
		}

		/** The port actually listened on, -1 when not started. */
		public synchronized int getLocalPort() {
			return tomcat == null ? -1 : tomcat.getConnector().getLocalPort();
		}

		public synchronized void stopTomcat() throws Exception {
			if (tomcat == null)
				return;
			tomcat.stop();
			tomcat.destroy();
			tomcat = null;
		}
	}
}
