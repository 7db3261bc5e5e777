// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.mvel2.TraceListener;

/**
 * The variables a launched script runs with. Built on the client (static variables), shipped in a
 * {@link RmtLaunchPackage}, and asked on the host for the final variable map.
 */
public class DebugEnvFactory implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Map<String, Object> _staticVars = new TreeMap<String, Object>();

	public Map<String, Object> getStaticVars() {
		return _staticVars;
	}

	/** The variables to run with; tracer (may be null) receives the script's trace. */
	public Map prepareDebug(TraceListener tracer) throws Exception {
		Map vars = new TreeMap();
		if (_staticVars != null)
			vars.putAll(_staticVars);
		return vars;
	}
}
