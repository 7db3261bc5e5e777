package com.telrito.client.util;

import com.project.gui.common.GuiResource;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;

import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * The client's connection settings (server host, RMI and NIO ports, user, session) and its main
 * window.
 */
public class CNClientUtil {
	private static volatile JFrame _topoWindow = null;
	private static volatile String _beHost;
	private static volatile int _rmiPort;
	private static volatile int _nioPort = 0;
	private static volatile String _user = null;
	private static volatile String _password = null;
	private static volatile String _sessionID = null;
	private static volatile boolean _revertRMI = false;
	private static volatile boolean _javaDebug = false;

	public static final String ROOT_USER = "root";

	static {
		useServerOfSettings();
	}

	/** Host and RMI port of the server from the settings com.telrito.server.ip.list (its first) and com.telrito.server.rmi.port. */
	public static void useServerOfSettings() {
		List<String> ips = ToolUtilities.getSplitedString(MppContext.getString("com.telrito.server.ip.list", "127.0.0.1"), ",", true);
		_beHost = ips.isEmpty() ? "127.0.0.1" : ips.get(0);
		_rmiPort = MppContext.getInt("com.telrito.server.rmi.port", 10000);
	}

	public static JFrame getTopoWindow() {
		return _topoWindow;
	}

	public static void setTopoWindow(JFrame frm) {
		_topoWindow = frm;
	}

	public static String getBEHost() {
		return _beHost;
	}

	public static void setBEHost(String host) {
		_beHost = host;
	}

	public static int getRMIPort() {
		return _rmiPort;
	}

	public static void setRMIPort(int port) {
		_rmiPort = port;
	}

	public static int getNioPort() {
		return _nioPort;
	}

	public static void setNioPort(int port) {
		_nioPort = port;
	}

	/** The CRpc address of the server: ws://host:nioPort. */
	public static String getUri() {
		return "ws://" + _beHost + ":" + _nioPort;
	}

	public static String getUser() {
		return _user;
	}

	public static void setUser(String user) {
		_user = user;
	}

	public static boolean isRoot() {
		return ROOT_USER.equals(_user);
	}

	public static String getPassword() {
		return _password;
	}

	public static void setPassword(String pwd) {
		_password = pwd;
	}

	/**
	 * The session of the log-on; a client that stored only its user and password (MDAModelFrame)
	 * logs on here, where the session is first needed. A wrong password throws.
	 */
	public static synchronized String getSessionID() {
		if (_sessionID == null && _user != null && _password != null) {
			try {
				_sessionID = dfcutil.getSmIntf().login(_user, _password, ToolUtilities.getCurrentIP());
			} catch (Exception exp) {
				throw new IllegalStateException(exp.getMessage(), exp);
			}
		}
		return _sessionID;
	}

	/** True when a session is set, without logging on. */
	public static boolean hasSession() {
		return _sessionID != null;
	}

	public static void setSessionID(String id) {
		_sessionID = id;
	}

	/** True when the server pushes events through a listener exported by the client. */
	public static boolean isRevertRMIEnable() {
		return _revertRMI;
	}

	public static void setRevertRMIEnable(boolean enable) {
		_revertRMI = enable;
	}

	public static boolean isJavaDebug() {
		return _javaDebug;
	}

	/** The client's debug mode; the debug-only items follow it, as they follow -Ddebug. */
	public static void setJavaDebug(boolean debug) {
		_javaDebug = debug;
		ToolUtilities.setDebug(debug || ToolUtilities.isDebug());
	}

	public static ImageIcon getIcon(String path) {
		return GuiResource.getIcon(path);
	}

	/** Forgets the log-on (user, password, session); host and ports stay. */
	public static void clear() {
		_user = null;
		_password = null;
		_sessionID = null;
	}
}
