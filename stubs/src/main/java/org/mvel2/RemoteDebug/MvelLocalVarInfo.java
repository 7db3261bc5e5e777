// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.RemoteDebug;

import java.io.Serializable;

/** A variable under the cursor of a script editor. */
public class MvelLocalVarInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _varName;

	public MvelLocalVarInfo(String name) {
		_varName = name;
	}

	@Override
	public String toString() {
		return _varName;
	}
}
