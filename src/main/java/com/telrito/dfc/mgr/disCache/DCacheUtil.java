/*
 * Gives static access to one process-wide cache registry. getCache picks it again on every call: a
 * registry set through setLocalCache wins, otherwise the server singleton when this process is
 * marked as the cache center, otherwise DCacheClient.getInstance(). The write helpers drop the
 * tags the registry returns. The typed getters hand the stored value and a default to the matching
 * ToolUtilities converter.
 */
package com.telrito.dfc.mgr.disCache;

import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;

import java.util.Map;

public class DCacheUtil {



	/**
	 * When non-null, overrides the center or client choice; setting it back to null restores that
	 * choice.
	 */
	protected static volatile DCacheMapMap _localCache;
	
	protected static volatile boolean _isCacheCenter = false;//本地启动的是缓存服务器
	
	
	
	public static DCacheMapMap getCache() {
		if(_localCache != null) {
			return _localCache;
		}
		if(isCacheCenter()) {
			return DCacheServer.getInstance();
		}else {
			return DCacheClient.getInstance();
		}
	}
	
	
	/**
	 * Only later getCache calls see the switch; the current stack is logged to show where the role
	 * was set.
	 */
	public static void setAsCenter() {
		_isCacheCenter = true;
		ToolUtilities.warning("DCache", "Set current run in server by : \n"+ToolUtilities.getCurrentStack());
	}
	public static void setAsClient() {
		_isCacheCenter = false;
		ToolUtilities.warning("DCache", "Set current run in server by : \n"+ToolUtilities.getCurrentStack());
	}
	public static boolean isCacheCenter() {
		return _isCacheCenter;
	}

	public static void setLocalCache(DCacheMapMap localCache) {
		_localCache = localCache;
	}
	
	public static void putValue(String cacheKey, String key, Object v) {
		getCache().putValue(cacheKey, key, v);
	}
	public static void deleteValue(String cacheKey, String key) {
		getCache().deleteValue(cacheKey, key);
	}
	public static void clearValue(String cacheKey) {
		getCache().clearValue(cacheKey);
	}

	
	/**
	 * Returns null for an unknown cache key rather than an empty map.
	 */
	public static Map<String, Object> getAllValue(String cacheKey) {
		Map<String, Object> map = getCache().getAllValue(cacheKey);
		if(map == null) {
			getCache().getCacheTag(cacheKey);
		}
		return map;
	}
	
	public static Object getValue(String cacheKey, String key) {
		return getCache().getValue(cacheKey, key);
	}
	/**
	 * Goes through the registry's getValueSafe, which on a DCacheMapMap reads under the map's
	 * _lock.
	 */
	public static Object getValueSafe(String cacheKey, String key) {
		return getCache().getValueSafe(cacheKey, key);
	}
	


	public static Pair<String, Object> findValue(String cacheKey, DCacheFinder finder) {
		return getCache().findValue(cacheKey, finder);
	}
	public static Pair<String, Object> findValueSafe(String cacheKey, DCacheFinder finder) {
		return getCache().findValueSafe(cacheKey, finder);
	}
	

	/**
	 * A missing cache or key passes null to the converter along with the default.
	 */
	public static String getString(String cacheKey, String key, String defaultValue) {
		return ToolUtilities.getString(getValue(cacheKey, key), defaultValue);
	}
	public static long getLong(String cacheKey, String key, long defaultValue) {
		return ToolUtilities.getLong(getValue(cacheKey, key), defaultValue);
	}
	public static int getInteger(String cacheKey, String key, int defaultValue) {
		return ToolUtilities.getInteger(getValue(cacheKey, key), defaultValue);
	}
	public static boolean getBoolean(String cacheKey, String key, boolean defaultValue) {
		return ToolUtilities.getBoolean(getValue(cacheKey, key), defaultValue);
	}
	public static double getDouble(String cacheKey, String key, double defaultValue) {
		return ToolUtilities.getDouble(getValue(cacheKey, key), defaultValue);
	}
	
	
	


	/**
	 * 0 for an unknown cache key on a DCacheMapMap.
	 */
	public static int getSize(String cacheKey) {
		return getCache().getSize(cacheKey);
	}



	public static void removeCache(String cacheKey) {
		getCache().removeCache(cacheKey);
	}





	/**
	 * Registers the map under its own key, replacing any map already held under that key.
	 */
	public static void putCache(DCacheMap cache) {
		getCache().putCache(cache);
	}



}
