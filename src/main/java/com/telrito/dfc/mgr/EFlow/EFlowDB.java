/*
 * Keeps one status row per flow in EFLOW_STATUS_TABLE, with CRDN as the primary key, and uses a
 * static DBPool shared by every caller. init installs the pool and creates the table and its
 * COPTIME index if the probe query fails. Reads pass through queryStatus, which maps each result
 * row to an EFlowRow. Writes pass through saveStatus, which inserts a new row or updates the
 * existing one. Each connection taken with getConn or prepareTableConn is handed back with
 * returnConn in a finally block, and callers must follow the same rule.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.DBPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.common.util.ToolUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class EFlowDB {

	/**
	 * The column constants below are referenced by name in reads and by position in inserts, so
	 * the create, insert and update statements must keep the same column order.
	 */
	public static final String FLOW_TABEL_NAME = "EFLOW_STATUS_TABLE";
	public static final String COL_RDN = "CRDN";
	public static final String COL_ORG_TIME = "CORG_TIME";
	public static final String COL_TIME = "CTIME";
	public static final String COL_OPTIME = "COPTIME";
	public static final String COL_APP_OPTIME = "CAPP_OPTIME";
	public static final String COL_RUN_RESULT = "CRUN_RESULT";
	public static final String COL_MESSAGE = "CMESSAGE";
	public static final String COL_TRACE = "CTRACE";
	public static final String COL_ERROR_DETAIL = "CERROR_DETAIL";

	/**
	 * Created lazily under the class monitor by getInstance.
	 */
	static EFlowDB _ins = null;

	public static synchronized EFlowDB getInstance() {
		if (_ins == null) {
			_ins = new EFlowDB();
		}
		return _ins;
	}

	public static String getTableName() {
		return FLOW_TABEL_NAME;
	}

	// Escapes single quotes so a value can be embedded in a SQL string literal
	private static String sqlQuote(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Guards the swap of the shared pool in init.
	 */
	ReentrantLock _lockDBPool = new ReentrantLock();

	public void init(DBPool db) throws Exception {
		_lockDBPool.lock();
		try {
			_db = db;
		} finally {
			_lockDBPool.unlock();
		}
		// Table creation runs on the newly installed pool, so init must be called before any
		// query.
		IConnectDB conn = getConn();
		try {
			initTable(conn);
		} finally {
			returnConn(conn);
		}

	}

	/**
	 * Probes the table with a query that matches only an empty CRDN, so it returns no rows; any
	 * SQLException is read as the table being absent. It takes its own pooled connection, so
	 * during initTable two connections are held at once.
	 */
	public boolean checkTableExist() {
		IConnectDB conn = getConn();
		try {
			conn.query("Select " + COL_RDN + " from " + getTableName() + " where " + COL_RDN + "=''");
			return true;
		} catch (SQLException exp) {
			return false;
		} finally {
			returnConn(conn);
		}
	}

	/**
	 * Static so that concurrent init calls cannot both run the create statement after both probes
	 * fail.
	 */
	static ReentrantLock _lockInitTable = new ReentrantLock();

	public void initTable(IConnectDB conn) throws Exception {
		_lockInitTable.lock();
		try {

			if (checkTableExist()) {
				return;
			}

			// CRDN is the primary key, so a second insert for the same flow fails; saveStatus
			// avoids this by querying first.
			conn.executeSQL("create table " + getTableName() + " (" + ""+COL_RDN+" VARCHAR(1000), " + COL_ORG_TIME + " bigint, " + COL_TIME + " bigint, " + COL_OPTIME + " bigint, " + COL_APP_OPTIME + " bigint, " + COL_RUN_RESULT + " int, " + COL_MESSAGE + " VARCHAR, " + COL_TRACE + " VARCHAR, " + COL_ERROR_DETAIL + " VARCHAR,  PRIMARY KEY  (" + COL_RDN + ") " + ")");
			conn.executeSQL("CREATE INDEX ON " + getTableName() + "(" + COL_OPTIME + ")");
			conn.commit();

		} finally {
			_lockInitTable.unlock();
		}
	}

	public static void insertNewRow(IConnectDB conn, EFlowRow row) throws SQLException {
		// The nine placeholders follow the table's column order: CRDN, CORG_TIME, CTIME, COPTIME,
		// CAPP_OPTIME, CRUN_RESULT, CMESSAGE, CTRACE, CERROR_DETAIL.
		PreparedStatement stat = conn.getValidConn().prepareStatement("insert into " + getTableName() + " values(?,?,?,?,?,?,?,?,?)");
		try {
			stat.setString(1, row.rdn);
			stat.setLong(2, row.orgTime);
			stat.setLong(3, row.time);
			stat.setLong(4, row.optime);
			stat.setLong(5, row.appOptime);
			stat.setInt(6, row.getRunResult());
			stat.setString(7, row.msg);
			stat.setString(8, row.trace);
			stat.setString(9, row.getErrorDetail());
			stat.execute();
			conn.commit();
		} finally {
			stat.close();
		}
	}

	/**
	 * Shared by all instances; init replaces it, and every later getConn and returnConn uses the
	 * replacement.
	 */
	static DBPool _db = new DBPool();
	public static final String LOG = "EFlowDB";

	/**
	 * A null from the pool is turned into an exception, and all failures are rethrown unchecked;
	 * the null return is reached only if ToolUtilities.throwRuntimeException returns.
	 */
	public IConnectDB getConn() {
		try {
			Connection conn = _db.acquire();
			if (conn == null)
				throw new Exception("Can not connect DB");
			return new IConnectDB(conn);
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return null;
		}
	}

	/**
	 * Releases the wrapper first, then gives the underlying connection back to the pool; call it
	 * exactly once for each getConn.
	 */
	public static void returnConn(IConnectDB conn) {
		conn.release(false);
		_db.release(conn.getPrivateConn());
	}

	public IConnectDB prepareTableConn() {
		return getConn();
	}

	/**
	 * Never throws: errors are logged, and both a missing row and a failure produce a fresh
	 * EFlowRow for the RDN.
	 */
	public EFlowRow queryStatusRow_NoError(String flowRdn) {
		try {
			EFlowRow row = queryStatusRow(flowRdn);
			if (row != null)
				return row;
		} catch (Throwable err) {
			ToolUtilities.error(LOG, err);
		}
		return new EFlowRow(flowRdn);
	}
	
	public EFlowRow queryStatusRow(String flowRdn) throws Exception {
		IConnectDB conn = prepareTableConn();
		try {
			return queryStatus(conn, flowRdn);
		} finally {
			returnConn(conn);
		}
	}

	@SuppressWarnings("resource")
	protected EFlowRow queryStatus(IConnectDB conn, String flowRdn) {
		try {
			String sqlTxt = "select * from " + getTableName() + " where " + COL_RDN + "='" + sqlQuote(flowRdn) + "'";
			IResultset rs = conn.query(sqlTxt);
			try {
				if (!rs.next()) {
					return null;
				} else {
					return convertRow(rs);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException exp) {
			return null;
		}
	}

	/**
	 * A null or empty collection leaves out the where clause and returns every row. For example,
	 * ["a","b"] builds where CRDN in ('a','b'): the first value gets "(" and each later value gets
	 * ",".
	 */
	protected static List<EFlowRow> queryStatusRows(IConnectDB conn, Collection<String> flowRdns) throws SQLException {
		List<EFlowRow> lstRet = new ArrayList<>();
		String sql = "select * from " + getTableName();
		if (!ToolUtilities.isObjectEmpty(flowRdns)) {
			sql += (" where CRDN in ");
			int pos = 0;
			for (String rdn : flowRdns) {
				sql += (pos++ > 0 ? "," : "(") + "'" + sqlQuote(rdn) + "'";
			}
			sql += ")";
		}
		IResultset rs = conn.query(sql);
		try {
			while (rs.next()) {
				lstRet.add(convertRow(rs));
			}
			return lstRet;
		} finally {
			rs.close();
		}
	}

	public static EFlowRow convertRow(IResultset rs) throws SQLException {
		EFlowRow row = new EFlowRow();
		row.setRdn(rs.getString(COL_RDN));
		row.setOrgTime(rs.getLong(COL_ORG_TIME));
		row.setTime(rs.getLong(COL_TIME));
		row.setOptime(rs.getLong(COL_OPTIME));
		row.setAppOptime(rs.getLong(COL_APP_OPTIME));
		row.setRunResult(rs.getInt(COL_RUN_RESULT));
		row.setMsg(rs.getString(COL_MESSAGE));
		row.setTrace(rs.getString(COL_TRACE));
		row.setErrorDetail(rs.getString(COL_ERROR_DETAIL));
		return row;
	}

	public static void updateRow(IConnectDB conn, EFlowRow row) throws SQLException {
		// The SET list holds eight columns and CRDN comes last in the WHERE clause, so parameter 9
		// is the row's RDN.
		PreparedStatement stat = conn.getValidConn().prepareStatement("update " + getTableName() + " set " + "" + (COL_ORG_TIME + "=?,") + (COL_TIME + "=?,") + (COL_OPTIME + "=?,") + (COL_APP_OPTIME + "=?,") + (COL_RUN_RESULT + "=?,") + (COL_MESSAGE + "=?,") + (COL_TRACE + "=?,") + (COL_ERROR_DETAIL + "=? where ") + (COL_RDN + "=?"));
		try {
			stat.setLong(1, row.orgTime);
			stat.setLong(2, row.time);
			stat.setLong(3, row.optime);
			stat.setLong(4, row.appOptime);
			stat.setInt(5, row.getRunResult());
			stat.setString(6, row.msg);
			stat.setString(7, row.trace);
			stat.setString(8, row.getErrorDetail());
			stat.setString(9, row.rdn);
			stat.execute();
			conn.commit();
		} finally {
			stat.close();
		}
	}

	/**
	 * Inserts the row when none exists. Otherwise it copies the stored CTIME into the new row's
	 * CORG_TIME before updating; for example, stored CTIME 100 and new time 200 save CORG_TIME 100
	 * and CTIME 200. On any failure the plugin is told about the row, and the error is rethrown.
	 */
	protected EFlowRow saveStatus(EFlowRow newRow) throws Exception {
		try {
			IConnectDB conn = prepareTableConn();
			try {

				EFlowRow existRow = queryStatus(conn, newRow.rdn);
				if (existRow == null) {
					insertNewRow(conn, newRow);
				} else {
					newRow.setOrgTime(existRow.getTime());
					updateRow(conn, newRow);
				}
				conn.commit();
				return newRow;
			} finally {
				returnConn(conn);
			}
		} catch (Throwable err) {
			EFlowPlugin.getPlugin().failedSaveFlowStatus(newRow);
			ToolUtilities.throwException(err);
			return null;
		}
	}

	/**
	 * Reads the current row, or starts a blank one for the RDN, changes only the two optimes and
	 * saves, so the other stored columns carry over.
	 */
	public EFlowRow updateFlow_Optime(String flowRdn, long optime, long appOptime) throws Exception {

		EFlowRow existRow = queryStatusRow(flowRdn);
		if (existRow == null) {
			existRow = new EFlowRow();
			existRow.setRdn(flowRdn);
		}

		existRow.setOptime(optime);
		existRow.setAppOptime(appOptime);

		return saveStatus(existRow);
	}

	/**
	 * Same read-modify-save as updateFlow_Optime, but it copies the run result, trace, message and
	 * error detail from switchInfo.
	 */
	public EFlowRow updateFlow_RunScript(String flowRdn, EFlowSwitchInfo switchInfo) throws Exception {

		EFlowRow existRow = queryStatusRow(flowRdn);
		if (existRow == null) {
			existRow = new EFlowRow();
			existRow.setRdn(flowRdn);
		}

		existRow.setRunResult(switchInfo.lastRunResult);
		existRow.setTrace(switchInfo.trace);
		existRow.setMsg(switchInfo.errorMsg);
		existRow.setErrorDetail(switchInfo.errorDetail);

		return saveStatus(existRow);
	}

	public void removeFlow(String eFlowRdn) throws Exception {
		// A full DN is reduced to its RDN, so callers may pass either.
		eFlowRdn=DNParser.getRDN(eFlowRdn);
		IConnectDB conn = getConn();
		try {
			PreparedStatement stat = conn.getValidConn().prepareStatement("delete from " + getTableName() + " where " + COL_RDN + "=?");
			try {
				stat.setString(1, eFlowRdn);
				stat.execute();
			} finally {
				stat.close();
			}
			conn.commit();
		} finally {
			returnConn(conn);
		}
	}

}
