package com.telrito.common.util.concurrent;

import java.util.LinkedHashMap;
import java.util.Map;

/** A {@link LVConcurrentHashMap} that keeps the order of insertion. */
public class LVConcurrentLinkedHashMap<K, V> extends LVConcurrentHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	protected Map<K, V> newMap() {
		return new LinkedHashMap<>();
	}
}
