package com.telrito.dfc.gui;

import com.project.gui.common.ClientObjectFactory;
import com.project.gui.common.GuiResource;
import com.project.gui.common.StringResource;
import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.javac.ClassInfoQuery;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.dfc.gui.model.toolConf.MoConfigParser;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfig;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.telrito.sm_lm.common.SMAPIUtils;
import com.telrito.sm_lm.common.sm.inf.SessionOperatorMgr;

import java.awt.Component;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.ImageIcon;

/**
 * Client facade: texts, the GUI event bus, the server connection, the system mode flags and the
 * console output. The single instance is the string resource and class-info source handed to
 * dialogs and code panels.
 */
public class dfcutil implements StringResource, ClassInfoQuery {

	public static final String SERVICE_DFC_INTF = "SERVICE_NAME_DFC_INTF";

	/** System property naming the system mode: normal, develop or production. */
	public static final String PROP_SYSTEM_MODE = "dfc.system.mode";

	private static final dfcutil _instance = new dfcutil();
	private static volatile dfcIntf _localIntf = null;
	private static volatile dfcIntf _rmtIntf = null;
	private static volatile String _rmtAddr = null;
	private static volatile RTConfig _rtConfig = null;
	private static volatile Model _dfpModel = null;
	private static volatile boolean _hasConsole = false;
	private static final AtomicLong _tmpID = new AtomicLong(0);

	public static dfcutil getInstance() {
		return _instance;
	}

	// ---------------------------------------------------------------- texts

	/** The texts that are formatted with values ship with SrvRes; any other key is its own text. */
	public static String getString(String key) {
		return SrvRes.getString(key);
	}

	/**
	 * The key's text with the parameters: "{0}" style placeholders are filled in; a key without
	 * placeholders gets the parameters appended after " : ".
	 */
	public static String getStringWithParam(String key, Object... params) {
		String text = getString(key);
		if (params == null || params.length == 0) {
			return text;
		}
		if (text != null && text.matches("(?s).*\\{\\d+\\}.*")) {
			return MessageFormat.format(text.replace("'", "''"), params);
		}
		StringBuilder sb = new StringBuilder(text == null ? "" : text).append(" : ");
		for (int i = 0; i < params.length; i++) {
			sb.append(i > 0 ? ", " : "").append(params[i]);
		}
		return sb.toString();
	}

	@Override
	public String getText(String key) {
		return getString(key);
	}

	// ---------------------------------------------------------------- GUI event bus

	public static void addListener(String key, GuiEventListener lsnr) {
		dfcGuiUtil.addListener(key, lsnr);
	}

	/** The component's public method named sFunction is called with the event. */
	public static void addListener(String key, Component guiCmp, String sFunction) {
		dfcGuiUtil.addListener(key, guiCmp, sFunction);
	}

	public static void addListener(String key1, String key2, GuiEventListener lsnr) {
		dfcGuiUtil.addListener(key1, key2, lsnr);
	}

	public static void removeListener(String key, GuiEventListener lsnr) {
		dfcGuiUtil.removeListener(key, lsnr);
	}

	public static void removeListener(String key1, String key2, GuiEventListener lsnr) {
		dfcGuiUtil.removeListener(key1, key2, lsnr);
	}

	/** Drops the GUI and the server-event listeners bound to the component. */
	public static void removeAllListenerOfComponent(Component cmp) {
		dfcGuiUtil.removeGuiListenerOfComponent(cmp);
		try {
			dfcGuiUtil.removeSrvListenerOfComponent(cmp);
		} catch (Throwable err) {
			// no server receiver yet
		}
	}

	public static void fireAsyncGuiEvent(GuiEvent evt) {
		dfcGuiUtil.fireAsyncGuiEvent(evt);
	}

	public static void fireAsyncGuiEvent(String sKey) {
		dfcGuiUtil.fireAsyncGuiEvent(sKey);
	}

	public static void fireAsyncGuiEvent(String sKey, Object... params) {
		dfcGuiUtil.fireAsyncGuiEvent(sKey, params);
	}

	public static void fireAsyncGuiEvent2(String sKey1, String sKey2, Object... params) {
		dfcGuiUtil.fireAsyncGuiEvent2(sKey1, sKey2, params);
	}

	public static void fireSyncGuiEvent(GuiEvent evt) {
		dfcGuiUtil.fireSyncGuiEvent(evt);
	}

	public static void fireSyncGuiEvent(String sKey) {
		dfcGuiUtil.fireSyncGuiEvent(sKey);
	}

	public static void fireSyncGuiEvent(String sKey, Object... params) {
		dfcGuiUtil.fireSyncGuiEvent(sKey, params);
	}

