package com.telrito.dfc.mgr.res;

import java.io.Serializable;

/**
 * Status of one resource pool as shown to clients: its RDN, name, units in use and size.
 */
public class ResPoolInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String rdn;
	String name;
	int used;
	int size;

	public String getRdn() {
		return rdn;
	}

	public void setRdn(String rdn) {
		this.rdn = rdn;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getUsed() {
		return used;
	}

	public void setUsed(int used) {
		this.used = used;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return name;
	}
}
