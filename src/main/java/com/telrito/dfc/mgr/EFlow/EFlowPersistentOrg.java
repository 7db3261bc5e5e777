/*
 * Persists node status rows into one database table per flow, creating each table on first use and
 * keeping each node's row at the status with the latest time. Writes go through asyncSave2DB into
 * a lazy pool that groups rows by flow and hands one SaveDbCmd per flow to _poolSaveDB, which
 * calls saveBatch. Deletes follow the same path through asyncDeleteBatch, _lazyDelete, _poolDelete
 * and deleteBatch. Connections come from the DBPool set by init and must go back through
 * returnConn. loadStatusToMem reads rows back and imports them into memory.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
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
 * Used as a singleton through getInstance; all pools, caches and locks are instance fields except
 * the static table lock.
 */
public class EFlowPersistentOrg {
	public static final String LOG = "EFLow Persistent";
	public static final String TABEL_PREFIX = "EFLOW_NODE_STATUS__";
	/**
	 * insertRow fills columns by position, so the column order in initTable must stay in step with
	 * insertRow's parameter indexes.
	 */
	public static final String COL_RDN = "CRDN";
	public static final String COL_STATUS = "CSTATUS";
	public static final String COL_ORG_TIME = "CORG_TIME";
	public static final String COL_TIME = "CTIME";
	public static final String COL_NANO_TIME = "CNANO_TIME";
	public static final String COL_OPTIME = "COPTIME";
	public static final String COL_APP_OPTIME = "CAPP_OPTIME";
	public static final String COL_MESSAGE = "CMESSAGE";
	public static final String COL_TRACE = "CTRACE";
	public static final String COL_QUEUE = "CQUEUE";
	public static final String COL_RUN_AGENT = "CRUN_AGENT";
	public static final String COL_RUN_CMD_ID = "CRUN_CMD_ID";
	public static final String COL_ERROR_DETAIL = "CERROR_DETAIL";
	public static final String COL_PRIORITY = "CPRIORITY";

	protected EFlowPersistentOrg() {
	}

	static EFlowPersistentOrg _ins = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized EFlowPersistentOrg getInstance() {
		if (_ins == null) {
			_ins = new EFlowPersistentOrg();
		}
		return _ins;
	}

	/**
	 * Guards only the swap in init; getConn and returnConn read _db without taking it.
	 */
	ReentrantLock _lockDBPool = new ReentrantLock();

	/**
	 * Replaces the default pool created at the _db field, so call it before any other method that
	 * opens a connection.
	 */
	public void init(DBPool db) {
		_lockDBPool.lock();
		try {
			_db = db;
		} finally {
			_lockDBPool.unlock();
		}
	}

	/**
	 * 检查是否存在表格
	 * 
	 * @param flowRdn
	 */
	public boolean checkTableExist(String flowRdn) {
		IConnectDB conn = getConn();
		try {
			// The query on an empty RDN only probes the table; any SQLException, including a
			// missing table, is read as "table absent".
			conn.query("Select " + COL_RDN + " from " + getTableName(flowRdn) + " where " + COL_RDN + "=''");// 简单的查询一下，不成功应该批出异常
			return true;
		} catch (SQLException exp) {
			return false;
		} finally {
			returnConn(conn);
		}
	}

	static final int POOL_SIZE = 10;

	/**
	 * getRunningCount casts every runnable in this pool to SaveDbCmd, so only SaveDbCmd tasks may
	 * be submitted here.
	 */
	protected CmnThreadPool _poolSaveDB = new CmnThreadPool("EFlow Persistent Pool", 1, POOL_SIZE);

	/**
	 * Static per-RDN lock shared by initTable and dropTable, so creating and dropping the same
	 * flow's table never interleave.
	 */
	static StringLock _lockInitTable = new StringLock();

	/**
	 * RDNs of flows whose table is known to exist, so later calls skip the probe query; dropTable
	 * removes the entry to force a re-check.
	 */
	Set<String> _initFlowTable = ConcurrentHashMap.newKeySet();

