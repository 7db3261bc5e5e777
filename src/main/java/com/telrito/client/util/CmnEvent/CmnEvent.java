/*
 * Holds an event key and its parameter array, with bounds-checked, typed accessors for reading
 * parameters by index.
 */
package com.telrito.client.util.CmnEvent;

import java.io.Serializable;

/** A key with parameters; it travels by value (RMI). */
public class CmnEvent implements CmnEventIntf, Serializable {
	private static final long serialVersionUID = 1L;

	private final String _key;
	private final Object[] _params;

	public CmnEvent(String key, Object... params) {
		_key = key;
		// A null varargs array becomes empty, so getParam and toString never meet null.
		_params = params == null ? new Object[0] : params;
	}

	public String getKey() {
		return _key;
	}

	public Object[] getParams() {
		return _params;
	}

	/** The parameter at idx, or null past the end. */
	public Object getParam(int idx) {
		return idx >= 0 && idx < _params.length ? _params[idx] : null;
	}

	public String getString(int idx) {
		Object o = getParam(idx);
		return o == null ? null : o.toString();
	}

	public long getLong(int idx) {
		Object o = getParam(idx);
		// Numbers convert directly and null gives 0; any other value is parsed as text, so "x"
		// throws NumberFormatException.
		return o instanceof Number ? ((Number) o).longValue() : o == null ? 0L : Long.parseLong(o.toString().trim());
	}

	public String toString() {
		return _key + java.util.Arrays.toString(_params);
	}
}
