/*
 * Keeps one DCacheMap per cache key and forwards per-key operations to it. _lock guards lookup,
 * creation and replacement in _totalCache; the work on a found map runs after that lock is
 * released, under the map's own locks. A missing key makes readers return null, 0, -1 or false and
 * most writes do nothing, while putValue and importActionList create the map. _recordAction, fixed
 * at construction, decides whether writes are logged as actions.
 */
package com.telrito.dfc.mgr.disCache;

import com.telrito.common.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DCacheMapMap {

	protected ReentrantLock _lock = new ReentrantLock();

	protected ConcurrentHashMap<String, DCacheMap> _totalCache = new ConcurrentHashMap<String, DCacheMap>();
	
	protected boolean _recordAction = false;

	public DCacheMapMap(boolean recordAction) {
		_recordAction = recordAction;
	}


	public void setActionBuffer(String cacheKey, long timeBuffer) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return;
		c.setActionBuffer(timeBuffer);
	}
	public void setFullSyncInterval(String cacheKey, long fullSyncInterval) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return;
		c.setFullSyncInterval(fullSyncInterval);
	}
	public void putCache(DCacheMap cache) {
		_lock.lock();
		try {
			_totalCache.put(cache.getKey(), cache);
		}finally {
			_lock.unlock();
		}
	}
	
	/**
	 * Lookup and creation share one hold of the reentrant _lock, so two callers putting into a new
	 * key land on the same map; the put itself runs after release.
	 */
	public long putValue(String cacheKey, String key, Object v) {
		DCacheMap c = null;
		_lock.lock();
		try {
			c = prepareCache(cacheKey);
			if(c == null) {
				c = new DCacheMap(cacheKey);
				_totalCache.put(cacheKey, c);
			}
		}finally {
			_lock.unlock();
		}
		return c.putValue(key, v, _recordAction);
	}
	/**
	 * Returns -1 for an unknown cache key, otherwise the tag from the map's delete.
	 */
	public long deleteValue(String cacheKey, String key) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return -1;
		return c.deleteValue(key, _recordAction);
	}

	
	
	/**
	 * Reads without _lock, so maps added or removed meanwhile may or may not appear.
	 */
	public Map<String, Long> peekAllCacheTag() {
		Map<String, Long> mapRet = new HashMap<String, Long>();
		for(Map.Entry<String, DCacheMap> ent : _totalCache.entrySet()) {
			mapRet.put(ent.getKey(), ent.getValue().getTag());
		}
		return mapRet;
	}
	
	public Map<String, Object> getAllValue(String cacheKey) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return null;
		return c.getAllValue();
	}
	public Map<String, Object> getAllValueSafe(String cacheKey){
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return null;
		return c.getAllValueSafe();
	}
	

	
	public Object getValue(String cacheKey, String key) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return null;
		return c.getValue(key);
	}
	
	public Object getValueSafe(String cacheKey, String key) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return null;
		return c.getValueSafe(key);
	}
	

	public Pair<String, Object> findValue(String cacheKey, DCacheFinder finder) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return null;
		return c.findValue(finder);
	}
	public Pair<String, Object> findValueSafe(String cacheKey, DCacheFinder finder) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return null;
		return c.findValueSafe(finder);
	}
	


	public int getSize(String cacheKey) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return 0;
		return c.getSize();
	}
	

	protected boolean isOnTimeFullSync(String cacheKey) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return false;
		return c.isOnTimeFullSync();
	}
	
	public DCacheMap removeCache(String cacheKey) {
		_lock.lock();
		try {
			return _totalCache.remove(cacheKey);
		}finally {
			_lock.unlock();
		}
	}
	
	
	/**
	 * Hands out a copy so the caller can keep or send it while writes continue on the live map.
	 */
	public DCacheMap loadFullCache(String cacheKey) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return null;
		return c.clone();
	}

	
	public long clearValue(String cacheKey) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return -1;
		return c.clear(_recordAction);
	}

	public void clearActionBefore(String cacheKey, String key, long time) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return;
		c.clearActionBefore(time);
	}



	public long getCacheTag(String cacheKey) {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return -1;
		return c.getTag();
	}

	public DCacheMap prepareCache(String cacheKey) {
		_lock.lock();
		try {
			return _totalCache.get(cacheKey);
		}finally {
			_lock.unlock();
		}
	}
	
	
	/**
	 * Creation and replay both run under the registry lock, so importFullCache cannot swap the map
	 * midway; the map's _lock is taken inside, keeping registry lock before map lock.
	 */
	protected void importActionList(String cacheKey, List<DCacheAction> lstActions, long newTag) {
		_lock.lock();
		try {
			DCacheMap c = _totalCache.get(cacheKey);
			if(c == null) {
				c = new DCacheMap(cacheKey);
				_totalCache.put(cacheKey, c);
			}
			c.importActionList(lstActions, _recordAction, newTag);
		}finally {
			_lock.unlock();
		}
	}
	
	//用传入的完整cache替换同名cache，并重置其初始化时间
	protected DCacheMap importFullCache(DCacheMap cache) {
		_lock.lock();
		try {
			DCacheMap orgCache = _totalCache.get(cache.getKey());
			// Restarts the full-sync interval for the imported copy.
			cache.resetInitTime();
			_totalCache.put(cache.getKey(), cache);
			return cache;
		}finally {
			_lock.unlock();
		}
	}
	
	/**
	 * Null for an unknown key, unlike the empty list a known map gives when nothing is newer.
	 */
	public Pair<Long, List<DCacheAction>> loadActionList(String cacheKey, long time) throws ActionListDirtyException {
		DCacheMap c = prepareCache(cacheKey);
		if(c == null)
			return null;
		return c.loadActionList(time);
	}

}
