package com.cdao.dto;

import java.io.Serializable;

/**
 * One page of a query: the first row (from 0) and the row count.
 */
public class CPager implements Serializable {
	private static final long serialVersionUID = 2185419707216227411L;

	private final int start;
	private final int size;

	public CPager(int start, int size) {
		this.start = start;
		this.size = size;
	}

	public int getStart() {
		return start;
	}

	public int getSize() {
		return size;
	}
}
