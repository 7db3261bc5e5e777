/*
 * Runs in two roles. On an agent, initService opens the database from the track.center.db.*
 * settings and joins a Curator LeaderLatch; when this process wins, it publishes its address as
 * JSON in an ephemeral ZooKeeper node. Elsewhere, the first call that needs the database opens it
 * through initCenterDB from the centre configuration, or uses an in-memory H2 database.
 * saveTrackData, queryTrack and the alarm methods share the one NutDao in _dao, while
 * queryTrackData reads its statistics from MsTrackMemDB. The monitor flag is kept here and passed
 * on to MsTrackUtil.
 */
package com.telrito.dfc.microService.track;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.MsCenterConf;
import com.telrito.dfc.microService.MsMemberConf;
import com.telrito.dfc.microService.MsZkConst;
import com.telrito.dfc.microService.ZkAgentInfo;
import com.telrito.dfc.microService.ZkTool;
import com.telrito.dfc.microService.bean.AbsMsTrackBean;
import com.telrito.dfc.microService.bean.MsAlarmBean;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.bean.MsTrackEndBean;
import com.telrito.dfc.microService.bean.MsTrackErrorBean;
import com.telrito.dfc.microService.bean.MsTrackStasticBean;
import com.telrito.dfc.microService.track.filter.MsFilterReq;
import com.telrito.dfc.microService.track.filter.MsFilterReqList;
import com.telrito.dfc.microService.track.filter.MsStasticDb;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.zookeeper.CreateMode;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.SimpleDataSource;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpression;

/**
 * The track centre: keeps the call tracks and alarms the nodes send (in the track database, an
 * in-memory one when none is configured), answers their queries, and, on an agent, takes the
 * track-centre leadership in ZooKeeper so that the others find it.
 */
public class MsTrackCenter {

	public static final String LOG = "Ms Track Center";

	/** Settings an agent gets when it serves as track centre. */
	public static final String CONF_AGENT_TRACK_DB = "track.center.db.";

	/**
	 * Single instance, created on first use by getInstance.
	 */
	static MsTrackCenter _instance = null;

	public static synchronized MsTrackCenter getInstance() {
		if (_instance == null)
			_instance = new MsTrackCenter();
		return _instance;
	}

	protected MsTrackCenter() {
	}

	/** True on an agent set up with a track database. */
	public static boolean isEnableTrackService() {
		// Only the url key decides; the driver, user and password may be absent.
		return !CmnUtil.isStringEmpty(MppContext.getString(CONF_AGENT_TRACK_DB + "url", null));
	}

	/** True while this process is the track centre of the cluster. */
	public static boolean isLeader() {
		// Reads _instance without locking and never creates it, so the answer is false before the
		// first getInstance and on any process that never ran the election.
		MsTrackCenter me = _instance;
		return me != null && me._latch != null && me._latch.hasLeadership();
	}

	/**
	 * Set by initDB; while it is still null, dao() opens it through initCenterDB.
	 */
	NutDao _dao;

	CuratorFramework _zk;

	/**
	 * Set only by startElection.
	 */
	LeaderLatch _latch;

	/**
	 * Volatile, so a change made by start or stop is seen by readers on other threads without a
	 * lock.
	 */
	volatile boolean _monitorStarted = false;

	/**
	 * Starts on an agent: its track database (track.center.db.*) and the leadership election on
	 * its member ZooKeeper.
	 */
	public synchronized void initService() throws Exception {
		// Opens a new database even when _dao is already set; with no url configured it also uses
		// the in-memory H2 database.
		String pre = CONF_AGENT_TRACK_DB;
		initDB(MppContext.getString(pre + "driver", null), MppContext.getString(pre + "url", null),
				MppContext.getString(pre + "user", null), MppContext.getString(pre + "password", null));
		// The published address is this host's current IP together with the CRpc NIO port.
		ZkAgentInfo me = new ZkAgentInfo();
		me.setExtServer(ToolUtilities.getCurrentIP(), CRpcServer.getNioPort());
		me.setAddrList(ToolUtilities.newArrayList(ToolUtilities.getCurrentIP()));
		startElection(MsMemberConf.getZkAddress(), me);
	}

