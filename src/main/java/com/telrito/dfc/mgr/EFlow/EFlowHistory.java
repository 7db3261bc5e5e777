/*
 * Keeps a per-flow database history of workflow node status rows, one table per flow named from
 * the flow RDN. Callers queue rows through asyncInsert or asynchImport; a lazy pool collects them,
 * groups them by flow and hands each group to a thread pool, which writes them with insertBatch.
 * On first use, insertBatch creates the flow's table under a per-flow lock, and it maps
 * branch-flow nodes onto their main-flow nodes. Deletes follow the same queue-then-pool path, and
 * a daemon thread started by init purges rows older than each flow's keep-hours setting. Static
 * query methods read pages, maps and optime lists over a connection the caller supplies.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.EThreadPool;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DBPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.ToolUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;

/**
 * 节点历史状态跟踪类，在整个过程中，监控每个节点所触发的事件，历史记录会被持久化到数据库（按流程分表存储）。可以根据自动化配置，每隔一段时间清理过期数据本类
 * 不能初始化，请用{@link #getInstance()}获得全局静态只读的类实例
 * 
 *
 */
public class EFlowHistory {

	/**
	 * Tag used as the category for this class's ToolUtilities log calls.
	 */
	public static final String LOG = "EFLow History";

	/**
	 * Prefix of every history table name built by getTableName; the flow part follows directly
	 * after it.
	 */
	public static final String TABEL_PREFIX = "EFLOW_NODE_HISTORY__";

	public static boolean COL_MODIFY_FLAG = false;
	/**
	 * Column names of each history table. initTable creates them in this listed order, and
	 * insertBatch fills them by position in the same order, so a new column must be added to both
	 * places together.
	 */
	public static final String COL_RDN = "CRDN";
	public static final String COL_STATUS = "CSTATUS";
	public static final String COL_ORG_TIME = "CORG_TIME";
	public static final String COL_TIME = "CTIME";
	public static final String COL_EXE_TIME = "CEXE_TIME";
	public static final String COL_INSERT_TIME = "CINSERT_TIME";
	public static final String COL_OPTIME = "COPTIME";
	public static final String COL_APP_OPTIME = "CAPP_OPTIME";
	public static final String COL_MESSAGE = "CMESSAGE";
	public static final String COL_TRACE = "CTRACE";
	public static final String COL_QUEUE = "CQUEUE";
	public static final String COL_RUN_AGENT = "CRUN_AGENT";
	public static final String COL_RUN_CMD_ID = "CRUN_CMD_ID";
	public static final String COL_ERROR_DETAIL = "CERROR_DETAIL";
	public static final String COL_PRIORITY = "CPRIORITY";
	public static final String COL_EXTEND = "CEXTEND";

	/**
	 * Used as the maximum size of both thread pools and as the divisor that init applies to the DB
	 * pool's cached-connection limit.
	 */
	static final int POOL_SIZE = 10;
	/**
	 * 插入DB的线程池
	 */
	protected EThreadPool _poolInsertDB = new EThreadPool("EFlow History Pool", 1, POOL_SIZE, false);

	/**
	 * Singleton holder, created lazily by getInstance and never reset.
	 */
	static EFlowHistory _ins = null;

	/**
	 * 获得本静态类实例
	 * @return 单实例
	 */
	synchronized public static EFlowHistory getInstance() {
		if (_ins == null) {
			_ins = new EFlowHistory();
		}
		return _ins;
	}

	protected EFlowHistory() {
		/*
		 * explicit constructor
		 */
	}

	/**
	 * Held only while init swaps in the DB pool.
	 */
	static ReentrantLock _lockDBPool = new ReentrantLock();

	/**
	 * Must run before any insert or query, because it installs the pool that getConn draws from
	 * and starts the cleanup thread.
	 */
	public void init(DBPool db) {
		_lockDBPool.lock();
		try {
			_db = db;
		} finally {
			_lockDBPool.unlock();
		}
		// The insert pool's maximum grows with the DB pool but never drops below POOL_SIZE. For
		// example, 200 cached connections give max(10, 20) = 20, and 50 give max(10, 5) = 10.
		_poolInsertDB.setMax(Math.max(POOL_SIZE, db.getMaxCahcedConnection() / POOL_SIZE));
		// The isAlive check keeps a repeated init from starting the cleanup thread a second time.
		if (!clearThread.isAlive()) {
			clearThread.start();
		}
	}

	/**
	 * 判断对应流程历史状态表是否存在
	 * 
	 * @param flowRdn 流程全称
	 * @return true表示已存在
	 */
	public boolean checkTableExist(String flowRdn) {
		// Reports existence by whether a probe query succeeds. Any SQLException, not only a
		// missing table, yields false.
		IConnectDB conn = getConn();
		try {
			// The rows returned are ignored; only success or failure of the statement matters.
			conn.query("Select " + COL_RDN + " from " + getTableName(flowRdn) + " where " + COL_RDN + "=''");
			return true;
		} catch (SQLException exp) {
			return false;
		} finally {
			returnConn(conn);
		}
	}

