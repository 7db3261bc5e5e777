/*
 * Keeps named MsCacheMap instances in one concurrent map and sends each read or write to the inner
 * map for its cache key. Most write methods take _lock, create the inner map on first put, apply
 * the change, and then, when recording is on, append an MsCacheAction to a separate list guarded
 * by _lockAct. That list can be read back by tag range, trimmed, and replayed through
 * importActionList, which applies each action again under one new tag. Read methods hold _lock
 * only for the lookup in prepareCache, and the inner map's own methods then run outside it.
 */
package com.telrito.dfc.microService.msCache;

import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.msCache.MsCacheAction.ACTION_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Nest map, outer map use cache key as key, inner MsCacheMap use string as key
 * ，同时管理写操作的Action记录<br>
 * (线程安全的)
 */
public class MsCacheMapMap {
	/**
	 * 所有MsCacheMap的容器，并根据Key来进行读写
	 */
	protected ReentrantLock _lock = new ReentrantLock();
	/**
	 * The map is concurrent, but lookup-then-create steps are still run under _lock so that two
	 * writers cannot create two inner maps for one key. The lock is reentrant, so write methods
	 * can call prepareCache and each other while they hold it.
	 */
	protected ConcurrentHashMap<String, MsCacheMap> _totalCache = new ConcurrentHashMap<String, MsCacheMap>();

	/**
	 * The public write overloads use this flag; the protected overloads take an explicit flag
	 * instead.
	 */
	protected boolean _recordAction = false;

	public MsCacheMapMap(boolean recordAction) {
		_recordAction = recordAction;
	}

	public void setRecordAction(boolean record) {
		_recordAction = record;
	}

	public boolean isRecordeAction() {
		return _recordAction;
	}

	/**
	 * Does nothing when no cache exists for cacheKey; unlike putValue, it does not create one.
	 */
	public void setActionBuffer(String cacheKey, long timeBuffer) {
		MsCacheMap c = prepareCache(cacheKey);
		if (c == null)
			return;
		c.setActionBuffer(timeBuffer);
	}

