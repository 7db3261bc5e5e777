package com.telrito.common.util;

import java.util.HashMap;
import java.util.Map;

/** Counts per name how often it was marked (addLock) and not yet unmarked (subLock). */
public class StringCounter {
	private final Map<String, Integer> _map = new HashMap<String, Integer>();

	public synchronized int addLock(String key) {
		int n = _map.getOrDefault(key, 0) + 1;
		_map.put(key, n);
		return n;
	}

	public synchronized int subLock(String key) {
		int n = _map.getOrDefault(key, 0) - 1;
		if (n <= 0)
			_map.remove(key);
		else
			_map.put(key, n);
		return Math.max(0, n);
	}

	public synchronized boolean isLock(String key) {
		return _map.containsKey(key);
	}
}
