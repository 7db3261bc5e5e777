/*
 * Persists eFlow node status rows into the database, with one table per flow named from the flow's
 * RDN. Callers queue a save with asyncSave2DB, which runs a SaveDbCmd on a bounded thread pool.
 * That command calls saveOneRow, which creates the flow table on first use (prepareTableConn, then
 * initTable) and then inserts the node row, or updates it only if the incoming time is not older.
 * Deletes are gathered by a lazy pool, merged per flow and run as JDBC batches on a second pool,
 * and loadStatusToMem reads rows back into memory. init supplies the DB pool, and connections from
 * getConn are handed back through returnConn in finally blocks.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.EThreadPool;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DBPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.ToolUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 持久化eFlow节点状态到DB
 *
 */
public class EFlowPersistent {

	/**
	 * appear in log event
	 */
	public static final String LOG = "EFLow Persistent";
	/**
	 * table name prefix
	 */
	public static final String TABEL_PREFIX = "EFLOW_NODE_STATUS__";
	/**
	 * set true when a status table is created or rows are written
	 */
	public static boolean COL_MODIFY_FLAG = false;
	/**
	 * rdn of node/flow
	 */
	public static final String COL_RDN = "CRDN";
	/**
	 * status, see {@link StatusRow}
	 */
	public static final String COL_STATUS = "CSTATUS";
	/**
	 * original time
	 */
	public static final String COL_ORG_TIME = "CORG_TIME";
	/**
	 * CTime
	 */
	public static final String COL_TIME = "CTIME";
	/**
	 * CNanoTime
	 */
	public static final String COL_NANO_TIME = "CNANO_TIME";
	/**
	 * 开始执行时间
	 */
	public static final String COL_EXE_TIME = "CEXE_TIME";
	/**
	 * op time
	 */
	public static final String COL_OPTIME = "COPTIME";
	/**
	 * app op time
	 */
	public static final String COL_APP_OPTIME = "CAPP_OPTIME";
	/**
	 * message
	 */
	public static final String COL_MESSAGE = "CMESSAGE";
	/**
	 * trace info
	 */
	public static final String COL_TRACE = "CTRACE";
	/**
	 * node queue id
	 */
	public static final String COL_QUEUE = "CQUEUE";
	/**
	 * agent running
	 */
	public static final String COL_RUN_AGENT = "CRUN_AGENT";
	/**
	 * queue id of agent command running
	 */
	public static final String COL_RUN_CMD_ID = "CRUN_CMD_ID";
	/**
	 * Error Detail
	 */
	public static final String COL_ERROR_DETAIL = "CERROR_DETAIL";
	/**
	 * Run Priority
	 */
	public static final String COL_PRIORITY = "CPRIORITY";
	/**
	 * extend info
	 */
	public static final String COL_EXTEND = "CEXTEND";

	/**
	 * singleton
	 */
	static EFlowPersistent _ins = null;

	/**
	 * Lower bound for the save pool's maximum thread count; init raises it to half the cached
	 * connection count when that is larger, e.g. 200 cached connections give 100 threads, while 60
	 * give 50.
	 */
	final static int POOL_SIZE = 50;
	/**
	 * save DB thread pool
	 */
	protected EThreadPool _poolSaveDB = new EThreadPool("EFlow Persistent Pool", 1, POOL_SIZE, false);

	/**
	 * get singleton
	 */
	synchronized public static EFlowPersistent getInstance() {
		// Lazy creation inside a synchronized method, so concurrent first callers all receive the
		// same instance.
		if (_ins == null)
			_ins = new EFlowPersistent();
		return _ins;
	}

	protected EFlowPersistent() {
	}

	/**
	 * init DB pool
	 */
	ReentrantLock _lockDBPool = new ReentrantLock();
	/**
	 * Swaps the DB pool under _lockDBPool, then resizes the save pool from the new pool's cached
	 * connection limit.
	 */
	public void init(DBPool db) {
		_lockDBPool.lock();
		try {
			_db = db;
		} finally {
			_lockDBPool.unlock();
		}

		//根据数据库连接数适当调整线程池大小，以和连接数1:2为准
		_poolSaveDB.setMax(Math.max(POOL_SIZE,db.getMaxCahcedConnection()/2));
	}

