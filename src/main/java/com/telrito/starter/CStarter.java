package com.telrito.starter;

/**
 * A start module of a server process; the container (GlobalReflect) runs the modules in order.
 */
public interface CStarter {

	/**
	 * Hook called on this (already created) module before the module other starts.
	 */
	void before(CStarter other) throws Exception;

	void start() throws Exception;
}
