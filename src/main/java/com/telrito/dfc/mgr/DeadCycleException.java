/*
 * Unchecked exception that carries the route walked when a cycle was found; getMessage appends it,
 * e.g. "msg : [A] -> [B] -> [A]".
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;

import java.util.List;

public class DeadCycleException extends RuntimeException {
	List<String> _lstStack = null;

	public DeadCycleException(String sMsg, List<String> lstCheckRoute) {
		super(sMsg);
		_lstStack = lstCheckRoute;
	}

	@Override
	public String getMessage() {
		String sOrgString = super.getMessage();
		String sStack = "";
		for (Object o : _lstStack) {
			// The separator goes before each element except the first, since sStack is empty only
			// before the first element.
			if (!ToolUtilities.isStringEmpty(sStack))
				sStack += " -> ";
			sStack += "[" + o + "]";
		}
		return sOrgString + " : " + sStack;
	}

}
