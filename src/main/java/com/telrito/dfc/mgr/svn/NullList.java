package com.telrito.dfc.mgr.svn;

import java.util.ArrayList;

/**
 * ArrayList that silently ignores null elements on add.
 */
public class NullList<T> extends ArrayList<T> {
	@Override
	public boolean add(T e) {
		// Returns false for null, so callers can add dumpOneObject results, which are null for
		// existing files, without checking.
		if(e == null)
			return false;
		
		return super.add(e);
	}
}
