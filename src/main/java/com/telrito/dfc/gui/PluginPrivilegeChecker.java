/*
 * Plugin privilege checks: hasPrivilege grants everything, and getParam reads an optional
 * positional argument.
 */
package com.telrito.dfc.gui;

import com.telrito.common.util.ToolUtilities;

public class PluginPrivilegeChecker {

	public static Object getParam(int index, Object... params) {
		// An index at or beyond the array size yields null instead of an exception.
		if (ToolUtilities.getObjectSize(params) > index) {
			return params[index];
		}
		return null;
	}

	/** 编写这个权限的插件可以覆盖这个方法来进行权限的校验, 这里默认都有这个权限<br> */
	public boolean hasPrivilege(String privligeName, Object...advParams) {
		return true;
	}

}
