package com.telrito.common.dataprocess.utils;

import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.intf.DPInputDataSet;
import com.telrito.common.dataprocess.intf.DPOutputDataSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Null-safe closing of data sets and small JDBC helpers.
 */
public class DBUtils {

	public static void close(DPOutputDataSet rs) throws DataProcessException {
		if (rs != null)
			rs.close();
	}

	public static void close(DPInputDataSet rs) throws DataProcessException {
		if (rs != null)
			rs.close();
	}

	/** True when the table exists, its name matched as given, in upper or in lower case. */
	public static boolean isTableExist(Connection conn, String schema, String table) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		for (String t : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
			String s = schema == null || schema.trim().isEmpty() ? null : schema.trim();
			for (String sc : s == null ? new String[] { null } : new String[] { s, s.toUpperCase(), s.toLowerCase() }) {
				try (ResultSet rs = meta.getTables(null, sc, t, null)) {
					if (rs.next())
						return true;
				}
			}
		}
		return false;
	}
}
