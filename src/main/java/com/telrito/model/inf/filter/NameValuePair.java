package com.telrito.model.inf.filter;

import java.io.Serializable;

/**
 * A filter on model objects: attribute {@code name} equals {@code value} (a null value matches
 * a null column). Subclasses give the other comparisons and the And/Or groups.
 */
public class NameValuePair<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected T value;

	public NameValuePair(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	/** The SQL operator of this comparison. */
	public String getOperator() {
		return "=";
	}

	@Override
	public String toString() {
		return name + " " + getOperator() + " " + value;
	}
}