	/**
	 * check table existed Or Not
	 * @param flowRdn 流程ID
	 */
	public boolean checkTableExist(String flowRdn) {
		IConnectDB conn = getConn();
		try {
			// Only whether this query throws matters and its result is ignored; any SQLException,
			// including a missing table, is reported as "table absent".
			conn.query("Select " + COL_RDN + " from " + getTableName(flowRdn) + " where " + COL_RDN + "=''");
			return true;
		} catch (SQLException exp) {
			return false;
		} finally {
			returnConn(conn);
		}
	}

	/**
	 * Per-RDN lock shared by initTable and dropTable, so creating and dropping the same flow table
	 * never interleave.
	 */
	static StringLock _lockInitTable = new StringLock();
	/**
	 * RDNs whose table is known to exist, letting repeated initTable calls skip the database
	 * probe.
	 */
	Set<String> _initFlowTable = ConcurrentHashMap.newKeySet();

	/**
	 * init EFlow table in database
	 * @param conn
	 * @param flowRdn 流程ID
	 * @throws Exception
	 */
	public void initTable(String flowRdn, IConnectDB conn) throws Exception {
		// Normalised first so the lock key, the cache entry and the table name all agree whether a
		// full DN or an RDN was passed.
		flowRdn = DNParser.getRDN(flowRdn);

		// Without this per-flow lock, two threads could both see the table missing and both issue
		// create table.
		StringLock.LockObject lock = _lockInitTable.lockDN(flowRdn);
		try {
			if (_initFlowTable.contains(flowRdn)) {
				return;
			}
			// A table left from an earlier run is only recorded in the cache, not recreated.
			if (checkTableExist(flowRdn)) {
				_initFlowTable.add(flowRdn);
				return;
			}

			// No table is made for a flow EFlowCenter does not know; the method returns normally,
			// so callers carry on without a table.
			if (!EFlowCenter.getInstance().isFlowExist(flowRdn)) {
				return;
			}

			EFlowPersistent.COL_MODIFY_FLAG = true;
			String tblName = getTableName(flowRdn);
			// CRDN is the primary key, so each node has at most one row; the column order here
			// must match the 16 positional values in insertRow.
			conn.executeSQL(//
					"create table " + tblName + " (" + //
							COL_RDN + " VARCHAR(1000), " +//
							COL_STATUS + " int, " +//
							COL_ORG_TIME + " bigint, " +//
							COL_TIME + " bigint, " +//
							COL_NANO_TIME + " bigint, " +//
							COL_EXE_TIME + " bigint, " + //
							COL_OPTIME + " bigint, " + //
							COL_APP_OPTIME + " bigint, " + //
							COL_MESSAGE + " VARCHAR, " +//
							COL_TRACE + " VARCHAR, " +//
							COL_QUEUE + " VARCHAR(256), " +//
							COL_RUN_AGENT + " VARCHAR(3000), " +//
							COL_RUN_CMD_ID + " VARCHAR(256), " +//
							COL_ERROR_DETAIL + " VARCHAR, " +//
							COL_PRIORITY + " int, " +//
							COL_EXTEND + " VARCHAR, " +//
							" PRIMARY KEY  (" + COL_RDN + ") )");

			conn.commit();

			// The RDN is cached only after the create succeeded, so a failed create leaves it out
			// and the next call tries again.
			_initFlowTable.add(flowRdn);
			conn.commit();
		} finally {
			lock.unlock();
		}
	}

