package com.telrito.common.dataprocess.meta;

import com.telrito.common.util.DBType;
import com.telrito.dfc.mgr.sqlComponent.SqlConfigFactory;
import com.telrito.dsl.sql.SQLTemplates;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A data set in a table of a JDBC database.
 */
public abstract class DBParam extends IOParam {
	private static final long serialVersionUID = 2710468223739512359L;

	protected String schemal = null;
	protected String tableName = null;
	protected boolean dbTempTable = false;

	/** Connection settings given directly (driver, url, user, password). */
	public static class NormalDBParam extends DBParam {
		private static final long serialVersionUID = -3302606357212393417L;
		private final String driver;
		private final String url;
		private final String user;
		private final String password;

		public NormalDBParam(String driver, String url, String user, String password) {
			this.driver = driver;
			this.url = url;
			this.user = user;
			this.password = password;
		}

		public String getDriver() {
			return driver;
		}

		public String getUrl() {
			return url;
		}

		public Connection openConnection() throws SQLException {
			try {
				if (driver != null && !driver.trim().isEmpty())
					Class.forName(driver);
			} catch (ClassNotFoundException exp) {
				throw new SQLException("JDBC driver not found : " + driver, exp);
			}
			return DriverManager.getConnection(url, user, password);
		}
	}

	public static NormalDBParam genrateNormalDBParam(String driver, String url, String user, String password) {
		return new NormalDBParam(driver, url, user, password);
	}

	public abstract String getUrl();

	public abstract Connection openConnection() throws SQLException;

	/**
	 * @param tmpTable    the table is temporary (named by MetaMgrImpl, dropped with its name)
	 * @param dbTempTable create it as a temporary table of the database itself
	 */
	public void setTmpTable(boolean tmpTable, boolean dbTempTable) {
		this.tmpTable = tmpTable;
		this.dbTempTable = dbTempTable;
	}

	public boolean isDbTempTable() {
		return dbTempTable;
	}

	public String getSchemal() {
		return schemal;
	}

	public void setSchemal(String schemal) {
		this.schemal = schemal;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableNameWithSchemal() {
		if (schemal == null || schemal.trim().isEmpty())
			return tableName;
		return schemal.trim() + "." + tableName;
	}

	public String getDataSetName() {
		return getTableName();
	}

	public void setDataSetName(String name) {
		setTableName(name);
	}

	/** The database type named by the JDBC URL (jdbc:&lt;type&gt;:...), null when unknown. */
	public DBType getDbType() {
		String url = getUrl();
		if (url == null || !url.startsWith("jdbc:"))
			return null;
		String[] parts = url.split(":");
		if (parts.length < 2)
			return null;
		try {
			return DBType.getTypeByName(parts[1]);
		} catch (Throwable err) {
			return null;
		}
	}

	/** The SQL templates of the database type, from the SqlConfigFactory of the SQL components. */
	public SQLTemplates getSQLTemplates() throws Exception {
		return SqlConfigFactory.getSqlConfig(getDbType()).getTemplates();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getUrl() + ", " + getTableNameWithSchemal() + ", tmp=" + tmpTable + ", append=" + appened + "]";
	}
}
