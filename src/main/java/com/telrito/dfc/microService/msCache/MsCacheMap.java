/*
 * Holds named key/value entries in a ConcurrentHashMap and records the time it was created. Every
 * write and every *Safe read takes the same ReentrantLock. Multi-step writes such as resetCache
 * (clear, then putAll) and deleteBatch therefore run as one unit with respect to other locked
 * callers. The plain reads skip the lock and can see such a write half done. Reads return either
 * single values or copies, and the find methods take an MsCacheFinder.
 */
package com.telrito.dfc.microService.msCache;

import com.telrito.common.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 *	缓存类型, 无时间标签, 支持锁保护
 *
 */
public class MsCacheMap implements Serializable
{
	private static final long serialVersionUID = 6644371963714508625L;

	protected String _key;

	/**
	 * Reentrant, so a locked method can call another locked one without deadlocking; deleteBatch
	 * calls deleteValue and getAllValueSafe calls getAllValue this way.
	 */
	ReentrantLock _lock = new ReentrantLock();

	/**
	 * ConcurrentHashMap rejects null keys and values, so putting a null, or looking up a null key,
	 * throws NullPointerException.
	 */
	ConcurrentHashMap<String, Object> _cache = new ConcurrentHashMap<String, Object>();

	/**
	 * The constructor and resetInitTime overwrite this with the current time, and clone copies it
	 * across.
	 */
	long _initTime = -1L;

	public MsCacheMap(String cacheKey)
	{
		this._key = cacheKey;
		this._initTime = System.currentTimeMillis();
	}

	public void setKey(String key)
	{
		this._key = key;
	}

	public String getKey()
	{
		return this._key;
	}

	public long getInitTime()
	{
		return this._initTime;
	}

	public void resetInitTime()
	{
		_initTime = System.currentTimeMillis();
	}

	/**
	 * Clears and refills under the lock so other locked callers never see the emptied state in
	 * between, though unlocked readers still can.
	 */
	protected void resetCache(Map<String, Object> values, long tag)
	{
			_lock.lock();
			try
			{
				_cache.clear();
				_cache.putAll(values);
			}
			finally
			{
				_lock.unlock();
			}
		}

	/**
	 * Returns a snapshot copy: later cache changes don't appear in it, and edits to it don't reach
	 * the cache.
	 */
	public Set<String> getAllKey()
	{
		return new HashSet<String>(_cache.keySet());
	}

	public Map<String, Object> getAllValue()
	{
		return new HashMap<String, Object>(_cache);
	}

	public Map<String, Object> getAllValueSafe()
	{
		_lock.lock();
		try
		{
			return this.getAllValue();
		}
		finally
		{
			_lock.unlock();
		}
	}

	public int getSize()
	{
		return this._cache.size();
	}

	public int getSizeSafe()
	{
		_lock.lock();
		try
		{
			return this.getSize();
		}
		finally
		{
			_lock.unlock();
		}
	}

	public Object getValue(String key)
	{
		return this._cache.get(key);
	}

	public boolean containsKey(String key)
	{
		return this._cache.containsKey(key);
	}

	/**
	 * ConcurrentHashMap.contains tests values, not keys, the same as containsValue.
	 */
	public boolean contains(Object value)
	{
		return this._cache.contains(value);
	}

	/**
	 * Returns the first match in the map's iteration order, which is unspecified, or null when no
	 * entry matches.
	 */
	public Pair<String, Object> findValue(MsCacheFinder finder)
	{
		for (Map.Entry<String, Object> ent : this._cache.entrySet())
		{
			if (finder.isMatch(ent.getKey(), ent.getValue()))
			{
				return new Pair<String, Object>(ent.getKey(), ent.getValue());
			}
		}
		return null;
	}