	public void dropTable(String flowRdn) throws Exception {
		flowRdn = DNParser.getRDN(flowRdn);
		IConnectDB conn = getConn();
		try {
			// Takes the same lock as initTable; removing the RDN from the cache afterwards makes
			// the next initTable probe and recreate the table.
			StringLock.LockObject lock = _lockInitTable.lockDN(flowRdn);
			try {
				String tblName = getTableName(flowRdn);
				ToolUtilities.info(LOG, "Begin drop status table : " + tblName);

				System.out.println("Begin drop status table : " + tblName);
				conn.executeSQL("DROP TABLE IF EXISTS " + tblName + " CASCADE");
				conn.commit();
				_initFlowTable.remove(flowRdn);
			} finally {
				lock.unlock();
			}
		} finally {
			returnConn(conn);
		}
	}

	DBPool _db = new DBPool();

	/**
	 * Wraps a pooled JDBC connection in IConnectDB; a null connection or an acquire failure is
	 * passed to ToolUtilities.throwRuntimeException.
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
	 * get DB pool
	 */
	public DBPool getDbPool() {
		return _db;
	}

	/**
	 * prepare table, if table is not exist then create it
	 */
	public IConnectDB prepareTableConn(String flowRdn) {
		// On failure the connection is returned before rethrowing; on success the caller owns it
		// and must call returnConn.
		IConnectDB conn = getConn();
		try {
			initTable(flowRdn, conn);
		} catch (Throwable err) {
			returnConn(conn);
			ToolUtilities.throwRuntimeException(err);
		}
		return conn;
	}

	/**
	 * return db connection
	 */
	public void returnConn(IConnectDB conn) {
		// Releases the wrapper first, then gives the underlying JDBC connection back to the pool.
		conn.release(false);
		_db.release(conn.getPrivateConn());
	}

	/**
	 * get db table name
	 */
	public String getTableName(String flowRdn) {
		flowRdn = DNParser.getRDN(flowRdn);
		// Example: an RDN "flow=abc-1" becomes the table EFLOW_NODE_STATUS__flow_abc_1.
		flowRdn = ToolUtilities.replaceAll(flowRdn, "=", "_");
		flowRdn = ToolUtilities.replaceAll(flowRdn, "-", "_");
		return TABEL_PREFIX + flowRdn;
	}

