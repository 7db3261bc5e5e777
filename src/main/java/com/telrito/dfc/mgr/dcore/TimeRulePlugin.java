/*
 * Default rule plugin that does nothing: preLoad is empty, getTimeUserRules always returns a new
 * empty list, and isMatch returns 0 for any input.
 */
package com.telrito.dfc.mgr.dcore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeRulePlugin {

	public void preLoad( TimeUserRule rule , Calendar calOptime, boolean isSearchNext ) throws Exception {
		
	}
	
	public List<String> getTimeUserRules(){
		return new ArrayList<String>();
	}
	
	public int isMatch(TimeUserRule rule, Calendar calOptime, boolean isSearchNext) throws Exception
	{
		return 0;
	}
}
