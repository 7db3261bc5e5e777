package com.telrito.model.mgr.event.listener;

import java.util.ArrayList;
import java.util.List;

import com.telrito.model.inf.ManagedData;

/**
 * Listeners by model object class. A listener added with {@code withSubClass} also hears the
 * objects of the subclasses of its class.
 */
public class DefaultMDListenerSet {
	private static class Entry {
		final Class<?> cls;
		final DefaultChangeListener listener;
		final boolean withSubClass;

		Entry(Class<?> cls, DefaultChangeListener listener, boolean withSubClass) {
			this.cls = cls;
			this.listener = listener;
			this.withSubClass = withSubClass;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	public synchronized void add(Class<?> cls, DefaultChangeListener listener, boolean withSubClass) {
		entries.add(new Entry(cls, listener, withSubClass));
	}

	/** Adds a listener for objects of exactly this class. */
	public void add(Class<?> cls, DefaultChangeListener listener) {
		add(cls, listener, false);
	}

	/** The listeners of an object, in the order they were added. */
	public synchronized List<DefaultChangeListener> getListeners(ManagedData mo) {
		List<DefaultChangeListener> l = new ArrayList<DefaultChangeListener>();
		if (mo == null) {
			return l;
		}
		for (Entry e : entries) {
			if (e.withSubClass ? e.cls.isInstance(mo) : e.cls == mo.getClass()) {
				l.add(e.listener);
			}
		}
		return l;
	}
}