	public static void fireSyncGuiEvent2(String sKey1, String sKey2, Object... params) {
		dfcGuiUtil.fireSyncGuiEvent2(sKey1, sKey2, params);
	}

	// ---------------------------------------------------------------- connection

	/** In the server process the implementation itself is used, without RMI. */
	public static void initDfcIntf(dfcIntf intf) throws Exception {
		_localIntf = intf;
	}

	/** True once connected: in the server process, logged on, or the server's interface looked up. */
	public static boolean isInitConnectInfo() {
		return _localIntf != null || _rmtIntf != null || CNClientUtil.getSessionID() != null;
	}

	/** The factory at //host:port/SYSMAN_RMI_SERVICE of the current server. */
	public static ClientObjectFactory getRmiIntf() throws Exception {
		return ClientObjectFactory.getInstance(CNClientUtil.getBEHost(), "" + CNClientUtil.getRMIPort());
	}

	/**
	 * The server's interface: local in the server process, else looked up once per host and port
	 * as SERVICE_NAME_DFC_INTF. A failed lookup is thrown unchecked and retried on the next call.
	 */
	public static dfcIntf getDfcIntf() {
		if (_localIntf != null) {
			return _localIntf;
		}
		String addr = CNClientUtil.getBEHost() + ":" + CNClientUtil.getRMIPort();
		dfcIntf intf = _rmtIntf;
		if (intf != null && addr.equals(_rmtAddr)) {
			return intf;
		}
		synchronized (dfcutil.class) {
			if (_rmtIntf == null || !addr.equals(_rmtAddr)) {
				// A stored user and password log on first: a wrong one throws, and nothing is looked up.
				CNClientUtil.getSessionID();
				try {
					Object srv = getRmiIntf().getService(SERVICE_DFC_INTF);
					if (srv == null) {
						throw new Exception(getString("Failed to get service from server. Please check port or connection setting."));
					}
					_rmtIntf = (dfcIntf) srv;
					_rmtAddr = addr;
				} catch (RuntimeException exp) {
					throw exp;
				} catch (Exception exp) {
					throw new RuntimeException(getString("Failed to connect server") + " : " + addr, exp);
				}
			}
			return _rmtIntf;
		}
	}

	/** The log-on sessions: local in the server process, else the server's service. */
	public static SessionOperatorMgr getSmIntf() throws Exception {
		if (_localIntf != null) {
			return SMAPIUtils.getSessionOperatorMgr();
		}
		return (SessionOperatorMgr) getRmiIntf().getService(SMAPIUtils.SERVICE_NAME);
	}

	/** Takes the server's NIO port for the client socket. */
	public static void initClientSocketPort() throws Exception {
		CNClientUtil.setNioPort(getDfcIntf().getNioPort());
	}

	public static boolean registEventReciever() {
		return dfcGuiUtil.registEventReciever();
	}

	/** Ends the session on the server (errors ignored), stops server events, drops the connection. */
	public static void logout() {
		try {
			if (_localIntf == null && CNClientUtil.hasSession()) {
				getSmIntf().logout(CNClientUtil.getSessionID());
			}
		} catch (Throwable err) {
			// the server may be gone already
		}
		try {
			dfcGuiUtil.logout();
		} catch (Throwable err) {
			// no receiver
		}
		logoutThis();
	}

	/** Forgets the cached connection, so the next call looks the server up again. */
	public static void logoutThis() {
		synchronized (dfcutil.class) {
			_rmtIntf = null;
			_rmtAddr = null;
			_rtConfig = null;
			_dfpModel = null;
		}
	}

	public static String getUser() {
		return CNClientUtil.getUser();
	}

	public static String getUserName() {
		return CNClientUtil.getUser();
	}

	public static String getUserFullName() {
		try {
			return getDfcIntf().getUserFullName(getUserName());
		} catch (Throwable err) {
			return getUserName();
		}
	}

