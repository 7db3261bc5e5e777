/*
 * Combines child rules with AND. A stop from any child (below 0) stops at once. Otherwise one
 * child that does not match gives 0, and only all children matching give 1.
 */
package com.telrito.dfc.mgr.dcore;

import java.util.Calendar;

/**
 * Matches when every child rule matches; an empty group matches nothing.
 */
public class TimeRuleAnd extends TimeRuleGroup {
	private static final long serialVersionUID = 1L;

	@Override
	protected String getXmlTag() {
		return "Rule_And";
	}

	@Override
	public int isMatch(Calendar calOptime, boolean isSearchNext) throws Exception {
		// An empty group stops the search at once.
		if (_listRules.isEmpty())
			return -1;
		int ret = 1;
		for (TimeRule r : _listRules) {
			int m = r.isMatch(calOptime, isSearchNext);
			if (m < 0)
				return -1;
			if (m == 0)
				ret = 0;
		}
		return ret;
	}

	@Override
	public String getName() {
		return "And";
	}
}
