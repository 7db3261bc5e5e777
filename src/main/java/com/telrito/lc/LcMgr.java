/*
 * Lazily created single shared LcMgr that adds license property key names to what it inherits from
 * LcLoader.
 */
package com.telrito.lc;

/**
 * license 处理
 */
public class LcMgr extends LcLoader {
	
	public static String KEY_MAX_CDR_COUNT = "KEY_MAX_CDR_COUNT";
	public static String KEY_MAX_FLOW_COUNT = "KEY_MAX_FLOW_COUNT";
	public static String KEY_MAX_SCH_FLOW_COUNT = "KEY_MAX_SCH_FLOW_COUNT";
	public static String KEY_MAX_AGENT_COUNT = "KEY_MAX_AGENT_COUNT";
	
	public static String KEY_COMMENT = "KEY_COMMENT";
	
	private static LcMgr _instance = null;
	
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized LcMgr getInstance(){
		if( _instance == null ){
			_instance = new LcMgr();
		}
		return _instance;
	}
	
}
