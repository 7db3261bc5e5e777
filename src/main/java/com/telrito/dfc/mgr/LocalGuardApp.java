package com.telrito.dfc.mgr;

/**
 * Start state of the guardian running inside this process: agents are pinged only once the
 * start has finished (set by the start sequence through setFinishStartup).
 */
public class LocalGuardApp {

	private static volatile boolean finishStartup = false;

	public static boolean isFinishStartup() {
		return finishStartup;
	}

	public static void setFinishStartup(boolean finished) {
		finishStartup = finished;
	}
}
