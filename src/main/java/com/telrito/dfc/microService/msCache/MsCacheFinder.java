package com.telrito.dfc.microService.msCache;

import java.io.Serializable;

/**
 * Serializable predicate that decides whether one key/value entry matches; MsCacheMap's find
 * methods call it per entry.
 */
public interface MsCacheFinder extends Serializable
{
	public boolean isMatch(String key, Object value);
}