	/**
	 * Per-RDN lock shared by initTable and dropTable, so creating and dropping the same flow's
	 * table never interleave.
	 */
	static StringLock _lockInitTable = new StringLock();
	/**
	 * 已初始化的工作流对应的工作表
	 */
	Set<String> _initFlowTable = ConcurrentHashMap.newKeySet();

	/**
	 * 初始化流程历史状态表
	 * 
	 * @param flowRdn 流程全称
	 * @param conn 持久化DB连接
	 * @throws Exception
	 */
	public void initTable(String flowRdn, IConnectDB conn) throws Exception {
		// Normalizes to the RDN first so the lock key and the cache key match what getTableName
		// derives.
		flowRdn = DNParser.getRDN(flowRdn);
		StringLock.LockObject lock = _lockInitTable.lockDN(flowRdn);
		try {
			// Checks from cheapest to dearest: first the in-memory cache, then a DB probe, which
			// takes a second pooled connection while conn is held, then the flow registry.
			if (_initFlowTable.contains(flowRdn)) {
				return;
			}
			if (checkTableExist(flowRdn)) {
				_initFlowTable.add(flowRdn);
				return;
			}
			// A flow that EFlowCenter does not know gets no table. The method returns quietly, and
			// the caller's later statements then fail against the missing table.
			if (!EFlowCenter.getInstance().isFlowExist(flowRdn)) {
				return;
			}
			COL_MODIFY_FLAG = true;

			// The table has no key and no identity column; rows are told apart only by RDN and the
			// time columns.
			conn.executeSQL("create table " + getTableName(flowRdn) + " (" //
					+ COL_RDN + " VARCHAR(1000), "//
					+ COL_STATUS + " int, "//
					+ COL_ORG_TIME + " bigint, "//
					+ COL_TIME + " bigint, "//
					+ COL_EXE_TIME + " bigint, "//
					+ COL_INSERT_TIME + " bigint, "//
					+ COL_OPTIME + " bigint, "//
					+ COL_APP_OPTIME + " bigint, "//
					+ COL_MESSAGE + " VARCHAR, "//
					+ COL_TRACE + " VARCHAR, "//
					+ COL_QUEUE + " VARCHAR(256), "//
					+ COL_RUN_AGENT + " VARCHAR(3000), "//
					+ COL_RUN_CMD_ID + " VARCHAR(256), "//
					+ COL_ERROR_DETAIL + " VARCHAR, "//
					+ COL_PRIORITY + " int, "//
					+ COL_EXTEND + " VARCHAR)"//
			);
			conn.commit();

			// The flow is recorded as initialized right after the table commit, before the indexes
			// are built.
			_initFlowTable.add(flowRdn);
			// These indexes serve the lookups used below: node plus time for history pages, insert
			// time for expiry, optime for optime lists, and status for queryIDs.
			conn.executeSQL("CREATE INDEX ON " + getTableName(flowRdn) //
					+ "(" + COL_RDN + ", " + COL_TIME + ")");
			conn.executeSQL("CREATE INDEX ON " + getTableName(flowRdn) //
					+ "(" + COL_INSERT_TIME + ")");
			conn.executeSQL("CREATE INDEX ON " + getTableName(flowRdn) //
					+ "(" + COL_OPTIME + ")");
			conn.executeSQL("CREATE INDEX ON " + getTableName(flowRdn) //
					+ "(" + COL_STATUS + ")");

			conn.commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 删除流程历史状态表
	 * 
	 * @param flowRdn 流程全称
	 * @throws Exception
	 */
	public void dropTable(String flowRdn) throws Exception {
		// Normalizes the name so that it locks the same key initTable uses.
		flowRdn = DNParser.getRDN(flowRdn);
		IConnectDB conn = getConn();
		try {
			StringLock.LockObject lock = _lockInitTable.lockDN(flowRdn);
			try {
				String tblName = getTableName(flowRdn);
				ToolUtilities.info(LOG, "Begin drop history table : " + tblName);
				System.out.println("Begin drop history table : " + tblName);
				// IF EXISTS lets dropping a flow that never had history succeed. CASCADE also
				// drops dependent objects.
				conn.executeSQL("DROP TABLE IF EXISTS " + tblName + " CASCADE");
				conn.commit();
				// Clearing the cache entry makes the next insert for this flow probe again and
				// recreate the table.
				_initFlowTable.remove(flowRdn);
			} finally {
				lock.unlock();
			}
		} finally {
			returnConn(conn);
		}

	}

	/**
	 * Default pool, replaced by init; every connection in this class comes from whatever pool is
	 * current here.
	 */
	DBPool _db = new DBPool();

	/**
	 * 获得持久化DB连接
	 * 
	 * @return 连接
	 */
	public IConnectDB getConn() {
		// Wraps a raw pooled connection. A null from the pool is turned into an exception, and any
		// failure is rethrown unchecked, so callers never need to test for null.
		try {
			Connection conn = _db.acquire();
			if (conn == null) {
				throw new Exception("Can not connect DB");
			}
			return new IConnectDB(conn);
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return null;
		}
	}

	/**
	 * 获得连接池对象
	 * 
	 * @return 实例
	 */
	public DBPool getDbPool() {
		return _db;
	}

	/**
	 * 获取连接，如果工作流对应工作表不存在，则先创建该表
	 * 
	 * @param flowRdn 流程全称
	 * @return DB连接
	 */
	public IConnectDB prepareTableConn(String flowRdn) {
		// The caller owns the returned connection and must hand it back with returnConn. If table
		// setup fails, the connection is returned here before the error is rethrown, so nothing
		// leaks.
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
	 * 释放持久化DB连接
	 * 
	 * @param conn 待释放的连接
	 */
	public void returnConn(IConnectDB conn) {
		// Releases the wrapper first and then returns the underlying connection to the pool; the
		// wrapper must not be used afterwards.
		conn.release(false);
		_db.release(conn.getPrivateConn());
	}

	/**
	 * 换去流程全称对应的工作流历史状态表名
	 * 
	 * @param flowRdn 流程全称
	 * @return 表名称
	 */
	public static String getTableName(String flowRdn) {
		// Both "=" and "-" become "_" so the RDN forms a plain SQL identifier. For example, once
		// getRDN yields a=b-c, the table is EFLOW_NODE_HISTORY__a_b_c.
		flowRdn = DNParser.getRDN(flowRdn);
		flowRdn = ToolUtilities.replaceAll(flowRdn, "=", "_");
		flowRdn = ToolUtilities.replaceAll(flowRdn, "-", "_");
		return TABEL_PREFIX + flowRdn;
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeSql(String value) {
		// String.valueOf turns null into the text "null" rather than failing. Each single quote is
		// doubled, so O'Neil becomes O''Neil inside a quoted literal.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 异步插入命令的数据类型
	 */
	public static class InsertCmd {

		/** 流程全称 */
		public String flowRdn;
		/** 对应的子流程主流程名称，如果为空，则说明为普通节点 */
		public String branchMainFlow;
		/** 存储状态信息 */
		public StatusRow row;
		/** 感知操作时间 */
		public long optime;
		/**
		 * Written to CAPP_OPTIME alongside optime.
		 */
		public long appOptime;
	}

	/**
	 * Queued insert commands reach handle in lists. Each list is split by flowRdn, so each flow in
	 * a list gets one database task.
	 */
	LazyPool<InsertCmd> _lazyInsert = new LazyPool<InsertCmd>(500) {

		@Override
		public void handle(List<InsertCmd> objects) {
			Map<String, List<InsertCmd>> mapCmd = new HashMap<>();
			for (InsertCmd cmd : objects) {
				List<InsertCmd> lst = mapCmd.get(cmd.flowRdn);
				if (lst == null) {
					lst = new ArrayList<>();
					mapCmd.put(cmd.flowRdn, lst);
				}
				lst.add(cmd);
			}

			for (Map.Entry<String, List<InsertCmd>> ent : mapCmd.entrySet()) {
				String flowRdn = ent.getKey();
				List<InsertCmd> rows = ent.getValue();
				if (ToolUtilities.isObjectEmpty(rows)) {
					continue;
				}
				// A group takes branchMainFlow from its first command, so all commands queued
				// under the same flowRdn are expected to share one branchMainFlow value.
				InsertDbRunn cmd = new InsertDbRunn(ent.getKey(), ent.getValue().get(0).branchMainFlow, ent.getValue());
				_poolInsertDB.run(cmd);
			}
		}
	};

	/**
	 * 异步插入状态
	 * 
	 * @param flowRdn 流程历史表对应的流程名称，注意如果是子流程实例，对应子流程的主流程
	 * @param branchMainFlow 是否是子流程，如果为空，则说明是普通非子流程单节点
	 * @param row 状态行
	 * @param optime 感知操作时间
	 */
	public void asyncInsert(String flowRdn, String branchMainFlow, StatusRow row, long optime, long appOptime) {
		// Returns at once; the row is written later by the insert pool, and any failure surfaces
		// only through logging and the plugin callback.
		InsertCmd cmd = new InsertCmd();
		cmd.flowRdn = flowRdn;
		cmd.branchMainFlow = branchMainFlow;
		cmd.row = row;
		cmd.optime = optime;
		cmd.appOptime = appOptime;
		_lazyInsert.add(cmd);
	}

	/**
	 * 异步导入历史状态行
	 * 
	 * @param flowRdn 流程全称
	 * @param his 历史状态行数据
	 */
	public void asynchImport(String flowRdn, HistoryRow his) {
		// Rebuilds a StatusRow from a stored HistoryRow so that imported rows go through the
		// normal insert path, with the original insert time carried in the nano-time field.
		StatusRow stRow = new StatusRow();
		stRow.setRdn(his.getRdn());
		stRow.setStatus(his.getStatus());
		stRow.setOrgTime(his.getOrgTime());
		stRow.setTime(his.getTime());
		stRow.setNanoTime(his.getInsertTime());
		// Appends a localized "Import History" tag so that imported rows can be told apart in the
		// message column.
		stRow.setMsg(his.getMsg() + "(" + SrvRes.getString("Import History") + ")");
		stRow.setErrorDetail(his.getErrorDetail());
		stRow.setTrace(his.getTrace());
		stRow.setQueue(his.getQueue());
		stRow.setRunAgent(his.getRunAgent());
		stRow.setRunCmdID(his.getRunCmdID());
		// A null branch means the row is written straight into flowRdn's own table, with no node
		// mapping.
		asyncInsert(flowRdn, null, stRow, his.getOpTime(), his.getAppOptime());
	}

	/**
	 * Pool task that writes one flow's group of queued rows.
	 */
	class InsertDbRunn extends CmnRunnable {

		String flowRdn;
		String branchMainFlow;
		List<InsertCmd> rows;

		public InsertDbRunn(String flowRdn, String branchMainFlow, List<InsertCmd> rows) {
			this.flowRdn = flowRdn;
			this.branchMainFlow = branchMainFlow;
			this.rows = rows;
		}

		@Override
		public void run() {
			try {
				// Without a main flow, rows go to flowRdn's table as they are. Otherwise, node
				// RDNs are collected so that one lookup can translate them all into main-flow node
				// RDNs.
				if (ToolUtilities.isStringEmpty(branchMainFlow)) {
					insertBatch(flowRdn, null, rows);
				} else {
					/*
					 * 子流程
					 */
					Set<String> nodes = new HashSet<>();
					for (InsertCmd cmd : rows) {
						nodes.add(cmd.row.getRdn());
					}
					// The rows are then stored in the main flow's table, not in the branch flow's
					// table.
					Map<String, String> nodeMap = EFlowCenter.getInstance().getCallbackIntf().unsafe_queryBranchNodeMap(branchMainFlow, flowRdn, nodes);
					insertBatch(branchMainFlow, nodeMap, rows);
				}
			} catch (Exception exp) {
				// Failures are not retried here: they are logged with the rows and passed to the
				// plugin, which is the only remaining record of the lost rows.
				ToolUtilities.fatal(LOG, "Failed to save history, flow=" + flowRdn + ", Rows=" + ToolUtilities.logString(rows, true), exp);
				EFlowPlugin.getPlugin().failedSaveHistoryStatus(flowRdn, rows, exp);
			}
		}
	}

	/**
	 * 批量写入历史状态行
	 * 
	 * @param flowRDN 流程名称
	 * @param mapNode 节点映射关系，Key=子流程节点RDN，Value=子流程主流程节点RDN
	 * @param objects 待写入的历史状态行
	 * @throws SQLException
	 */
	public void insertBatch(String flowRDN, Map<String, String> mapNode, List<InsertCmd> objects) throws SQLException {
		// Silently drops the batch when the flow is no longer registered.
		flowRDN = DNParser.getRDN(flowRDN);
		if (!EFlowCenter.getInstance().isFlowExist(flowRDN)) {
			return;
		}
		// Makes sure the table exists before the statement is prepared against it.
		IConnectDB conn = prepareTableConn(flowRDN);
		try {
			COL_MODIFY_FLAG = true;
			PreparedStatement stat = conn.getValidConn().prepareStatement("insert into " + getTableName(flowRDN) + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			try {
				int pos = 0;
				for (InsertCmd cmd : objects) {
					COL_MODIFY_FLAG = true;
					String nodeRdn = cmd.row.rdn;
					String msg = ToolUtilities.getString(cmd.row.getMsg(), "");
					if (mapNode != null) {
						/*
						 * 子流程，则需要把子流程节点RDN转换成主流程中对应的节点RDN
						 */
						nodeRdn = mapNode.get(nodeRdn);
						// In branch mode, a node missing from the map is skipped with a warning,
						// and the rest of the batch is still written.
						if (nodeRdn == null) {
							ToolUtilities.warning("EFLow History", "Failed to save history becase dst node is invalid : " + cmd.row);
							continue;
						}
						msg += " [" + SrvRes.getString("From Branch") + "]";
					}
					stat.setString(1, nodeRdn);
					stat.setInt(2, cmd.row.status);
					stat.setLong(3, cmd.row.orgTime);
					stat.setLong(4, cmd.row.time);
					stat.setLong(5, cmd.row.exeTime);
					// The insert time is taken when the row is written, not when it was queued;
					// clearExpireData expires rows on this value.
					stat.setLong(6, System.currentTimeMillis());
					stat.setLong(7, cmd.optime);
					stat.setLong(8, cmd.appOptime);
					stat.setString(9, msg);
					stat.setString(10, cmd.row.trace);
					stat.setString(11, cmd.row.queue);
					stat.setString(12, cmd.row.runAgent);
					stat.setString(13, cmd.row.runCmdID);
					stat.setString(14, cmd.row.getErrorDetail());
					stat.setInt(15, cmd.row.getPriority());
					stat.setString(16, cmd.row.getExtend());
					stat.addBatch();
					// The counter is compared before it is incremented, so the first flush happens
					// on the 501st added row (pos is 500 then). Later flushes follow every further
					// 501 rows, and each flush commits.
					if (pos++ >= 500) {
						pos = 0;
						stat.executeBatch();
						conn.commit();
					}
				}
				// Flushes and commits whatever remains after the last intermediate flush.
				stat.executeBatch();
				conn.commit();
			} finally {
				stat.close();
			}
		} finally {
			returnConn(conn);
		}
		/*
		 * 通知第三方插件，
		 */
		try {
			// The plugin is told after the connection is returned, and it receives the full list,
			// including any rows skipped for missing node mappings. A plugin failure is logged and
			// does not affect the stored rows.
			EFlowPlugin.getPlugin().notifyBatchInsertHistory(flowRDN, mapNode, objects);
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to notify 3thd plugin to batch save history status, flow=" + flowRDN, err);
		}
	}







	/**
	 * 获得后台正在持久化DB的行数
	 * 
	 * @return 行数
	 */
	public int getRunningCount() {
		// Reports the size of the insert queue, that is, rows queued but not yet handed to the
		// insert pool.
		return _lazyInsert.getSize();
	}

	/**
	 * 根据策略，清除过期数据
	 * 
	 * @param flow
	 * @throws SQLException
	 */
	public void clearExpireData(EFlowMo flow) throws SQLException {
		// Flows with no table are skipped, so the cleanup thread never creates tables.
		if (!checkTableExist(flow.getRDN())) {
			return;
		}
		String tblName = getTableName(flow.getRDN());
		IConnectDB conn = prepareTableConn(flow.getRDN());
		try {
			// The cutoff is the current time minus the keep hours in milliseconds. For example,
			// with 24 hours it is now minus 86,400,000, and rows inserted earlier are deleted. The
			// 3600000L literal keeps the multiplication in long arithmetic.
			long keepTime = System.currentTimeMillis() - 3600000L * flow.getKeepHistoryHours();
			String sql = "delete from " + tblName + " where " + COL_INSERT_TIME + "<" + keepTime;
			conn.executeSQL(sql);
			conn.commit();
		} finally {
			returnConn(conn);
		}
	}

	/**
	 * 定时删除节点过期历史状态行
	 */
	Thread clearThread = new Thread("EFlow History Deamon Thread") {

		@Override
		public void run() {
			// Runs for the life of the process, sweeping every cached flow and then pausing (1000
			// * 31) before the next sweep.
			while (true) {
				try {
					IConnectDB conn = getConn();
					try {
						List<EFlowMo> lstFlows = EFlowCenter.getInstance().getCachedFlows();
						for (EFlowMo flow : lstFlows) {
							try {
								// An error on one flow is logged and the sweep moves on to the
								// next flow.
								clearExpireData(flow);
							} catch (Throwable err) {
								ToolUtilities.error(LOG, "Failed to clear history of flow : " + flow.getName(), err);
							}
							ToolUtilities.sleep(1);
						}
					} finally {
						returnConn(conn);
					}
				} catch (Throwable err) {
					ToolUtilities.fatal(LOG, err);
				}
				// The outer catch means even an unexpected error only delays the next sweep; it
				// never ends the thread.
				ToolUtilities.sleep(1000 * 31);
			}
		}
	};

	/**
	 * 根据状态行日期查询符合条件的流程节点id
	 * 
	 * @param conn 数据连接
	 * @param flowRdn 流程全称
	 * @param optime 状态行日期
	 * @param orderASC true表示按照状态正序排序，false表示倒序
	 * @param cmbStatus 流程节点状态
	 * @return 符合条件的id列表
	 * @throws SQLException
	 */
	public static List<Long> queryIDs(IConnectDB conn, String flowRdn, long optime, boolean orderASC, int... cmbStatus) throws SQLException {
		// Returns the node IDs of rows with the given optime, optionally restricted to any of the
		// listed statuses and sorted by status.
		IResultset rs = null;
		try {
			String filter = " where " + COL_OPTIME + "=" + optime;
			if (!ToolUtilities.isObjectEmpty(cmbStatus)) {
				String stsF = "";
				for (int sts : cmbStatus) {
					if (!stsF.equals("")) {
						stsF += " or ";
					}
					stsF += COL_STATUS + "=" + sts;
				}
				// For example, statuses {2, 3} add " and (CSTATUS=2 or CSTATUS=3)". Empty or null
				// varargs add no status filter.
				filter += " and (" + stsF + ")";
			}
			List<Long> setRet = new ArrayList<>();
			String order = " order by " + COL_STATUS + (orderASC ? "" : " DESC");
			rs = conn.query("select " + COL_RDN + " from " + getTableName(flowRdn) + filter + order);
			while (rs.next()) {
				String rdn = rs.getString(COL_RDN);
				// Each stored RDN is reduced to its numeric ID by DNParser.
				setRet.add(DNParser.getID(rdn));
			}
			return setRet;
		} finally {
			ToolUtilities.closeResultset(rs);
		}
	}

	/**
	 * 根据流程全称和节点全称列表，批量查询相关的历史状态行
	 * 
	 * @param conn DB连接管道
	 * @param flowRdn 流程全称
	 * @param nodeRdns 节点全称列表
	 * @param startPos 起始行
	 * @param count 行数
	 * @return 结果集
	 * @throws SQLException
	 */
	public static MultiPageResult<HistoryRow> queryHistoryRows(IConnectDB conn, String flowRdn, Collection<String> nodeRdns, int startPos, int count) throws SQLException {
		// Returns one page of rows for the given nodes, newest time first. A null or empty node
		// list means all nodes of the flow.
		MultiPageResult<HistoryRow> result = new MultiPageResult<>();

		String filter = "";
		if (!ToolUtilities.isObjectEmpty(nodeRdns)) {
			if (nodeRdns.size() == 1) {
				filter += " where " + COL_RDN + " ='" + escapeSql(nodeRdns.iterator().next()) + "'";
			} else {

				filter += " where " + COL_RDN + " in ";

				int pos = 0;
				for (String rdn : nodeRdns) {
					// The first element opens the list and later ones prepend a comma, so
					// ["a","b"] gives " where CRDN in ('a','b')".
					filter += (pos++ > 0 ? "," : "(") + "'" + escapeSql(rdn) + "'";
				}
				filter += ")";
			}
		}

		String sqlCnt = "select count(" + COL_RDN + ") from " + getTableName(flowRdn) + filter;

		long total = 0;
		try {
			// The total is counted first, and the data query is skipped when it is zero. A count
			// failure is rethrown with a localized "no history" message.
			total = conn.queryLong(sqlCnt, 0);
			result.setTotalCount((int) total);
		} catch (SQLException sqlErr) {
			throw new SQLException(SrvRes.getString("There isn't any history records"), sqlErr);
		}
		result.setStartPos(startPos);

		if (total > 0) {
			String sql = "select * from " + getTableName(flowRdn) + filter;

			sql += " order by " + COL_TIME + " DESC";

			// A scrollable statement is needed so absolute can jump past the rows before the page.
			java.sql.Statement sts = conn.getPrivateConn().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = sts.executeQuery(sql);
			try {
				// absolute(startPos) leaves the cursor on row startPos, and next moves past it.
				// For example, startPos 20 with count 10 returns rows 21 to 30, and startPos 0
				// starts at the first row.
				rs.absolute(startPos);/* startPos从0开始 */
				List<HistoryRow> lstRet = new ArrayList<>();
				while (rs.next() && lstRet.size() < count) {
					lstRet.add(convertRow(rs));
				}
				result.setListData(lstRet);
			} finally {
				ToolUtilities.close(sts);
				ToolUtilities.closeResultset(rs);
			}
		}
		return result;
	}

	/**
	 * 根据Optime和流程全称，批量查询相关的历史状态行
	 * 
	 * @param conn DB连接管道
	 * @param flowRdn 流程全称
	 * @param optime 日期
	 * @param startPos 起始行
	 * @param count 行数
	 * @return 结果集
	 * @throws SQLException
	 */
	public static MultiPageResult<HistoryRow> queryHistoryRows(IConnectDB conn, String flowRdn, long optime, long absNodeTime, int startPos, int count) throws SQLException {
		MultiPageResult<HistoryRow> result = new MultiPageResult<>();

		// Limits the rows to one optime. The time bound applies only when absNodeTime is positive;
		// zero or a negative value means no bound.
		String filter = " where " + COL_OPTIME + " = " + optime;
		if (absNodeTime > 0) {
			filter += " and " + COL_TIME + " <= " + absNodeTime;
		}

		String sqlCnt = "select count(" + COL_RDN + ") from " + getTableName(flowRdn) + filter;

		long total = 0;
		total = conn.queryLong(sqlCnt, 0);
		result.setTotalCount((int) total);
		result.setStartPos(startPos);

		if (total > 0) {
			String sql = "select * from " + getTableName(flowRdn) + filter;

			sql += " order by " + COL_TIME + " DESC";

			java.sql.Statement sts = conn.getPrivateConn().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = sts.executeQuery(sql);
			try {
				rs.absolute(startPos);/* startPos从0开始 */
				List<HistoryRow> lstRet = new ArrayList<>();
				while (rs.next() && lstRet.size() < count) {
					lstRet.add(convertRow(rs));
				}
				result.setListData(lstRet);
			} finally {
				ToolUtilities.close(sts);
				ToolUtilities.closeResultset(rs);
			}
		}
		return result;
	}
	
	/**
	 * 根据Optime和流程全称，批量查询相关的历史状态行
	 * 
	 * @param conn DB连接管道
	 * @param flowRdn 流程全称
	 * @param optime 日期
	 * @return 结果集
	 * @throws SQLException
	 */
	public static Map<String,HistoryRow> queryHistoryRowMap(IConnectDB conn, String flowRdn,Collection<String> lstRdns, long optime, long absNodeTime) throws SQLException {
		// Builds a map from node RDN to that node's newest row for one optime, optionally bounded
		// by absNodeTime and restricted to the given nodes.
		Map<String,HistoryRow> mapRet = new HashMap<>();
		String filter = " where " + COL_OPTIME + " = " + optime;
		if (absNodeTime > 0) {
			filter += " and " + COL_TIME + " <= " + absNodeTime;
		}

		if (!ToolUtilities.isObjectEmpty(lstRdns)) {
			if (lstRdns.size() == 1) {
				filter += " AND " + COL_RDN + " ='" + escapeSql(lstRdns.iterator().next()) + "'";
			} else {

				filter += " AND " + COL_RDN + " in ";

				int pos = 0;
				for (String rdn : lstRdns) {
					filter += (pos++ > 0 ? "," : "(") + "'" + escapeSql(rdn) + "'";
				}
				filter += ")";
			}
		}

		String sql = "select * from " + getTableName(flowRdn) + filter;

		sql += " order by " + COL_TIME + " DESC";

		java.sql.Statement sts = conn.getPrivateConn().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = sts.executeQuery(sql);
		try {
			while (rs.next()) {
				HistoryRow row = convertRow(rs);
				// Rows arrive newest first, so keeping only the first row per RDN leaves each
				// node's latest row.
				if(mapRet.containsKey(row.getRdn())) {
					continue;
				}
				mapRet.put(row.getRdn(), row);
			}
		} finally {
			ToolUtilities.close(sts);
			ToolUtilities.closeResultset(rs);
		}
		return mapRet;
	}
	
	/**
	 * 查询所有的optime列表
	 * 
	 * @param conn DB连接管道
	 * @param flowRdn 流程全称
	 * @return 结果集
	 * @throws SQLException
	 */
	public static List<Long> queryOptimeList(IConnectDB conn, String flowRdn) throws SQLException {
		List<Long> lstRet = new ArrayList<>();
		
		// Distinct optimes of the whole table, in ascending order, with no paging.
		String sql = "select distinct(" + COL_OPTIME + ") from " + getTableName(flowRdn) + " order by " + COL_OPTIME;
		
		IResultset rs = conn.query(sql);
		try {
			while(rs.next()) {
				long lOptime = rs.getLong(1);
				lstRet.add(lOptime);
			}
		}finally {
			ToolUtilities.closeResultset(rs);
		}
		return lstRet;
	}

	/**
	 * 查询所有的optime列表
	 * 
	 * @param conn DB连接管道
	 * @param flowRdn 流程全称
	 * @return 结果集
	 * @throws SQLException
	 */
	public static MultiPageResult<Long> queryOptimeList(IConnectDB conn, String flowRdn, int startPos, int count) throws SQLException {
		MultiPageResult<Long> result = new MultiPageResult<>();

		// Counts distinct optimes for the page total. The page itself is read in descending order,
		// so page 0 holds the newest optimes.
		String sqlCnt = "select count(distinct(" + COL_OPTIME + ")) from " + getTableName(flowRdn);
		long total = 0;
		total = conn.queryLong(sqlCnt, 0);
		result.setTotalCount((int) total);
		result.setStartPos(startPos);

		if (total > 0) {
			String sql = "select distinct(" + COL_OPTIME + ") from " + getTableName(flowRdn) +" order by " + COL_OPTIME + " DESC";
			java.sql.Statement sts = conn.getPrivateConn().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = sts.executeQuery(sql);
			rs.setFetchSize(500);
			try {
				rs.absolute(startPos);/* startPos从0开始 */
				List<Long> lstRet = new ArrayList<>();
				while (rs.next() && lstRet.size() < count) {
					long lOptime = rs.getLong(1);
					lstRet.add(lOptime);
				}
				result.setListData(lstRet);
			} finally {
				ToolUtilities.close(sts);
				ToolUtilities.closeResultset(rs);
			}
		}
		return result;
	}

	/**
	 * 从查询结果集转化为{@link HistoryRow}对象
	 * 
	 * @param rs 结果集
	 * @return 流程节点状态行对象
	 * @throws SQLException
	 */
	public static HistoryRow convertRow(ResultSet rs) throws SQLException {
		// Maps columns by name, so it works with any select that returns all the history columns,
		// whatever their order.
		COL_MODIFY_FLAG = true;
		HistoryRow row = new HistoryRow();
		row.setRdn(rs.getString(COL_RDN));
		row.setStatus(rs.getInt(COL_STATUS));
		row.setOrgTime(rs.getLong(COL_ORG_TIME));
		row.setTime(rs.getLong(COL_TIME));
		row.setExeTime(rs.getLong(COL_EXE_TIME));
		row.setInsertTime(rs.getLong(COL_INSERT_TIME));
		row.setOpTime(rs.getLong(COL_OPTIME));
		row.setAppOptime(rs.getLong(COL_APP_OPTIME));
		row.setMsg(rs.getString(COL_MESSAGE));
		row.setTrace(rs.getString(COL_TRACE));
		row.setQueue(rs.getString(COL_QUEUE));
		row.setRunAgent(rs.getString(COL_RUN_AGENT));
		row.setRunCmdID(rs.getString(COL_RUN_CMD_ID));
		row.setErrorDetail(rs.getString(COL_ERROR_DETAIL));
		row.setPriority(rs.getInt(COL_PRIORITY));
		row.setExtend(rs.getString(COL_EXTEND));
		return row;
	}

	/**
	 * Runs the merged delete tasks; its limits are separate from those of the insert pool.
	 */
	EThreadPool _poolDelete = new EThreadPool("Delete eflow node persistent DB", 0, POOL_SIZE, false);

	/**
	 * 批量删除操作命令数据类型
	 * 
	 *
	 */
	class DeleteBatchCmd extends CmnRunnable {

		/**
		 * Serves both as the queued request and as the pool task; the lazy handler builds fresh
		 * instances holding the merged node lists.
		 */
		String flowRdn;
		Collection<String> rows;

		public DeleteBatchCmd(String flowRdn, Collection<String> rows) {
			super();
			this.flowRdn = flowRdn;
			this.rows = rows;
		}

		@Override
		public void run() {
			try {
				// Errors are only logged; a failed delete is not reported to the caller.
				deleteBatch(flowRdn, rows);
			} catch (Exception exp) {
				ToolUtilities.error(LOG, exp);
			}
		}
	}

	/**
	 * 异步批量删除历史流程节点状态记录
	 * 
	 * @param flowRdn 流程名称
	 * @param rows 节点全称列表
	 */
	public void asyncDeleteBatch(String flowRdn, Collection<String> rows) {
		// Returns at once; deletions for the same flow may be merged with other requests before
		// they run.
		_lazyDelete.add(new DeleteBatchCmd(flowRdn, rows));
	}

	LazyPool<DeleteBatchCmd> _lazyDelete = new LazyPool<DeleteBatchCmd>(1000) {

		@Override
		public void handle(List<DeleteBatchCmd> objects) {
			// Concatenates the node lists of all requests for one flow, so a node listed twice is
			// deleted twice, which is harmless.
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
	 * 批量删除历史流程节点状态记录
	 * 
	 * @param flowRdn 流程名称
	 * @param rows 节点全称列表
	 * @throws Exception
	 */
	public void deleteBatch(String flowRdn, Collection<String> rows) throws Exception {
		// Deletes every history row of each listed node. Because it goes through prepareTableConn,
		// the table is created first if it is missing.
		flowRdn = DNParser.getRDN(flowRdn);
		IConnectDB conn = prepareTableConn(flowRdn);
		try {
			String tblName = getTableName(flowRdn);
			// A parameterized statement, so node RDNs need no quote escaping, unlike the literal
			// filters in the query methods.
			PreparedStatement sts = conn.getValidConn().prepareStatement("delete from " + tblName + " where " + COL_RDN + "=?");
			try {
				int pos = 0;
				for (String nodeRdn : rows) {
					sts.setString(1, nodeRdn);
					sts.addBatch();
					if ((pos % 500) == 0) {
						sts.executeBatch();
						pos = 0;
					}
				}
				sts.executeBatch();
				// All deletions are committed together at the end.
				conn.commit();
			} finally {
				sts.close();
			}
		} finally {
			returnConn(conn);
		}
	}

}
