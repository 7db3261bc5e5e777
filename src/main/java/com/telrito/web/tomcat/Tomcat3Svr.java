package com.telrito.web.tomcat;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;

import java.io.File;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;

/**
 * The embedded HTTP service of the server and the agents.
 */
public class Tomcat3Svr {
	public static final String CONF_PORT = "base.httpServerPort";
	public static final String CONF_HOST = "com.telrito.web.tomcat.host";
	public static final String CONF_DOC_BASE = "com.telrito.web.tomcat.docBase";

	/**
	 * One embedded Tomcat: listens on base.conf CONF_HOST (127.0.0.1) : CONF_PORT (8080) and
	 * serves the files of CONF_DOC_BASE (webapps/ROOT) at "/", and the process's log folder at
	 * "/logs", where the clients' Log Tool reads logs/runtime.log: the log ToolUtilities writes
	 * (log/system.log).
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
			Context logs = tc.addContext("/logs", new File(ToolUtilities.getCurrentDirectory(), "log").getPath());
			Tomcat.addServlet(logs, "logs", new DefaultServlet() {
				private static final long serialVersionUID = 1L;

				@Override
				protected String getRelativePath(HttpServletRequest req, boolean allowEmptyPath) {
					String path = super.getRelativePath(req, allowEmptyPath);
					return "/runtime.log".equals(path) ? "/system.log" : path;
				}
			});
			logs.addServletMappingDecoded("/", "logs");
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
