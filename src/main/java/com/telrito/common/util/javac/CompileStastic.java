package com.telrito.common.util.javac;

import java.io.Serializable;

/** Error and warning counts of the code under a key (class, package or folder). */
public class CompileStastic implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _key;
	private int _error;
	private int _warn;

	public CompileStastic(String key) {
		_key = key;
	}

	public int getError() {
		return _error;
	}

	public void setError(int error) {
		_error = error;
	}

	public int getWarn() {
		return _warn;
	}

	public void setWarn(int warn) {
		_warn = warn;
	}
}
