package com.telrito.model.inf.filter;

/**
 * Filter: attribute {@code name} matches the SQL LIKE pattern {@code value} ('%' and '_'),
 * optionally ignoring case.
 */
public class LikeNameValuePair<T> extends NameValuePair<T> {
	private static final long serialVersionUID = 1L;

	private boolean ignoreCase = false;

	public LikeNameValuePair(String name, T value) {
		super(name, value);
	}

	public LikeNameValuePair(String name, T value, boolean ignoreCase) {
		super(name, value);
		this.ignoreCase = ignoreCase;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	@Override
	public String getOperator() {
		return "like";
	}
}
