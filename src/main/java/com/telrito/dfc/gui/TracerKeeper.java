/*
 * Saves the current thread's trace listener on construction and restores it on close, so
 * try-with-resources undoes any listener change made inside.
 */
package com.telrito.dfc.gui;

import org.mvel2.TraceListener;

/**
 * * 为了防止监控出现嵌套现象，在监控过程中，使用这个包一下，这样就确保了
 *
 */
public class TracerKeeper implements AutoCloseable {
	TraceListener lsnr = LvUtil.getCurrentTraceListener();

	public static TracerKeeper NEW() {
		TracerKeeper k = new TracerKeeper();
		return (k);
	}

	@Override
	public void close() throws Exception {
		LvUtil.setCurrentThreadTraceListener(lsnr);
	}

}
