package com.telrito.model.main;

import com.telrito.common.util.MppContext;
import com.telrito.model.exception.McException;
import com.telrito.model.mgr.MDMgr;
import com.telrito.model.mgr.MDMgrConn;

/**
 * Opens the model database named in the settings (base.DBPool.*) and makes the tables of the
 * system models.
 */
public class DBInitializer {

	private DBInitializer() {
	}

	/**
	 * @param standby a standby server uses the database as it is and creates no tables
	 */
	public static void initDB(boolean standby) throws McException {
		String url = MppContext.getDBUrl();
		if (url == null || url.trim().isEmpty()) {
			throw new McException("No model database in the settings (base.DBPool.dbName)");
		}
		initDB(MppContext.getDBDriver(), url, MppContext.getDBUserName(), MppContext.getDBPwd(), standby);
	}

	/** Opens the given database and, unless standby, creates the system models' tables. */
	public static void initDB(String driver, String url, String user, String password, boolean standby)
			throws McException {
		MDMgr.getInstance().init(driver, url, user, password);
		if (!standby) {
			MDMgrConn conn = new MDMgrConn();
			try {
				conn.getModelMgr().initSystemTables();
			} finally {
				conn.close();
			}
		}
	}
}
