/*
 * Serializable record of one cache operation: the target cache key, a time tag, one of five
 * operation kinds, and an optional entry key and value. Every field is public and also has a
 * getter and setter, so callers can read or change it either way. The four-argument constructor
 * delegates to the five-argument one with a null value.
 */
package com.telrito.dfc.microService.msCache;

import java.io.Serializable;

//指令为增量执行还是全量缓存
public class MsCacheAction implements Serializable
{
	private static final long serialVersionUID = 28610137622721011L;

	public enum ACTION_TYPE
	{
		PUT, DELETE, DELETE_ALL, PUT_BATCH, REPLACE_CACHE
	}

	public String cacheKey;

	public long timeTag;
	public ACTION_TYPE action;
	public String key;
	public Object value;

	public MsCacheAction(String cacheKey, long timeTag, ACTION_TYPE actType, String key)
	{
		this(cacheKey, timeTag, actType, key, null);
	}

	public MsCacheAction(String cacheKey, long timeTag, ACTION_TYPE actType, String key, Object value)
	{
		this.cacheKey = cacheKey;
		this.timeTag = timeTag;
		this.action = actType;
		this.key = key;
		this.value = value;
	}

	public String getCacheKey()
	{
		return cacheKey;
	}

	public void setCacheKey(String cacheKey)
	{
		this.cacheKey = cacheKey;
	}

	public ACTION_TYPE getAction()
	{
		return action;
	}

	public void setAction(ACTION_TYPE action)
	{
		this.action = action;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public long getTimeTag()
	{
		return timeTag;
	}

	public void setTimeTag(long timeTag)
	{
		this.timeTag = timeTag;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * Copies every field into a new instance, but the value is the same object reference, so a
	 * change to a mutable value shows through both the original and the clone.
	 */
	@Override
	public MsCacheAction clone()
	{
		MsCacheAction o = new MsCacheAction(this.cacheKey, this.timeTag, this.action, this.key);
		o.setValue(this.getValue());
		return o;
	}
}
