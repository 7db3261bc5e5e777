/*
 * Runs the central cache: one shared DCacheMapMap that logs every write as an action and serves
 * the DCacheIntf write and registry calls through the inherited methods. Creating it starts a
 * thread that keeps trimming each map's action log.
 */
package com.telrito.dfc.mgr.disCache;

import com.telrito.common.util.ToolUtilities;

import java.rmi.RemoteException;
import java.util.Map;

public class DCacheServer extends DCacheMapMap implements DCacheIntf{

	private static DCacheServer _inst = null;

	/**
	 * Created lazily under the class lock, so only one instance and one trimming thread exist.
	 */
	static synchronized DCacheServer getInstance() {
		if(_inst == null) {
			_inst = new DCacheServer();
		}
		return _inst;
	}

	protected DCacheServer() {
		// _clearThread is a field initializer, so it is already built when the constructor body
		// starts it.
		super(true);//服务器端记录action
		_clearThread.start();
	}



	@Override
	public long putDCacheValue(String cacheKey, String key, Object v) {//远程可调用
		return putValue(cacheKey, key, v);
	}
	@Override
	public long deleteDCacheValue(String cacheKey, String key) {//远程可调用
		return deleteValue(cacheKey, key);
	}
	@Override
	public long clearDCacheValue(String cacheKey) {//远程可调用
		return clearValue(cacheKey);
	}
	
	@Override
	public void putDCache(DCacheMap cache) throws RemoteException {
		putCache(cache);
	}
	@Override
	public void removeDCache(String cacheKey) {
		removeCache(cacheKey);
	}
	
	public String printLog() {
		String s = "";
		for(Map.Entry<String, DCacheMap> ent : _totalCache.entrySet()) {
			s += ent.getKey() + " : " + ent.getValue().getSize() + ", Action=" + ent.getValue().getActionCount();
			s += "\n";
		}
		return s;
	}


	/**
	 * Every 5 s trims a map whose last trim is older than its buffer plus 10 s. Example: buffer
	 * 30000 gives 40000, so at time T actions with tag <= T - 40000 go; a never-trimmed map has -1
	 * and is trimmed on the first pass.
	 */
	protected Thread _clearThread = new Thread("Auto Clear DCache Server") {
		@Override
		public void run() {
			while(true) {
				try {
					for(Map.Entry<String, DCacheMap> ent : _totalCache.entrySet()) {
						long lastTag = ent.getValue().getLastClearTimeTag();
						long buffer = ent.getValue().getActionBuffer() + 10 * 1000;
						long currTime = System.currentTimeMillis();
						if(currTime - lastTag > buffer) {
							ent.getValue().clearActionBefore(currTime - buffer);
							ToolUtilities.sleep(1);
						}
					}
				}catch(Throwable err) { //不会退出Thread
					ToolUtilities.error("DCache Server", err);
				}
				ToolUtilities.sleep(5 * 1000);
			}
		}
	};

	public void ping() throws RemoteException {
		
	}




	
}
