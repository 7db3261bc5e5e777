/*
 * Combines child rules with OR. The first matching child gives 1. Otherwise the result is 0 if any
 * child merely did not match, and a stop (below 0) only when every child stops or there are none.
 */
package com.telrito.dfc.mgr.dcore;

import java.util.Calendar;

/**
 * Matches when any child rule matches.
 */
public class TimeRuleOr extends TimeRuleGroup {
	private static final long serialVersionUID = 1L;

	@Override
	protected String getXmlTag() {
		return "Rule_Or";
	}

	@Override
	public int isMatch(Calendar calOptime, boolean isSearchNext) throws Exception {
		int ret = -1;
		for (TimeRule r : _listRules) {
			int m = r.isMatch(calOptime, isSearchNext);
			if (m > 0)
				return 1;
			if (m == 0)
				ret = 0;
		}
		return ret;
	}

	@Override
	public String getName() {
		return "Or";
	}
}
