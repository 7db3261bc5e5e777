package com.telrito.model.inf.filter;

/**
 * Filter: attribute {@code name} is less than {@code value}.
 */
public class LTNameValuePair<T> extends NameValuePair<T> {
	private static final long serialVersionUID = 1L;

	public LTNameValuePair(String name, T value) {
		super(name, value);
	}

	@Override
	public String getOperator() {
		return "<";
	}
}
