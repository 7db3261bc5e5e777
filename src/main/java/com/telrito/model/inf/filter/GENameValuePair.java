package com.telrito.model.inf.filter;

/**
 * Filter: attribute {@code name} is greater than or equal to {@code value}.
 */
public class GENameValuePair<T> extends NameValuePair<T> {
	private static final long serialVersionUID = 1L;

	public GENameValuePair(String name, T value) {
		super(name, value);
	}

	@Override
	public String getOperator() {
		return ">=";
	}
}
