/*
 * Holds one named key-value cache, a version tag and a time-ordered log of change actions. A peer
 * that knows an older tag can catch up by replaying actions instead of copying the whole map.
 * putValue, deleteValue and clear change _cache, move _tag to the current time and, when asked,
 * append an action. loadActionList returns the actions since a given time, and importActionList
 * replays them on another copy. Writers take _lock before _lockAct, and each logged write queues
 * the map so old actions get trimmed.
 */
package com.telrito.dfc.mgr.disCache;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DCacheMap implements Serializable {

	private static final long serialVersionUID = 6644371963714508625L;

	protected String _key;


	/**
	 * Guards _cache and _tag together for writers and for the Safe readers; the plain readers skip
	 * it and rely on ConcurrentHashMap alone.
	 */
	ReentrantLock _lock = new ReentrantLock();


	// 所有数据都通过一把锁保护
	private volatile long _tag = -1;
	ConcurrentHashMap<String, Object> _cache = new ConcurrentHashMap<String, Object>();


	/**
	 * Guards _lstAction and _lastClearTimeTag; writers take it while already holding _lock, and
	 * code holding it only reads the volatile _tag, never _lock.
	 */
	ReentrantLock _lockAct = new ReentrantLock();

	/**
	 * Actions up to this tag have been dropped, so a caller asking from an older time gets
	 * ActionListDirtyException; -1 at first accepts any non-negative time.
	 */
	protected volatile long _lastClearTimeTag = -1;
	/**
	 * Appended in write order under _lock, so tags grow from head to tail as long as the clock
	 * does; both scans below stop at the first out-of-range entry and rely on that order.
	 */
	ArrayList<DCacheAction> _lstAction = new ArrayList<DCacheAction>();
	
	//间隔多长时间，客户端局部加载改为完全加载
	long _fullSyncInterval = 10 * 60 * 1000;//ms
	/**
	 * Start of the current full-sync period; with the default 600000 ms interval, a map created at
	 * 1000 reports isOnTimeFullSync from 601000 on.
	 */
	long _initTime = -1;

	
	public DCacheMap(String cacheKey) {
		_key = cacheKey;
		_initTime = System.currentTimeMillis();
	}
	
	public String getKey() {
		return _key;
	}
	



	public long getInitTime() {
		return _initTime;
	}



	public void resetInitTime() {
		_initTime = System.currentTimeMillis();
	}


	public long getFullSyncInterval() {
		return _fullSyncInterval;
	}
	public void setFullSyncInterval(long _fullSyncInterval) {
		this._fullSyncInterval = _fullSyncInterval;
	}
	public boolean isOnTimeFullSync() {
		return System.currentTimeMillis() >= getInitTime() + getFullSyncInterval();
	}
	




	/**
	 * Replaces content and tag in one step under _lock, so Safe readers never see a half-loaded
	 * map; the action log is left as is.
	 */
	protected void resetCache(Map<String, Object> values, long tag) {
		_lock.lock();
		try {
			_cache.clear();
			_cache.putAll(values);
			_tag = tag;
		}finally {
			_lock.unlock();
		}
	}
	
	/**
	 * Caller must hold _lock.
	 */
	protected long updateTag_Unsafe() {
		_tag = System.currentTimeMillis();
		return _tag;
	}
	
	
	protected void setTag_Force(long timeTag) {
		_tag = timeTag;
	}
	
	public long getTag() {
		return _tag;
	}
	/**
	 * Returns a HashMap snapshot; without _lock a concurrent write may or may not be in it.
	 */
	public Map<String, Object> getAllValue(){
		return new HashMap<String, Object>(_cache);
	}
	
	public Map<String, Object> getAllValueSafe(){
		_lock.lock();
		try {
			return getAllValue();
		}finally {
			_lock.unlock();
		}
	}


	public int getSize() {
		return _cache.size();
	}
	public int getSizeSafe() {
		_lock.lock();
		try {
			return getSize();
		}finally {
			_lock.unlock();
		}
	}
	
	public int getActionCount() {
		_lockAct.lock();
		try {
			return _lstAction.size();
		}finally {
			_lockAct.unlock();
		}
	}

	public Object getValue(String key) {
		return _cache.get(key);
	}
	public boolean containsKey(String key) {
		return _cache.containsKey(key);
	}
	public boolean contains(Object value) {
		return _cache.contains(value);
	}

	/**
	 * Returns the first entry the finder accepts in ConcurrentHashMap iteration order, which is
	 * not insertion order, or null when none match.
	 */
	public Pair<String, Object> findValue(DCacheFinder finder) {
		for (Map.Entry<String, Object> ent : _cache.entrySet()) {
			if(finder.isMatch(ent.getKey(), ent.getValue())) {
				return new Pair<String, Object>(ent.getKey(), ent.getValue());
			}
		}
		return null;
	}
	
	public Object getValueSafe(String key) {
		_lock.lock();
		try {
			return getValue(key);
		}finally {
			_lock.unlock();
		}
	}
	
	public boolean containsKeySafe(String key) {
		_lock.lock();
		try {
			return containsKey(key);
		}finally {
			_lock.unlock();
		}
	}
	public boolean containsSafe(Object value) {
		_lock.lock();
		try {
			return contains(value);
		}finally {
			_lock.unlock();
		}
	}
	public Pair<String, Object> findValueSafe(DCacheFinder finder) {
		_lock.lock();
		try {
			return findValue(finder);
		}finally {
			_lock.unlock();
		}
	}
	

	public long putValue(String key, Object v, boolean record) {
		return putValue(key, v, record, true);
	}
	/**
	 * Returns the tag the write is recorded under; with updateTag false the tag stays put, which
	 * importActionList uses so the replay ends on the tag it sets.
	 */
	public long putValue(String key, Object v, boolean record, boolean updateTag) {
		_lock.lock();
		try {
			_cache.put(key, v);
			//必须在put后获取时间戳，否则可能比action时间还要小，就乱套了
			long timeTag = updateTag ? updateTag_Unsafe() : getTag();
			if(record) {
				pushAction(new DCacheAction(timeTag, DCacheAction.ACTION_TYPE.PUT, key, v));
			}
			return timeTag;
		}finally {
			_lock.unlock();
		}
	}


	public long deleteValue(String key, boolean record) {
		return deleteValue(key, record, true);
	}
	/**
	 * A missing key changes nothing: no tag move, no action, and the current tag is returned.
	 */
	public long deleteValue(String key, boolean record, boolean updateTag) {
		_lock.lock();
		try {
			Object o = _cache.remove(key);
			if(o == null) {
				return getTag();
			}else {
				long timeTag = updateTag ? updateTag_Unsafe() : getTag();
				if(record) {
					pushAction(new DCacheAction(timeTag, DCacheAction.ACTION_TYPE.DELETE, key));
				}
				return timeTag;
			}
		}finally {
			_lock.unlock();
		}
	}

	public long clear(boolean record) {
		return clear(record, true);
	}
	/**
	 * Clearing an empty map returns the current tag without logging a DELETE_ALL action.
	 */
	public long clear(boolean record, boolean updateTag) {
		_lock.lock();
		try {
			if(_cache.isEmpty()) {
				return getTag();
			}else {
				_cache.clear();
				long timeTag = updateTag ? updateTag_Unsafe() : getTag();
				if(record) {
					pushAction(new DCacheAction(timeTag, DCacheAction.ACTION_TYPE.DELETE_ALL, null));
				}
				return timeTag;
			}
		}finally {
			_lock.unlock();
		}
	}


	
	/**
	 * Milliseconds an action is kept before the lazy trimming drops it.
	 */
	long _timeBuffer = 30000L;

	public  long getActionBuffer() {
		return _timeBuffer;
	}
	public void setActionBuffer(long timeBuffer) {
		_timeBuffer = timeBuffer;
	}

	/**
	 * Writers call this holding _lock; queueing the map in _lazyClear comes after _lockAct is
	 * released.
	 */
	protected void pushAction(DCacheAction act) {
		_lockAct.lock();
		try {
			_lstAction.add(act);
		}finally {
			_lockAct.unlock();
		}
		//有操作才清理
		_lazyClear.add(this);
	}
	
	//有操作才清理，服务器端的定时线程只是兜底
	protected static LazyPool<DCacheMap> _lazyClear = new LazyPool<DCacheMap>(1000L) {
		// A map is queued once per write, so the batch is deduplicated first; each map drops
		// actions older than now minus its own buffer, and an error on one map is logged without
		// stopping the rest.
		public void handle(List<DCacheMap> objects) {
			Set<DCacheMap> set = new HashSet<>();
			set.addAll(objects);
			for(DCacheMap cache : set) {
				try {
					cache.clearActionBefore(System.currentTimeMillis() - cache.getActionBuffer());
				}catch(Throwable err) {
					ToolUtilities.error("DCache Map", err);
				}
			}
		}
	};

	public long getLastClearTimeTag() {
		return _lastClearTimeTag;
	}
	
	/**
	 * Setting _lastClearTimeTag to the current tag makes every caller with an older time reload
	 * the full map.
	 */
	public void clearAllActions() {
		_lockAct.lock();
		try {
			_lstAction.clear();
			// Clients older than the current tag must reload the full cache.
			_lastClearTimeTag = getTag();
		}finally {
			_lockAct.unlock();
		}
	}
	/**
	 * Drops the leading actions with tag <= time. Example: tags [100, 200, 300] and time 250 give
	 * cutPos 1, leaving [300] and _lastClearTimeTag 250; when nothing is old enough the clear tag
	 * stays unchanged.
	 */
	public void clearActionBefore(long time) {
		int cutPos = -1;//最后一个需要清理的action
		_lockAct.lock();
		try {
			for(int i = 0; i < _lstAction.size(); i++) {
				DCacheAction act =  _lstAction.get(i);
				if(act.getTimeTag() <= time) {
					cutPos = i;
					//移除较早的数据，从header开始，
				}else {
					//不是较早的都不要删
					break;
				}
			}
			//有需要清理的数据的时候
			if(cutPos >= 0) {
				// Copies the tail so _lstAction no longer shares storage with the dropped head.
				_lstAction = new ArrayList<DCacheAction>(_lstAction.subList(cutPos + 1, _lstAction.size()));
				_lastClearTimeTag = time;
			}
		}finally {
			_lockAct.unlock();
		}
	}

	
	/**
	 * Returns the current tag with every action whose tag is >= time, oldest first. Example: with
	 * clear tag 250 and tags [300, 400], time 350 yields [400], time 260 yields both, and time 200
	 * throws because actions after 200 may be gone.
	 */
	public Pair<Long, List<DCacheAction>> loadActionList(long time) throws ActionListDirtyException{
		List<DCacheAction> lstRet = new ArrayList<>();
		_lockAct.lock();
		try {
			long currTag = getTag();
			if(time < _lastClearTimeTag) {
				//给的时间太旧了，没法处理，要求清空重新加载
				throw new ActionListDirtyException();
			}else {
				int pos = -1;
				for(int i =  _lstAction.size() - 1; i >= 0; i--) {//从队列尾部向前
					//从最新到最旧
					DCacheAction act =  _lstAction.get(i);
					if(act.getTimeTag() < time) {
						break;
					}else {
						//找到的数据还在继续找
						pos = i;
					}
				}
				if(pos >= 0) {
					lstRet = new ArrayList<DCacheAction>(_lstAction.subList(pos, _lstAction.size()));
				}
			}
			return new Pair<Long, List<DCacheAction>>(currTag, lstRet);
		}finally {
			_lockAct.unlock();
		}
	}

	/**
	 * Replays actions in order, then sets the tag to newTag even when lstAction is null; other
	 * action types are skipped. The nested calls re-take the reentrant _lock, and with record true
	 * each replayed action is logged again here.
	 */
	public void importActionList(List<DCacheAction> lstAction, boolean record, long newTag) {
		_lock.lock();
		try {
			boolean updateTimeTag = false;
			if(lstAction != null) {
				for(DCacheAction act : lstAction) {
					if(act.getAction().equals(DCacheAction.ACTION_TYPE.PUT))
						putValue(act.getKey(), act.getValue(), record, updateTimeTag);
					else if(act.getAction().equals(DCacheAction.ACTION_TYPE.DELETE))
						deleteValue(act.getKey(), record, updateTimeTag);
					else if(act.getAction().equals(DCacheAction.ACTION_TYPE.DELETE_ALL))
						clear(record, updateTimeTag);
				}
			}
			setTag_Force(newTag);
		}finally {
			_lock.unlock();
		}
	}
	


	
	/**
	 * Copies entries (same value objects), tag, init time, sync interval and clear tag; the copy
	 * gets fresh locks, an empty action log and the default action buffer.
	 */
	@Override
	public DCacheMap clone() {
		DCacheMap o = new DCacheMap(_key);
		o._cache.putAll(_cache);
		o._tag = _tag;
		o._fullSyncInterval = _fullSyncInterval;
		o._initTime = _initTime;
		o._lastClearTimeTag = _lastClearTimeTag;
		return o;
	}


	

}
