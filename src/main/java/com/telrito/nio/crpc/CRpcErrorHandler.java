package com.telrito.nio.crpc;

/**
 * Set on a proxy (CRpcAdapter.setErrorHandler): gets every error of its remote calls and returns the
 * call's result or throws.
 */
public interface CRpcErrorHandler {

	Object handleError(Throwable err) throws Exception;
}