	public static RTConfig getRTConfig() {
		if (_rtConfig == null) {
			try {
				_rtConfig = getDfcIntf().getRTConfig();
			} catch (RuntimeException exp) {
				throw exp;
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}
		return _rtConfig;
	}

	public static Model getDfpModel() {
		if (_dfpModel == null) {
			try {
				_dfpModel = getDfcIntf().getDfpRefModel();
			} catch (RuntimeException exp) {
				throw exp;
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}
		return _dfpModel;
	}

	public static boolean isSvnEnable() {
		try {
			return getDfcIntf().isSvnEnable();
		} catch (Throwable err) {
			return false;
		}
	}

	/** Component (SQL/stream component) support is on unless the property turns it off. */
	public static boolean isSupportComponent() {
		return !"false".equalsIgnoreCase(System.getProperty("dfc.support.component", "true"));
	}

	// ---------------------------------------------------------------- system mode

	static String getSystemMode() {
		return System.getProperty(PROP_SYSTEM_MODE, "normal").trim().toLowerCase();
	}

	public static boolean isNormalSystem() {
		return !isDevelopSystem() && !isProductionSystem();
	}

	public static boolean isDevelopSystem() {
		return "develop".equals(getSystemMode());
	}

	public static boolean isProductionSystem() {
		return "production".equals(getSystemMode());
	}

	/** Objects may be edited unless this is a production system. */
	public static boolean isNormalWritable() {
		return !isProductionSystem();
	}

	/** Development objects (code, flows, components) may be edited unless in production. */
	public static boolean isDevelopWritable() {
		return !isProductionSystem();
	}

	// ---------------------------------------------------------------- ids, icons, resources

	/** Negative ids for objects not yet stored. */
	public static long allocateTmpID() {
		return _tmpID.decrementAndGet();
	}

	/** The base GUID followed by prefix + n + suffix with the first n not used on the server. */
	public static String generatePsmGUID(String guid, String prefix, String suffix) throws Exception {
		for (int i = 1;; i++) {
			String s = guid + prefix + i + suffix;
			if (!getDfcIntf().isExistGUID(s)) {
				return s;
			}
		}
	}

	public static String getMoIcon(ManagedData mo) {
		return MoConfigParser.getInstance().getMoIcon(mo == null ? null : mo.getRDN());
	}

	public static ImageIcon getIcon(String path) {
		return GuiResource.getIconWithFullPath(path);
	}

	/** A classpath resource, else a file of that path; null when neither exists. */
	public static URL getResourceURL(String path) {
		URL url = dfcutil.class.getClassLoader().getResource(path);
		if (url == null) {
			File fl = new File(path);
			if (fl.exists()) {
				try {
					url = fl.toURI().toURL();
				} catch (Exception exp) {
					url = null;
				}
			}
		}
		return url;
	}

	public static String getPIMNameFromDistingualishID(String distID) {
		try {
			return MDUtil.queryDistingualish(distID).get(2);
		} catch (Throwable err) {
			return distID;
		}
	}

	/** "source -> target" of a relation's distinguishing id. */
	public static String getDCoreRelationNameFromDistingualishID(String distID) {
		try {
			List<String> lst = MDUtil.queryDistingualish(distID);
			return nameOf(lst.get(1)) + " -> " + nameOf(lst.get(2));
		} catch (Throwable err) {
			return distID;
		}
	}

	private static String nameOf(String distID) {
		try {
			return MDUtil.queryDistingualish(distID).get(2);
		} catch (Throwable err) {
			return distID;
		}
	}

	public LvClassLoader getValidClassLoader() {
		return JPluginAgentMgr.getInstance().getValidClassLoader();
	}

	// ---------------------------------------------------------------- console

	public static boolean hasConsole() {
		return _hasConsole;
	}

	public static void setHasConsole(boolean has) {
		_hasConsole = has;
	}

	/** Message types of the console: 1 plain, 2 warning, 3 error. */
	static void printConsole(String msg, int type) {
		if (type == 3) {
			System.err.println(msg);
		} else {
			System.out.println(msg);
		}
		if (_hasConsole) {
			fireAsyncGuiEvent("PRINT_CONSOLE", msg + "\n", type);
		}
	}

	public static void printlnConsole(String msg) {
		printConsole(msg, 1);
	}

	public static void printlnConsoleDebug(String msg) {
		printConsole(msg, 1);
	}

	public static void printlnConsoleTrace(String msg) {
		printConsole(msg, 1);
	}

	public static void printlnConsoleWarn(String msg) {
		printConsole(msg, 2);
	}

	public static void printlnConsoleError(String msg) {
		printConsole(msg, 3);
	}

	public static void printlnConsoleError(Throwable err) {
		StringBuilder sb = new StringBuilder(String.valueOf(err));
		for (StackTraceElement e : err.getStackTrace()) {
			sb.append("\n\tat ").append(e);
		}
		printConsole(sb.toString(), 3);
	}

	/** Output to the console page of key (opened when active). */
	public static void printSpecialMessage(String key, String msg, boolean active) {
		System.out.println(msg);
		fireAsyncGuiEvent("PRINT_DEBUG_CONSOLE", key, msg + "\n", 1, active);
	}

	public static void printSpecialError(String key, String msg, boolean active) {
		System.err.println(msg);
		fireAsyncGuiEvent("PRINT_DEBUG_CONSOLE", key, msg + "\n", 3, active);
	}

	public static void clearSpecialConsole(String key) {
		fireAsyncGuiEvent("CLEAR_DEBUG_CONSOLE", key);
	}
}
