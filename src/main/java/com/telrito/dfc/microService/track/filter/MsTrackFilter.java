package com.telrito.dfc.microService.track.filter;

import java.io.Serializable;
import java.util.List;

/**
 * 过滤器数据查询：
 * queryData( attribute_key, params)
 *  
 *  
 * 核心方法：
 * filter : 对实际的 MsTrack 数据进行过滤计算
 */
public interface MsTrackFilter<T> extends Serializable {
	/**
	 * Archive time that marks live, unarchived data. MsFilterTag.isCurrent compares against it.
	 */
	public static final long CURRENT_TAG = -1;
	
	T filter(T inputData);
	
	/**
	 * 滑动：保存历史数据于 filter history 中，并恢复统计数据
	 */
	void renew(boolean firstStartMonitor);
	
	List<MsTrackFilter<T>> getHistory();
	
	
	
	MsTrackFilter<T> clone();
	
	/**
	 * 监控开始时，调用该方法。
	 * 将标志位恢复到刚监测启动状态。
	 */
	void initOnStart();
	
	void initPeriodicData();
	void clearPeriodicData();
	
	/**
	 * 判断过着是否为历史自动。
	 */
	boolean isHistory();
	
	/**
	 * 保留的最大 「历史自动」个数。
	 */
	int getHistoryLimit();
	
	
	Object queryData(String attribute_key, Object... params);
	
	long getArchiveTime();
	
	/**
	 * 获取当前的   原始tag（或者称本源tag）： 对应的 动态数据才有！
	 */
	MsFilterTag getPeriodicTag();
	
}
