/*
 * Holds one environment: its EnvMO, its variables keyed by name, and a cache of FunctionWrapper
 * objects keyed by variable name and built on first request. equals and hashCode both use only the
 * EnvMO name, so two Env objects with the same name are equal even when their variables differ.
 * clone keeps the same EnvMO and puts the same variable and wrapper entries into the new
 * instance's maps.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.concurrent.LVConcurrentHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

public class Env implements Serializable {
	private static final long serialVersionUID = 6953573451012057531L;
	public static final String PARAM_ENV_TAG_ID = "$ENV_TAG_ID$";
	EnvMO _envMo = null;
	LVConcurrentHashMap<String, EnvVariable> _mapVars = new LVConcurrentHashMap<String, EnvVariable>();
	LVConcurrentHashMap<String, FunctionWrapper> _funcCache = new LVConcurrentHashMap<String, FunctionWrapper>();

	private Env() {
	}

	/**
	 * A null MO is rejected at once because getName, equals and hashCode all dereference it.
	 */
	public Env(EnvMO env) {
		if (env == null)
			throw new RuntimeException("Null environment MO");
		_envMo = env;
	}

	@Override
	public Env clone() {
		Env o = new Env(this.getEnvMo());
		o._funcCache.putAll(_funcCache);
		o._mapVars.putAll(_mapVars);
		return o;
	}

	void addVar(EnvVariable var) {
		// A variable with an existing name replaces the earlier one, but any cached wrapper under
		// that name stays until removeVar or clearAllCachedFunction.
		_mapVars.put(var.getName(), var);
	}

	public void addVars(List<EnvVariable> vars) {
		if (ToolUtilities.isObjectEmpty(vars))
			return;
		for (EnvVariable var : vars)
			addVar(var);
	}

	void removeVar(String sVarName) {
		_mapVars.remove(sVarName);
		// The wrapper goes too, so a later variable with this name gets a wrapper built from
		// itself rather than from the removed one.
		_funcCache.remove(sVarName);
	}

	public String getName() {
		return _envMo.getName();
	}

	public EnvMO getEnvMo() {
		return _envMo;
	}

	public List<EnvVariable> getAllVars() {
		return new ArrayList<EnvVariable>(this._mapVars.values());
	}

	public EnvVariable getVar(String sName) {
		return _mapVars.get(sName);
	}

	protected void putCachedFunction(FunctionWrapper func) {
		_funcCache.put(func.getName(), func);
	}

	public void clearAllCachedFunction() {
		_funcCache.clear();
	}

	public FunctionWrapper getCachedFunction(EnvVariable var) {
		// Locking the map makes the check-then-create step atomic, so concurrent callers for one
		// name share a single wrapper.
		synchronized (_funcCache) {
			FunctionWrapper exit = _funcCache.get(var.getName());
			if (exit == null) {
				exit = new FunctionWrapper(var);
				_funcCache.put(var.getName(), exit);
			}
			return exit;
		}
	}

	@Override
	public String toString() {
		try {
			return getName();
		} catch (Throwable err) {
			return super.toString();
		}
	}

	public String toLogString() {
		try {
			return getName() + "  :  " + ToolUtilities.logString(_mapVars.values(), false);
		} catch (Throwable err) {
			return super.toString();
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || (obj instanceof Env) == false)
			return false;
		return ToolUtilities.isStringEqual(this.getName(), ((Env) obj).getName());
	}

	@Override
	public int hashCode() {
		return this.getName().hashCode();
	}
}
