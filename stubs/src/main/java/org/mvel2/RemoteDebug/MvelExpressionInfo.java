// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.RemoteDebug;

import java.io.Serializable;

/** An expression under the cursor of a script editor; `_varName` is its leading variable. */
public class MvelExpressionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _varName;

	public MvelExpressionInfo(String name) {
		_varName = name;
	}

	@Override
	public String toString() {
		return _varName;
	}
}
