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
	protected Map<String, Object> m_mapGlobalParams = new LinkedHashMap<String, Object>();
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
			o.m_mapGlobalParams = new LinkedHashMap<String, Object>(m_mapGlobalParams);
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
		return v != null || _params.containsKey(key) ? v : m_mapGlobalParams.get(key);
	}

	/** Replaces the run's own parameters (null gives an empty map). */
	public synchronized void setParams(Map<String, Object> map) {
		_params = map != null ? map : new LinkedHashMap<String, Object>();
	}

	public synchronized void putParam(String key, Object value) {
		_params.put(key, value);
	}

	public synchronized boolean hasInputParams() {
		return !_params.isEmpty();
	}

	public synchronized Map<String, Object> getGlobalParams() {
		return m_mapGlobalParams;
	}

	/** Replaces the global parameters (null gives an empty map). */
	public synchronized void setGlobalParams(Map<String, Object> map) {
		m_mapGlobalParams = map != null ? map : new LinkedHashMap<String, Object>();
	}

	public synchronized Object getGlobalParam(String key) {
		return m_mapGlobalParams.get(key);
	}

	public synchronized void putGlobalParam(String key, Object value) {
		m_mapGlobalParams.put(key, value);
	}

	public synchronized void putGlobalParams(Map<String, Object> map) {
		if (map != null)
			m_mapGlobalParams.putAll(map);
	}

	public void addGlobalParams(Map<String, Object> map) {
		putGlobalParams(map);
	}

	public synchronized boolean containGlobalParam(String key) {
		return m_mapGlobalParams.containsKey(key);
	}

	public synchronized boolean hasGlobalParams() {
		return !m_mapGlobalParams.isEmpty();
	}

	/** The global parameters whose values are texts. */
	public synchronized Map<String, String> getAllGlobalMacro() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : m_mapGlobalParams.entrySet())
			if (e.getValue() instanceof String)
				m.put(e.getKey(), (String) e.getValue());
		return m;
	}

	/** Global and own parameters together (own ones win). */
	public synchronized Map<String, Object> getAllParams() {
		Map<String, Object> m = new LinkedHashMap<String, Object>(m_mapGlobalParams);
		m.putAll(_params);
		return m;
	}

	public synchronized Map<String, byte[]> getMapExtClass() {
		return _mapExtClass;
	}

	public synchronized void setMapExtClass(Map<String, byte[]> map) {
		_mapExtClass = map;
	}

	/** Adds the bytes of a compiled class, by its dotted name, for the run's scripts to load. */
	public synchronized void putExtendClass(String className, byte[] bytes) {
		if (_mapExtClass == null)
			_mapExtClass = new HashMap<String, byte[]>();
		_mapExtClass.put(className, bytes);
	}
}
