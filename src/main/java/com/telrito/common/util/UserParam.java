/*
 * Wraps a fixed argument array read by index; a null array becomes empty, so any index then
 * throws.
 */
package com.telrito.common.util;

import java.io.Serializable;

/** Parameters carried by a menu item or an event. */
public class UserParam implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object[] _params;

	public UserParam(Object... params) {
		_params = params == null ? new Object[0] : params;
	}

	public Object getParam(int i) {
		return _params[i];
	}

	public String getString(int i) {
		// Null cells stay null rather than becoming "null".
		return _params[i] == null ? null : _params[i].toString();
	}
}
