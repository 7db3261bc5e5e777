// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.RemoteDebug;

import java.io.Serializable;

/** A script function under the cursor of a script editor. */
public class MvelFuncInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _funcName;

	public MvelFuncInfo(String name) {
		_funcName = name;
	}

	@Override
	public String toString() {
		return _funcName;
	}
}
