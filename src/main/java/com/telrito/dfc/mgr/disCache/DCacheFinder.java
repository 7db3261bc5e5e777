/*
 * Serializable predicate that decides, from an entry's key and value, whether a cache entry
 * matches.
 */
package com.telrito.dfc.mgr.disCache;

import java.io.Serializable;

/**
 * 可以发送到服务器的查询逻辑
 */
public interface DCacheFinder extends Serializable {
	boolean isMatch( String key , Object v );
}
