/*
 * Holds an inclusive int interval ordered by start, then end, with tests for holding a point or a
 * whole range.
 */
package com.telrito.common.util;

import java.io.Serializable;

/** A range of int from start to end (both included). */
public class IntRange implements Serializable, Comparable<IntRange> {
	private static final long serialVersionUID = 1L;

	private int _start, _end;

	public IntRange(int start, int end) {
		// Bounds given in reverse are put in order: IntRange(5, 2) becomes [2,5].
		_start = Math.min(start, end);
		_end = Math.max(start, end);
	}

	public int getStart() {
		return _start;
	}

	public int getEnd() {
		return _end;
	}

	public void setEnd(int end) {
		_end = end;
	}

	public boolean include(int pos) {
		return pos >= _start && pos <= _end;
	}

	public boolean include(IntRange r) {
		// A null range is never included.
		return r != null && r._start >= _start && r._end <= _end;
	}

	public int compareTo(IntRange o) {
		return _start != o._start ? Integer.compare(_start, o._start) : Integer.compare(_end, o._end);
	}

	public boolean equals(Object o) {
		return o instanceof IntRange && ((IntRange) o)._start == _start && ((IntRange) o)._end == _end;
	}

	public int hashCode() {
		// Example: [2,5] hashes to 2*31+5 = 67.
		return _start * 31 + _end;
	}

	public String toString() {
		return "[" + _start + "," + _end + "]";
	}
}
