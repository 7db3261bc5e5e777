package com.telrito.model.inf.filter;

/**
 * Filter: attribute {@code name} is greater than {@code value}.
 */
public class GTNameValuePair<T> extends NameValuePair<T> {
	private static final long serialVersionUID = 1L;

	public GTNameValuePair(String name, T value) {
		super(name, value);
	}

	@Override
	public String getOperator() {
		return ">";
	}
}
