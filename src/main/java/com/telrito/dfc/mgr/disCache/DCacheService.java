/*
 * Serves the cache interface to remote callers. start registers an implementation with CRpcServer
 * and creates the DCacheServer singleton, and each interface method then forwards to that
 * singleton. Calls made before start has finished fail with a RuntimeException from checkStarted.
 */
package com.telrito.dfc.mgr.disCache;

import com.telrito.common.util.Pair;
import com.telrito.nio.crpc.CRpcServer;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public class DCacheService implements DCacheIntf{

	/**
	 * Volatile so a call on another thread sees the flag once start has set it.
	 */
	volatile boolean _started = false;
	
	static DCacheService _instanc = null;
	


	public synchronized static DCacheService getInstance() {
		if(_instanc == null) {
			_instanc = new DCacheService();
		}
		return _instanc;
	}
	
	protected DCacheService() {
		
	}
	
	public boolean isStarted() {
		return _started;
	}
	
	public void start() {
		start(null);
	}
	
	/**
	 * With no implementation given, this service registers itself; registration happens before
	 * _started is set, so a call arriving in between is rejected by checkStarted.
	 */
	public void start(DCacheIntf rmtImpl) {
		if(rmtImpl == null) {
			rmtImpl = this;
		}
		CRpcServer.registService(DCacheIntf.class, rmtImpl);
		DCacheServer.getInstance();//启动服务器
		_started = true;
	}
	




	
	/**
	 * Throws until start has run; afterwards returns the server singleton the calls delegate to.
	 */
	public DCacheServer checkStarted() {
		if(!isStarted()) {
			throw new RuntimeException("Distributed cache is still starting. Not finished!!!");
		}
		return DCacheServer.getInstance();
	}
	@Override
	public long putDCacheValue(String cacheKey, String key, Object v) {
		return checkStarted().putDCacheValue(cacheKey, key, v);
	}
	@Override
	public long deleteDCacheValue(String cacheKey, String key) {
		return checkStarted().deleteDCacheValue(cacheKey, key);
	}
	@Override
	public long clearDCacheValue(String cacheKey) {
		return checkStarted().clearDCacheValue(cacheKey);
	}
	@Override
	public Pair<Long, List<DCacheAction>> loadActionList(String cacheKey,
			long time) throws ActionListDirtyException {
		return checkStarted().loadActionList(cacheKey, time);
	}
	@Override
	public DCacheMap loadFullCache(String cacheKey) throws RemoteException {
		return checkStarted().loadFullCache(cacheKey);
	}
	@Override
	public Map<String, Long> peekAllCacheTag() {
		return checkStarted().peekAllCacheTag();
	}
	@Override
	public void removeDCache(String cacheKey) {
		checkStarted().removeDCache(cacheKey);
	}
	@Override
	public void putDCache(DCacheMap cache) throws RemoteException {
		checkStarted().putDCache(cache);
	}
	public void ping() throws RemoteException {
		
	}

}
