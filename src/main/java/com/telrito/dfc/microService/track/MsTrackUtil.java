/*
 * Tracks micro service calls on each node. It keeps the current request per thread, parent-child
 * request links and running contexts, and turns request starts, ends, failures and alarms into
 * track beans. Beans are not sent at once but queued in a LazyPool, which hands batches to
 * _doSaveTrack. That method uploads them through MsTrackClient when the track center counts as
 * started. MsTrackPlugin decides whether a request is tracked and how errors are graded, while
 * DCache holds the shared row limit, center-started flag and report period.
 */
package com.telrito.dfc.microService.track;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.dfc.microService.MicroServiceRequest;
import com.telrito.dfc.microService.MsHelper;
import com.telrito.dfc.microService.MsRuntimeContext;
import com.telrito.dfc.microService.MsSession;
import com.telrito.dfc.microService.bean.AbsMsTrackBean;
import com.telrito.dfc.microService.bean.MsAlarmBean;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.bean.MsTrackEndBean;
import com.telrito.dfc.microService.bean.MsTrackErrorBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 监控工具
 * 
 *
 */
public class MsTrackUtil {

	public static final String LOG = "Ms Request Track";

	// 监控相关配置在DCache中的表名
	public static final String DCACHE_MS_TRACK_CONFIG_MAP = "dcache.ms.track.no.limit";
	// 监控缓存记录的行数限制
	public static final String DCACHE_KEY_MS_TRACK_ROWS_LIMIT = "dcache.ms.track.rows.limit";
	// 监控统计是否开启的标记
	public static final String DCACHE_KEY_MS_CENTER_START = "dcache.ms.track.center.start";
	// 监控统计的发送周期，默认10分钟
	public static final String DCACHE_KEY_MS_CENTER_PERIODIC = "dcache.ms.track.center.periodic";

	public static final long DEFAULT_TRACK_PERIODIC = 10 * 60000;

	// 当前执行的请求
	static InheritableThreadLocal<MicroServiceRequest> _currRequst = new InheritableThreadLocal<>();
	// 互相隔离的微服务请求
	static ConcurrentHashMap<String, MicroServiceRequest> _mapNorthRequst = new ConcurrentHashMap<>();
	// 正在执行的上下文
	static ConcurrentHashMap<String, MsRuntimeContext> _ctx = new ConcurrentHashMap<>();

	String _zkAddr;
	MsTrackClient _client;
	/**
	 * 本机标识
	 */
	String _machineID;

	public MsTrackUtil(String zkAddr, String machineID) throws Exception {
		_zkAddr = zkAddr;
		_machineID = machineID;
		_client = new MsTrackClient(zkAddr);
	}

	/**
	 * 启动一个请求
	 * 
	 * @param req
	 * @param machineID
	 * @throws Exception
	 */
	public static void beginRequest(MicroServiceRequest req, String machineID) throws Exception {
		// Marks this machine as the destination, makes the request current for this thread, and
		// registers a context only if a session exists, matching the removal in closeRequest.
		req.setDstAgentId(machineID);
		setCurrentReq(req);
		// 预先注册准备
		if (req.getSession() != null)
			_ctx.put(req.getSession().getMyID(), new MsRuntimeContext(req));
	}

	/**
	 * 获取到上传监控的行数限制
	 */
	public static int getDCacheTrackLimit() {
		// Falls back to 100000 rows when DCache holds no value.
		return DCacheUtil.getInteger(DCACHE_MS_TRACK_CONFIG_MAP, DCACHE_KEY_MS_TRACK_ROWS_LIMIT, 100000);
	}

	/**
	 * 更新统计缓存的限制行数
	 * 
	 * @param rows
	 */
	public static void uploadTrackRowsLimit(int rows) {
		DCacheUtil.putValue(DCACHE_MS_TRACK_CONFIG_MAP, DCACHE_KEY_MS_TRACK_ROWS_LIMIT, rows);
	}

	/** 延迟记录监控追踪数据，防止影响正常业务 ***************/
	LazyPool<AbsMsTrackBean> _lazySaveTrack = new LazyPool<AbsMsTrackBean>(100 /* 间隔 */) {
		// Errors are logged and dropped, so a failed upload loses that batch but never reaches the
		// caller of lazySaveTrack.
		public void handle(List<AbsMsTrackBean> objects) {
			try {
				_doSaveTrack(objects);
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			}
		};
	};

