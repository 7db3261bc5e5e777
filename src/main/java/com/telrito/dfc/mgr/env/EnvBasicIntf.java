/*
 * Remote contract for preparing a runtime context from an environment MO, an operation time and a
 * debug flag.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.rmi.Remote;

import modeldef.com.telrito.env.EnvMO;

import org.mvel2.OpTime;

public interface EnvBasicIntf extends Remote {
	public TRuntimeContext prepareEnvRC(TRuntimeContext RC, EnvMO envMo, OpTime appOptime, boolean debug) throws Exception;
}
