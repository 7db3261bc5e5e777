package com.telrito.common.dataprocess.meta;

import java.io.Serializable;

/**
 * Where a data set lives: a DB table, a Redis list or an HDFS file.
 */
public abstract class IOParam implements Serializable, Cloneable {
	private static final long serialVersionUID = -6171262669227316740L;

	/** Temporary data sets get their name from MetaMgrImpl and are dropped with their access-IO name. */
	protected boolean tmpTable = false;
	/** Appended output keeps the rows already there; otherwise the data set is rebuilt empty. */
	protected boolean appened = true;

	public boolean isTmpTable() {
		return tmpTable;
	}

	public boolean isAppened() {
		return appened;
	}

	public void setAppened(boolean appened) {
		this.appened = appened;
	}

	/** Name of the data set in its store (table, key or file). */
	public abstract String getDataSetName();

	/** Gives the data set its generated name. */
	public abstract void setDataSetName(String name);

	@Override
	public IOParam clone() {
		try {
			return (IOParam) super.clone();
		} catch (CloneNotSupportedException exp) {
			throw new IllegalStateException(exp);
		}
	}
}