	/**
	 * 延迟记录追踪类
	 */
	public void lazySaveTrack(AbsMsTrackBean track) {
		_lazySaveTrack.add(track);
	}

	static AtomicInteger _leftCount = new AtomicInteger(0);
	static ReentrantLock _lockSaveDb = new ReentrantLock();

	/**
	 * 保存监控，跟踪中心未启动时忽略
	 * 
	 * @param lstData
	 */
	protected void _doSaveTrack(List<AbsMsTrackBean> lstData) throws Exception {
		// Checked per batch, so while the center is stopped, queued data is dropped rather than
		// held.
		if (!isTrackCenterStarted()) {
			ToolUtilities.debug(LOG, "Track center is stoped. Ignore track data : " + ToolUtilities.getObjectSize(lstData));
			return;
		}
		getTrackClient().saveTrack(lstData);
	}

	/**
	 * 获取到监控服务器客户端
	 * 
	 * @return
	 */
	public MsTrackClient getTrackClient() {
		return _client;
	}

	public static boolean _printDebug = false;

	/** 监控代码 **/
	/**
	 * 以当前执行的请求为上级，开启子请求
	 * 
	 * @throws Exception
	 */
	public MicroServiceRequest startCallRequest(MicroServiceRequest req) throws Exception {
		MicroServiceRequest currReq = MsTrackUtil.getCurrentRequest();
		return startCallRequest(currReq, req);
	}
	
	/**
	 * 开启子请求
	 * 
	 * @throws Exception
	 */
	public MicroServiceRequest startCallRequest(MicroServiceRequest srcReq, MicroServiceRequest req) throws Exception {
		// 设置调用链相关参数
		if (srcReq != null) {
			// The enable flag is copied even when the plugin turns tracking off. The child session
			// and the parent service and interface are set only when tracking is on. With no
			// parent, the request keeps whatever session it had.
			req.setEnableTrack(srcReq.isEnableTrack());
			if (MsTrackPlugin.isPluginEnableTrack(srcReq)) {
				// 开始一个下级调用，新建session
				MsSession subSession = MsSession.newSession(srcReq.getSession());
				req.setSession(subSession);
				req.setPService(srcReq.getServiceKey());
				req.setPInterface(srcReq.getServiceInterface());
			}
		}
		req.setSrcAgentId(getMachineID());
		// Stamped before reportStartExecute, which throws if tracking is on and the request has no
		// session.
		req.setStartTime(System.currentTimeMillis());
		// 上报监控追踪
		reportStartExecute(req);

		return req;
	}

	/**
	 * 当前坐标
	 * 
	 * @return
	 */
	public String getMachineID() {
		return _machineID;
	}

	/**
	 * 获取到当前执行的请求
	 * 
	 * @return
	 */
	public static MicroServiceRequest getCurrentRequest() {
		return _currRequst.get();
	}

	/** 清除当前请求信息 */
	protected static void clearCurrentReq() {
		MicroServiceRequest req = MsTrackUtil.getCurrentRequest();
		if (req != null)
			_currRequst.remove();
	}

	/** 设置当前请求信息 */
	protected static void setCurrentReq(MicroServiceRequest req) {
		_currRequst.set(req);
	}

	public static void setNorthRequest(MicroServiceRequest req) {
		_mapNorthRequst.put(req.getRootID(), req);
	}

	public static MicroServiceRequest getNorthRequest(String rootID) {
		return _mapNorthRequst.get(rootID);
	}

	public static void deleteNorthRequest(String rootID) {
		_mapNorthRequst.remove(rootID);
	}

	/**
	 * 关闭请求时释放该请求的执行上下文
	 * 
	 * @param req
	 */
	public static void closeRequest(MicroServiceRequest req) {
		clearCurrentReq();
		if (req.getSession() != null)
			MsTrackUtil._ctx.remove(req.getSession().getMyID());
	}

	/**
	 * @return
	 */
	public MsRuntimeContext getRuntimeContext(String reqID) {
		return _ctx.get(reqID);
	}

	public Map<String, MsRuntimeContext> getAllRuntimeContext() {
		// Returns a copy, so callers can iterate it without seeing later changes.
		return new HashMap<String, MsRuntimeContext>(_ctx);
	}

