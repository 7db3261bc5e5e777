/*
 * Holds one JDBC connection setting in plain fields with setters, implementing DBDataSourceIntf;
 * getDBType derives the database kind from the driver class through dbutil, and saveXML writes the
 * settings except the password and the user map.
 */
package com.project.gui.common;

import com.telrito.common.util.JsonMap;
import com.telrito.common.util.dbutil;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * A data source held in memory (not a model object), e.g. the server's own database.
 */
public class DBDatasource implements DBDataSourceIntf, Serializable {
	private static final long serialVersionUID = 1L;
	protected String _url;
	protected String _userName;
	protected String _password;
	protected String _driverClass;
	/**
	 * Pool bounds start at 1 and 5 and are kept as given by the setters.
	 */
	protected int _minConns = 1;
	protected int _maxConns = 5;
	protected JsonMap _userMap = new JsonMap();

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getDriverClass() {
		return _driverClass;
	}

	public void setDriverClass(String driverClass) {
		_driverClass = driverClass;
	}

	public int getMinConns() {
		return _minConns;
	}

	public void setMinConns(int minConns) {
		_minConns = minConns;
	}

	public int getMaxConns() {
		return _maxConns;
	}

	public void setMaxConns(int maxConns) {
		_maxConns = maxConns;
	}

	public String getDBType() {
		return dbutil.getDBType(_driverClass);
	}

	public JsonMap getUserMap() {
		return _userMap;
	}

	public void setUserMap(JsonMap props) {
		// A null map is replaced by an empty one, so callers of getUserMap after this setter get a
		// map to add to; a non-null map is kept as passed.
		_userMap = props == null ? new JsonMap() : props;
	}

	/** Writes the settings as child elements (the password is not written). */
	public void saveXML(Element eleXml) {
		// Null fields are written as empty text, so all five child elements are always present;
		// pool sizes become decimal strings, e.g. 5 gives "5".
		eleXml.addElement("url").setText(_url == null ? "" : _url);
		eleXml.addElement("userName").setText(_userName == null ? "" : _userName);
		eleXml.addElement("driverClass").setText(_driverClass == null ? "" : _driverClass);
		eleXml.addElement("minConns").setText("" + _minConns);
		eleXml.addElement("maxConns").setText("" + _maxConns);
	}

	@Override
	public String toString() {
		return _url;
	}
}
