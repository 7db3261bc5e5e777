package com.telrito.model.inf.filter;

import java.util.List;

/**
 * Matches when all of the member filters match (an empty group matches everything).
 */
public class AndOPNameValue extends OPNameValue {
	private static final long serialVersionUID = 1L;

	public AndOPNameValue(List<NameValuePair> members) {
		super("AND", members);
	}

	@Override
	public String getOperator() {
		return "AND";
	}
}
