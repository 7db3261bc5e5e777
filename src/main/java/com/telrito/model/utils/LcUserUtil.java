package com.telrito.model.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * The licence values of the installation, read from the licence loader (com.telrito.lc.LcMgr,
 * reached by name so the model layer does not link to it).
 */
public class LcUserUtil {
	private static final String LOADER = "com.telrito.lc.LcMgr";

	private LcUserUtil() {
	}

	/** The licence values; without a licence the reads refuse with a LicenseException. */
	public static SystemInfo getSystemInfo() throws ReflectiveOperationException {
		Class<?> c = Class.forName(LOADER);
		Object loader = c.getMethod("getInstance").invoke(null);
		return new SystemInfo(loader);
	}

	/** Licence values by meaning. */
	public static class SystemInfo {
		private final Object loader;

		SystemInfo(Object loader) {
			this.loader = loader;
		}

		private Object call(String method, String key) throws ReflectiveOperationException {
			try {
				return loader.getClass().getMethod(method, String.class).invoke(loader, key);
			} catch (java.lang.reflect.InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				throw e;
			}
		}

		private long num(String key) throws ReflectiveOperationException {
			return (Long) call("getLong", key);
		}

		private String text(String key) throws ReflectiveOperationException {
			return (String) call("get", key);
		}

		private String key(String field) throws ReflectiveOperationException {
			return (String) loader.getClass().getField(field).get(null);
		}

		public int getMaxCDRs() throws ReflectiveOperationException {
			return (int) num(key("KEY_MAX_CDR_COUNT"));
		}

		public int getMaxAgents() throws ReflectiveOperationException {
			return (int) num(key("KEY_MAX_AGENT_COUNT"));
		}

		public int getMaxShedules() throws ReflectiveOperationException {
			return (int) num(key("KEY_MAX_FLOW_COUNT"));
		}

		public int getMaxScheduledFlows() throws ReflectiveOperationException {
			return (int) num(key("KEY_MAX_SCH_FLOW_COUNT"));
		}

		public Date getExpectedDate() throws ReflectiveOperationException {
			return new Date(num(key("KEY_EXPIRED_TIME")));
		}

		/** End of the service period; the expiry time where the licence gives none. */
		public long getServiceDate() throws ReflectiveOperationException {
			String v = text(key("KEY_SERVICE_DATE"));
			return v == null ? getExpectedDate().getTime() : num(key("KEY_SERVICE_DATE"));
		}

		public String getServiceVersion() throws ReflectiveOperationException {
			return text(key("KEY_SERVICE_VERSION"));
		}

		public String getComments() throws ReflectiveOperationException {
			return text(key("KEY_COMMENT"));
		}

		public String getLocation() throws ReflectiveOperationException {
			String v = text(key("KEY_LOCATION"));
			return v != null ? v : (String) loader.getClass().getMethod("getLoadedFile").invoke(loader);
		}

		/** Name and address of this machine. */
		public String getHostInfo() {
			try {
				InetAddress a = InetAddress.getLocalHost();
				return a.getHostName() + "/" + a.getHostAddress();
			} catch (UnknownHostException e) {
				return "unknown";
			}
		}
	}
}
