/*
 * Copies every field of an Eclipse JDT CategorizedProblem into final fields when it is
 * constructed. The getters only return those copies, so the value stays the same after it has been
 * serialized and sent.
 */
package com.telrito.common.util.javac;

import java.io.Serializable;

import org.eclipse.jdt.core.compiler.CategorizedProblem;

/** A compile problem as it travels to the client: message, severity and place in the source. */
public class LvProblem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _id;
	private final String _message;
	private final boolean _error;
	private final int _sourceStart;
	private final int _sourceEnd;
	private final int _line;

	/**
	 * p must not be null. It is read once here and no reference to it is kept.
	 */
	public LvProblem(CategorizedProblem p) {
		_id = p.getID();
		_message = p.getMessage();
		_error = p.isError();
		_sourceStart = p.getSourceStart();
		_sourceEnd = p.getSourceEnd();
		_line = p.getSourceLineNumber();
	}

	public int getID() {
		return _id;
	}

	public String getMessage() {
		return _message;
	}

	public boolean isError() {
		return _error;
	}

	/**
	 * Anything that is not an error counts as a warning.
	 */
	public boolean isWarning() {
		return !_error;
	}

	public int getSourceStart() {
		return _sourceStart;
	}

	public int getSourceEnd() {
		return _sourceEnd;
	}

	public int getSourceLineNumber() {
		return _line;
	}

	public String toString() {
		return (_error ? "ERROR" : "WARNING") + " line " + _line + " : " + _message;
	}
}
