/*
 * Thread that runs with a private copy of its creator's LvClassLoader RC map and clears that map
 * when run ends, even on failure.
 */
package com.telrito.dfc.gui;

import com.telrito.common.util.javac.LvClassLoader;

import java.util.HashMap;
import java.util.Map;

public class TraceThread extends Thread {
	/**
	 * Initialised in the constructing thread, so it captures the creator's map and not the new
	 * thread's.
	 */
	protected Map<String, Object> parentRc = LvClassLoader.getRC();

	public TraceThread() {
		super();
	}

	public TraceThread(Runnable runnable) {
		super(runnable);
	}

	@Override
	public void run() {
		if (parentRc != null) {
			// 把父线程的参数设到子线程
			LvClassLoader.setCurrentThreadRC(new HashMap<>(parentRc));
		}
		try {
			super.run();
		} finally {
			LvClassLoader.clearThreadRC();
		}
	}
}