	/**
	 * Collects every matching entry into a new HashMap, which is empty when none match.
	 */
	public Map<String, Object> findValues(MsCacheFinder finder)
	{
		Map<String, Object> mapRet = new HashMap<String, Object>();
		for (Map.Entry<String, Object> ent : this._cache.entrySet())
		{
			if (finder.isMatch(ent.getKey(), ent.getValue()))
			{
				mapRet.put(ent.getKey(), ent.getValue());
			}
		}
		return mapRet;
	}

	public Object getValueSafe(String key)
	{
		_lock.lock();
		try
		{
			return this.getValue(key);
		}
		finally
		{
			_lock.unlock();
		}
	}

	public boolean containsKeySafe(String key)
	{
		_lock.lock();
		try
		{
			return this.containsKey(key);
		}
		finally
		{
			_lock.unlock();
		}
	}

	public boolean containsSafe(Object value)
	{
		_lock.lock();
		try
		{
			return this.contains(value);
		}
		finally
		{
			_lock.unlock();
		}
	}

	public Pair<String, Object> findValueSafe(MsCacheFinder finder)
	{
		_lock.lock();
		try
		{
			return this.findValue(finder);
		}
		finally
		{
			_lock.unlock();
		}
	}

	public void putValue(long tag, String key, Object v)
	{
		_lock.lock();
		try
		{
			_cache.put(key, v);
		}
		finally
		{
			_lock.unlock();
		}
	}

	public void putBatch(long tag, Map<String, Object> mapValue)
	{
		_lock.lock();
		try
		{
			_cache.putAll(mapValue);
		}
		finally
		{
			_lock.unlock();
		}
	}
	
	/**
	 * Removes and returns up to count entries in iteration order; a count of 0 or less gives an
	 * empty list. For example, count 2 on 5 entries returns 2 pairs and leaves 3 in the cache.
	 */
	public List<Pair<String, Object>> popValue(long tag, int count)
	{
		_lock.lock();
		try
		{
			List<Pair<String, Object>> lstRet = new ArrayList<Pair<String, Object>>();
			Iterator it = _cache.entrySet().iterator();
			while(count-- > 0 && it.hasNext())
			{
				Map.Entry<String, Object> ent = (Map.Entry<String, Object>) it.next();
				lstRet.add(new Pair<String, Object>(ent.getKey(), ent.getValue()));
				it.remove();
			}

			return lstRet;
		}
		finally
		{
			_lock.unlock();
		}
	}

	/**
	 * Returns the removed value, or null if the key was absent.
	 */
	public Object deleteValue(long tag, String key)
	{
		_lock.lock();
		try
		{
			Object o = _cache.remove(key);
			if(o != null)
			{
				return o;
			}
			else
			{
				return null;
			}
		}
		finally
		{
			_lock.unlock();
		}
	}

	/**
	 * Holds the lock across the whole loop, so other locked callers see the batch removed in one
	 * step.
	 */
	public void deleteBatch(long tag, Set<String> key)
	{
		_lock.lock();
		try
		{
			for (String k : key)
			{
				this.deleteValue(tag, k);
			}
		}
		finally
		{
			_lock.unlock();
		}
	}
	
	/**
	 * An empty cache returns early, and the finally block still releases the lock.
	 */
	public void clear(long tag)
	{
		_lock.lock();
		try
		{
			if(_cache.isEmpty())
				return;
			
			_cache.clear();
		}
		finally
		{
			_lock.unlock();
		}
	}
	
	/**
	 * 30 days in milliseconds, which is 2,592,000,000; this class only stores and returns it.
	 */
	long _timeBuffer = 30L * 24 * 60 * 60 * 1000;

	public long getActionBuffer()
	{
		return _timeBuffer;
	}

	public void setActionBuffer(long timeBuffer)
	{
		this._timeBuffer = timeBuffer;
	}

	/**
	 * Shallow copy with the same key, the same entry objects and the same init time; the clone
	 * gets its own lock and the default _timeBuffer.
	 */
	@Override
	public MsCacheMap clone()
	{
		MsCacheMap o = new MsCacheMap(this._key);
		o._cache.putAll(this._cache);
		o._initTime = this._initTime;
		return o;
	}
}