	/**
	 * 用给定的cache替换同Key的原有缓存
	 */
	public void putCache(MsCacheMap cache) {
		_lock.lock();
		try {
			// No action is recorded, so a replica that replays the action list never sees this
			// replacement.
			_totalCache.put(cache.getKey(), cache);
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Each public write overload passes the current recording flag to its protected overload.
	 */
	public void putValue(long tag, String cacheKey, String key, Object v) {
		putValue(tag, cacheKey, key, v, isRecordeAction());
	}

	protected void putValue(long tag, String cacheKey, String key, Object v, boolean record) {
		MsCacheMap c = null;
		_lock.lock();
		try {
			// The lookup and the creation happen under the same hold of _lock, so a concurrent put
			// cannot slip in between them.
			c = prepareCache(cacheKey);
			if (c == null) {
				c = new MsCacheMap(cacheKey);
				_totalCache.put(cacheKey, c);
			}
			c.putValue(tag, key, v);

			if (record) {
				// The action is pushed after the change is applied, while _lock is still held. The
				// lock order is therefore always _lock then _lockAct.
				this.pushAction(new MsCacheAction(cacheKey, tag, ACTION_TYPE.PUT, key, v));
			}
		} finally {
			_lock.unlock();
		}
	}

	public void putBatch(long tag, String cacheKey, Map<String, Object> mapValue) throws Exception {
		putBatch(tag, cacheKey, mapValue, isRecordeAction());
	}

	protected void putBatch(long tag, String cacheKey, Map<String, Object> mapValue, boolean record) throws Exception {
		MsCacheMap c = null;
		_lock.lock();
		try {
			c = prepareCache(cacheKey);
			if (c == null) {
				c = new MsCacheMap(cacheKey);
				_totalCache.put(cacheKey, c);
			}
			c.putBatch(tag, mapValue);

			if (record) {
				// 每100条记录一个Action，以防止单个Action过于庞大。
				Map<String, Object> page = new HashMap<String, Object>();
				// Splits the batch into pages. For example, 250 entries become actions of 100, 100
				// and 50 entries, and an empty map produces no action.
				for (Entry<String, Object> ent : mapValue.entrySet()) {
					page.put(ent.getKey(), ent.getValue());
					if (page.size() >= 100) {
						// A full page is copied because page is cleared and reused right after;
						// the last page is not reused, so it is passed as it is.
						this.pushAction(new MsCacheAction(cacheKey, tag, ACTION_TYPE.PUT_BATCH, null, new HashMap<>(page)));
						page.clear();
					}
				}
				if (!page.isEmpty()) {
					this.pushAction(new MsCacheAction(cacheKey, tag, ACTION_TYPE.PUT_BATCH, null, page));
				}
			}
		} finally {
			_lock.unlock();
		}
	}

	public void replaceCache(long tag, String srcCacheKey, String dstCacheKey) {
		replaceCache(tag, srcCacheKey, dstCacheKey, isRecordeAction());
	}

	protected void replaceCache(long tag, String srcCacheKey, String dstCacheKey, boolean record) {
		_lock.lock();
		try {
			MsCacheMap src = this.prepareCache(srcCacheKey);
			// A missing source is an error here, whereas most other methods quietly return on a
			// missing cache.
			if (src == null)
				throw new RuntimeException("Can not replace cache with null");

			// The clone keeps the source and destination from sharing state, and the source cache
			// stays in place. The action stores the source key as its value, which
			// importActionList reads back.
			MsCacheMap newDst = src.clone();
			newDst.setKey(dstCacheKey);
			_totalCache.put(dstCacheKey, newDst);

			if (record) {
				this.pushAction(new MsCacheAction(dstCacheKey, tag, ACTION_TYPE.REPLACE_CACHE, null, srcCacheKey));
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * 返回管理的所有缓存的Key
	 */
	public Set<String> getCacheList() {
		// Returns a copy, so later adds or removes do not change the returned set.
		return new HashSet<>(_totalCache.keySet());
	}

	public Object deleteValue(long tag, String cacheKey, String key) {
		return deleteValue(tag, cacheKey, key, isRecordeAction());
	}

	protected Object deleteValue(long tag, String cacheKey, String key, boolean record) {
		_lock.lock();
		try {
			MsCacheMap c = this.prepareCache(cacheKey);
			if (c == null)
				return null;
			Object o = c.deleteValue(tag, key);
			// A DELETE is recorded only when the inner map returns a non-null value, so deleting
			// an absent key leaves no action.
			if (record && o != null)
				this.pushAction(new MsCacheAction(cacheKey, tag, ACTION_TYPE.DELETE, key));
			return o;
		} finally {
			_lock.unlock();
		}
	}

	public void deleteBatch(long tag, String cacheKey, Set<String> set) {
		deleteBatch(tag, cacheKey, set, isRecordeAction());
	}

	protected void deleteBatch(long tag, String cacheKey, Set<String> set, boolean record) {
		_lock.lock();
		try {
			MsCacheMap c = this.prepareCache(cacheKey);
			if (c == null)
				return;
			// Each key goes through deleteValue, which takes the reentrant lock again and records
			// its own DELETE for each key that was removed.
			for (String key : set)
				deleteValue(tag, cacheKey, key, record);
		} finally {
			_lock.unlock();
		}
	}

	public List<Pair<String, Object>> popValue(long tag, String cacheKey, int count) {
		return popValue(tag, cacheKey, count, isRecordeAction());
	}

	protected List<Pair<String, Object>> popValue(long tag, String cacheKey, int count, boolean record) {
		_lock.lock();
		try {
			MsCacheMap c = this.prepareCache(cacheKey);
			if (c == null)
				return null;
			List<Pair<String, Object>> lstRet = c.popValue(tag, count);

			if (record && lstRet != null) {
				// Popped entries are recorded as DELETE actions for their exact keys, so a replay
				// removes the same entries.
				for (Pair<String, Object> p : lstRet)
					this.pushAction(new MsCacheAction(cacheKey, tag, ACTION_TYPE.DELETE, p.getKey()));
			}
			return lstRet;
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Like the other readers, this returns null when the cache is missing.
	 */
	public Set<String> getAllKey(String cacheKey) {
		MsCacheMap c = this.prepareCache(cacheKey);
		if (c == null)
			return null;
		return c.getAllKey();
	}

	public Map<String, Object> getAllValue(String cacheKey) {
		MsCacheMap c = this.prepareCache(cacheKey);
		if (c == null)
			return null;
		return c.getAllValue();
	}

	/**
	 * 安全的返回所有的value
	 */
	public Map<String, Object> getAllValueSafe(String cacheKey) {
		MsCacheMap c = this.prepareCache(cacheKey);
		if (c == null)
			return null;
		return c.getAllValueSafe();
	}

	public Object getValue(String cacheKey, String key) {
		MsCacheMap c = this.prepareCache(cacheKey);
		if (c == null)
			return null;
		return c.getValue(key);
	}

	/**
	 * 安全的获取Value
	 */
	public Object getValueSafe(String cacheKey, String key) {
		MsCacheMap c = this.prepareCache(cacheKey);
		if (c == null)
			return null;
		return c.getValueSafe(key);
	}

	public Pair<String, Object> findValue(String cacheKey, MsCacheFinder finder) {
		MsCacheMap c = this.prepareCache(cacheKey);
		if (c == null)
			return null;
		return c.findValue(finder);
	}


	public Map<String, Object> findValues(String cacheKey, MsCacheFinder finder) {
		MsCacheMap c = this.prepareCache(cacheKey);
		if (c == null)
			return null;
		return c.findValues(finder);
	}

	public Pair<String, Object> findValueSafe(String cacheKey, MsCacheFinder finder) {
		MsCacheMap c = this.prepareCache(cacheKey);
		if (c == null)
			return null;
		return c.findValueSafe(finder);
	}

	/**
	 * 返回当前缓存中有多少条记录，缓存不存在时返回0
	 */
	public int getSize(String cacheKey) {
		// Returns 0 rather than null when the cache is missing.
		MsCacheMap c = this.prepareCache(cacheKey);
		if (c == null)
			return 0;
		return c.getSize();
	}

	public MsCacheMap removeCache(String cacheKey) {
		_lock.lock();
		try {
			// No action is recorded for the removal.
			return _totalCache.remove(cacheKey);
		} finally {
			_lock.unlock();
		}
	}

	public MsCacheMap loadFullCache(String cacheKey) {
		MsCacheMap c = this.prepareCache(cacheKey);
		if (c == null)
			return null;
		// Returns a clone, so callers can change it without touching the live cache.
		return c.clone();
	}

	public void clearValue(long tag, String cacheKey) {
		clearValue(tag, cacheKey, isRecordeAction());
	}

	protected void clearValue(long tag, String cacheKey, boolean record) {
		_lock.lock();
		try {
			MsCacheMap c = this.prepareCache(cacheKey);
			if (c == null)
				return;
			c.clear(tag);
			if (record) {
				// A clear is recorded as one DELETE_ALL action with no key.
				this.pushAction(new MsCacheAction(cacheKey, tag, ACTION_TYPE.DELETE_ALL, null));
			}
		} finally {
			_lock.unlock();
		}

	}

	/**
	 * 获取指定Key的Cache<br>
	 * 如果Cache不存在则返回null
	 */
	public MsCacheMap prepareCache(String cacheKey) {
		_lock.lock();
		try {
			return _totalCache.get(cacheKey);
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * 导入一个完整的操作记录集合<br>
	 * 将整串列表全部的接触，然后达到最终一致的状态。
	 *
	 * @param newTag 之前的原始Cache的任期，我们就近将一串的任期都以这个任期表达
	 */
	protected void importActionList(List<MsCacheAction> lstActions, long newTag) throws Exception {
		_lock.lock();
		try {
			// The flag is read once, so replayed actions are recorded again whenever recording is
			// on.
			boolean record = this.isRecordeAction();
			for (MsCacheAction act : lstActions) {
				MsCacheMap c = this._totalCache.get(act.getCacheKey());
				// Creates the inner map before the dispatch, even for delete actions, so every
				// cache key named in the list exists afterwards.
				if (c == null) {
					c = new MsCacheMap(act.getCacheKey());
					this._totalCache.put(act.getCacheKey(), c);
				}
				//如果是发生了一次剪切，那么就还是以剪切的方式记录一个action
				if (ACTION_TYPE.REPLACE_CACHE.equals(act.getAction())) {
					// A REPLACE_CACHE action without a source key ends the whole import, and the
					// remaining actions are not applied.
					if (act.getValue() == null)
						return;
					// Every replayed action gets newTag in place of its own tag.
					this.replaceCache(newTag, (String) act.getValue(), act.getCacheKey(), record);
					continue;
				}
				// Any action type other than the five handled here is skipped.
				if (act.getAction().equals(ACTION_TYPE.PUT))
					this.putValue(newTag, act.getCacheKey(), act.getKey(), act.getValue(), record);
				else if (act.getAction().equals(ACTION_TYPE.DELETE))
					this.deleteValue(newTag, act.getCacheKey(), act.getKey(), record);
				else if (act.getAction().equals(ACTION_TYPE.DELETE_ALL))
					this.clearValue(newTag, act.getCacheKey(), record);
				else if (act.getAction().equals(ACTION_TYPE.PUT_BATCH))
					this.putBatch(newTag, act.getCacheKey(), (Map) act.getValue(), record);
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * 导入一个完整的Cache，包括其中所有的记录
	 *
	 * @param cache 完整的Cache映像，将使用这个记录来覆盖源缓存。
	 * @return 导入后的缓存
	 */
	protected MsCacheMap importFullCache(MsCacheMap cache) {
		_lock.lock();
		try {
			MsCacheMap orgCache = this._totalCache.get(cache.getKey());
			// The incoming map replaces the old one outright, and no action is recorded.
			cache.resetInitTime();
			_totalCache.put(cache.getKey(), cache);
			return cache;
		} finally {
			_lock.unlock();
		}
	}

	public Map<String, MsCacheMap> loadFullCache() {
		_lock.lock();
		try {
			Map<String, MsCacheMap> mapRet = new HashMap<String, MsCacheMap>();
			// Iterates over a copy of the keys and stores a clone of each cache, so the result
			// shares no inner map with this container.
			Set<String> allCacheKey = new HashSet<String>(_totalCache.keySet());
			for (String key : allCacheKey)
				mapRet.put(key, this.loadFullCache(key));
			return mapRet;
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * This lock is separate from _lock, so the action list can be read or trimmed while map writes
	 * hold _lock.
	 */
	ReentrantLock _lockAct = new ReentrantLock();

	/**
	 * 改变的Action操作队列，每进行一个写的Action，都要放到这个操作队列中<br>
	 * 这个操作队列与Map是单独加锁的，使得操作不再受外部一些操作的影响(比如dump)。<br>
	 */
	ArrayList<MsCacheAction> _lstAction = new ArrayList<MsCacheAction>();

	public int getActionCount() {
		_lockAct.lock();
		try {
			return _lstAction.size();
		} finally {
			_lockAct.unlock();
		}
	}

	public long getMinActionTime() {
		_lockAct.lock();
		try {
			// Returns the tag of the first action, or -1 when the list is empty. This is the
			// smallest tag only while actions are appended in tag order, which clearActionBefore
			// and loadActionList also rely on.
			return ToolUtilities.isObjectEmpty(_lstAction) ? -1 : _lstAction.get(0).getTimeTag();
		} finally {
			_lockAct.unlock();
		}
	}

	public long getMaxActionTime() {
		_lockAct.lock();
		try {
			return ToolUtilities.isObjectEmpty(_lstAction) ? -1 : _lstAction.get(_lstAction.size() - 1).getTimeTag();
		} finally {
			_lockAct.unlock();
		}
	}

	protected void pushAction(MsCacheAction act) {
		_lockAct.lock();
		try {
			_lstAction.add(act);
		} finally {
			_lockAct.unlock();
		}
	}

	public void clearAllActions() {
		_lockAct.lock();
		try {
			_lstAction.clear();
		} finally {
			_lockAct.unlock();
		}
	}

	/**
	 * 清理早于startTime的Action记录<br>
	 * 只删除时间较早的节点<br>
	 *
	 * @return 最后一条早于startTime的Action的位置，没有则返回-1
	 */
	public int clearActionBefore(long startTime) {
		_lockAct.lock();
		int cutPos = -1;
		try {
			// cutPos ends as the last index whose tag is below startTime. With tags [1,3,5,7] and
			// startTime 6, cutPos is 2 and the list becomes [5,7]. That last earlier action is
			// kept, and only the actions before it are dropped.
			for (int i = 0; i < _lstAction.size(); i++) {
				MsCacheAction act = _lstAction.get(i);
				if (act.getTimeTag() >= startTime)
					break;
				cutPos = i;
			}
			// When the first tag is already at or after startTime, cutPos stays -1 and nothing is
			// removed.
			if (cutPos >= 0)
				_lstAction = new ArrayList<>(_lstAction.subList(cutPos, _lstAction.size()));
			return cutPos;
		} finally {
			_lockAct.unlock();
		}
	}

	public List<MsCacheAction> loadActionList(long startTime) {
		return loadActionList(startTime, Long.MAX_VALUE);
	}

	public List<MsCacheAction> loadActionList(long startTime, long endTime) {
		List<MsCacheAction> lstRet = new ArrayList<>();
		_lockAct.lock();
		try {
			// 从后向前定位，也便于更短的比较路径
			int startPos = -1;
			int total = _lstAction.size();
			int endPos = total;
			// Scans backwards. Tags above endTime pull endPos down, and the scan stops at the
			// first tag below startTime. With tags [1,3,5,7,9], start 3 and end 7, endPos becomes
			// 4, startPos becomes 1, and the result is [3,5,7].
			for (int i = total - 1; i >= 0; i--) {
				MsCacheAction act = _lstAction.get(i);
				// 在结束时间之后的记录都不要
				if (act.getTimeTag() > endTime) {
					endPos--;
					continue;
				}
				if (act.getTimeTag() < startTime)
					break;
				startPos = i;
			}
			// The result is a copy made under the lock, and it is empty rather than null when
			// nothing matches.
			if (startPos >= 0 && endPos > startPos)
				lstRet.addAll(_lstAction.subList(startPos, endPos));
		} finally {
			_lockAct.unlock();
		}
		return lstRet;
	}

}
