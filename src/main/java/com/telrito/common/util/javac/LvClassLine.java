/*
 * Pairs a full class name with a line number; both are set once by the constructor, never changed,
 * and kept when the object is serialized.
 */
package com.telrito.common.util.javac;

import java.io.Serializable;

/** A line of a class. */
public class LvClassLine implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _fullClassName;
	private final int _lineNum;

	public LvClassLine(String fullClassName, int lineNum) {
		_fullClassName = fullClassName;
		_lineNum = lineNum;
	}

	public String getFullClassName() {
		return _fullClassName;
	}

	public int getLineNum() {
		return _lineNum;
	}
}
