/*
 * A list holding one row's values plus a row number that callers set and read. No list operation
 * changes the number, and it starts at 0.
 */
package com.telrito.dfc.mgr;

import java.util.ArrayList;
import java.util.Collection;

public class RowData<E> extends ArrayList<E> {

	private static final long serialVersionUID = 3993326992670245419L;

	/**
	 * @param initialCapacity
	 */
	public RowData(int initialCapacity) {
		super(initialCapacity);
	}

	public RowData() {
		super();
	}

	/**
	 * @param c
	 */
	public RowData(Collection<? extends E> c) {
		super(c);
	}

	/**
	 * 行计数器
	 */
	private int rowNum;

	/**
	 * 设置行计数器
	 *
	 * @param rowNum
	 */
	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	/**
	 * 获取行计数器
	 *
	 * @return
	 */
	public int getRowNum() {
		return rowNum;
	}

}
