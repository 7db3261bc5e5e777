package com.telrito.model.mgr.event.listener;

import java.util.ArrayList;
import java.util.List;

import com.telrito.model.inf.ManagedData;

/**
 * The listener sets that hear the changes made through every connection.
 */
public class MDEventListenerMgr {
	private static final List<DefaultMDListenerSet> sets = new ArrayList<DefaultMDListenerSet>();

	private MDEventListenerMgr() {
	}

	public static synchronized void addListenerSet(DefaultMDListenerSet set) {
		if (set != null && !sets.contains(set)) {
			sets.add(set);
		}
	}

	public static synchronized void removeListenerSet(DefaultMDListenerSet set) {
		sets.remove(set);
	}

	/** The listeners of an object over all sets. */
	public static synchronized List<DefaultChangeListener> getListeners(ManagedData mo) {
		List<DefaultChangeListener> l = new ArrayList<DefaultChangeListener>();
		for (DefaultMDListenerSet s : sets) {
			l.addAll(s.getListeners(mo));
		}
		return l;
	}
}
