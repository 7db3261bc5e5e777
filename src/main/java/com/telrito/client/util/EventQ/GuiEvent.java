package com.telrito.client.util.EventQ;

/**
 * An event of the GUI event bus: a key and its positional parameters.
 */
public class GuiEvent {
	protected String _key;
	protected Object[] _params;

	public GuiEvent(String key) {
		this(key, new Object[0]);
	}

	public GuiEvent(String key, Object... params) {
		_key = key;
		_params = params == null ? new Object[0] : params;
	}

	public String getKey() {
		return _key;
	}

	public Object[] getParams() {
		return _params;
	}

	/** The parameter at idx, null when there is none. */
	public Object getParam(int idx) {
		return idx >= 0 && idx < _params.length ? _params[idx] : null;
	}

	public String getString(int idx) {
		Object o = getParam(idx);
		return o == null ? null : o.toString();
	}

	/** A number or numeric text as int; 0 when absent. */
	public int getInt(int idx) {
		Object o = getParam(idx);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return o == null ? 0 : Integer.parseInt(o.toString().trim());
	}

	/** A Boolean or "true" text; false when absent. */
	public boolean getBoolean(int idx) {
		Object o = getParam(idx);
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		return o != null && Boolean.parseBoolean(o.toString().trim());
	}

	@Override
	public String toString() {
		return _key + java.util.Arrays.toString(_params);
	}
}
