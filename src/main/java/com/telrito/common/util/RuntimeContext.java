package com.telrito.common.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a run: its own parameters and the global ones (shared with the jobs the run
 * starts), plus class bytes the run's scripts may load. cloneNew() gives an independent copy.
 */
public abstract class RuntimeContext implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> _params = new LinkedHashMap<String, Object>();
	private Map<String, Object> _globalParams = new LinkedHashMap<String, Object>();
	private Map<String, byte[]> _mapExtClass = null;

	public RuntimeContext() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public RuntimeContext(Map mapParams) {
		if (mapParams != null)
			_params.putAll(mapParams);
	}

	/** A copy with its own parameter maps. */
	public abstract RuntimeContext cloneNew();

	@Override
	public synchronized Object clone() {
		try {
			RuntimeContext o = (RuntimeContext) super.clone();
			o._params = new LinkedHashMap<String, Object>(_params);
			o._globalParams = new LinkedHashMap<String, Object>(_globalParams);
			if (_mapExtClass != null)
				o._mapExtClass = new HashMap<String, byte[]>(_mapExtClass);
			return o;
		} catch (CloneNotSupportedException e) {
			return ToolBasic.throwRuntimeException(e);
		}
	}

	public synchronized Map<String, Object> getParams() {
		return _params;
	}

	/** A parameter of the run, else the global parameter of that name. */
	public synchronized Object getParam(String key) {
		Object v = _params.get(key);
		return v != null || _params.containsKey(key) ? v : _globalParams.get(key);
	}

	public synchronized void putParam(String key, Object value) {
		_params.put(key, value);
	}

	public synchronized boolean hasInputParams() {
		return !_params.isEmpty();
	}

	public synchronized Map<String, Object> getGlobalParams() {
		return _globalParams;
	}

	public synchronized Object getGlobalParam(String key) {
		return _globalParams.get(key);
	}

	public synchronized void putGlobalParam(String key, Object value) {
		_globalParams.put(key, value);
	}

	public synchronized void putGlobalParams(Map<String, Object> map) {
		if (map != null)
			_globalParams.putAll(map);
	}

	public void addGlobalParams(Map<String, Object> map) {
		putGlobalParams(map);
	}

	public synchronized boolean containGlobalParam(String key) {
		return _globalParams.containsKey(key);
	}

	public synchronized boolean hasGlobalParams() {
		return !_globalParams.isEmpty();
	}

	/** The global parameters whose values are texts. */
	public synchronized Map<String, String> getAllGlobalMacro() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : _globalParams.entrySet())
			if (e.getValue() instanceof String)
				m.put(e.getKey(), (String) e.getValue());
		return m;
	}

	/** Global and own parameters together (own ones win). */
	public synchronized Map<String, Object> getAllParams() {
		Map<String, Object> m = new LinkedHashMap<String, Object>(_globalParams);
		m.putAll(_params);
		return m;
	}

	public synchronized Map<String, byte[]> getMapExtClass() {
		return _mapExtClass;
	}

	public synchronized void setMapExtClass(Map<String, byte[]> map) {
		_mapExtClass = map;
	}
}
