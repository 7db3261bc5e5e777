package com.telrito.common.util.concurrent;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A thread-safe map that, unlike ConcurrentHashMap, takes null keys and values. Every access
 * holds the map's lock; {@link #entrySet()} is a snapshot, so iterating never fails while other
 * threads write.
 */
public class LVConcurrentHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final Map<K, V> _map;

	public LVConcurrentHashMap() {
		_map = newMap();
	}

	public LVConcurrentHashMap(Map<? extends K, ? extends V> m) {
		this();
		putAll(m);
	}

	protected Map<K, V> newMap() {
		return new HashMap<>();
	}

	public synchronized V get(Object key) {
		return _map.get(key);
	}

	public synchronized V put(K key, V value) {
		return _map.put(key, value);
	}

	public synchronized V remove(Object key) {
		return _map.remove(key);
	}

	public synchronized boolean containsKey(Object key) {
		return _map.containsKey(key);
	}

	public synchronized int size() {
		return _map.size();
	}

	public synchronized void clear() {
		_map.clear();
	}

	public synchronized void putAll(Map<? extends K, ? extends V> m) {
		_map.putAll(m);
	}

	public synchronized V putIfAbsent(K key, V value) {
		return _map.putIfAbsent(key, value);
	}

	public synchronized V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
		return _map.computeIfAbsent(key, mappingFunction);
	}

	public synchronized Set<Map.Entry<K, V>> entrySet() {
		return new LinkedHashMap<>(_map).entrySet();
	}
}
