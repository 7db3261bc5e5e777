/*
 * Holds one key, which never changes, and its value, which setValue can replace from within its
 * package.
 */
package com.telrito.client.util.sortMap;

/** One entry of a {@link SortMap}. */
public class SortPair<K, V> {
	private final K _key;
	private V _value;

	public SortPair(K key, V value) {
		_key = key;
		_value = value;
	}

	public K getKey() {
		return _key;
	}

	public V getValue() {
		return _value;
	}

	void setValue(V value) {
		_value = value;
	}
}
