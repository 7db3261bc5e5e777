package com.telrito.model.inf.filter;

/**
 * Filter: attribute {@code name} differs from {@code value} (a null value: the column is not null).
 */
public class NotNameValuePair<T> extends NameValuePair<T> {
	private static final long serialVersionUID = 1L;

	public NotNameValuePair(String name, T value) {
		super(name, value);
	}

	@Override
	public String getOperator() {
		return "<>";
	}
}
