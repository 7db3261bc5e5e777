/*
 * Records each data-flow job run as a row in a local H2 table, and reads the latest row back per
 * pool and operation time. saveStatus builds a DFlowRunRecord from the flow, the RPC's running
 * pool and its result, then queues it in a lazy pool instead of writing it at once. The pool's
 * handle method later checks out a connection, prunes expired rows at most once per
 * CLEAR_INTERVAL, deletes the pool's older rows and inserts each record. The singleton opens the
 * database and creates the table on first use, and the save and query methods return early when
 * the save-log setting is off. Columns are addressed by their 1-based position in AllColumns, so
 * that array, the CREATE TABLE text and the INSERT placeholders must keep the same order.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DBPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.dbutil;
import com.telrito.common.util.localDB.H2Util;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

import net.sf.json.JSONObject;

import org.hsqldb.jdbc.JDBCClobClient;

public class DFlowDB {

	/**
	 * When true, handle prints the pool's rows and its latest record after each insert.
	 */
	public static boolean DEBUG_PRINT_RECORD_WHEN_SAVE = false;

	public static final String CONF_ENABLE_SAVE_LOG = "agent.saveRunLog.enable";

	private static DFlowDB intance = null;

	/**
	 * Builds the instance on the first call and wraps constructor failures in a RuntimeException;
	 * after a failure the field stays null, so the next call tries again.
	 */
	public static synchronized DFlowDB getInstance() {
		if (intance == null) {
			try {
				intance = new DFlowDB();
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}
		return intance;
	}

	public static final String LOG = "DFlow DB";

	public static final String DB_NAME = "DFlowEngineDB";
	/**
	 * Left null when saving is disabled at construction time.
	 */
	protected DBPool _db;

	/**
	 * Opens the H2 pool with setSize(1, 10) and creates the run table only if it is missing.
	 */
	protected DFlowDB() throws Exception {
		if (!isEnableThis()) {
			return;
		}

		System.out.println("Start Local H2 DB");

		this._db = H2Util.createDBPool(DB_NAME);
		_db.setSize(1, 10);
		initRunTable(false);
	}

	/**
	 * Defaults to enabled, and an error while reading the setting is logged and also counts as
	 * enabled.
	 */
	public static boolean isEnableThis() {
		try {
			return MppContext.getBoolean(CONF_ENABLE_SAVE_LOG, true);
		} catch (Throwable err) {
			ToolUtilities.error(LOG, err);
			return true;
		}
	}

	public static final String C_UUID = "UUID";

	public static final String C_PSM_GUID = "PSM_GUID";

	public static final String C_PSM_JOB = "PSM_JOB";

	public static final String C_POOL_NAME = "POOL_NAME";

	public static final String C_POOL_RDN = "POOL_RDN";

	public static final String C_FLOW_NAME = "FLOW_NAME";

	public static final String C_FLOW_RDN = "FLOW_RDN";

	public static final String C_STATUS = "STATUS";

	public static final String C_JOB_RESULT = "JOB_RESULT";

	public static final String C_JOB_EXCEPTION = "JOB_EXCEPTION";

	public static final String C_JOB_TRACE = "JOB_TRACE";

	public static final String C_PERIODIC = "PERIODIC";

	public static final String C_OPTIME = "OPTIME";

	public static final String C_OPTIME_TEXT = "OPTIME_TEXT";

	public static final String C_CREATE_TIME = "CREATE_TIME";

	public static final String C_CREATE_TIME_TEXT = "CREATE_TIME_TEXT";

	public static final String TABLE_RUN = "RUN_RECORD";

	/**
	 * The position here is the JDBC index used by getColumNo, and it must match the column order
	 * in initRunTable, because the INSERT names no columns.
	 */
	public static final String[] AllColumns = new String[] {
			C_UUID,
			C_PSM_GUID,
			C_PSM_JOB,
			C_POOL_NAME,
			C_POOL_RDN,
			C_FLOW_NAME,
			C_FLOW_RDN,

			// 执行过程
			C_STATUS,
			C_JOB_RESULT,
			C_JOB_EXCEPTION,
			C_JOB_TRACE,

			// 任务调度
			C_PERIODIC,
			C_OPTIME,
			C_OPTIME_TEXT,
			C_CREATE_TIME,
			C_CREATE_TIME_TEXT };

	private String MODIFY_COLUMN = "";

	/**
	 * With isForceDrop false it returns as soon as the table exists; with true it skips that check
	 * and goes straight to CREATE TABLE. The finally block checks the connection back in, even on
	 * the early return.
	 */
	protected void initRunTable(boolean isForceDrop) throws SQLException, TimeoutException {
		Connection conn = _db.checkout();

		Statement st = null;
		try {
			if (!isForceDrop) {
				if (H2Util.isTableExist(conn, TABLE_RUN)) {
					return;
				}
			}
			String sql = "CREATE TABLE " + TABLE_RUN + "(";
			sql += C_UUID + " VARCHAR(256) PRIMARY KEY, ";
			sql += C_PSM_GUID + " VARCHAR(256), "
					+ C_PSM_JOB + " VARCHAR(256), ";
			sql += C_POOL_NAME + " VARCHAR(256), ";
			sql += C_POOL_RDN + " VARCHAR(256), ";
			sql += C_FLOW_NAME + " VARCHAR(256), ";
			sql += C_FLOW_RDN + " VARCHAR(256), ";

			sql += C_STATUS + " INT, ";
			sql += C_JOB_RESULT + " LONGVARCHAR, ";
			sql += C_JOB_EXCEPTION + " LONGVARCHAR, ";
			sql += C_JOB_TRACE + " LONGVARCHAR, ";

			sql += C_PERIODIC + " INT, ";
			sql += C_OPTIME + " BIGINT, "; // 流程创建的时间（毫秒）
			sql += C_OPTIME_TEXT + " VARCHAR(24), "; // 流程创建的时间文本
			sql += C_CREATE_TIME + " BIGINT, "; // 记录创建的时间
			sql += C_CREATE_TIME_TEXT + " VARCHAR(24))";

			// The indexes follow the queries below: pool RDN for per-pool lookups and deletes,
			// create time for expiry and ordering, and op time with status for the start-row
			// lookup.
			String sqlIdx1 = "CREATE INDEX IDX_POOL_RDN on " + TABLE_RUN + "(" + C_POOL_RDN + ")";
			String sqlIdx2 = "CREATE INDEX IDX_CREATE_TIME on " + TABLE_RUN + "(" + C_CREATE_TIME + ")";
			String sqlIdx3 = "CREATE INDEX IDX_OPTIME_STATUS on " + TABLE_RUN
					+ "(" + C_OPTIME + ", " + C_STATUS + ")";

			st = conn.createStatement();
			st.execute(sql);
			st.execute(sqlIdx1);
			st.execute(sqlIdx2);
			st.execute(sqlIdx3);
			conn.commit();
		} finally {
			dbutil.release(null, st);
			_db.checkin(conn);
		}
	}

	/**
	 * Linear search that returns a 1-based position, e.g. UUID gives 1, STATUS gives 8 and
	 * CREATE_TIME_TEXT gives 16; an unknown name gives -1.
	 */
	public static int getColumNo(String sColumnName) {
		for (int i = 0; i < AllColumns.length; i++) {
			if (AllColumns[i].equals(sColumnName)) {
				return (i + 1);
			}
		}
		return -1;
	}

	/**
	 * Status 1 is the value that clearLastStatus treats as a start row.
	 */
	public void saveStartStatus(DCoreRoot flow, ETLRpcImpl rpc, TRuntimeContext rc) {
		saveStatus(1, flow, rpc, rc);
	}

	public void saveFinishStatus(DCoreRoot flow, ETLRpcImpl rpc, TRuntimeContext rc) {
		saveStatus(2, flow, rpc, rc);
	}

	public void saveFailedStatus(DCoreRoot flow, ETLRpcImpl rpc, TRuntimeContext rc) {
		saveStatus(3, flow, rpc, rc);
	}

	/**
	 * Produces "UUID, PSM_GUID, ..., CREATE_TIME_TEXT" for the SELECT lists.
	 */
	public static String getAllColumnText() {
		String s = "";
		for (String c : AllColumns) {
			if (s.equals("")) {
				s += c;
			} else {
				s += ", " + c;
			}
		}
		return s;
	}

	/**
	 * 单引号转义，用于拼接 SQL 字符串常量
	 */
	private static String escapeSql(String s) {
		// Doubles each quote, so O'Neil becomes O''Neil; null stays null, which string
		// concatenation then writes as the text null.
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Returns silently when saving is disabled or when the flow, the rpc or its running pool is
	 * missing; any other error is logged and never thrown.
	 */
	protected void saveStatus(int iStatus,
			DCoreRoot flow,
			ETLRpcImpl rpc,
			TRuntimeContext rc) {
		if (!isEnableThis()) {
			return;
		}

		if (flow == null) {
			return;
		}

		if (rpc == null) {
			return;
		}

		if (rpc.getRunningDpi() == null) {
			return;
		}

		try {
			DFlowRunRecord record = new DFlowRunRecord();

			// 基本内容
			record.setUUID(ToolUtilities.allockUUID());
			record.setFlowName(flow.getName());
			record.setFlowRDN(flow.getRDN());
			record.setPeriodic(flow.getPeriodic());
			record.setOpTime(flow.getOpTimeMill());
			record.setCreateTime(System.currentTimeMillis());

			String sJobFlowName = ToolUtilities.getString(rpc.getRunningDpi().getName(), "");
			String sJobFlowDesc = ToolUtilities.getString(rpc.getRunningDpi().getDesc(), "");
			// The pool RDN comes from the running pool's name and the pool name from its
			// description; GUID and job are looked up from that pool name, so they must be set
			// after setPoolName.
			record.setPoolRDN(DNParser.getRDN(sJobFlowName));
			record.setPoolName(sJobFlowDesc);

			record.setGuid(PIMBase.getGuidByPoolName(record.getPoolName()));
			record.setJob(PIMBase.getJobNameByPoolName(record.getPoolName()));

			RunLog runLog = rpc.getRunningExeClone();
			if (null != runLog) {
				record.setTrace(RunLog.format(runLog));
			}

			// 数据状态
			record.setStatus(iStatus);

			// 存结果或异常
			Object result = rpc.getResult();
			if (result instanceof Throwable) {
				record.setError(ToolUtilities.getExceptionStatck((Throwable) result));
			} else {
				record.setResult(ToolUtilities.getString(result, ""));
			}

			// Backpressure: with the default 1000, a record is dropped once 1001 or more are
			// queued, and it is logged as JSON instead.
			if (_lazyPool.getSize() > getMaxCacheSize()) {
				ToolUtilities.error(LOG, "Ignore save status because pool is too busy or blocking.\n"
						+ JSONObject.fromObject(record).toString());
				return;
			}

			// 入库
			_lazyPool.add(record);
		} catch (Throwable err) {
			ToolUtilities.error(LOG, err);
		}
	}

	/**
	 * volatile so a size set by setMaxCacheSize on one thread is seen by saveStatus on another.
	 */
	volatile static int MAX_CACHE_SIZE = 1000;

	public static void setMaxCacheSize(int size) {
		MAX_CACHE_SIZE = size;
	}

	public static int getMaxCacheSize() {
		return MAX_CACHE_SIZE;
	}

	/**
	 * Receives batches of queued records and writes them all through one checked-out connection.
	 */
	LazyPool<DFlowRunRecord> _lazyPool = new LazyPool<DFlowRunRecord>(100) {
		@Override
		public void handle(List<DFlowRunRecord> objects) {

			if (!isEnableThis()) {
				return;
			}

			if (ToolUtilities.isObjectEmpty(objects)) {
				return;
			}
			Connection conn = null;
			try {
				conn = _db.checkout();

				// Runs before the batch, and tryClearExpired throttles it.
				clearExpiredRecord(conn);
				for (DFlowRunRecord record : objects) {
					// Delete then insert leaves only the new row for the pool, plus the newest
					// start row for the same op time when the new status is not 1. The commit for
					// each record stores each delete-insert pair before the next one.
					clearLastStatus(conn, record.getPoolRDN(), record.getStatus(), record.getOpTime());
					insertOneRow(conn, record);
					conn.commit();

					if (DFlowDB.DEBUG_PRINT_RECORD_WHEN_SAVE) {
						System.out.println(ToolUtilities.printTable(conn,
								"select * from " + TABLE_RUN + " where " + C_POOL_RDN + "='" + escapeSql(record.getPoolRDN())
										+ "' order by " + C_CREATE_TIME,
								50));

						System.out.println(queryLastRecord(conn, record.getPoolRDN(), record.getOpTime()));
					}
					ToolUtilities.sleep(1);
				}
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			} finally {
				if (conn != null) {
					_db.checkin(conn);
				}
			}
		}
	};

	/**
	 * Binds all 16 columns by position; periodic is stored as the int from
	 * getPeriodic().getPeriodic(), and both time texts come from the record.
	 */
	public void insertOneRow(Connection conn, DFlowRunRecord record) throws Exception {

		String sql = "INSERT INTO " + TABLE_RUN + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		PreparedStatement stat = conn.prepareStatement(sql);
		try {
			stat.setString(getColumNo(C_UUID), record.getUUID());
			stat.setString(getColumNo(C_PSM_GUID), record.getGuid());
			stat.setString(getColumNo(C_PSM_JOB), record.getJob());

			stat.setString(getColumNo(C_POOL_NAME), record.getPoolName());
			stat.setString(getColumNo(C_POOL_RDN), record.getPoolRDN());
			stat.setString(getColumNo(C_FLOW_NAME), record.getFlowName());
			stat.setString(getColumNo(C_FLOW_RDN), record.getFlowRDN());

			stat.setInt(getColumNo(C_STATUS), record.getStatus());
			stat.setString(getColumNo(C_JOB_RESULT), record.getResult());
			stat.setString(getColumNo(C_JOB_EXCEPTION), record.getError());
			stat.setString(getColumNo(C_JOB_TRACE), record.getTrace());

			stat.setInt(getColumNo(C_PERIODIC), record.getPeriodic().getPeriodic());
			stat.setLong(getColumNo(C_OPTIME), record.getOpTime());
			stat.setString(getColumNo(C_OPTIME_TEXT), record.getOpTimeText());
			stat.setLong(getColumNo(C_CREATE_TIME), record.getCreateTime());
			stat.setString(getColumNo(C_CREATE_TIME_TEXT), record.getCreateTimeText());

			stat.execute();
		} finally {
			dbutil.release(null, stat);
		}

	}

	/**
	 * Null numeric columns fall back to status 0 and to -1 for periodic, op time and create time,
	 * while text columns fall back to "" through getRsData. The two time-text columns are not read
	 * back.
	 */
	public DFlowRunRecord convert2Record(ResultSet rs) throws SQLException {
		DFlowRunRecord rcd = new DFlowRunRecord();
		rcd.setUUID(getRsData(rs, C_UUID));
		rcd.setGuid(getRsData(rs, C_PSM_GUID));
		rcd.setJob(getRsData(rs, C_PSM_JOB));
		rcd.setPoolName(getRsData(rs, C_POOL_NAME));
		rcd.setPoolRDN(getRsData(rs, C_POOL_RDN));
		rcd.setFlowName(getRsData(rs, C_FLOW_NAME));
		rcd.setFlowRDN(getRsData(rs, C_FLOW_RDN));
		rcd.setStatus(ToolUtilities.getInteger(rs.getObject(C_STATUS), 0));
		rcd.setResult(getRsData(rs, C_JOB_RESULT));
		rcd.setError(getRsData(rs, C_JOB_EXCEPTION));
		rcd.setTrace(getRsData(rs, C_JOB_TRACE));
		rcd.setPeriodic(ToolUtilities.getInteger(rs.getObject(C_PERIODIC), -1));
		rcd.setOpTime(ToolUtilities.getLong(rs.getObject(C_OPTIME), -1));
		rcd.setCreateTime(ToolUtilities.getLong(rs.getObject(C_CREATE_TIME), -1));
		return rcd;
	}

	/**
	 * A JDBCClobClient value is re-read with getString to get its text; other values become
	 * strings with "" as default, and any error is logged and yields "".
	 */
	protected String getRsData(ResultSet rs, String columName) {
		try {
			Object obj = rs.getObject(getColumNo(columName));
			if (obj instanceof JDBCClobClient) {
				return rs.getString(getColumNo(columName));
			}
			return ToolUtilities.getString(obj, "");
		} catch (Throwable err) {
			ToolUtilities.error(LOG, err);
			return "";
		}
	}

	/**
	 * 保存的流程运行状态的时效，默认一天有效
	 */
	public static long EXPIRED_TIME = 1000 * 60 * 60 * 24;

	/**
	 * 清理过期数据的最小间隔，默认一分钟
	 */
	public static long CLEAR_INTERVAL = 1000 * 60;

	/***
	 * 距上次清理超过间隔时返回 true，并记录本次清理时间
	 */
	protected synchronized boolean tryClearExpired() {
		// Example: _lastClearTime starts at -1, so the first call returns true; a call 30 s later
		// returns false under the default 60000 ms. Because the method is synchronized, only one
		// concurrent caller wins each interval.
		if (_lastClearTime < (System.currentTimeMillis() - CLEAR_INTERVAL)) {
			_lastClearTime = System.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}

	long _lastClearTime = -1;

	/**
	 * 清理过期的记录
	 */
	public void clearExpiredRecord(Connection conn) throws SQLException {
		if (!tryClearExpired()) {
			return;
		}

		Statement st = conn.createStatement();
		try {
			String delSql = "DELETE FROM " + TABLE_RUN
					+ " WHERE " + C_CREATE_TIME + "<" + (System.currentTimeMillis() - EXPIRED_TIME);
			st.execute(delSql);
		} finally {
			dbutil.release(null, st);
		}
	}

	/***
	 * 删除该流程池的旧记录；非开始状态时，保留同一 OPTIME 下最后一条开始记录
	 */
	public void clearLastStatus(Connection conn, String poolRDN, int iStatus, long opTime) throws SQLException {
		Statement st = conn.createStatement();
		ResultSet rs = null;
		try {
			String delSql = "DELETE FROM " + TABLE_RUN
					+ " WHERE " + C_POOL_RDN + "='" + escapeSql(poolRDN) + "'";

			if (iStatus != 1) {

				// 找到最后开始的记录，删除时保留它
				String qSql = "SELECT " + C_UUID + " FROM " + TABLE_RUN
						+ " WHERE " + C_POOL_RDN + "='" + escapeSql(poolRDN) + "'";
				qSql += " AND " + C_OPTIME + "=" + opTime;
				qSql += " AND " + C_STATUS + "=" + 1;
				qSql += " ORDER BY " + C_CREATE_TIME + " DESC";

				rs = st.executeQuery(qSql);
				if (rs != null) {
					if (rs.next()) {
						String lastBeginUUID = ToolUtilities.getString(rs.getObject(1), "");
						if (!ToolUtilities.isStringEmpty(lastBeginUUID)) {
							delSql += " AND " + C_UUID + "<>'" + escapeSql(lastBeginUUID) + "'";
						}
					}
				}
			}

			st.execute(delSql);
		} finally {
			dbutil.release(rs, st);
		}
	}

	/**
	 * Uses its own pooled connection and returns null when saving is disabled or no row matches.
	 */
	public DFlowRunRecord queryLastRecord(String sPoolRDN, long opTime) throws Exception {
		if (!isEnableThis()) {
			return null;
		}

		Connection conn = _db.checkout();
		try {
			return queryLastRecord(conn, sPoolRDN, opTime);
		} finally {
			_db.checkin(conn);
		}
	}

	/**
	 * Queries each pool on one shared connection and skips pools that have no row, so the list can
	 * be shorter than the input; empty input or disabled saving gives an empty list.
	 */
	public List<DFlowRunRecord> queryLastRecord(Collection<String> pools, long opTime) throws Exception {
		List<DFlowRunRecord> lst = new ArrayList<>();

		if (ToolUtilities.isObjectEmpty(pools)) {
			return lst;
		}

		if (!isEnableThis()) {
			return lst;
		}

		Connection conn = _db.checkout();
		try {
			for (String poolRDN : pools) {
				DFlowRunRecord rcd = queryLastRecord(conn, poolRDN, opTime);
				if (rcd != null) {
					lst.add(rcd);
				}
			}
			return lst;
		} finally {
			_db.checkin(conn);
		}
	}

	/**
	 * Only the first row is read, which is the newest by create time for this pool and op time.
	 */
	public DFlowRunRecord queryLastRecord(Connection conn, String sPoolRDN, long opTime) throws SQLException {

		if (!isEnableThis()) {
			return null;
		}

		Statement st = conn.createStatement();
		ResultSet rs = null;
		try {
			String qSql = "SELECT " + getAllColumnText() + " FROM " + TABLE_RUN
					+ " WHERE " + C_POOL_RDN + "='" + escapeSql(sPoolRDN) + "'";
			qSql += " AND " + C_OPTIME + "=" + opTime;
			qSql += " ORDER BY " + C_CREATE_TIME + " DESC";

			rs = st.executeQuery(qSql);
			if (!rs.next()) {
				return null;
			}

			return convert2Record(rs);
		} finally {
			dbutil.release(rs, st);
		}
	}

	/**
	 * Returns every matching row, oldest first, or an empty list when saving is disabled.
	 */
	public List<DFlowRunRecord> queryAllRecord(Connection conn, String sPoolRDN, long opTime) throws SQLException {

		List<DFlowRunRecord> lst = new ArrayList<>();
		if (!isEnableThis()) {
			return lst;
		}

		Statement st = conn.createStatement();
		ResultSet rs = null;
		try {
			String qSql = "SELECT " + getAllColumnText() + " FROM " + TABLE_RUN
					+ " WHERE " + C_POOL_RDN + "='" + escapeSql(sPoolRDN) + "'";
			qSql += " AND " + C_OPTIME + "=" + opTime;
			qSql += " ORDER BY " + C_CREATE_TIME;

			rs = st.executeQuery(qSql);
			while (rs.next()) {
				lst.add(convert2Record(rs));
			}

			return lst;
		} finally {
			dbutil.release(rs, st);
		}
	}
}
