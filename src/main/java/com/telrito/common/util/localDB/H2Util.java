package com.telrito.common.util.localDB;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.telrito.common.util.DBPool;

/** The local H2 databases of a process: files under {@link #DB_FOLDER}, one per name. */
public class H2Util {
	public static final String DB_FOLDER = "data/localDB";

	/** A pool over the local database of that name (made on first use). */
	public static DBPool createDBPool(String dbName) throws SQLException {
		DBPool pool = new DBPool();
		String path = new File(DB_FOLDER, dbName).getAbsolutePath().replace('\\', '/');
		pool.inspectDB("org.h2.Driver", "jdbc:h2:" + path, "sa", "");
		return pool;
	}

	public static boolean isTableExist(Connection conn, String tableName) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		for (String name : new String[] { tableName, tableName.toUpperCase() }) {
			try (ResultSet rs = md.getTables(null, null, name, new String[] { "TABLE" })) {
				if (rs.next())
					return true;
			}
		}
		return false;
	}
}
