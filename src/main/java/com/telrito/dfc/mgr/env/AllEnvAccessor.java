/*
 * Gives callers access to named environments through the EnvGetterIntf it wraps, scoped by the
 * subject's RDN when the runtime context carries a subject. The constructor captures the trace
 * listener, debug flag, op time and subject from that context. Variable lookups turn any failure
 * into a RuntimeException, while callFunc and getAllVariables throw checked exceptions. callFunc
 * builds a new runtime context for the target environment and runs the function through LvLJava.
 * The static setTraceListener finds an accessor stored under PARAM_ALL_ENV in a variable map and
 * swaps its tracer.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.project.gui.common.DBDataSourceIntf;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

import org.mvel2.OpTime;
import org.mvel2.TraceListener;

public class AllEnvAccessor implements Serializable {
	private static final long serialVersionUID = -9065775009856830312L;
	static public final String PARAM_ALL_ENV = "$ALL_ENV$";
	
	protected EnvGetterIntf _intf = null;
	protected SVSubject _svSubject = null;
	protected OpTime _appOptime = null;
	protected TraceListener _tracer = null;

	protected boolean _isDebug = false;

	public AllEnvAccessor(EnvGetterIntf intf, TRuntimeContext RC) {
		_intf = intf;
		// Each global is read once here, so later changes to RC do not reach this accessor, and a
		// value of the wrong type fails its cast at construction.
		_tracer = (TraceListener) RC.getGlobalParam("$TRACE_LISTENER$");
		_isDebug = ToolUtilities.getBoolean(RC.getGlobalParam("$IS_DEBUG$"), false);
		_appOptime = (OpTime) RC.getGlobalParam("$op_time$");
		_svSubject = (SVSubject) RC.getGlobalParam("$SV_MOD_SUBJECT$");
	}

	public Object callFunc(String envName, String sFuncName, Object... params) throws Exception {
		EnvVariable var = getVariable(envName, sFuncName);
		if (var == null)
			throw new Exception("Environment function is not found : " + sFuncName);
		if (!var.isFunction())
			throw new Exception("'" + sFuncName + "' is not valid function");

		// The EnvMO is fetched again because getVariable returns only the variable, and the MO is
		// needed to prepare the function's context.
		EnvMO envMo = _intf.getEnvMo(envName, _svSubject == null ? null : _svSubject.getRDN());
		if (envMo == null)
			throw new Exception("Environment is invalid : " + envName);

		TRuntimeContext RC = new TRuntimeContext();
		// prepareEnvRC may hand back a different context object, so its result replaces RC; the
		// three globals are put after preparation so the function sees this accessor's tracer, op
		// time and debug flag.
		RC = _intf.prepareEnvRC(RC, envMo, _appOptime, true);
		RC.putGlobalParam("$TRACE_LISTENER$", _tracer);
		RC.putGlobalParam("$op_time$", _appOptime);
		RC.putGlobalParam("$IS_DEBUG$", _isDebug);

		return LvLJava.callFunction(var.getFunction(), null, RC.getGlobalParams(), params);
	}

	/**
	 * Never returns null: a missing environment or variable, or any lookup failure, comes back as
	 * a RuntimeException wrapping the original exception.
	 */
	protected EnvVariable getVariable(String envName, String varName) {
		try {
			EnvMO envMo = _intf.getEnvMo(envName, _svSubject == null ? null : _svSubject.getRDN());
			if (envMo == null)
				throw new Exception("Environment is invalid : " + envName);
			EnvVariable var = _intf.getEnvVar(envMo, varName);
			if (var == null)
				throw new Exception("Environment variable is not found : " + varName);
			return var;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	public String getTextVariable(String envName, String varName) {
		return getVariable(envName, varName).getValue();
	}
	
		public List<EnvVariable> getAllVariables(String envName) throws Exception{
				EnvMO envMo = _intf.getEnvMo(envName, _svSubject == null ? null : _svSubject.getRDN());
			if (envMo == null)
				throw new Exception("Environment is invalid : " + envName);
			return _intf.getEnvVars(envMo);
		}
	public DBDataSourceIntf getDsVariable(String envName, String varName) {
		EnvVariable var = getVariable(envName, varName);
		return var.getDBDatasource();
	}

	/**
	 * Does nothing when the map is null, or when the PARAM_ALL_ENV entry is absent or is not an
	 * AllEnvAccessor.
	 */
	public static void setTraceListener(Map<String, ?> vars, TraceListener tracer) {
		if (vars == null)
			return;
		Object var = vars.get(AllEnvAccessor.PARAM_ALL_ENV);
		if (var != null && var instanceof AllEnvAccessor) {
			((AllEnvAccessor) var)._tracer = tracer;
			return;
		}
	}
}
