package com.telrito.model.inf.filter;

import java.util.Collection;

/**
 * Filter: attribute {@code name} is none of the given values (an empty list matches everything).
 */
public class NotInOPNameValue<T> extends InOPNameValue<T> {
	private static final long serialVersionUID = 1L;

	public NotInOPNameValue(String name, Collection<T> values) {
		super(name, values);
	}

	@Override
	public String getOperator() {
		return "not in";
	}
}
