/*
 * Holds two mutable values; unlike the triple, it keeps Object's identity-based equals and
 * hashCode.
 */
package com.telrito.common.util;

import java.io.Serializable;

/** Two values held together. */
public class ValuePair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	public A left;
	public B right;

	public ValuePair(A left, B right) {
		this.left = left;
		this.right = right;
	}
}