	/***************** Track report Start *********************/
	/**
	 * 上报一场服务开始执行事件
	 * 
	 * @param req
	 */
	public void reportStartExecute(MicroServiceRequest req) {
		if (MsTrackPlugin.isPluginEnableTrack(req)) {
			MsSession reqSession = req.getSession();
			if (reqSession == null) {
				throw new RuntimeException("Refuse provide service to None - Session");
			}
			lazySaveTrack(MsTrackBean.newStartBean(req));
		}
	}

	/**
	 * 上报执行成功
	 * 
	 * @param req
	 * @param dstAgent
	 */
	public void reportExecuteSuccess(MicroServiceRequest req, String dstAgent) {
		if (MsTrackPlugin.isPluginEnableTrack(req)) {
			MsTrackEndBean bean = MsTrackEndBean.newEndBean(req);
			bean.setDstAgent(dstAgent);
			lazySaveTrack(bean);
		}
	}

	/**
	 * 
	 * @param err
	 * @param dstAgent
	 */
	public void reportUnexecuteException(MicroServiceRequest req, Throwable err, String dstAgent) {
		assert (err != null);
		if (MsTrackPlugin.isPluginEnableTrack(req)) {

			// A failure the plugin ignores is recorded as a success end with the same destination
			// agent. Any other failure is converted to its remote form and graded by
			// calcExecuteAlarmLevel.
			if (MsTrackPlugin.getPlugin().isIgnoreException(req, err, dstAgent)) {
				reportExecuteSuccess(req, dstAgent);
				return;
			}

			MsTrackErrorBean bean = MsTrackErrorBean.newErrorBean(req, ToolUtilities.convertException2Remote(err));
			bean.setDstAgent(dstAgent);
			bean.setLevel(MsTrackPlugin.getPlugin().calcExecuteAlarmLevel(req, err));
			lazySaveTrack(bean);
		}
	}

	/**
	 * 上报一个微服务告警
	 * 
	 * @param error
	 * @param agtRdn
	 */
	public void reportAlarm(Throwable error, String agtRdn) {
		MsAlarmBean alarm = new MsAlarmBean();
		alarm.setSrcAgent(MsTrackUtil.this.getMachineID());
		alarm.setDstAgent(agtRdn);
		alarm.setAlarmTime(System.currentTimeMillis());
		// No request is passed, so the level depends on the error alone.
		alarm.setLevel(MsTrackPlugin.getPlugin().calcExecuteAlarmLevel(null, error));
		alarm.setException(error);

		reportAlarm(alarm);
	}

	public void reportAlarm(MsAlarmBean alarm) {
		lazySaveTrack(alarm);
	}

	/**
	 * 设置调用跟踪中心状态
	 * 
	 * @param start
	 */
	public static void setCenterStarted(boolean start, long interval) {
		// The period is written only on start; stopping leaves the last period in DCache.
		DCacheUtil.putValue(DCACHE_MS_TRACK_CONFIG_MAP, DCACHE_KEY_MS_CENTER_START, start);
		if (start)
			DCacheUtil.putValue(DCACHE_MS_TRACK_CONFIG_MAP, DCACHE_KEY_MS_CENTER_PERIODIC, interval);
	}

	/**
	 * 获取到跟踪中心的启动状态
	 * 
	 * @return
	 */
	public static boolean isTrackCenterStarted() {
		// Counts as started whenever MsHelper reports started; otherwise DCache decides, and a
		// missing flag reads as true.
		if (MsHelper.isStarted()) {
			return true;
		}
		return DCacheUtil.getBoolean(DCACHE_MS_TRACK_CONFIG_MAP, DCACHE_KEY_MS_CENTER_START, true);
	}

	/**
	 * 获取跟踪中心的状态上报周期
	 * 
	 * @return
	 */
	public static long getTrackCenterPeriodic() {
		if (MsHelper.isStarted()) {
			// The default period is 10 × 60000 = 600000, ten minutes in milliseconds as the
			// constant's comment gives it.
			return DEFAULT_TRACK_PERIODIC;
		}
		return DCacheUtil.getLong(DCACHE_MS_TRACK_CONFIG_MAP, DCACHE_KEY_MS_CENTER_PERIODIC, DEFAULT_TRACK_PERIODIC);
	}
	/************** Track reporty End *************************/

}
