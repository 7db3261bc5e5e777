package com.telrito.client.util.sortMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A map whose entries keep an order: the order of insertion until {@link #sort} reorders them. */
public class SortMap<K, V> {
	private final List<SortPair<K, V>> _list = new ArrayList<>();

	/** Sets the value of the key; a new key goes to the end. */
	public void put(K key, V value) {
		for (SortPair<K, V> p : _list) {
			if (key == null ? p.getKey() == null : key.equals(p.getKey())) {
				p.setValue(value);
				return;
			}
		}
		_list.add(new SortPair<>(key, value));
	}

	public void sort(Comparator<SortPair<K, V>> cmp) {
		_list.sort(cmp);
	}

	public List<SortPair<K, V>> getAll() {
		return new ArrayList<>(_list);
	}
}
