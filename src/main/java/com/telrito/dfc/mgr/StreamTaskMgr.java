/*
 * Holds a single lazily created instance, obtained through a synchronized getInstance, for
 * registering jobs by key.
 */
package com.telrito.dfc.mgr;

public class StreamTaskMgr {
	static StreamTaskMgr _instance=null;
	
	public synchronized static StreamTaskMgr getInstance(){
		if (_instance == null) {
			_instance = new StreamTaskMgr();
		}
		return _instance;
	}
	
	protected StreamTaskMgr() {
		
	}
	
	public void registTask(String jobKey) {
		
	}
}