	/**
	 * 创建流程节点信息表
	 * 
	 * @param conn
	 * @param flowRdn
	 * @throws Exception
	 */
	public void initTable(String flowRdn, IConnectDB conn) throws Exception {
		// Normalised so the cache and lock keys match those used by dropTable and saveBatch.
		flowRdn = DNParser.getRDN(flowRdn);
		StringLock.LockObject lock = _lockInitTable.lockDN(flowRdn);
		try {
			if (_initFlowTable.contains(flowRdn)) {
				return;// 已检查过则无需检查，提高效率
			}

			// The probe opens its own connection through getConn, while the create statement below
			// runs on the caller's conn.
			if (checkTableExist(flowRdn)) {
				_initFlowTable.add(flowRdn);
				return;// 表格存在
			}
			// Returns without caching, so a flow that is registered later gets its table on the
			// next call.
			if (!EFlowCenter.getInstance().isFlowExist(flowRdn)) {
				return;// 流程不存在不用再初始化表格
			}
			String tblName = getTableName(flowRdn);
			StringBuilder stb = new StringBuilder();
			stb.append("create table ").append(tblName).append(" (");
			stb.append(COL_RDN).append(" VARCHAR(1000), ");
			stb.append(COL_STATUS).append(" int, ");
			stb.append(COL_ORG_TIME).append(" bigint, ");// 获取状态的原始时间
			stb.append(COL_TIME).append(" bigint, ");
			stb.append(COL_NANO_TIME).append(" bigint, ");
			stb.append(COL_OPTIME).append(" bigint, ");
			stb.append(COL_APP_OPTIME).append(" bigint, ");
			stb.append(COL_MESSAGE).append(" VARCHAR, ");
			stb.append(COL_TRACE).append(" VARCHAR, ");
			stb.append(COL_QUEUE).append(" VARCHAR(256), ");
			stb.append(COL_RUN_AGENT).append(" VARCHAR(3000), ");
			stb.append(COL_RUN_CMD_ID).append(" VARCHAR(256), ");
			stb.append(COL_ERROR_DETAIL).append(" VARCHAR, ");
			stb.append(COL_PRIORITY).append(" int, "); // 优先级
			// CRDN is the primary key, so each node has at most one row and saveBatch can address
			// it by RDN alone.
			stb.append(" PRIMARY KEY ").append(" (").append(COL_RDN).append(")");
			stb.append(" )");
			conn.executeSQL(stb.toString());
			conn.commit();
			_initFlowTable.add(flowRdn);
			conn.commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 删除流程节点信息表
	 * 
	 * @param flowRdn
	 * @throws Exception
	 */
	public void dropTable(String flowRdn) throws Exception {
		flowRdn = DNParser.getRDN(flowRdn);
		IConnectDB conn = getConn();
		try {
			// The lock is taken after the connection is acquired and released before the
			// connection is returned.
			StringLock.LockObject lock = _lockInitTable.lockDN(flowRdn);
			try {
				String tblName = getTableName(flowRdn);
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
	 * Failure, including a null connection from the pool, is rethrown as a runtime exception
	 * rather than returned.
	 */
	public IConnectDB getConn() {
		try {
			Connection conn = _db.acquire();
			if (conn == null) {
				throw new Exception("Can not connect DB");
			}
			return new IConnectDB(conn);
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
		return null;// Never here
	}

	public DBPool getDbPool() {
		return _db;
	}

	/**
	 * 获取连接，会检查流程的数据库表是否存在，不存在则创建
	 * 
	 * @param flowRdn
	 */
	public IConnectDB prepareTableConn(String flowRdn) {
		// If table setup fails, the connection is returned here before rethrowing, so the caller
		// owns it only on success and must pass it to returnConn.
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
	 * The wrapper is released first, then its underlying JDBC connection goes back to _db.
	 */
	public void returnConn(IConnectDB conn) {
		conn.release(false);
		_db.release(conn.getPrivateConn());
	}

	public String getTableName(String flowRdn) {
		flowRdn = DNParser.getRDN(flowRdn);
		flowRdn = ToolUtilities.replaceAll(flowRdn, "=", "_");
		flowRdn = ToolUtilities.replaceAll(flowRdn, "-", "_");
		return TABEL_PREFIX + flowRdn;
	}

	/**
	 * One pending status write: the row plus the two op times stored in COPTIME and CAPP_OPTIME.
	 */
	class SaveDbRow {
		String flowRdn;
		StatusRow row;
		long optime, appOptime;

	}

	class SaveDbCmd extends CmnRunnable {// 期望是一起保存的
		String flowRdn;
		List<SaveDbRow> rows;

		public SaveDbCmd(String flowRdn, List<SaveDbRow> rows) {
			this.flowRdn = flowRdn;
			this.rows = rows;
		}

		@Override
		public void run() {
			try {
				saveBatch(flowRdn, rows);
			} catch (Exception exp) {
				ToolUtilities.fatal(LOG, "Failed to batch save node status, flow=" + flowRdn + ", Rows=" + ToolUtilities.logString(rows, true), exp);
			}
		}
	}

	/**
	 * Groups each drained list by flow, keeping arrival order within a flow; for rows of flows A,
	 * B, A it submits two commands, A with two rows and B with one.
	 */
	LazyPool<SaveDbRow> _lazySaveDB = new LazyPool<SaveDbRow>(500) {
		@Override
		public void handle(List<SaveDbRow> objects) {
			Map<String, List<SaveDbRow>> mapCmd = new HashMap<>();
			for (SaveDbRow cmd : objects) {
				List<SaveDbRow> lst = mapCmd.get(cmd.flowRdn);
				if (lst == null) {
					lst = new ArrayList<>();
					mapCmd.put(cmd.flowRdn, lst);
				}
				lst.add(cmd);
			}
			for (Map.Entry<String, List<SaveDbRow>> ent : mapCmd.entrySet()) {
				SaveDbCmd cmd = new SaveDbCmd(ent.getKey(), ent.getValue());
				_poolSaveDB.run(cmd);
			}
		}
	};

	/**
	 * Returns at once; the row is written later on _poolSaveDB, and a failure there is only logged
	 * by SaveDbCmd.
	 */
	public void asyncSave2DB(String flowRdn, StatusRow row, long optime, long appOptime) {
		SaveDbRow cmd = new SaveDbRow();
		cmd.flowRdn = flowRdn;
		cmd.row = row;
		cmd.optime = optime;
		cmd.appOptime = appOptime;
		_lazySaveDB.add(cmd);
	}

	/**
	 * Per-node lock that makes the read-then-insert-or-update sequence below atomic for one node
	 * RDN across concurrent batches.
	 */
	StringLock _lockNode = new StringLock();

	/**
	 * 批量覆盖保存
	 * 
	 * @param flowRdn
	 * @param rows
	 * @throws Exception
	 */
	public void saveBatch(String flowRdn, List<SaveDbRow> rows) throws Exception {
		flowRdn = DNParser.getRDN(flowRdn);
		// Rows for a flow that no longer exists are dropped without error.
		if (!EFlowCenter.getInstance().isFlowExist(flowRdn)) {
			return;
		}
		IConnectDB conn = prepareTableConn(flowRdn);
		try {
			String tbl = getTableName(flowRdn);
			for (SaveDbRow cmd : rows) {
				StringLock.LockObject lock = _lockNode.lockDN(cmd.row.rdn);
				try {
					final int NullValue = -1000;
					// 转义单引号，防止SQL注入
					String rdnSql = String.valueOf(cmd.row.rdn).replace("'", "''");
					// 判断是否存在
					long cTime = conn.queryLong("select " + COL_TIME + " from " + tbl + " where " + COL_RDN + "='" + rdnSql + "'", NullValue);
					// Each row is committed on its own, so one failed row does not undo the
					// others.
					if (cTime == NullValue) {
						// 不存在,插入
						insertRow(conn, tbl, cmd);
						conn.commit();
						continue;
					}
					// Newest time wins: with a stored time of 200, an incoming 150 is skipped, 200
					// goes on to the nano comparison and 250 is written.
					if (cTime > cmd.row.getTime()) {
						// 不需要更新这个值
						continue;
					}
					if (cTime == cmd.row.getTime()) {
						// 同一个时间的情况下，按照nano时间排序
						long nanoTime = conn.queryLong("select " + COL_NANO_TIME + " from " + tbl + " where " + COL_RDN + "='" + rdnSql + "'", -1);
						if (nanoTime > cmd.row.nanoTime) {
							continue;// 已经为更新的状态
						}
					}
					// 存在，更新现有内容
					updateRow(conn, tbl, cmd);
					conn.commit();
				} catch (Exception exp) {
					// A failure on one node is logged as fatal and the loop moves on to the next
					// row.
					ToolUtilities.fatal(LOG, "Failed to save node status : " + cmd.row, exp);
				} finally {
					lock.unlock();
				}
			}
		} finally {
			returnConn(conn);
		}
	}

	public boolean insertRow(IConnectDB conn, String tableName, SaveDbRow cmd) throws SQLException {
		// Parameter order: RDN, status, org time, time, nano time, optime, app optime, message,
		// trace, queue, run agent, command id, error detail, priority.
		PreparedStatement stat = conn.getValidConn().prepareStatement("insert into " + tableName + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		try {
			stat.setString(1, cmd.row.rdn);
			stat.setInt(2, cmd.row.status);
			stat.setLong(3, cmd.row.orgTime);
			stat.setLong(4, cmd.row.time);
			stat.setLong(5, cmd.row.nanoTime);
			stat.setLong(6, cmd.optime);
			stat.setLong(7, cmd.appOptime);
			stat.setString(8, cmd.row.msg);
			stat.setString(9, cmd.row.trace);
			stat.setString(10, cmd.row.queue);
			stat.setString(11, cmd.row.runAgent);
			stat.setString(12, cmd.row.runCmdID);
			stat.setString(13, cmd.row.getErrorDetail());
			stat.setInt(14, cmd.row.getPriority());
			return stat.execute();
		} finally {
			stat.close();
		}
	}

	public boolean updateRow(IConnectDB conn, String tableName, SaveDbRow cmd) throws SQLException {
		PreparedStatement stat = conn.getValidConn()
				.prepareStatement("update " + tableName + " set " + COL_STATUS + "=?," + COL_ORG_TIME + "=?," + COL_TIME + "=?," + COL_NANO_TIME + "=?," + COL_OPTIME + "=?," + COL_APP_OPTIME + "=?," + COL_MESSAGE + "=?," + COL_TRACE + "=?," + COL_QUEUE + "=?," + COL_RUN_AGENT + "=?," + COL_RUN_CMD_ID + "=?," + COL_ERROR_DETAIL + "=?," + COL_PRIORITY
						+ "=? where " + COL_RDN + "=?");
		try {
			stat.setInt(1, cmd.row.status);
			stat.setLong(2, cmd.row.orgTime);
			stat.setLong(3, cmd.row.time);
			stat.setLong(4, cmd.row.nanoTime);
			stat.setLong(5, cmd.optime);
			stat.setLong(6, cmd.appOptime);
			stat.setString(7, cmd.row.msg);
			stat.setString(8, cmd.row.trace);
			stat.setString(9, cmd.row.queue);
			stat.setString(10, cmd.row.runAgent);
			stat.setString(11, cmd.row.runCmdID);
			stat.setString(12, cmd.row.getErrorDetail());
			stat.setInt(13, cmd.row.getPriority());
			stat.setString(14, cmd.row.rdn);
			return stat.execute();
		} finally {
			stat.close();
		}
	}

	EThreadPool _poolDelete = new EThreadPool("Delete eflow node persistent DB", 0, POOL_SIZE, false);

	/**
	 * Carries one flow's node RDNs, both as queued requests and as the merged task run on
	 * _poolDelete.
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

	public void asyncDeleteBatch(String flowRdn, Collection<String> rows) {
		_lazyDelete.add(new DeleteBatchCmd(flowRdn, rows));
	}

	/**
	 * Merges all RDNs requested for the same flow into one delete task; duplicates are kept, and
	 * deleting an RDN twice only matches no row the second time.
	 */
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

	public void deleteBatch(String flowRdn, Collection<String> rows) throws Exception {
		flowRdn = DNParser.getRDN(flowRdn);
		// Goes through prepareTableConn, so the flow's table is created first if it is missing.
		IConnectDB conn = prepareTableConn(flowRdn);
		try {
			String tblName = getTableName(flowRdn);
			PreparedStatement sts = conn.getValidConn().prepareStatement("delete from " + tblName + " where " + COL_RDN + "=?");
			try {
				int pos = 0;
				for (String nodeRdn : rows) {
					sts.setString(1, nodeRdn);
					sts.addBatch();
					// Sends the batch every 500 rows; 1200 rows run at 500 and 1000, and the final
					// executeBatch sends the last 200 before a single commit.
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
	 * Counts rows still waiting in _lazySaveDB plus rows held by SaveDbCmd tasks that _poolSaveDB
	 * reports.
	 */
	public int getRunningCount() {
		int wt = _lazySaveDB.getSize();
		List<CmnRunnable> runns = _poolSaveDB.getAllRunnable();
		for (CmnRunnable runn : runns) {
			wt += ToolUtilities.getObjectSize(((SaveDbCmd) runn).rows);
		}
		return wt;
	}

	/**
	 * 从数据库中恢复内存中的守护节点状态
	 * 
	 * @param flowRdn
	 * @param allNodes
	 * @throws Exception
	 */
	public void loadStatusToMem(String flowRdn, Set<String> allNodes) throws Exception {
		String tblName = getTableName(flowRdn);
		StringBuilder stb = new StringBuilder();
		stb.append("select *");
		stb.append(" from ").append(tblName);
		// Rows whose status is 3, 4 or 10 are not restored.
		stb.append(" where ").append(COL_STATUS).append("<>").append(3);
		stb.append(" and ").append(COL_STATUS).append("<>").append(4);
		stb.append(" and ").append(COL_STATUS).append("<>").append(10);
		IConnectDB conn = prepareTableConn(flowRdn);
		try {
			IResultset rs = conn.query(stb.toString());
			while (rs.next()) {
				String rdn = rs.getString(COL_RDN);
				// Rows for nodes missing from allNodes are skipped but stay in the table.
				if (!allNodes.contains(rdn)) {
					continue;// 节点已删除
				}
				StatusRow row = new StatusRow();
				row.setRdn(rdn);
				row.setStatus(rs.getInt(COL_STATUS));
				row.setOrgTime(rs.getLong(COL_ORG_TIME));
				row.setTime(rs.getLong(COL_TIME));
				// Nano time is reset to -1 rather than read back, and the queue, priority and op
				// time columns are not restored.
				row.setNanoTime(-1);
				row.setMsg(rs.getString(COL_MESSAGE));
				row.setTrace(rs.getString(COL_TRACE));
				row.setRunAgent(rs.getString(COL_RUN_AGENT));
				row.setRunCmdID(rs.getString(COL_RUN_CMD_ID));
				row.setErrorDetail(rs.getString(COL_ERROR_DETAIL));
				EFlowMemDbUtil.importNodeStatus(flowRdn, row, true, false);
			}
		} finally {
			returnConn(conn);
		}
	}
}
