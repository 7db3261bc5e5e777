/*
 * Wraps a plain map chosen by newMap behind the instance lock, so each overridden operation is
 * synchronized and null keys and values are allowed. entrySet copies the contents under the lock,
 * and iteration then runs on that copy. The iterator's remove and an entry's setValue write back
 * through the synchronized remove and put.
 */
package com.telrito.common.util.concurrent;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A thread-safe map that, unlike ConcurrentHashMap, takes null keys and values. Every access
 * holds the map's lock; {@link #entrySet()} is a snapshot, so iterating never fails while other
 * threads write; removals and set values through it (and the key set and values) reach the map.
 */
public class LVConcurrentHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final Map<K, V> _map;

	public LVConcurrentHashMap() {
		// The overridable newMap is called from the constructor, so a subclass's version runs
		// before that subclass's own fields are set.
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
		// The LinkedHashMap copy keeps the backing map's iteration order, such as insertion order
		// when newMap returns a LinkedHashMap.
		final Set<Map.Entry<K, V>> snapshot = new LinkedHashMap<>(_map).entrySet();
		return new AbstractSet<Map.Entry<K, V>>() {
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<K, V>> it = snapshot.iterator();
				return new Iterator<Map.Entry<K, V>>() {
					private Map.Entry<K, V> last;

					public boolean hasNext() {
						return it.hasNext();
					}

					public Map.Entry<K, V> next() {
						last = it.next();
						return new SimpleEntry<K, V>(last) {
							private static final long serialVersionUID = 1L;

							public V setValue(V value) {
								// Writes the new value to the live map first, then to this entry,
								// so later reads of either one see it.
								put(getKey(), value);
								return super.setValue(value);
							}
						};
					}

					public void remove() {
						// Removes from the snapshot, then from the live map by key, so a value
						// another thread wrote to that key after the snapshot is removed too.
						it.remove();
						LVConcurrentHashMap.this.remove(last.getKey());
					}
				};
			}

			public int size() {
				return snapshot.size();
			}
		};
	}
}
