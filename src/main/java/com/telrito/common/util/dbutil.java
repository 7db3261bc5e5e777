package com.telrito.common.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Database kinds by driver, their default drivers and URLs, and closing helpers. */
public class dbutil {
	/** The database kinds offered in the settings panels. */
	public static final String[] s_SupportDBTypes = { "Oracle", "MySQL", "SQLServer", "DB2", "PostgreSQL", "H2", "Derby", "Hive",
			"TeraData" };

	private static final String[][] DRIVERS = { { "Oracle", "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@127.0.0.1:1521:orcl" },
			{ "MySQL", "com.mysql.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/test" },
			{ "SQLServer", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://127.0.0.1:1433;DatabaseName=test" },
			{ "DB2", "com.ibm.db2.jcc.DB2Driver", "jdbc:db2://127.0.0.1:50000/test" },
			{ "PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/test" },
			{ "H2", "org.h2.Driver", "jdbc:h2:./data/test" },
			{ "Derby", "org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:data/test;create=true" },
			{ "Hive", "org.apache.hive.jdbc.HiveDriver", "jdbc:hive2://127.0.0.1:10000/default" },
			{ "TeraData", "com.teradata.jdbc.TeraDriver", "jdbc:teradata://127.0.0.1/DATABASE=test" } };

	/** The database kind of a JDBC driver class, "Other" when unknown. */
	public static String getDBType(String driver) {
		if (driver == null)
			return "Other";
		String d = driver.toLowerCase();
		if (d.contains("oracle"))
			return "Oracle";
		if (d.contains("mysql") || d.contains("mariadb"))
			return "MySQL";
		if (d.contains("sqlserver") || d.contains("jtds"))
			return "SQLServer";
		if (d.contains("db2"))
			return "DB2";
		if (d.contains("postgresql"))
			return "PostgreSQL";
		if (d.contains("h2"))
			return "H2";
		if (d.contains("derby"))
			return "Derby";
		if (d.contains("hive"))
			return "Hive";
		if (d.contains("teradata"))
			return "TeraData";
		return "Other";
	}

	public static String getDriver(String dbType) {
		for (String[] r : DRIVERS)
			if (r[0].equalsIgnoreCase(dbType))
				return r[1];
		return "";
	}

	public static String getDefaultUrl(String dbType) {
		for (String[] r : DRIVERS)
			if (r[0].equalsIgnoreCase(dbType))
				return r[2];
		return "";
	}

	/**
	 * SQL listing the tables (schema, table name) of the schema (all when empty) whose name is
	 * like the filter (a LIKE pattern).
	 */
	public static String getTableSql(String dbType, String schema, String tableNameFilter) {
		String filter = ToolUtilities.isStringEmpty(tableNameFilter) ? "%" : tableNameFilter.replace("'", "''");
		String sch = ToolUtilities.isStringEmpty(schema) ? null : schema.replace("'", "''");
		if ("Oracle".equalsIgnoreCase(dbType))
			return "select owner, table_name from all_tables where upper(table_name) like upper('" + filter + "')"
					+ (sch == null ? "" : " and upper(owner)=upper('" + sch + "')");
		return "select table_schema, table_name from information_schema.tables where upper(table_name) like upper('" + filter + "')"
				+ (sch == null ? "" : " and upper(table_schema)=upper('" + sch + "')");
	}

	/** Closes the rows (a ResultSet or an IResultset) and the statement; either may be null. */
	public static void release(Object rs, Statement st) {
		if (rs instanceof ResultSet)
			try {
				((ResultSet) rs).close();
			} catch (SQLException e) {
				// ignore
			}
		ToolUtilities.close(st);
	}
}
