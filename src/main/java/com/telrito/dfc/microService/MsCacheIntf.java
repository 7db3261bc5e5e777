/*
 * Sets out the client contract for a named distributed in-memory cache, where each cache holds
 * named maps of string keys. It covers the start-up steps that replay actions or load a full copy,
 * snapshot transfer in chunks, and data operations such as put, replace, delete, clear, pop, get,
 * find and list. Every method declares Exception, so callers must handle remote or storage
 * failures.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.Pair;
import com.telrito.dfc.microService.msCache.MsCacheActionPackage;
import com.telrito.dfc.microService.msCache.MsCacheFinder;
import com.telrito.dfc.microService.msCache.MsCacheMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 内存缓存客户端对外接口 
 */
public interface MsCacheIntf {
	
	/** 加载缓存action, 初始化时使用, 外部不要使用*/
	public MsCacheActionPackage loadActionList(String cacheName, long startSeqNo) throws Exception;
	
	/** 加载完整的小cache 仅Reader时使用 */
	public Pair<Long, Map<String, MsCacheMap>> loadFullCache(String cacheName) throws Exception;
	
	// 实验功能 
	public void doFissionSync(String cacheName, String fromAgent, String toAgent, List<String> sysBufList) throws Exception;
	
	/**
	 * Takes the same cache name and start sequence number as loadActionList and returns the same
	 * action package type.
	 */
	public MsCacheActionPackage lockAndReleaseLeader(String cacheName, long startSeqNo) throws Exception;
	
	/** 创建快照文件, 并返回第一块数据, 需循环读出所有快照 */
	public MsFragment createSnapshot(String cacheName, int trunkSize) throws Exception;

	/** 读快照, 具体哪个参数对应读第几块不重要, 只需对应createSnapshot创建的即可 */
	public MsFragment readSnapshot(String cacheName, String operatorID, int oldSeqNo, int trunkSeqNo) throws Exception;
		

	/** 设置值 */
	public long putCacheValue(String cacheName, String mapName, String key, Object value) throws Exception;
	
	/** 设置多个值 */
	public long putCacheBatch(String cacheName, String mapName, Map<String,Object> batchData) throws Exception;
	/**
	 * 用新 替换旧
	 */
	public long replaceCache(String cacheName, String mapName, String key) throws Exception;
	
	/** 清除缓存指定的Map的所有数据 */
	public long clearCacheValue(String cacheName, String mapName) throws Exception;
	
	/** 删除一个 */
	public Object deleteCacheValue(String cacheName, String mapName, String key) throws Exception;
	
	/** 删除多个 */
	public long deleteCacheBatch(String cacheName, String mapName, Set<String> keys) throws Exception;
	
	/** 队列pop, 数据的采集与消费过程中可用 */
	public List<Pair<String, Object>> popCacheValue(String cacheName, String mapName, int popSize) throws Exception;

	/** 读值 */
	public Object getCacheValue(String cacheName, String mapName, String key) throws Exception;
	
	/** 根据指定的业务条件 获取指定的key 与value, 主要用于分散式大数据查询 */
	public Pair<String, Object> findCacheValue(String cacheName, String mapName, MsCacheFinder finder) throws Exception;
	
	/** 获取指定Map中所有数据  */
	public Map<String, Object> getCacheAllValue(String cacheName, String mapName) throws Exception;
	
	/** 获取指定Map中所有key  */
	public Set<String> getCacheAllKey(String cacheName, String mapName) throws Exception;
}
