/*
 * Serializable record of one change to a distributed cache: the action type, the time tag it
 * belongs to, the entry key, and a value that is null when built through the three-argument
 * constructor. The server sends lists of these so the client can bring its local copy forward step
 * by step instead of reloading a whole cache.
 */
package com.telrito.dfc.mgr.disCache;

import java.io.Serializable;

public class DCacheAction implements Serializable {
	private static final long serialVersionUID = 28610137622721011L;

	public enum ACTION_TYPE{
		PUT,
		DELETE,
		DELETE_ALL
	}
	public ACTION_TYPE action;
	public long timeTag;
	public String key;
	public Object value;

	public DCacheAction(long timeTag,
			ACTION_TYPE actType, String key) {
		this( timeTag , actType , key , null );
	}
	public DCacheAction(long timeTag,
			ACTION_TYPE actType, String key, Object value) {
		super();
		this.timeTag = timeTag;
		this.action = actType;
		this.key = key;
		this.value = value;
	}
	public ACTION_TYPE getAction() {
		return action;
	}
	public void setAction(ACTION_TYPE action) {
		this.action = action;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public long getTimeTag() {
		return timeTag;
	}
	public void setTimeTag(long timeTag) {
		this.timeTag = timeTag;
	}
	
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	

	/**
	 * Shallow copy: the value reference is shared, so changing a mutable value through one action
	 * also shows through the other.
	 */
	public DCacheAction clone(){
		DCacheAction o = new DCacheAction( this.timeTag , this.action , this.key );
		o.setValue(this.getValue());
		return o;
	}
}
