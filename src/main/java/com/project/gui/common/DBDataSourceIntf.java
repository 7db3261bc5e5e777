package com.project.gui.common;

import com.telrito.common.util.JsonMap;

import org.dom4j.Element;

/**
 * A JDBC data source: driver, URL, account, pool size and the user's extra connection
 * properties. The type names are those of dbutil.getDBType.
 */
public interface DBDataSourceIntf {
	String s_TYPE_Oracle = "Oracle";
	String s_TYPE_MySQL = "MySQL";
	String s_TYPE_DB2 = "DB2";
	String s_TYPE_PG = "PostgreSQL";
	String s_TYPE_H2 = "H2";
	String s_TYPE_Hive = "Hive";
	String s_TYPE_TeraData = "TeraData";

	String getUrl();

	String getUserName();

	String getPassword();

	void setPassword(String password) throws Exception;

	String getDriverClass();

	int getMinConns();

	int getMaxConns();

	/** The database kind of the driver (dbutil.getDBType). */
	String getDBType();

	JsonMap getUserMap();

	void setUserMap(JsonMap props);

	void saveXML(Element eleXml);
}
