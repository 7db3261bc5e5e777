/*
 * Keeps node status for every flow in an H2 in-memory database, with one table per flow and one
 * row per node keyed by the node RDN. Callers get a connection through prepareTableConn, which
 * creates the datasource, the held connection and the flow table on first use; each public wrapper
 * hands the connection back through returnConn in a finally block. saveNodeStatus is the write
 * path: it inserts or updates the row and then, unless importing, passes the change to
 * EFlowPersistent, EFlowHistory and the plugin. The remaining methods read counts, statistics and
 * filtered node sets, reset statuses, or hand free resources to pending nodes. The shared state is
 * static: the datasource, one long-lived connection, the pool, the set of created tables and the
 * debug flags.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.DBPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.TriplePair;
import com.telrito.common.util.dbutil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.sort.OrderByPair;
import com.project.gui.common.DBDataSourceIntf;

import java.sql.PreparedStatement;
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

import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.physical.DBDatasource;

public class EFlowMemDbUtil {
    /**
     * Every flow table name starts with this prefix, followed by the flow RDN made safe by
     * getTableName.
     */
    public static final String TABEL_PREFIX = "NODE_TABLE__"; // 节点状态表
    static public boolean COL_MODIFY_FLAG = false;
    /**
     * The column constants below are used in CREATE TABLE, convertRow, insertNewRow and the update
     * statements. insertNewRow binds its values by position, so the order of columns in
     * initMemTable must match its placeholder order.
     */
    public static final String COL_RDN = "CRDN"; // 节点RDN
    public static final String COL_STATUS = "CSTATUS"; // 状态
    public static final String COL_ORG_TIME = "CORG_TIME"; // 原始状态时间
    public static final String COL_TIME = "CTIME"; // 状态时间
    public static final String COL_NANO_TIME = "CNANO_TIME"; // 纳秒时间
    public static final String COL_EXE_TIME = "CEXE_TIME"; // 执行时间
    public static final String COL_MESSAGE = "CMESSAGE"; // 状态消息
    public static final String COL_TRACE = "CTRACE"; // 堆栈跟踪
    public static final String COL_QUEUE = "CQUEUE"; // 队列(等待状态)
    public static final String COL_RUN_AGENT = "CRUN_AGENT"; // 执行实体(执行状态)
    public static final String COL_RUN_CMD_ID = "CRUN_CMD_ID"; // 执行任务ID(执行状态)
    public static final String COL_ERROR_DETAIL = "CERROR_DETAIL"; // 错误详情(失败状态)
    public static final String COL_PRIORITY = "CPRIORITY"; // 优先级(等待状态)
    public static final String COL_PENDING_SEC = "CPENDING_SECOND"; // Pending时间(Pending)
    public static final String COL_PENDING_REASON = "CPENDING_REASON"; // Pending原因(Pending)
    public static final String COL_RESOURCE = "CRESOURCE"; // 需要的资源(Pending+等待状态)
    public static final String COL_EXTEND = "CEXTEND"; // 预留字段

    /**
     * Reduces the name to its RDN, then turns '=' and '-' into '_' so the result can be used as an
     * unquoted table name; an RDN of flow=x-1 becomes NODE_TABLE__flow_x_1. The method is
     * deterministic, so every method that is given the same flow reaches the same table.
     */
    public static String getTableName(String flowRdn) {
        flowRdn = DNParser.getRDN(flowRdn);
        flowRdn = ToolUtilities.replaceAll(flowRdn, "=", "_");
        flowRdn = ToolUtilities.replaceAll(flowRdn, "-", "_");
        return TABEL_PREFIX + flowRdn;
    }

    /** 转义SQL字符串常量中的单引号 */
    static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal; O'Neil
        // becomes O''Neil. A null input gives back null.
        return value == null ? null : value.replace("'", "''");
    }

    /*** 内存 db 数据源对象 */
    static DBDatasource _ds = null;

    /**
     * Builds the datasource lazily and only once; synchronized, so concurrent first callers cannot
     * create two instances. A validation error is rethrown through
     * ToolUtilities.throwRuntimeException.
     */
    public synchronized static DBDataSourceIntf getDs() {
        if (_ds == null) {
            try {
                _ds = new DBDatasource();
                _ds.setDriverClass("org.h2.Driver");
                // A named H2 in-memory database is shared by all connections to the same name
                // inside the JVM, so each connection from getConn sees the same tables.
                _ds.setUrl("jdbc:h2:mem:eflowlocaldb");
                _ds.setUserName("eflow");
            } catch (McValidationException exp) {
                ToolUtilities.throwRuntimeException(exp);
                return null;
            }
        }
        return _ds;
    }

    /**
     * Per-flow lock that makes table creation and dropping for the same flow RDN run one at a
     * time, while different flows proceed in parallel.
     */
    static StringLock _lockInitTable = new StringLock(10000L);

    /**
     * 数据库初始化方法，如果表不存在会自动创建
     *
     * @param conn DB连接对象
     * @throws Exception 由调用者处理该异常
     */
    public static void initMemTable(String flowRdn, IConnectDB conn) throws Exception {
        // Every caller reduces the name to its RDN first, so the lock key and the entry in
        // _initFlowTable are the same for any form of the flow name.
        flowRdn = DNParser.getRDN(flowRdn);
        String tblName = getTableName(flowRdn);

        // The lock must be taken before the membership check. Otherwise two threads could both
        // find the flow missing and both run CREATE TABLE.
        StringLock.LockObject lock = _lockInitTable.lockDN(flowRdn);
        try {
            // The set records tables created by this process, so a repeat call costs only a set
            // lookup and sends no SQL.
            if (_initFlowTable.contains(flowRdn)) {
                return;
            }

            COL_MODIFY_FLAG = true;
            // 表未初始化, 创建表
            conn.executeSQL("create table " + tblName + " (" //
                    + COL_RDN + " VARCHAR(1000), " //
                    + COL_STATUS + " int, " //
                    + COL_ORG_TIME + " bigint, "//
                    + COL_TIME + " bigint, " //
                    + COL_NANO_TIME + " bigint, " //
                    + COL_EXE_TIME + " bigint, " //
                    + COL_MESSAGE + " VARCHAR, "//
                    + COL_TRACE + " VARCHAR, " //
                    + COL_QUEUE + " VARCHAR(256), "//
                    + COL_RUN_AGENT + " VARCHAR(3000), "//
                    + COL_RUN_CMD_ID + " VARCHAR(256), "//
                    + COL_ERROR_DETAIL + " VARCHAR, " //
                    + COL_PRIORITY + " int default 50, " //
                    + COL_PENDING_SEC + " int, " //
                    + COL_PENDING_REASON + " int, " //
                    + COL_RESOURCE + " VARCHAR, " //
                    + COL_EXTEND + " VARCHAR, " //
                    + " PRIMARY KEY  (" + COL_RDN + ") )");
            conn.commit();
            // The flow is marked only after the create has committed. If CREATE TABLE throws, the
            // flow stays unmarked and the next prepareTableConn tries again.
            _initFlowTable.add(flowRdn);
            // 初始化索引
            conn.executeSQL("CREATE INDEX ON " + tblName + "(" + COL_STATUS + ")");
            conn.executeSQL("CREATE INDEX ON " + tblName + "(" + COL_PRIORITY + ")");
            conn.executeSQL("CREATE INDEX ON " + tblName + "(" + COL_PENDING_SEC + ")");
            conn.executeSQL("CREATE INDEX ON " + tblName + "(" + COL_PENDING_REASON + ")");
            conn.commit();
        } catch(SQLException sqlErr) {
            throw sqlErr;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Convenience form that borrows its own connection and always returns it, even when the drop
     * fails.
     */
    public static void dropMemTable(String flowRdn) throws Exception {
        IConnectDB conn = getConn();
        try {
            dropMemTable(flowRdn, conn);
        } finally {
            returnConn(conn);
        }
    }

    /**
     * Takes the same per-flow lock as initMemTable, so a drop cannot interleave with a create of
     * the same table. Removing the flow from _initFlowTable after the drop makes the next
     * prepareTableConn create the table afresh.
     */
    public static void dropMemTable(String flowRdn, IConnectDB conn) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        StringLock.LockObject lock = _lockInitTable.lockDN(flowRdn);
        try {
            String tblName = getTableName(flowRdn);
            conn.executeSQL("DROP TABLE IF EXISTS " + tblName);
            conn.commit();
            _initFlowTable.remove(flowRdn);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Opened once inside getConn and never released, so at least one connection to the in-memory
     * database stays open while later connections are opened and closed.
     */
    static IConnectDB _conn = null;


    /**
     * Sized and pointed at the same H2 datasource by the first getConn call; getDbPool exposes it
     * to other code.
     */
    static DBPool _db = new DBPool();
    /**
     * Guards the one-time opening of _conn and the pool setup in getConn.
     */
    static ReentrantLock _lockDBPool = new ReentrantLock();

    /**
     * 取得DB连接对象
     *
     * @return 连接DB
     */
    public static IConnectDB getConn() {
        // The setup step runs under _lockDBPool only while _conn is null, so it happens once. The
        // lock is then released before the per-call connection is opened, so callers do not wait
        // on each other for that step.
        _lockDBPool.lock();
        try {
            DBDataSourceIntf ds = getDs();
            // Any failure while opening the held connection or setting up the pool is rethrown as
            // a runtime exception. _conn stays null in that case, so the next call tries the setup
            // again.
            if (_conn == null) {
                try {
                    _conn = IConnectDB.connectDB(ds);
                    _db.setSize(1, 50);
                    _db.inspectDB(ds.getDriverClass(), ds.getUrl(), ds.getUserName(), ds.getPassword());
                } catch (Throwable exp) {
                    ToolUtilities.throwRuntimeException(exp);
                }
            }
        } finally {
            _lockDBPool.unlock();
        }

        try {
            // Each call opens a new connection. The caller owns it and must pass it to returnConn.
            return IConnectDB.connectDB(getDs());
        } catch(Exception exp) {
            ToolUtilities.throwRuntimeException(exp);
            return null;
        }
    }

    public static DBPool getDbPool() {
        return _db;
    }

    /**
     * 释放DB连接
     *
     * @param conn DB连接对象
     */
    public static void returnConn(IConnectDB conn) {
        // Releases a connection obtained from getConn or prepareTableConn. The wrappers in this
        // class call it in finally blocks, so each borrowed connection is released once.
        conn.release();
    }

    /**
     * Concurrent set of the flow RDNs whose table exists in this process. It is filled by
     * initMemTable and emptied by dropMemTable, both under _lockInitTable.
     */
    static Set<String> _initFlowTable = ConcurrentHashMap.newKeySet();

    /**
     * Combines borrowing a connection with making sure the flow table exists. Checked exceptions
     * from table creation are rethrown as runtime exceptions. The caller must later hand the
     * connection to returnConn.
     */
    public static IConnectDB prepareTableConn(String flowRdn) {
        IConnectDB conn = EFlowMemDbUtil.getConn();
        // 确保表存在
        try {
            EFlowMemDbUtil.initMemTable(flowRdn, conn);
        } catch(Throwable err) {
            ToolUtilities.throwRuntimeException(err);
        }
        return conn;
    }

    public static int queryStatus(String flowRdn, String nodeRdn) throws Exception {
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            StatusRow existRow = queryStatus(conn, flowRdn, nodeRdn);
            // A missing row is reported as status 9, the same value that resetAllNodesByStatus
            // writes when it resets a node. A node that has never been saved therefore looks like
            // a reset one.
            if (existRow == null)
                return 9;
            return existRow.status;
        } finally {
            returnConn(conn);
        }
    }

    public static StatusRow queryStatusRow(String flowRdn, String nodeRdn) throws Exception {
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            return queryStatus(conn, flowRdn, nodeRdn);
        } finally {
            returnConn(conn);
        }
    }

    /**
     * Reads RDN and status for every row of the flow into a map. An empty table gives an empty
     * map.
     */
    protected static Map<String, Integer> queryAllStatus(String flowRdn) throws SQLException {
        Map<String, Integer> mapRet = new HashMap<>();
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            IResultset rs = conn.query("select " + COL_RDN + ", " + COL_STATUS + " from "
                    + getTableName(flowRdn));
            while(rs.next()) {
                mapRet.put(rs.getString(COL_RDN), rs.getInt(COL_STATUS));
            }
            return mapRet;
        } finally {
            returnConn(conn);
        }
    }


    /**
     * CRDN is the primary key, so the lookup finds at most one row. It returns null when the node
     * has no row. SQL errors come back as runtime exceptions, and the result set is closed on
     * every path.
     */
    protected static StatusRow queryStatus(IConnectDB conn, String flowRdn, String nodeRdn) {
        try {
            IResultset rs = conn.query("select * from " + getTableName(flowRdn) + " where " + COL_RDN + "='" + escapeSql(nodeRdn) + "'");
            try {
                if (!rs.next()) // 记录不存在
                    return null;
                StatusRow existRow = convertRow(rs);
                return existRow;
            } finally {
                rs.close();
            }
        } catch(SQLException exp) {
            ToolUtilities.throwRuntimeException(exp);
            return null; // Never go to
        }
    }


    /**
     * Borrows a connection, loads the rows and always returns the connection.
     */
    public static Map<String, StatusRow> queryStatusRows(String flowRdn, Collection<String> nodeRdns) throws Exception {
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            return queryStatusRows(conn, flowRdn, nodeRdns);
        } finally {
            returnConn(conn);
        }
    }

    /**
     * Builds a single IN query for the given RDNs. For ["a", "b'c"] it yields where CRDN in
     * ('a','b''c'). A null or empty collection adds no WHERE clause, so every row of the flow
     * comes back. The map is keyed by RDN, and RDNs with no row are simply absent from it.
     */
    protected static Map<String, StatusRow> queryStatusRows(IConnectDB conn, String flowRdn, Collection<String> nodeRdns) throws SQLException {
        Map<String, StatusRow> mapRet = new HashMap<>();

        String sql = "select * from " + getTableName(flowRdn);
        if (!ToolUtilities.isObjectEmpty(nodeRdns)) {
            sql = sql + " where " + COL_RDN + " in ";
            int pos = 0;
            for (String rdn : nodeRdns) {
                sql = sql + (pos++ > 0 ? "," : "(") + "'" + escapeSql(rdn) + "'";
            }
            sql = sql + ")";
        }

        IResultset rs = conn.query(sql);
        try {
            while(rs.next()) {
                StatusRow row = convertRow(rs);
                mapRet.put(row.getRdn(), row);
            }
            return mapRet;
        } finally {
            rs.close();
        }
    }


    /**
     * Copies each column, looked up by name, into the matching StatusRow field. The cursor must
     * already sit on a row, so callers call next() first.
     */
    public static StatusRow convertRow(IResultset rs) throws SQLException {
        COL_MODIFY_FLAG = true;
        StatusRow row = new StatusRow();
        row.setRdn(rs.getString(COL_RDN));
        row.setStatus(rs.getInt(COL_STATUS));
        row.setOrgTime(rs.getLong(COL_ORG_TIME));
        row.setTime(rs.getLong(COL_TIME));
        row.setNanoTime(rs.getLong(COL_NANO_TIME));
        row.setExeTime(rs.getLong(COL_EXE_TIME));
        row.setMsg(rs.getString(COL_MESSAGE));
        row.setTrace(rs.getString(COL_TRACE));
        row.setQueue(rs.getString(COL_QUEUE));
        row.setRunAgent(rs.getString(COL_RUN_AGENT));
        row.setRunCmdID(rs.getString(COL_RUN_CMD_ID));
        row.setErrorDetail(rs.getString(COL_ERROR_DETAIL));
        row.setPriority(rs.getInt(COL_PRIORITY));
        row.setPendSecond(rs.getInt(COL_PENDING_SEC));
        row.setPendReason(rs.getInt(COL_PENDING_REASON));
        row.setRes(rs.getString(COL_RESOURCE));
        row.setExtend(rs.getString(COL_EXTEND));
        return row;
    }

    /**
     * The 17 positional values follow the column order of CREATE TABLE in initMemTable. CRDN is
     * the primary key, so inserting an RDN that already has a row fails. saveNodeStatus avoids
     * this by checking for an existing row first. The insert is committed before returning.
     */
    public static void insertNewRow(IConnectDB conn, String flowRdn, StatusRow row) throws SQLException {
        // 插入数据
        COL_MODIFY_FLAG = true;
        PreparedStatement stat = conn.getValidConn().prepareStatement("insert into " + getTableName(flowRdn)
                + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        try {
            COL_MODIFY_FLAG = true;
            stat.setString(1, row.rdn);
            stat.setInt(2, row.status);
            stat.setLong(3, row.orgTime);
            stat.setLong(4, row.time);
            stat.setLong(5, row.nanoTime);
            stat.setLong(6, row.exeTime);
            stat.setString(7, row.msg);
            stat.setString(8, row.trace);
            stat.setString(9, row.queue);
            stat.setString(10, row.runAgent);
            stat.setString(11, row.runCmdID);
            stat.setString(12, row.getErrorDetail());
            stat.setInt(13, row.getPriority());
            stat.setInt(14, row.getPendSecond());
            stat.setInt(15, row.getPendReason());
            stat.setString(16, row.getRes());
            stat.setString(17, row.getExtend());
            
            stat.execute();
            conn.commit();
        } finally {
            stat.close();
        }
    }


    /**
     * Borrows a connection, deletes the rows and always returns the connection.
     */
    public static void deleteRows(String flowRdn, Collection<String> nodes) throws SQLException {
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            deleteRows(conn, flowRdn, nodes);
        } finally {
            returnConn(conn);
        }
    }

    /**
     * Deletes each node by RDN through one prepared statement, commits, and only then schedules
     * the same nodes for removal from the persistent and history stores. If the SQL fails, the
     * asynchronous deletes are not scheduled.
     */
    public static void deleteRows(IConnectDB conn, String flowRdn, Collection<String> nodes) throws SQLException {
        PreparedStatement stat = conn.getValidConn()
                .prepareStatement("delete from " + getTableName(flowRdn) + " where " + COL_RDN + "=?");
        try {
            int pos = 0;
            for (String node : nodes) {
                stat.setString(1, node);
                stat.addBatch();
                if (pos++ % 500 == 0) {
                    stat.executeBatch();
                    pos = 0;
                }
            }
            // Flushes any deletes still queued after the loop before the commit.
            stat.executeBatch();
            conn.commit();
        } finally {
            stat.close();
        }
        // The raw cast means the nodes passed here must be a List at runtime, or this line throws
        // ClassCastException after the memory rows are already gone.
        EFlowPersistent.getInstance().asyncDeleteBatch(flowRdn, (List) nodes);
        EFlowHistory.getInstance().asyncDeleteBatch(flowRdn, nodes);
    }


    /**
     * Overwrites the status fields of an existing row, found by its escaped RDN literal.
     * Parameters 1 to 13 always bind. When saveQueueAndPriority is true, parameters 14 to 16 add
     * queue, priority and resource; otherwise those three columns keep their stored values. An RDN
     * with no row updates nothing and raises no error.
     */
    public static void updateRow(IConnectDB conn, String flowRdn, StatusRow row, boolean saveQueueAndPriority) throws SQLException {
        COL_MODIFY_FLAG = true;
        // 更新状态表
        PreparedStatement stat = conn.getValidConn()
                .prepareStatement("update " + getTableName(flowRdn) + " set " + COL_STATUS + "=?," + COL_ORG_TIME
                        + "=?," + COL_TIME + "=?," + COL_NANO_TIME + "=?," + COL_EXE_TIME + "=?,"
                        + COL_MESSAGE + "=?," + COL_TRACE + "=?," + COL_RUN_AGENT + "=?,"
                        + COL_RUN_CMD_ID + "=?," + COL_ERROR_DETAIL + "=?,"
                        + COL_PENDING_SEC + "=?," + COL_PENDING_REASON + "=?,"
                        + COL_EXTEND + "=?" + (saveQueueAndPriority ? ("," + COL_QUEUE + "=?") : "")
                        + (saveQueueAndPriority ? ("," + COL_PRIORITY + "=?") : "")
                        + (saveQueueAndPriority ? ("," + COL_RESOURCE + "=?") : "")
                        + " where " + COL_RDN + "='" + escapeSql(row.rdn) + "'");
        try {
            stat.setInt(1, row.status);
            stat.setLong(2, row.orgTime);
            stat.setLong(3, row.time);
            stat.setLong(4, row.nanoTime);
            stat.setLong(5, row.getExeTime());
            stat.setString(6, row.msg);
            stat.setString(7, row.trace);
            stat.setString(8, row.runAgent);
            stat.setString(9, row.runCmdID);
            stat.setString(10, row.getErrorDetail());
            stat.setInt(11, row.getPendSecond());
            stat.setInt(12, row.getPendReason());
            stat.setString(13, row.getExtend());
            // These bindings must match the three optional SET clauses built above, in the same
            // order: queue, priority, resource.
            if (saveQueueAndPriority) {
                stat.setString(14, row.queue);
                stat.setInt(15, row.getPriority());
                stat.setString(16, row.getRes());
            }
            
            stat.execute();
            conn.commit();
        } finally {
            stat.close();
        }
    }

    /**
     * Moves all the given nodes to newQueue in one statement. The RDNs ["a","b"] give where CRDN
     * in('a','b'). Only the queue column changes.
     */
    public static void updateQueue(String flowRdn, String newQueue, Collection<String> nodeRdn) throws SQLException {
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            StringBuffer rdnFilter = new StringBuffer();
            for (String rdn : nodeRdn) {
                if (rdnFilter.length() > 0)
                    rdnFilter.append(',');
                rdnFilter.append('\'').append(escapeSql(rdn)).append('\'');
            }
            PreparedStatement stat = conn.getValidConn().prepareStatement("update " + getTableName(flowRdn) + " set "
                            + COL_QUEUE + "=?" + " where " + COL_RDN + " in("
                            + rdnFilter.toString() + ")");
            stat.setString(1, newQueue);
            stat.execute();
            conn.commit();
        } finally {
            returnConn(conn);
        }
    }

    /**
     * Sets the same priority on all the given nodes in one statement, with the same IN list as
     * updateQueue. Only the priority column changes.
     */
    public static void updatePriority(String flowRdn, int priority, Collection<String> nodeRdn) throws SQLException {
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            StringBuffer rdnFilter = new StringBuffer();
            for (String rdn : nodeRdn) {
                if (rdnFilter.length() > 0)
                    rdnFilter.append(',');
                rdnFilter.append('\'').append(escapeSql(rdn)).append('\'');
            }
            PreparedStatement stat = conn.getValidConn().prepareStatement("update " + getTableName(flowRdn) + " set "
                            + COL_PRIORITY + "=?" + " where " + COL_RDN + " in("
                            + rdnFilter.toString() + ")");
            stat.setInt(1, priority);
            stat.execute();
            conn.commit();
        } finally {
            returnConn(conn);
        }
    }


    /**
     * Volatile, so a change made through setLogDebug is seen by threads already saving statuses.
     * When true, each save is logged together with the caller's stack.
     */
    static volatile boolean _logDebug = false;
    static String LOG = "EFlowNodeDB";

    public static void setLogDebug(boolean debug) {
        _logDebug = debug;
    }

    /**
     * 保存节点状态
     * 1、首先保存到内存表
     * 2、然后异步保存到持久层和历史记录
     *
     * @param flowRdn   流程rdn
     * @param newRow    新的状态行
     * @param saveQueue true: 同时保存队列、优先级和资源
     */
    public static void saveNodeStatus(String flowRdn, String branchMainFlow, StatusRow newRow, boolean saveQueue) throws Exception {
        // Normal save: stamps the current time, sends the change to persistence and history, and
        // keeps queue, priority and resource only when saveQueue is true.
        saveNodeStatus(flowRdn, branchMainFlow, newRow, saveQueue, false, true, true);
    }

    /**
     * Import path: never stamps the current time and passes no branch main flow. The row's own
     * queue, priority and resource are kept only for an initial load from DB.
     */
    public static void importNodeStatus(String flowRdn, StatusRow newRow, boolean initLoadFromDB, boolean saveHistory) throws Exception {
        boolean saveQueue = initLoadFromDB;
        saveNodeStatus(flowRdn, null, newRow, saveQueue, initLoadFromDB, false, saveHistory);
    }

    /**
     * Writes the memory table first, releases the connection, and only then starts the
     * asynchronous follow-ups. A slow persistence, history or plugin step therefore does not hold
     * a database connection.
     */
    public static void saveNodeStatus(String flowRdn, String branchMainFlow, StatusRow newRow, boolean saveQueue,
                                      boolean initLoadFromDB, boolean setCurrentTime, boolean saveHistory) throws Exception {
        // The current time replaces the row time only when stamping is requested and this is not
        // an initial load. Rows loaded from the DB keep the time they were saved with.
        if (setCurrentTime) {
            if (!initLoadFromDB) // InitFromDB时使用自身时间而不使用当前时间
                newRow.time = System.currentTimeMillis();
        }
        // nanoTime is stamped on every path, including imports.
        newRow.nanoTime = System.nanoTime();

        StatusRow existRow = null;
        flowRdn = DNParser.getRDN(flowRdn);
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            // The existing row decides between insert and update. It is also kept and passed to
            // persistence and the plugin as the previous state, which is null for a first save.
            existRow = EFlowMemDbUtil.queryStatus(conn, flowRdn, newRow.rdn);
            if (existRow == null) { // 不存在时
                // A normal save for a node the flow no longer knows is dropped silently: nothing
                // is written, persisted, recorded in history or reported to the plugin. Initial
                // loads skip this check.
                if (!initLoadFromDB) {
                    if (!EFlowCenter.getInstance().isNodeExist(flowRdn, newRow.rdn)) { // 节点不存在,不允许保存数据库
                        return;
                    }
                }
                // 插入数据
                insertNewRow(conn, flowRdn, newRow);
            } else { // 存在时
                // On update, orgTime takes the time of the previous status. If node a was set at
                // 1000 and is now saved at 2500, the row ends up with orgTime 1000 and time 2500.
                newRow.setOrgTime(existRow.getTime());
                // 更新状态表
                updateRow(conn, flowRdn, newRow, saveQueue);
            }

            // insertNewRow and updateRow already commit, so this commit adds nothing; the
            // following debug log runs only after the write has been committed.
            conn.commit();
            if (_logDebug)
                ToolUtilities.info(LOG, "SaveNodeStatus:" + newRow + "\n" + ToolUtilities.getCurrentStack());
        } finally {
            // 归还连接
            returnConn(conn);
        }

        // Initial loads stop here: they rebuild only the memory table and trigger no persistence,
        // history or plugin calls.
        if (!initLoadFromDB) {
            // 异步持久化
            long opTime = EFlowCenter.getInstance().getFlowOptime(flowRdn);
            long appOptime = EFlowCenter.getInstance().getFlowAppOptime(flowRdn);
            // The plugin decides per row whether it is persisted and whether it is recorded in
            // history. History also needs saveHistory to be true.
            if (EFlowPlugin.getPlugin().isNeedPersistent(flowRdn, newRow))
                EFlowPersistent.getInstance().asyncSave2DB(flowRdn, newRow, opTime, appOptime, existRow);
            if (saveHistory && EFlowPlugin.getPlugin().isNeedSaveHistory(flowRdn, newRow))
                EFlowHistory.getInstance().asyncInsert(flowRdn, branchMainFlow, newRow, opTime, appOptime);
            // 消息通知3thd plugin
            try {
                // A plugin failure is logged and swallowed, so a save that has already committed
                // is never reported to the caller as failed.
                EFlowPlugin.getPlugin().unsafeNodeStatusChanged(flowRdn, newRow, opTime, appOptime, existRow);
            } catch(Throwable err) { // Plugin实现的异常只记录日志
                ToolUtilities.fatal(LOG, "Failed to notify 3thd plugin status changed, flow=" + flowRdn + ", Row=" + newRow, err);
            }
        }
    }


    /**
     * Volatile, so a value set through setCheckSave is seen by all threads.
     */
    static volatile boolean _checkSave = false;

    public static void setCheckSave(boolean checkSave) {
        _checkSave = checkSave;
    }

    /**
     * Borrows a connection, counts and always returns the connection.
     */
    public static long queryCount(String flowRdn, int... cmbStatus) {
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            return queryCount(conn, flowRdn, cmbStatus);
        } finally {
            returnConn(conn);
        }
    }

    /**
     * The statuses are joined with OR; statuses 5 and 6 give where CSTATUS=5 or CSTATUS=6. With no
     * statuses, every row of the flow is counted.
     */
    public static long queryCount(IConnectDB conn, String flowRdn, int... cmbStatus) {
        String filter = "";
        try {
            if (!ToolUtilities.isObjectEmpty(cmbStatus)) {
                for (int sts : cmbStatus) {
                    if (!filter.equals(""))
                        filter = filter + " or ";
                    filter = filter + COL_STATUS + "=" + sts;
                }
                filter = " where " + filter;
            }
            return conn.queryLong("select count(" + COL_RDN + ") from " + getTableName(flowRdn) + filter, 0L);
        } catch(SQLException exp) {
            // A SQL error gives -1 instead of an exception, so callers have to tell -1 apart from
            // a real count.
            return -1L;
        }
    }

    /**
     * Borrows a connection, counts by queue and status and always returns the connection.
     */
    public static long queryCount(String flowRdn, String queueRdn, int... cmbStatus) {
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            return queryCount(conn, flowRdn, queueRdn, cmbStatus);
        } finally {
            returnConn(conn);
        }
    }

    /**
     * The status OR list is wrapped in parentheses so that it binds inside the AND with the queue
     * test. With no statuses the whole filter is skipped, and the queue is then ignored as well.
     */
    public static long queryCount(IConnectDB conn, String flowRdn, String queueRdn, int... cmbStatus) {
        String filter = "";
        try {
            if (!ToolUtilities.isObjectEmpty(cmbStatus)) {
                for (int sts : cmbStatus) {
                    if (!filter.equals(""))
                        filter = filter + " or ";
                    filter = filter + COL_STATUS + "=" + sts;
                }
                // A null or empty queueRdn matches rows whose queue is NULL or the empty string.
                // Queue ''. with statuses 9 and 3 gives where (CQUEUE is null or CQUEUE='') and
                // (CSTATUS=9 or CSTATUS=3).
                if (ToolUtilities.isStringEmpty(queueRdn)) {
                    filter = " where (" + COL_QUEUE + " is null or " + COL_QUEUE + "='')  and (" + filter + ")";
                } else {
                    filter = " where " + COL_QUEUE + "='" + escapeSql(queueRdn) + "' and (" + filter + ")";
                }
            }
            return conn.queryLong("select count(" + COL_RDN + ") from " + getTableName(flowRdn) + filter, 0L);
        } catch(SQLException exp) {
            return -1L;
        }
    }


    /**
     * Chooses which rows go back to status 9. With anything, every row is reset. With onlyFailed,
     * only statuses 8 and 6 are reset, which queryStastic counts as terminated and failed.
     * Otherwise status 5, counted there as Run_OK, is reset as well.
     */
    protected static void resetAllNodes(String flowRdn, String msg, boolean anything, boolean onlyFailed) throws SQLException {
        if (anything)
            resetAllNodesByStatus(flowRdn, msg);
        else {
            if (onlyFailed) {
                resetAllNodesByStatus(flowRdn, msg, 8, 6);
            } else {
                resetAllNodesByStatus(flowRdn, msg, 5, 8, 6);
            }
        }
    }

    /**
     * Resets only the memory table. No persistence, history or plugin call is made here. Queue,
     * priority and pending seconds are not in the SET list, so they keep their values.
     */
    protected static void resetAllNodesByStatus(String flowRdn, String msg, int... status) throws SQLException {
        IConnectDB conn = EFlowMemDbUtil.prepareTableConn(flowRdn);
        try {
            // 更新状态表
            EFlowMemDbUtil.COL_MODIFY_FLAG = true; // 修改标识
            String sql = "update " + EFlowMemDbUtil.getTableName(flowRdn) + " set " + EFlowMemDbUtil.COL_STATUS + "=?,"
                    + EFlowMemDbUtil.COL_ORG_TIME + "=?," + EFlowMemDbUtil.COL_TIME + "=?,"
                    + EFlowMemDbUtil.COL_NANO_TIME + "=?," + EFlowMemDbUtil.COL_EXE_TIME + "=?,"
                    + EFlowMemDbUtil.COL_MESSAGE + "=?," + EFlowMemDbUtil.COL_TRACE + "=?,"
                    + EFlowMemDbUtil.COL_RUN_AGENT + "=?," + EFlowMemDbUtil.COL_RUN_CMD_ID + "=?,"
                    + EFlowMemDbUtil.COL_ERROR_DETAIL + "=?," + EFlowMemDbUtil.COL_PENDING_REASON + "=?,"
                    + EFlowMemDbUtil.COL_RESOURCE + "=?," + EFlowMemDbUtil.COL_EXTEND + "=?";

            // A single status uses equality and several use IN; statuses 8 and 6 give where
            // CSTATUS in (8,6). With no statuses there is no WHERE clause, so every row is reset.
            if (!ToolUtilities.isObjectEmpty(status)) {
                String statusFilter = "";
                if (status.length == 1)
                    sql += (" where " + EFlowMemDbUtil.COL_STATUS + " = " + status[0]);
                else {
                    for (int sts : status) {
                        statusFilter += ((statusFilter.equals("") ? ("") : (",")) + sts);
                    }
                    sql += (" where " + EFlowMemDbUtil.COL_STATUS + " in (" + statusFilter + ")");
                }
            }
            PreparedStatement stat = conn.getValidConn().prepareStatement(sql);
            try {
                // Status 9 is the value queryStatus reports for a missing row. orgTime and exeTime
                // become -1, and time and nanoTime take the current clock.
                stat.setInt(1, 9); // 重置为等待状态
                stat.setLong(2, -1);
                stat.setLong(3, System.currentTimeMillis());
                stat.setLong(4, System.nanoTime());
                stat.setLong(5, -1);
                stat.setString(6, msg);
                stat.setString(7, ""); // 以下字段清空
                stat.setString(8, "");
                stat.setString(9, "");
                stat.setString(10, "");
                // Pending reason 0, together with the empty run agent, run command ID, error
                // detail, resource and extend values, clears what the previous run left behind.
                stat.setInt(11, 0);
                stat.setString(12, "");
                stat.setString(13, "");
                stat.execute();
                conn.commit();
            } finally {
                stat.close();
            }
        } finally {
            EFlowMemDbUtil.returnConn(conn);
        }
    }


    /**
     * 任务统计
     */
    public static EFlowStastic queryStastic(String flowRdn, long total) throws SQLException {
        // total comes from the caller rather than from the table, and every status is counted with
        // one GROUP BY query.
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            EFlowStastic stastic = new EFlowStastic();
            stastic.setTotal(total);

            IResultset rs = conn.query(
                    "select " + EFlowMemDbUtil.COL_STATUS + ", count(" + EFlowMemDbUtil.COL_RDN + ") from "
                            + EFlowMemDbUtil.getTableName(flowRdn) + " group by " + EFlowMemDbUtil.COL_STATUS);
            while(rs.next()) {
                int iStatus = rs.getInt(EFlowMemDbUtil.COL_STATUS);
                long cnt = rs.getLong(2);
                // Only the statuses listed here fill a counter. Any other value, 9 included, has
                // no case and ends up in the waiting figure below.
                switch (iStatus) {
                    case 2:
                        stastic.setSuspend(cnt);
                        break;
                    case 3:
                        stastic.setPooling(cnt);
                        break;
                    case 4:
                        stastic.setRunning(cnt);
                        break;
                    case 5:
                        stastic.setRun_OK(cnt);
                        break;
                    case 6:
                        stastic.setRun_Failed(cnt);
                        break;
                    case 7:
                        stastic.setRun_IgnoreFailed(cnt);
                        break;
                    case 8:
                        stastic.setRun_Terminated(cnt);
                        break;
                    case 10:
                        stastic.setChecking(cnt);
                        break;
                    default:
                        break;
                }
            }
            // Waiting is whatever total leaves after the counted statuses. With total 100 and
            // counts 5→40, 4→7, 6→3 and 10→2, waiting is 100-2-(0+7+0+40+3+0+0)=48. Nodes that
            // have no row also land here, and the result goes negative if total is smaller than
            // the counted rows.
            stastic.setWaiting(total - stastic.getChecking() - (stastic.getPooling() + stastic.getRunning()
                    + stastic.getSuspend() + stastic.getRun_OK() + stastic.getRun_Failed()
                    + stastic.getRun_IgnoreFail() + stastic.getRun_Terminated()));
            return stastic;
        } finally {
            returnConn(conn);
        }
    }
    /**
     * 按队列的任务统计
     */
    public static EFlowStastic queryStastic(String flowRdn, String queueRdn, long total) throws SQLException {
        // Same counting as the method above, restricted to one queue.
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            EFlowStastic stastic = new EFlowStastic();
            stastic.setTotal(total);

            // The queue is compared for exact equality, so a blank queueRdn matches only rows
            // whose queue is the empty string, not NULL ones as in queryCount.
            IResultset rs = conn.query(
                    "select " + EFlowMemDbUtil.COL_STATUS + ", count(" + EFlowMemDbUtil.COL_RDN + ") from "
                            + EFlowMemDbUtil.getTableName(flowRdn) + " where " + EFlowMemDbUtil.COL_QUEUE + "='"
                            + escapeSql(queueRdn) + "' group by " + EFlowMemDbUtil.COL_STATUS);
            while(rs.next()) {
                int iStatus = rs.getInt(EFlowMemDbUtil.COL_STATUS);
                long cnt = rs.getLong(2);
                switch (iStatus) {
                    case 2:
                        stastic.setSuspend(cnt);
                        break;
                    case 3:
                        stastic.setPooling(cnt);
                        break;
                    case 4:
                        stastic.setRunning(cnt);
                        break;
                    case 5:
                        stastic.setRun_OK(cnt);
                        break;
                    case 6:
                        stastic.setRun_Failed(cnt);
                        break;
                    case 7:
                        stastic.setRun_IgnoreFailed(cnt);
                        break;
                    case 8:
                        stastic.setRun_Terminated(cnt);
                        break;
                    case 10:
                        stastic.setChecking(cnt);
                        break;
                    default:
                        break;
                }
            }
            stastic.setWaiting(total - stastic.getChecking() - (stastic.getPooling() + stastic.getRunning()
                    + stastic.getSuspend() + stastic.getRun_OK() + stastic.getRun_Failed()
                    + stastic.getRun_IgnoreFail() + stastic.getRun_Terminated()));
            return stastic;
        } finally {
            returnConn(conn);
        }
    }


    /**
     * All five counts use one borrowed connection. Any status-9 row means the flow is not
     * finished. Otherwise it is finished only when statuses 5, 6, 7 and 2 together account for
     * totalCount. With totalCount 10, counts 7 ok, 1 failed and 2 suspended give true. If one of
     * them were in status 8 or 4, the sum would be 9 and the answer false.
     */
    public static boolean isFlowFinised(String flowRdn, int totalCount) {
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            long wait = queryCount(conn, flowRdn, 9);
            long ok = queryCount(conn, flowRdn, 5);
            long failed = queryCount(conn, flowRdn, 6);
            long ignored = queryCount(conn, flowRdn, 7);
            long suspend = queryCount(conn, flowRdn, 2);

            // 未完成
            if (wait != 0) {// 有待执行的
                return false;
            }
            // 完成
            return totalCount == ok + failed + ignored + suspend; // 其他状态导致未完成
        } finally {
            returnConn(conn);
        }
    }

    /**
     * No RDN restriction, so only the statuses filter the rows.
     */
    public static Set<String> queryNodes(String flowRdn, int... cmbStatus) throws SQLException {
        return queryNodes(flowRdn, (Collection<String>) null, cmbStatus);
    }

    /**
     * 按状态和节点集合查询节点RDN
     */
    public static Set<String> queryNodes(String flowRdn, Collection<String> nodes, int... cmbStatus) throws SQLException {
        // The status test is an OR list and the RDN test an IN list, each in parentheses and
        // joined with AND. Statuses 5 and 6 with nodes a and b give where (CSTATUS=5 or CSTATUS=6)
        // and (CRDN in ('a', 'b')). When both are empty, every RDN of the flow is returned.
        IResultset rs = null;
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            String filter1 = "";
            if (!ToolUtilities.isObjectEmpty(cmbStatus)) {
                for (int sts : cmbStatus) {
                    if (!filter1.equals(""))
                        filter1 = filter1 + " or ";
                    filter1 = filter1 + EFlowMemDbUtil.COL_STATUS + "=" + sts;
                }
            }

            String filter2 = "";
            if (!ToolUtilities.isObjectEmpty(nodes)) {
                for (String rdn : nodes) {
                    if (!filter2.equals(""))
                        filter2 = filter2 + ", '" + escapeSql(rdn) + "'";
                    else
                        filter2 = filter2 + "'" + escapeSql(rdn) + "'";
                }
                filter2 = COL_RDN + " in (" + filter2 + ")";
            }

            String filter = "";
            // WHERE is added only if at least one of the two filters is present, and " and " only
            // when both are.
            if (!ToolUtilities.isStringEmpty(filter1) || !ToolUtilities.isStringEmpty(filter2)) {
                filter = " where ";
            }

            if (!ToolUtilities.isStringEmpty(filter1)) {
                filter += ("(" + filter1 + ")");
            }
            if (!ToolUtilities.isStringEmpty(filter2)) {
                filter += ((ToolUtilities.isStringEmpty(filter1) ? "" : " and ") + "(" + filter2 + ")");
            }

            Set<String> setRet = new HashSet<>();
            rs = conn.query("select " + EFlowMemDbUtil.COL_RDN + //
                    " from " + EFlowMemDbUtil.getTableName(flowRdn) + //
                    filter);
            while(rs.next()) {
                String rdn = rs.getString(EFlowMemDbUtil.COL_RDN);
                setRet.add(rdn);
            }
            return setRet;
        } finally {
            dbutil.release(rs, null);
            returnConn(conn);
        }
    }

    /**
     * Selects status-10 rows whose pending time has passed. CTIME is in milliseconds, so
     * CPENDING_SECOND is multiplied by 1000 first.
     */
    public static Set<String> queryOnTimePendingNode(String flowRdn, long stdTime) throws SQLException {
        IResultset rs = null;
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            String filter = COL_STATUS + "=" + 10 + " and ";
            // With stdTime 1000000, CTIME 990000 and pending 10 seconds, 10000 >= 10000, so the
            // node is selected. A NULL pending value makes the comparison unknown in SQL, so that
            // row is left out.
            filter += stdTime + "-" + EFlowMemDbUtil.COL_TIME + " >= " + EFlowMemDbUtil.COL_PENDING_SEC + "*1000";
            Set<String> setRet = new HashSet<>();
            rs = conn.query("select " + EFlowMemDbUtil.COL_RDN + //
                    " from " + EFlowMemDbUtil.getTableName(flowRdn) + //
                    " where " + filter);
            while(rs.next()) {
                String rdn = rs.getString(EFlowMemDbUtil.COL_RDN);
                setRet.add(rdn);
            }
            return setRet;
        } finally {
            dbutil.release(rs, null);
            returnConn(conn);
        }
    }

    /**
     * @param freeRes 参数会变化
     */
    public static Set<String> tryAllocateFreeResource(String flowRdn, Map<String, Integer> freeRes) throws SQLException {
        // A null pool returns null rather than an empty set.
        if(freeRes == null)
            return null;
        IResultset rs = null;
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            // Only status-10 rows with pending reason 1 are candidates. They are ordered by CTIME,
            // so the nodes that have waited longest get the first chance at the free resources.
            String filter = COL_STATUS + "=" + 10 + " and ";
            filter += COL_PENDING_REASON + "=" + 1;
            Set<String> setRet = new HashSet<>(); // 用于返回的节点集合
            rs = conn.query("select " + EFlowMemDbUtil.COL_RDN + "," + EFlowMemDbUtil.COL_RESOURCE + //
                    " from " + EFlowMemDbUtil.getTableName(flowRdn) + //
                    " where " + filter + //
                    " order by " + COL_TIME);
            while(rs.next()) {
                String rdn = rs.getString(EFlowMemDbUtil.COL_RDN);
                String res = rs.getString(EFlowMemDbUtil.COL_RESOURCE);
                Map<String, Integer> setRs = EFlowNodeMo.getResourceIDs(res);
                // A node is considered only when ToolUtilities.contains accepts the free keys
                // against the node's required keys. A key that reached zero was removed from
                // freeRes earlier, so nodes needing it are skipped from then on.
                if(ToolUtilities.contains(freeRes.keySet(), setRs.keySet())) {
                    // 预决策（只是尝试分配, 并不是为节点真正分配）
                    boolean resEnough = true;
                    // The first pass only checks. Each required amount, read through
                    // ToolUtilities.getInteger with 1 as its default, must fit into what is free.
                    // A node that does not fit leaves freeRes untouched, and later nodes with
                    // smaller needs can still be given resources.
                    for (Map.Entry<String, Integer> rsEnt : setRs.entrySet()) {
                        int rsV = ToolUtilities.getInteger(rsEnt.getValue(), 1);
                        if (freeRes.get(rsEnt.getKey()) - rsV < 0) {
                            resEnough = false;
                            break;
                        }
                    }
                    // The second pass subtracts, and it runs only when everything fits, so each
                    // node is all-or-nothing. With freeRes {A:3, B:1}, a node needing {A:2} leaves
                    // {A:1, B:1}; a following node needing {A:1, B:1} empties the map.
                    if (resEnough) {
                        for (Map.Entry<String, Integer> rsEnt : setRs.entrySet()) {
                            int rsV = ToolUtilities.getInteger(rsEnt.getValue(), 1);
                            int freeCnt = freeRes.get(rsEnt.getKey()) - rsV;
                            // A count that drops to zero or below removes the key instead of
                            // storing it. The caller's map ends up showing only what is still
                            // free.
                            if (freeCnt <= 0) {
                                freeRes.remove(rsEnt.getKey());
                            } else {
                                freeRes.put(rsEnt.getKey(), freeCnt);
                            }
                        }
                        setRet.add(rdn);
                    }
                }
            }
            return setRet;
        } finally {
            dbutil.release(rs, null);
            returnConn(conn);
        }
    }


    /**
     * Returns RDN, queue and priority for the rows that match any of the given statuses, highest
     * priority first. Rows with equal priority come in no set order. With no statuses, every row
     * is returned.
     */
    public static List<TriplePair<String, String, Integer>> queryNodesWithQueuePriority(String flowRdn, int... cmbStatus) throws SQLException {
        IResultset rs = null;
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            String filter = "";
            if (!ToolUtilities.isObjectEmpty(cmbStatus)) {
                for (int sts : cmbStatus) {
                    if (!filter.equals(""))
                        filter = filter + " or ";
                    filter = filter + COL_STATUS + "=" + sts;
                }
                filter = " where " + filter;
            }

            List<TriplePair<String, String, Integer>> lstRet = new ArrayList<>();
            rs = conn.query("select " + EFlowMemDbUtil.COL_RDN + ", " + EFlowMemDbUtil.COL_QUEUE + ", " + COL_PRIORITY + //
                    " from " + EFlowMemDbUtil.getTableName(flowRdn) + filter + //
                    " order by " + COL_PRIORITY + " DESC");
            while(rs.next()) {
                String rdn = rs.getString(EFlowMemDbUtil.COL_RDN);
                String queue = rs.getString(EFlowMemDbUtil.COL_QUEUE);
                int pri = rs.getInt(COL_PRIORITY);
                lstRet.add(new TriplePair<String, String, Integer>(rdn, queue, pri));
            }
            return lstRet;
        } finally {
            dbutil.release(rs, null);
            returnConn(conn);
        }
    }


    /**
     * The status OR filter works as in queryCount. The order column name from OrderByPair is put
     * into the SQL as written, so it has to be one of this table's columns. The list keeps the
     * query order and holds only the ID that DNParser.getID takes from each RDN.
     */
    public static List<Long> queryIDs(String flowRdn, OrderByPair order, int... cmbStatus) throws SQLException {
        IResultset rs = null;
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            String filter = "";
            if (!ToolUtilities.isObjectEmpty(cmbStatus)) {
                for (int sts : cmbStatus) {
                    if (!filter.equals(""))
                        filter = filter + " or ";
                    filter = filter + COL_STATUS + "=" + sts;
                }
                filter = " where " + filter;
            }

            List<Long> setRet = new ArrayList<>();
            String orderText = "";
            if (order != null) {
                orderText = " order by " + order.getName() + (order.isDESC() ? " DESC" : "");
            }
            rs = conn.query("select " + EFlowMemDbUtil.COL_RDN + //
                    " from " + EFlowMemDbUtil.getTableName(flowRdn) + filter + orderText);
            while(rs.next()) {
                String rdn = rs.getString(EFlowMemDbUtil.COL_RDN);
                setRet.add(DNParser.getID(rdn)); // 只返回ID
            }
            return setRet;
        } finally {
            dbutil.release(rs, null);
            returnConn(conn);
        }
    }


    /**
     * The inverse of queryIDs: the statuses are joined with AND of <>, so every listed status is
     * excluded. Statuses 5 and 6 give where CSTATUS<>5 and CSTATUS<>6. With no statuses, the IDs
     * of every row are returned.
     */
    public static List<Long> queryIDs_NotIn(String flowRdn, OrderByPair order, int... cmbStatus) throws SQLException {
        IResultset rs = null;
        IConnectDB conn = prepareTableConn(flowRdn);
        try {
            String filter = "";
            if (!ToolUtilities.isObjectEmpty(cmbStatus)) {
                for (int sts : cmbStatus) {
                    if (!filter.equals(""))
                        filter = filter + " and ";
                    filter = filter + COL_STATUS + "<>" + sts;
                }
                filter = " where " + filter;
            }

            List<Long> setRet = new ArrayList<>();
            String orderText = "";
            if (order != null) {
                orderText = " order by " + order.getName() + (order.isDESC() ? " DESC" : "");
            }
            rs = conn.query("select " + EFlowMemDbUtil.COL_RDN + //
                    " from " + EFlowMemDbUtil.getTableName(flowRdn) + filter + orderText);
            while(rs.next()) {
                String rdn = rs.getString(EFlowMemDbUtil.COL_RDN);
                setRet.add(DNParser.getID(rdn)); // 只返回ID
            }
            return setRet;
        } finally {
            dbutil.release(rs, null);
            returnConn(conn);
        }
    }

}
