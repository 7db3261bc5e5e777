package com.telrito.common.util;

import java.io.Serializable;
import java.util.ArrayList;

/** A path of nodes from the first to the last. */
public class NodePath<T> extends ArrayList<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	public NodePath() {
	}

	public NodePath(T first) {
		add(first);
	}

	public T getFirst() {
		return isEmpty() ? null : get(0);
	}

	public T getLast() {
		return isEmpty() ? null : get(size() - 1);
	}

	/** This path ends with the nodes of the other path. */
	public boolean endWith(NodePath<T> other) {
		if (other == null || other.size() > size())
			return false;
		return subList(size() - other.size(), size()).equals(other);
	}
}