	/**
	 * escape single quotes for use inside a SQL string literal
	 */
	static String quoteSql(String value) {
		// Doubles each quote, e.g. a'b becomes a''b; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * save flow node status to DB Cmd
	 */
	public static class SaveDbCmd extends CmnRunnable {
		/**
		 * Snapshot of one save request; orgRow, the original status, is only passed on to the
		 * plugin notification.
		 */
		String flowRdn;
		StatusRow row;
		long optime;
		long appOptime;
		StatusRow orgRow;

		public SaveDbCmd(String flowRdn, StatusRow row, long optime, long appOptime, StatusRow orgRow) {
			// row must be non-null because its RDN is read here.
			super(row.getRdn());
			this.flowRdn = flowRdn;
			this.row = row;
			this.optime = optime;
			this.appOptime = appOptime;
			this.orgRow = orgRow;
		}

		@Override
		public void run() {
			// A failed save is logged and reported to the plugin, but the notification below still
			// runs either way.
			try {
				EFlowPersistent.getInstance().saveOneRow(this);
			} catch (Exception exp) {
				ToolUtilities.fatal(LOG, "Failed to batch save node status, flow=" + flowRdn + ", Row=" + row, exp);

				EFlowPlugin.getPlugin().failedSaveNodeStatus2DB(flowRdn, this, exp);
			}

			// A separate try, so a plugin failure is only logged and does not escape the pool
			// thread.
			try {
				EFlowPlugin.getPlugin().notifySaveNodeStatus(flowRdn, row, optime, appOptime, orgRow);
			} catch (Throwable err) {
				ToolUtilities.fatal(LOG, "Failed to notify 3thd plugin to save node status, flow=" + flowRdn + ", Row=" + row, err);
			}
		}
	}

	/**
	 * 添加一条节点状态保存到队列
	 *
	 * @param flowRdn
	 * @param row
	 * @param optime
	 * @param appOptime
	 * @param orgRow
	 *            原始状态
	 */
	public void asyncSave2DB(String flowRdn, StatusRow row, long optime, long appOptime, StatusRow orgRow) {
		SaveDbCmd cmd = new SaveDbCmd(flowRdn, row, optime, appOptime, orgRow);
		_poolSaveDB.run(cmd, true);
	}

	/**
	 * Per-node lock that serialises the read-compare-write in saveOneRow for the same node row.
	 */
	StringLock _lockNode = new StringLock();

	/**
	 * save a row into db
	 */
	public void saveOneRow(SaveDbCmd cmd) throws Exception {
		String flowRdn = DNParser.getRDN(cmd.flowRdn);
		// Saves for a flow EFlowCenter does not know are silently dropped.
		if (!EFlowCenter.getInstance().isFlowExist(flowRdn)) {
			return;
		}
		IConnectDB conn = prepareTableConn(flowRdn);
		try {
			String tbl = getTableName(flowRdn);
			StringLock.LockObject lock = _lockNode.lockDN(cmd.row.rdn);
			try {
				// Sentinel returned by queryLong when the node has no row yet, which selects
				// insert over update.
				int NullValue = -1000;

				/// find row
				long cTime = conn.queryLong("select " + COL_TIME + " from " + tbl + " where " + COL_RDN + "='" + quoteSql(cmd.row.rdn) + "'", NullValue);

				if (cTime == NullValue) {
					// add row
					insertRow(conn, tbl, cmd);
					conn.commit();
				} else {
					// Newer data wins: if the stored CTIME is 1000 and the incoming time is 999,
					// nothing is written; at equal times (1000 and 1000) the nanosecond values
					// decide below.
					if (cTime > cmd.row.getTime()) {
						// 时间更准，不覆盖
						return;
					} else if (cTime == cmd.row.getTime()) {
						// If the stored nano is 50 and the incoming is 40, the write is skipped;
						// 50 or 60 overwrites. The loader sets nanoTime to -1, so such a row never
						// overwrites a stored nano of 0 or more at the same time.
						long nanoTime = conn.queryLong("select " + COL_NANO_TIME + " from " + tbl + " where " + COL_RDN + "='" + quoteSql(cmd.row.rdn) + "'", -1);
						if (nanoTime > cmd.row.nanoTime) {
							// 纳秒更准，不覆盖
							return;
						}
					}

					// update row
					updateRow(conn, tbl, cmd);
					conn.commit();
				}
			} catch (Exception exp) {
				// Rethrown so SaveDbCmd.run reports the failure to the plugin.
				ToolUtilities.fatal(LOG, "Failed to save node status : " + cmd.row, exp);
				throw exp;
			} finally {
				lock.unlock();
			}
		} finally {
			returnConn(conn);
		}
	}

	/**
	 * insert record
	 */
	public boolean insertRow(IConnectDB conn, String tableName, SaveDbCmd cmd) throws SQLException {
		EFlowPersistent.COL_MODIFY_FLAG = true;
		// The values are positional in the create-table column order, so adding or reordering a
		// column means changing both places.
		String sql = "insert into " + tableName + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement stat = conn.getValidConn().prepareStatement(sql);
		try {
			stat.setString(1, cmd.row.rdn);
			stat.setInt(2, cmd.row.status);
			stat.setLong(3, cmd.row.orgTime);
			stat.setLong(4, cmd.row.time);
			stat.setLong(5, cmd.row.nanoTime);
			stat.setLong(6, cmd.row.exeTime);
			stat.setLong(7, cmd.optime);
			stat.setLong(8, cmd.appOptime);

			stat.setString(9, cmd.row.msg);
			stat.setString(10, cmd.row.trace);
			stat.setString(11, cmd.row.queue);
			stat.setString(12, cmd.row.runAgent);
			stat.setString(13, cmd.row.runCmdID);
			stat.setString(14, cmd.row.getErrorDetail());
			stat.setInt(15, cmd.row.getPriority());
			stat.setString(16, cmd.row.extend);

			return stat.execute();
		} finally {
			stat.close();
		}
	}

	/**
	 * update record
	 */
	public boolean updateRow(IConnectDB conn, String tableName, SaveDbCmd cmd) throws SQLException {
		COL_MODIFY_FLAG = true;
		// Sets every column but CRDN; the RDN is bound last, as parameter 16, for the WHERE
		// clause.
		String sql = //
				"update " + tableName + " set " + //
						COL_STATUS + "=?," + //
						COL_ORG_TIME + "=?," + //
						COL_TIME + "=?," + //
						COL_NANO_TIME + "=?," + //
						COL_EXE_TIME + "=?," + //
						COL_OPTIME + "=?," + //
						COL_APP_OPTIME + "=?," + //

						COL_MESSAGE + "=?," + //
						COL_TRACE + "=?," + //
						COL_QUEUE + "=?," + //
						COL_RUN_AGENT + "=?," + //
						COL_RUN_CMD_ID + "=?," + //
						COL_ERROR_DETAIL + "=?," + //
						COL_PRIORITY + "=?," + //
						COL_EXTEND + "=?" + //
						" where " + COL_RDN + "=?";
		PreparedStatement stat = conn.getValidConn().prepareStatement(sql);
		try {
			stat.setInt(1, cmd.row.status);
			stat.setLong(2, cmd.row.orgTime);
			stat.setLong(3, cmd.row.time);
			stat.setLong(4, cmd.row.nanoTime);
			stat.setLong(5, cmd.row.exeTime);
			stat.setLong(6, cmd.optime);
			stat.setLong(7, cmd.appOptime);

			stat.setString(8, cmd.row.msg);
			stat.setString(9, cmd.row.trace);
			stat.setString(10, cmd.row.queue);
			stat.setString(11, cmd.row.runAgent);
			stat.setString(12, cmd.row.runCmdID);
			stat.setString(13, cmd.row.getErrorDetail());
			stat.setInt(14, cmd.row.getPriority());
			stat.setString(15, cmd.row.extend);
			stat.setString(16, cmd.row.rdn);

			return stat.execute();
		} finally {
			stat.close();
		}
	}

	/**
	 * Runs the merged delete batches with between 0 and 10 threads.
	 */
	EThreadPool _poolDelete = new EThreadPool("Delete eflow node persistent DB", 0, 10, false);

	/**
	 * Inner class carrying one flow and the node RDNs to delete from it; run logs failures instead
	 * of throwing.
	 */
	class DeleteBatchCmd extends CmnRunnable {
		String flowRdn;
		Collection<String> rows;

		public DeleteBatchCmd(String flowRdn, Collection<String> rows) {
			this.flowRdn = flowRdn;
			this.rows = rows;
		}

		@Override
		public void run() {
			try {
				deleteBatch(flowRdn, rows);
			} catch (Exception exp) {
				ToolUtilities.error(LOG, exp);
			}
		}
	}

	/**
	 * 异步删除记录
	 *
	 * @param flowRdn
	 * @param rows
	 */
	public void asyncDeleteBatch(String flowRdn, Collection<String> rows) {
		// Queued in the lazy pool rather than run at once, so requests for the same flow can be
		// merged.
		_lazyDelete.add(new DeleteBatchCmd(flowRdn, rows));
	}

	LazyPool<DeleteBatchCmd> _lazyDelete = new LazyPool<DeleteBatchCmd>(1000) {
		@Override
		public void handle(List<DeleteBatchCmd> objects) {
			Map<String, List<String>> mapCmd = new HashMap<>();
			for (DeleteBatchCmd cmd : objects) {
				List<String> lst = mapCmd.get(cmd.flowRdn);
				if (lst == null) {
					lst = new ArrayList<>();
					mapCmd.put(cmd.flowRdn, lst);
				}
				lst.addAll(cmd.rows);
			}

			for (Map.Entry<String, List<String>> ent : mapCmd.entrySet()) {
				_poolDelete.run(new DeleteBatchCmd(ent.getKey(), ent.getValue()));
			}
		}
	};

	/**
	 * 批量删除指定节点记录
	 */
	public void deleteBatch(String flowRdn, Collection<String> rows) throws Exception {
		flowRdn = DNParser.getRDN(flowRdn);
		IConnectDB conn = prepareTableConn(flowRdn);
		try {
			String tblName = getTableName(flowRdn);

			PreparedStatement sts;
			String sql = "delete from " + tblName + " where " + COL_RDN + "=?";
			Connection privateConn = conn.getValidConn();
			sts = privateConn.prepareStatement(sql);
			try {
				int pos = 0;
				for (String nodeRdn : rows) {
					sts.setString(1, nodeRdn);
					sts.addBatch();
					// Flushes every 500 rows, so 1200 rows run as 500, 500, then 200 in the final
					// executeBatch; a single commit follows all the batches.
					if (++pos % 500 == 0) {
						sts.executeBatch();
						pos = 0;
					}
				}
				sts.executeBatch();
				conn.commit();
			} finally {
				sts.close();
			}
		} finally {
			returnConn(conn);
		}
	}

	/**
	 * pool running count
	 */
	public int getRunningCount() {
		// Reports the save pool's total count, which callers can use to see pending persistence
		// work.
		return _poolSaveDB.getTotalCount();
	}

	/**
	 * 将DB中的记录导入到内存
	 *
	 * @param allNodeAndQueue
	 *            - 一次加载指定流程
	 */
	public void loadStatusToMem(String flowRdn, Map<String, String> allNodeAndQueue) throws Exception {
		/// load
		String sql = "select *";
		String tblName = getTableName(flowRdn);
		sql += " from " + tblName;
		// Rows with status 3, 4 or 10 are not loaded.
		sql += " where " + COL_STATUS + "<>" + 3;
		sql += " and " + COL_STATUS + "<>" + 4;
		sql += " and " + COL_STATUS + "<>" + 10;

		// Creates the table if it is missing, in which case the query simply returns no rows.
		IConnectDB conn = prepareTableConn(flowRdn);
		try {
			IResultset rs = conn.query(sql);
			while (rs.next()) {
				String rdn = rs.getString(EFlowPersistent.COL_RDN);
				// Only nodes present in allNodeAndQueue are imported, and their queue is taken
				// from that map, not from CQUEUE.
				if (!allNodeAndQueue.containsKey(rdn))
					continue;
				COL_MODIFY_FLAG = true;

				StatusRow row = new StatusRow();
				row.setRdn(rdn);
				row.setStatus(rs.getInt(EFlowPersistent.COL_STATUS));
				row.setOrgTime(rs.getLong(EFlowPersistent.COL_ORG_TIME));
				row.setTime(rs.getLong(EFlowPersistent.COL_TIME));
				// The stored nano time is not restored; -1 is used instead.
				row.setNanoTime(-1);
				row.setExeTime(rs.getLong(EFlowPersistent.COL_EXE_TIME));
				row.setQueue(allNodeAndQueue.get(rdn));
				row.setMsg(rs.getString(EFlowPersistent.COL_MESSAGE));
				row.setTrace(rs.getString(EFlowPersistent.COL_TRACE));
				row.setRunAgent(rs.getString(EFlowPersistent.COL_RUN_AGENT));
				row.setRunCmdID(rs.getString(EFlowPersistent.COL_RUN_CMD_ID));
				row.setErrorDetail(rs.getString(EFlowPersistent.COL_ERROR_DETAIL));
				row.setPriority(rs.getInt(EFlowPersistent.COL_PRIORITY));
				row.setExtend(rs.getString(EFlowPersistent.COL_EXTEND));

				EFlowMemDbUtil.importNodeStatus(flowRdn, row, true, false);
			}
		} finally {
			returnConn(conn);
		}
	}
}
