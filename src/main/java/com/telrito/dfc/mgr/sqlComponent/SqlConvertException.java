package com.telrito.dfc.mgr.sqlComponent;

/**
 * SQL text that the SQL component cannot parse or convert.
 */
public class SqlConvertException extends Exception {
	private static final long serialVersionUID = 1L;

	public SqlConvertException(String msg) {
		super(msg);
	}

	public SqlConvertException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
