package com.telrito.common.util.javac;

import java.io.Serializable;

import com.sun.jdi.Location;

/**
 * A breakpoint on a line of a class; the code key tells which stored source the class was
 * compiled from (the class carries it, see {@link LvJavac#saveClassFile}). Breakpoints are equal
 * when class, line and code key are.
 */
public class LvBreakpoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _fullClassName;
	private final int _lineNum;
	private final String _codeKey;
	private String _nestedClass;
	private String _extLabel;
	private String _error;

	public LvBreakpoint(String fullClassName, int lineNum, String codeKey) {
		_fullClassName = fullClassName;
		_lineNum = lineNum;
		_codeKey = codeKey;
	}

	/** The key of a breakpoint: main class (nested part dropped), line and code key. */
	public static String getBreakpointKey(String className, int lineNum, String codeKey) {
		return LvJavac.getMainClassName(className) + ":" + lineNum + (codeKey == null || codeKey.isEmpty() ? "" : "@" + codeKey);
	}

	public String getUniqueKey() {
		return getBreakpointKey(_fullClassName, _lineNum, _codeKey);
	}

	public String getFullClassName() {
		return _fullClassName;
	}

	public int getLineNum() {
		return _lineNum;
	}

	public String getCodeKey() {
		return _codeKey;
	}

	/** The nested class (e.g. "a.B$1") the line is in, when not the main class. */
	public String getNestedClass() {
		return _nestedClass;
	}

	public void setNestedClass(String nestedClass) {
		_nestedClass = nestedClass;
	}

	public boolean isNestedClass() {
		return _nestedClass != null && !_nestedClass.isEmpty();
	}

	public String getExtLabel() {
		return _extLabel;
	}

	public void setExtLabel(String extLabel) {
		_extLabel = extLabel;
	}

	public boolean hasError() {
		return _error != null;
	}

	public void setError(String error) {
		_error = error;
	}

	/** The location is on this breakpoint's line of its class (or of a class nested in it). */
	public boolean isMatch(Location loc) {
		return loc.lineNumber() == _lineNum
				&& LvJavac.getMainClassName(loc.declaringType().name()).equals(LvJavac.getMainClassName(_fullClassName));
	}

	public boolean equals(Object o) {
		return o instanceof LvBreakpoint && ((LvBreakpoint) o).getUniqueKey().equals(getUniqueKey());
	}

	public int hashCode() {
		return getUniqueKey().hashCode();
	}

	public String toString() {
		return _fullClassName + ":" + _lineNum;
	}
}
