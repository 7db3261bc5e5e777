/*
 * Holds two public, mutable values; getKey and getValue read left and right, and equality, hash
 * and order all use both.
 */
package com.telrito.common.util;

import java.io.Serializable;
import java.util.Objects;

/** Two values; equal when both sides are equal, ordered by the left, then the right value. */
public class Pair<A, B> implements Serializable, Comparable<Pair<A, B>> {
	private static final long serialVersionUID = 1L;

	public A left;
	public B right;

	public Pair() {
	}

	public Pair(A left, B right) {
		this.left = left;
		this.right = right;
	}

	public A getKey() {
		return left;
	}

	public B getValue() {
		return right;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Pair))
			return false;
		// Any Pair matches, whatever its type arguments, and two null sides count as equal.
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(left, p.left) && Objects.equals(right, p.right);
	}

	/**
	 * Changing left or right changes the hash, so a pair changed while in a hash set or map is no
	 * longer found there.
	 */
	public int hashCode() {
		return Objects.hash(left, right);
	}

	public int compareTo(Pair<A, B> o) {
		int c = ToolUtilities.compareObject(left, o.left);
		return c != 0 ? c : ToolUtilities.compareObject(right, o.right);
	}

	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
