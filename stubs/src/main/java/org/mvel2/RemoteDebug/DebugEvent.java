// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.RemoteDebug;

import java.io.Serializable;

/** A notification of the remote debug host to its clients: a code and its arguments. */
public class DebugEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A script stopped: (source, line). */
	public static final String DEBUG_CODE_GLOBAL_ON_BREAK = "DEBUG_CODE_GLOBAL_ON_BREAK";
	/** A stopped script goes on: (source, line). */
	public static final String DEBUG_CODE_GLOBAL_ON_RESUME = "DEBUG_CODE_GLOBAL_ON_RESUME";
	/** (source, line). */
	public static final String DEBUG_CODE_ADD_GLOBAL_BREAKPOINT = "DEBUG_CODE_ADD_GLOBAL_BREAKPOINT";
	/** (source, line). */
	public static final String DEBUG_CODE_REMOVE_GLOBAL_BREAKPOINT = "DEBUG_CODE_REMOVE_GLOBAL_BREAKPOINT";
	/** No arguments. */
	public static final String DEBUG_CODE_CLEARALL_GLOBAL_BREAKPOINT = "DEBUG_CODE_CLEARALL_GLOBAL_BREAKPOINT";

	private final String _code;
	private final Object[] _args;

	public DebugEvent(String code, Object... args) {
		_code = code;
		_args = args == null ? new Object[0] : args;
	}

	public String getCode() {
		return _code;
	}

	public Object[] getArgs() {
		return _args;
	}

	@Override
	public String toString() {
		return _code + java.util.Arrays.toString(_args);
	}
}
