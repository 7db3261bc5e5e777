/*
 * Unchecked exception that fills each "@" in its message, in order, with its data, and never
 * translates the text.
 */
package com.telrito.common.Exception;

/** Unchecked counterpart of {@link ExtException}: "@" place holders filled with the data. */
public class ExtRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private Object[] _datas;

	public ExtRuntimeException(String msg) {
		super(msg);
	}

	public ExtRuntimeException(String msg, Object[] datas) {
		super(msg);
		_datas = datas;
	}

	public ExtRuntimeException(String msg, Throwable cause, Object[] datas) {
		super(msg, cause);
		_datas = datas;
	}

	public String getMessage() {
		// For example, "File @ missing" with {"a.txt"} gives "File a.txt missing"; with no data,
		// the text is returned unchanged.
		return ExtException.fill(super.getMessage(), null, _datas);
	}
}
