// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.ast;

import java.io.Serializable;

/** A range [start, end) in a text. */
public class Pos implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _start;
	private final int _end;

	public Pos(int start, int end) {
		_start = start;
		_end = end;
	}

	public int getStart() {
		return _start;
	}

	public int getEnd() {
		return _end;
	}

	@Override
	public String toString() {
		return "[" + _start + ", " + _end + ")";
	}
}
