/*
 * Keeps a process-wide registry of named RMI server entries, each holding host, port, user and
 * password, and lazily connects each one to the server's dfcIntf service. The singleton
 * constructor loads saved entries from the XML file without connecting them, and saveXml writes
 * the current map back. Callers reach a server by entry name through getIntf, regetIntf or
 * getIntf_IfExist. The remote stub is cached per entry; it is replaced only by reconnect and
 * dropped only by removeEntry.
 */
package com.telrito.dfc.gui;

import com.telrito.common.intf.ServiceObjectFactory;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class RmiEntries {
	/**
	 * One registered server. The cached stub is guarded by the entry's own monitor, so concurrent
	 * callers wait for one lookup instead of each connecting.
	 */
	public static class EntryInfo {
		String name;
		String ip;
		int port;
		String user;
		String pwd;

		private dfcIntf intf = null;

		public synchronized dfcIntf getIntf() throws Exception {
			if (intf == null) {
				// For ip "host" and port 1099 this builds "//host:1099/SYSMAN_RMI_SERVICE". A
				// failed lookup or a null service leaves intf null, so the next call tries again.
				String ServiceIRP = "//" + ip + ":" + port + "/" + "SYSMAN_RMI_SERVICE";
				ServiceObjectFactory factory = (ServiceObjectFactory) RmiFactory.getInstance().lookup(ServiceIRP);
				intf = (dfcIntf) factory.getService("SERVICE_NAME_DFC_INTF");
				if (intf == null) {
					throw new Exception(
							dfcutil.getString("Failed to get service from server. Please check port or connection setting."));
				}
			}
			return intf;

		}

		/**
		 * Forgets the cached stub and looks it up again. It holds the same monitor as getIntf, so
		 * no other caller sees the null in between.
		 */
		public synchronized dfcIntf reconnect() throws Exception {
			intf = null;
			return getIntf();
		}
	}

	public ConcurrentHashMap<String, EntryInfo> _mapIntf = new ConcurrentHashMap<String, EntryInfo>();

	/**
	 * An existing name returns the stored entry unchanged, so a new ip, port or credentials for
	 * that name are ignored. With connectNow the connection is made before the put, so a failed
	 * connect throws and nothing is registered.
	 */
	public EntryInfo regist(String name, String ip, int port, String user, String pwd,boolean connectNow) throws Exception {
		EntryInfo info = getEntry(name);
		if (info == null) {
			info = new EntryInfo();
			info.name = name;
			info.ip = ip;
			info.port = port;

			info.user = user;
			info.pwd = pwd;
			if(connectNow) {
			info.getIntf(); // 开始链接
			}
			_mapIntf.put(name, info);
		}
		return info;
	}

	public dfcIntf getIntf(String name) throws Exception {
		EntryInfo entry = getEntry(name);
		if (entry == null) {
			throw new Exception(dfcutil.getString("RMI Entry doesn't exist") + " : " + name);
		}
		return (entry.getIntf());
	}

	public dfcIntf regetIntf(String name) throws Exception {
		EntryInfo entry = getEntry(name);
		if (entry == null) {
			throw new Exception(dfcutil.getString("RMI Entry doesn't exist") + " : " + name);
		}
		return (entry.reconnect());
	}

	/**
	 * Returns null only for an unknown name; a known entry can still throw while connecting.
	 */
	public dfcIntf getIntf_IfExist(String name) throws Exception {
		EntryInfo entry = getEntry(name);
		if (entry == null) {
			return null;
		}
		return (entry.getIntf());
	}

	public EntryInfo getEntry(String name) {
		return _mapIntf.get(name);
	}

	/**
	 * Nulls the removed entry's stub, so any caller still holding that EntryInfo looks the service
	 * up again on its next getIntf.
	 */
	public void removeEntry(String name) {
		EntryInfo ent = _mapIntf.remove(name);
		if (ent != null && ent.intf != null) {
			ent.intf = null;
		}
	}

	public void clearAllEntries() {
		_mapIntf.clear();
	}

	/**
	 * Writes one entry element per map entry under a root element, with the port as text and the
	 * password Base64-encoded. The XML declaration is prepended and the result is saved to
	 * CONF_FILE in UTF-8.
	 */
	public void saveXml() throws UnsupportedEncodingException, IOException {
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEntry = doc.createElement("root");
		for (Map.Entry<String, EntryInfo> ent : _mapIntf.entrySet()) {
			EntryInfo info = ent.getValue();

			Element ele = rootEntry.addElement("entry");
			ele.setAttributeValue(XML_NAME, info.name);
			ele.setAttributeValue(XML_IP, info.ip);
			ele.setAttributeValue(XML_PORT, info.port + "");
			ele.setAttributeValue(XML_USER, info.user);
			ele.setAttributeValue(XML_PWD, ToolUtilities.toBase64(info.pwd));
		}
		String sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		sXml += ("\n" + ToolUtilities.xmlDom4j2String(rootEntry, "UTF-8"));
		ToolUtilities.saveFile(CONF_FILE, sXml, "UTF-8", false);
	}

	/**
	 * The existence check in loadConfFile resolves this relative path against the working
	 * directory. The attribute names below are shared by saveXml and loadConfFile.
	 */
	public static final String CONF_FILE = "conf/RmiEntry.xml";
	protected static final String XML_NAME = "name";
	protected static final String XML_IP = "ip";
	protected static final String XML_PORT = "port";
	protected static final String XML_USER = "user";
	protected static final String XML_PWD = "pwd";

	/**
	 * A missing file leaves the registry empty. Each child element becomes an entry with its
	 * Base64 password decoded and no connection made; a repeated name keeps the first one read.
	 */
	protected void loadConfFile() throws Exception {
		if (!new File(CONF_FILE).exists()) {
			return;
		}
		String xml = ToolUtilities.readFile(CONF_FILE, "UTF-8");
		Element eleRoot = ToolUtilities.xmlString2Dom4j(xml);
		for (Object eleO : eleRoot.elements()) {
			Element ele = (Element) eleO;
			String name = ele.attributeValue(XML_NAME);
			String ip = ele.attributeValue(XML_IP);
			int port = ToolUtilities.getInteger(ele.attributeValue(XML_PORT));
			String user = ele.attributeValue(XML_USER);
			String pwd = ele.attributeValue(XML_PWD);
			pwd = ToolUtilities.fromBase64(pwd);

			regist(name, ip, port, user, pwd,false); // 添加实体，但不立即链接
		}
	}

	public static RmiEntries _instance = null;

	public synchronized static RmiEntries getInstance() {
		if (_instance == null) {
			_instance = new RmiEntries();
		}
		return (_instance);
	}

	/**
	 * When called from getInstance, loading runs once inside that synchronized method. A checked
	 * failure is handed to ToolUtilities.throwRuntimeException.
	 */
	protected RmiEntries() {
		try {
			loadConfFile();
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
	}
}
