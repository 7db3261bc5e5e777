package com.telrito.model.inf.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of filters joined by a logical operator; the value is the list of member filters.
 */
public abstract class OPNameValue extends NameValuePair<List<NameValuePair>> {
	private static final long serialVersionUID = 1L;

	protected OPNameValue(String op, List<NameValuePair> members) {
		super(op, members == null ? new ArrayList<NameValuePair>() : members);
	}

	public void add(NameValuePair nv) {
		getValue().add(nv);
	}
}
