package com.telrito.model.inf.filter;

/**
 * Filter: attribute {@code name} is less than or equal to {@code value}.
 */
public class LENameValuePair<T> extends NameValuePair<T> {
	private static final long serialVersionUID = 1L;

	public LENameValuePair(String name, T value) {
		super(name, value);
	}

	@Override
	public String getOperator() {
		return "<=";
	}
}