	/**
	 * Opens the track database of the centre (MicroServiceCenter.conf); in memory when none is
	 * configured.
	 */
	public synchronized void initCenterDB() throws Exception {
		// Makes repeated calls, including the lazy path through dao(), open the database only
		// once.
		if (_dao != null)
			return;
		// With no centre configuration loaded, the in-memory database is used.
		if (MsCenterConf.getConf() == null) {
			initDB(null, null, null, null);
			return;
		}
		initDB(MsCenterConf.getConf().getString(MsCenterConf.CONF_TRACK_DB_DRIVER, null),
				MsCenterConf.getConf().getString(MsCenterConf.CONF_TRACK_DB_URL, null),
				MsCenterConf.getConf().getString(MsCenterConf.CONF_TRACK_DB_USER, null),
				MsCenterConf.getConf().getString(MsCenterConf.CONF_TRACK_DB_PWD, null));
	}

	protected void initDB(String driver, String url, String user, String pwd) throws Exception {
		SimpleDataSource ds = new SimpleDataSource();
		// An empty url selects a named in-memory H2 database; DB_CLOSE_DELAY=-1 keeps its content
		// for the life of the JVM, even while no connection is open.
		if (CmnUtil.isStringEmpty(url)) {
			driver = "org.h2.Driver";
			url = "jdbc:h2:mem:MsTrackCenter;DB_CLOSE_DELAY=-1";
			user = "ms";
			pwd = "";
		}
		if (!CmnUtil.isStringEmpty(driver))
			ds.setDriverClassName(driver);
		ds.setJdbcUrl(url);
		ds.setUsername(user);
		ds.setPassword(pwd == null ? "" : pwd);
		_dao = new NutDao(ds);
		// The false argument means an existing table is not dropped, so rows already stored
		// survive a restart against the same database.
		_dao.create(MsTrackBean.class, false);
		_dao.create(MsAlarmBean.class, false);
	}

