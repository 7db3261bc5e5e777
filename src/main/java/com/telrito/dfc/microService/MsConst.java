/*
 * Names the tunable keys for the track queue, the alarm buffer, rubbish cleanup and fission sync,
 * with their defaults. Each getter reads its key from MppContext and falls back to that default.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.MppContext;

public class MsConst {

	public static final String CONF_TRACK_SAFE_COUNT = "com.telrito.ms.track.queue.safe.count";
	public static final int    DEFAULT_TRACK_SAFE_COUNT = 1000000;
	
	
	/**
	 * 当前机器所能缓存最大告警信息条数, 当系统繁忙每次读取一批告警数据, 本变量限制最大抽取多少.
	 */
	public static final String CONF_ALARM_BUFFER_SAFE_COUNT = "com.telrito.ms.alarm.buffer.safe.count";
	public static final int    DEFAULT_ALARM_BUFFER_SAFE_COUNT = 100000;
	
	
	//开始 一个rubCode至收到所有路由表报工时的最大时间, 超过则吊起新的rubCode进行
	public static final String CONF_MS_CLEAN_RUBBISH_PENDING_TIMEOUT = "com.telrito.ms.clean.pending.timeout";
	/**
	 * The default time allowed for one cleanup round to gather every route table report before a
	 * new round starts.
	 */
	public static final int DEFAULT_RUBBISH_PENDING_TIMEOUT = 900;

	//当前rubCode的路由表中 lastModifyTime最大时间, 超过 还有烂尾的南向微服务,则吊起新的rubCode
	public static final String CONF_MS_RUBBISH_END_TIMEOUT = "com.telrito.ms.rubbish.end.timeout";
	/**
	 * Once this limit passes and unfinished south services remain in the current round's route
	 * table, a new round starts.
	 */
	public static final int DEFAULT_RUBBISH_END_TIMEOUT = 60;

	
	/** 定时向客户端发同步的时间间隔 */
	public static final String CONF_FISSION_SYNC_INTERVAL = "com.telrito.ms.cache.full.sync.interval";
	public static final int DEFAULT_FISSION_SYNC_INTERVAL = 600;
	
	public static final String DCACHE_KEY_MS_REGISTER_TABLE = "com.telrito.ms.register.table";
	
	
	/**
	 * 微服务默认路由ID
	 */
	public static final String CONF_MS_DEFAULT_ROUTE_ID = "com.ms.default.route.id";
	
	/**
	 * Caps the size of the track queue, 1000000 entries unless configured.
	 */
	public static int getMainBufferSafeSize() {
		return MppContext.getInt(CONF_TRACK_SAFE_COUNT, DEFAULT_TRACK_SAFE_COUNT);
	}
	/**
	 * Caps how many alarm entries are buffered or taken in one batch.
	 */
	public static int getAlarmBufferSafeSize() {
		return MppContext.getInt(CONF_ALARM_BUFFER_SAFE_COUNT, DEFAULT_ALARM_BUFFER_SAFE_COUNT);
	}

	public static int getCleanRubbishPendingTimeout() {
		return MppContext.getInt(CONF_MS_CLEAN_RUBBISH_PENDING_TIMEOUT, DEFAULT_RUBBISH_PENDING_TIMEOUT);
	}

	public static int getRubbishEndTimeout() {
		return MppContext.getInt(CONF_MS_RUBBISH_END_TIMEOUT, DEFAULT_RUBBISH_END_TIMEOUT);
	}

}
