/*
 * Holds three mutable values compared as one: equals and hashCode read all three fields, nulls
 * included.
 */
package com.telrito.common.util;

import java.io.Serializable;
import java.util.Objects;

/** Three values; equal when all three are equal. */
public class TriplePair<A, B, C> implements Serializable {
	private static final long serialVersionUID = 1L;

	public A left;
	public B mid;
	public C right;

	public TriplePair(A left, B mid, C right) {
		this.left = left;
		this.mid = mid;
		this.right = right;
	}

	public boolean equals(Object o) {
		if (!(o instanceof TriplePair))
			return false;
		TriplePair<?, ?, ?> p = (TriplePair<?, ?, ?>) o;
		return Objects.equals(left, p.left) && Objects.equals(mid, p.mid) && Objects.equals(right, p.right);
	}

	public int hashCode() {
		// A field changed while the triple sits in a hashed collection changes its hash and hides
		// it there.
		return Objects.hash(left, mid, right);
	}

	public String toString() {
		return "(" + left + ", " + mid + ", " + right + ")";
	}
}
