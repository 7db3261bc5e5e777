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
	/** Comparison of a plain pair: =, <>, >, >=, <, <= or like. */
	protected String operator = "=";

	public NameValuePair(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public NameValuePair(String name, T value, String operator) {
		this(name, value);
		if (operator != null) {
			String op = operator.trim().toLowerCase();
			if (!java.util.Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=", "like").contains(op)) {
				throw new IllegalArgumentException("Bad filter operator: " + operator);
			}
			this.operator = "!=".equals(op) ? "<>" : op;
		}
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
		return operator;
	}

	/** The condition as text, with the values of the members of a group. */
	public String toRealString() {
		if (value instanceof java.util.List && this instanceof OPNameValue) {
			StringBuilder b = new StringBuilder("(");
			for (Object m : (java.util.List<?>) value) {
				if (b.length() > 1) {
					b.append(' ').append(getOperator()).append(' ');
				}
				b.append(m instanceof NameValuePair ? ((NameValuePair<?>) m).toRealString() : String.valueOf(m));
			}
			return b.append(')').toString();
		}
		return name + " " + getOperator() + " " + (value instanceof String ? "'" + value + "'" : String.valueOf(value));
	}

	@Override
	public String toString() {
		return name + " " + getOperator() + " " + value;
	}
}
