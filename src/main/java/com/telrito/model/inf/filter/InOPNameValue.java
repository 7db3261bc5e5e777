package com.telrito.model.inf.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Filter: attribute {@code name} is one of the given values (an empty list matches nothing).
 */
public class InOPNameValue<T> extends NameValuePair<List<T>> {
	private static final long serialVersionUID = 1L;

	public InOPNameValue(String name, Collection<T> values) {
		super(name, values == null ? new ArrayList<T>() : new ArrayList<T>(values));
	}

	@Override
	public String getOperator() {
		return "in";
	}
}
