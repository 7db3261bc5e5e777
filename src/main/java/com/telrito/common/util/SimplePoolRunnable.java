package com.telrito.common.util;

/** A task of a {@link ThreadPool}, keeping the Runnable it was given. */
public class SimplePoolRunnable implements Runnable {
	private final Runnable _org;

	public SimplePoolRunnable(Runnable org) {
		_org = org;
	}

	public Runnable getOriginalRunnable() {
		return _org;
	}

	public void run() {
		_org.run();
	}
}
