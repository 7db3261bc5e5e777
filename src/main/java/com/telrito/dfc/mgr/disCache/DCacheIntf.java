/*
 * Remote contract for distributed caches. Value writes return the server's new time tag, and whole
 * caches can be pushed or removed. Reads return a full cache, the actions after a given tag, or
 * the current tag of every cache.
 */
package com.telrito.dfc.mgr.disCache;

import com.telrito.common.util.Pair;
import com.telrito.nio.crpc.Pingable;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface DCacheIntf extends Remote, Pingable {
	
	long putDCacheValue( String cacheKey , String key, Object v ) throws RemoteException;
	
	long deleteDCacheValue( String cacheKey , String key ) throws RemoteException;
	
	long clearDCacheValue( String cacheKey ) throws RemoteException;
	
	/**
	 * 删除指定的Cache
	 * @param cacheKey
	 * @throws RemoteException 
	 */
	void removeDCache(String cacheKey) throws RemoteException;

	void putDCache(DCacheMap cache) throws RemoteException;
	/**
	 * 服务端加载指定缓存的版本和列表
	 * @throws RemoteException
	 */
	public abstract Pair<Long, List<DCacheAction>> loadActionList( String cacheKey, long thisTag) throws RemoteException , ActionListDirtyException;

	/**
	 * 服务端加载全部缓存
	 * @throws RemoteException
	 */
	public abstract DCacheMap loadFullCache( String cacheKey ) throws RemoteException;

	/**
	 * Maps each cache key to its current time tag; the client compares these with its own tags to
	 * find caches that are missing, stale or removed.
	 */
	public abstract Map<String, Long> peekAllCacheTag() throws RemoteException;

}
