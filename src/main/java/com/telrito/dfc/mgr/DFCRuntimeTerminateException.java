/*
 * Terminate exception built from a message, always passing false to its superclass.
 */
package com.telrito.dfc.mgr;

import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;

public class DFCRuntimeTerminateException extends TTerminatedException {
	public DFCRuntimeTerminateException(String sMsg) {
		super(sMsg, false);
	}
}
