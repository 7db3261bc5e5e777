/*
 * Pairs an attribute name with a sort direction and renders them as an ordering clause such as
 * "name asc"; the one-argument constructor defaults to ascending.
 */
package com.telrito.model.inf.sort;

import java.io.Serializable;

/**
 * Ordering of a list of model objects by one attribute; order 0 ascending, otherwise descending.
 */
public class OrderByPair implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int ASC = 0;
	public static final int DESC = 1;

	private String name;
	private int order;

	public OrderByPair(String name) {
		this(name, ASC);
	}

	public OrderByPair(String name, int order) {
		this.name = name;
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Only 0 is ascending: an order of 5 makes isDESC true and toString give "name desc".
	 */
	public boolean isAsc() {
		return order == ASC;
	}

	public boolean isASC() {
		return isAsc();
	}

	public boolean isDESC() {
		return !isAsc();
	}

	@Override
	public String toString() {
		return name + (isAsc() ? " asc" : " desc");
	}
}