	protected void startElection(String zkAddr, final ZkAgentInfo me) throws Exception {
		CmnUtil.assertNotEmpty(zkAddr, "Please config ZK address");
		// Blocks until the ZooKeeper session is up, so the latch starts on a connected client.
		_zk = ZkTool.blockUntilConnect(zkAddr, MsZkConst.DEFAULT_ZK_SESSION_TIMEOUT_MS);
		// Every candidate uses the same lock path; Curator picks one leader among them and calls
		// isLeader on that process only.
		_latch = new LeaderLatch(_zk, MsZkConst.PATH_TRACK_LEADER_LOCK);
		_latch.addListener(new LeaderLatchListener() {
			@Override
			public void isLeader() {
				try {
					byte[] bt = me.toJson().getBytes(StandardCharsets.UTF_8);
					// A node that is still present is deleted first, because create fails on an
					// existing path; EPHEMERAL makes ZooKeeper drop the node when this session
					// ends.
					if (_zk.checkExists().forPath(MsZkConst.PATH_TRACK_CENTER_LEADER) != null)
						_zk.delete().forPath(MsZkConst.PATH_TRACK_CENTER_LEADER);
					_zk.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL)
							.forPath(MsZkConst.PATH_TRACK_CENTER_LEADER, bt);
					ToolUtilities.infoAndOutput(LOG, "This process is the track center now : " + me);
				} catch (Exception exp) {
					// Errors are only logged, and the process keeps the leadership even though its
					// node was not written.
					ToolUtilities.error(LOG, "Failed to publish track center", exp);
				}
			}

			@Override
			public void notLeader() {
				ToolUtilities.infoAndOutput(LOG, "This process is no longer the track center");
			}
		});
		// The latch runs in the background, so the listener may fire after initService has
		// returned.
		_latch.start();
	}

	/**
	 * Every database method goes through here, so the centre also works when initCenterDB was
	 * never called.
	 */
	protected NutDao dao() throws Exception {
		if (_dao == null)
			initCenterDB();
		return _dao;
	}

	/**
	 * Stores tracks and alarms: a start row per call, completed by its end or error (which also
	 * becomes an alarm); the statistics follow each finished call.
	 */
	public void saveTrackData(List<AbsMsTrackBean> datas) throws Exception {
		NutDao dao = dao();
		// Beans are handled in list order, so the start bean of a call must be stored before its
		// end or error bean arrives, whether in the same list or in an earlier call.
		for (AbsMsTrackBean b : datas) {
			if (b instanceof MsAlarmBean) {
				dao.insert(b);
			} else if (b instanceof MsTrackBean) {
				dao.insert(b);
			} else if (b instanceof MsTrackEndBean) {
				// The start row is fetched by the bean's id; an end or error whose start row is
				// not found is dropped.
				MsTrackBean start = dao.fetch(MsTrackBean.class, b.getMyID());
				if (start != null) {
					start.writeEndData((MsTrackEndBean) b);
					dao.update(start);
					// Statistics are written only when a call ends normally, not when it fails.
					MsStasticDb.writeDataOnFinished(start);
				}
			} else if (b instanceof MsTrackErrorBean) {
				MsTrackErrorBean err = (MsTrackErrorBean) b;
				MsTrackBean start = dao.fetch(MsTrackBean.class, b.getMyID());
				if (start != null) {
					start.writeErrorData(err);
					dao.update(start);
					// The error completes the start row and is also stored as a separate alarm row
					// built from it.
					dao.insert(start.convertAlarm(err));
				}
			}
		}
		// Keeps the newest rows by start time. With keep 1000 and count 1200, page 1 of size 200
		// in ascending start time holds the 200 oldest rows, and those are deleted.
		int keep = MsCenterConf.getTrackKeepRows();
		int count = dao.count(MsTrackBean.class);
		if (count > keep) {
			List<MsTrackBean> old = dao.query(MsTrackBean.class, Cnd.orderBy().asc(MsTrackBean._StartTime),
					dao.createPager(1, count - keep));
			dao.delete(old);
		}
	}

	public MultiPageResult<MsTrackBean> queryTrack(boolean isAsc, int startIndex, int pageSize) throws Exception {
		Cnd cnd = Cnd.NEW();
		if (isAsc)
			cnd.asc(MsTrackBean._StartTime);
		else
			cnd.desc(MsTrackBean._StartTime);
		// startIndex and pageSize are row positions in the ordered result, not page numbers; see
		// page.
		return page(MsTrackBean.class, null, cnd, startIndex, pageSize);
	}

	public MultiPageResult<MsAlarmBean> queryAlarm(SqlExpression where, int startIndex, int pageSize) throws Exception {
		// The condition is built twice: one copy carries the ordering for the query, and the other
		// stays unordered for the count.
		Cnd cnd = where == null ? Cnd.NEW() : Cnd.where(where);
		cnd.desc(MsAlarmBean._alarmTime);
		return page(MsAlarmBean.class, where == null ? null : Cnd.where(where), cnd, startIndex, pageSize);
	}

	protected <T> MultiPageResult<T> page(Class<T> cls, Cnd where, Cnd ordered, int startIndex, int pageSize)
			throws Exception {
		NutDao dao = dao();
		int from = Math.max(0, startIndex);
		MultiPageResult<T> ret = new MultiPageResult<T>();
		// Reads the first from+pageSize rows and drops the first from: startIndex 20 with pageSize
		// 10 reads 30 rows and keeps rows 20 to 29. A negative startIndex counts as 0, and a
		// pageSize below 1 counts as 1.
		List<T> lst = dao.query(cls, ordered, dao.createPager(1, from + Math.max(1, pageSize)));
		// When startIndex is past the end, the list data stays unset, but the start position and
		// total are still filled.
		if (from < lst.size())
			ret.setListData(new ArrayList<T>(lst.subList(from, lst.size())));
		ret.setStartPos(from);
		// The total counts every row that matches where, regardless of paging.
		ret.setTotalCount(dao.count(cls, where));
		return ret;
	}

	/**
	 * Number of alarms by the key (a MsCenterMgr.ALARM_STASTIC_KEY name: cause, rootCause, level,
	 * agent or message), the most frequent first, at most limit.
	 */
	public LinkedHashMap<Comparable, Number> queryAlarmStastic(String key, int limit) throws Exception {
		NutDao dao = dao();
		// The key only chooses a field through fieldOf, and the SQL uses that field's mapped
		// column name; an unknown key gives the message column.
		String col = dao.getEntity(MsAlarmBean.class).getField(fieldOf(key)).getColumnName();
		Sql sql = Sqls.queryRecord("SELECT " + col + " AS k, COUNT(*) AS c FROM "
				+ dao.getEntity(MsAlarmBean.class).getTableName() + " GROUP BY " + col + " ORDER BY c DESC");
		dao.execute(sql);
		LinkedHashMap<Comparable, Number> map = new LinkedHashMap<Comparable, Number>();
		for (Record r : sql.getList(Record.class)) {
			// All groups are read, and filling stops at limit; a limit of 0 or less gives an empty
			// map.
			if (map.size() >= limit)
				break;
			Object k = r.get("k");
			// Group values that are not Comparable are stored as their String.valueOf text, so a
			// null group becomes the text "null".
			map.put(k instanceof Comparable ? (Comparable) k : String.valueOf(k), (Number) r.get("c"));
		}
		return map;
	}

	static String fieldOf(String key) {
		switch (key) {
		case "cause":
			return MsAlarmBean._errorType;
		case "rootCause":
			return MsAlarmBean._rootCauseType;
		case "level":
			return MsAlarmBean._level;
		case "agent":
			return MsAlarmBean._dstAgent;
		default:
			return MsAlarmBean._message;
		}
	}

	public void deleteAlarmBatch(Set<String> setAlarmID) throws Exception {
		NutDao dao = dao();
		// One delete statement for each id.
		for (String id : setAlarmID)
			dao.delete(MsAlarmBean.class, id);
	}

	public int deleteAlarmWhere(SqlExpression where) throws Exception {
		// A null condition clears every alarm row; the result is the number of rows removed.
		return dao().clear(MsAlarmBean.class, where == null ? null : Cnd.where(where));
	}

	public void startTrackMonitor(long interval) {
		_monitorStarted = true;
		MsTrackUtil.setCenterStarted(true, interval);
	}

	public void stopTrackMonitor() {
		_monitorStarted = false;
		MsTrackUtil.setCenterStarted(false, 0);
	}

	public boolean isMonitorStarted() {
		return _monitorStarted;
	}

	/**
	 * The call statistics towards the service req.serviceId (all of them when it is empty).
	 */
	public Object queryTrackData(MsFilterReq req) throws Exception {
		// Statistics come from MsTrackMemDB, not from _dao; the read is committed, and the dao is
		// closed in every case.
		org.nutz.dao.impl.NutTxDao dao = MsTrackMemDB.openDao();
		try {
			// An empty serviceId gives a null condition, so every statistics row is returned.
			Cnd cnd = CmnUtil.isStringEmpty(req.getServiceId()) ? null : Cnd.where("dstService", "=", req.getServiceId());
			List<MsTrackStasticBean> lst = dao.query(MsTrackStasticBean.class, cnd);
			dao.commit();
			return lst;
		} finally {
			dao.close();
		}
	}

	public Map<String, Object> queryTrackData(MsFilterReqList reqList) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		// The result is keyed by service id, so when two requests share an id, the later result
		// replaces the earlier one.
		for (MsFilterReq req : reqList)
			map.put(req.getServiceId(), queryTrackData(req));
		return map;
	}
}
