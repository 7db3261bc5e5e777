package com.telrito.model.inf.filter;

import java.util.List;

/**
 * Matches when any of the member filters match (an empty group matches everything).
 */
public class OrOPNameValue extends OPNameValue {
	private static final long serialVersionUID = 1L;

	public OrOPNameValue(List<NameValuePair> members) {
		super("OR", members);
	}

	@Override
	public String getOperator() {
		return "OR";
	}
}
