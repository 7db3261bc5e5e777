package com.telrito.common.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key with its value; equal when key and value are equal; shows as its value in lists and sorts
 * by its value (as text), then its key.
 */
public class KeyValuePair<K, V> implements Serializable, Comparable<KeyValuePair<K, V>> {
	private static final long serialVersionUID = 1L;

	private K key;
	private V value;

	public KeyValuePair() {
	}

	public KeyValuePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	public boolean equals(Object o) {
		if (!(o instanceof KeyValuePair))
			return false;
		KeyValuePair<?, ?> p = (KeyValuePair<?, ?>) o;
		return Objects.equals(key, p.key) && Objects.equals(value, p.value);
	}

	public int hashCode() {
		return Objects.hash(key, value);
	}

	public int compareTo(KeyValuePair<K, V> o) {
		int c = ToolUtilities.compareString(toString(), o.toString());
		return c != 0 ? c : ToolUtilities.compareString(String.valueOf(key), String.valueOf(o.key));
	}

	public String toString() {
		return value == null ? String.valueOf(key) : value.toString();
	}
}
