package com.telrito.nio.crpc;

/**
 * The state behind one proxy (its {@code _local_rpc_proxy} field): the connection, the time-out
 * and the error handler of its calls.
 */
public class CRpcProxyCaller {

	public static final long DEFAULT_RPC_TIMEOUT = 60 * 1000L;

	protected final Class<?> _intfClass;

	protected volatile CRpcClient _client;

	protected volatile long _rpcTimeout = DEFAULT_RPC_TIMEOUT;

	protected volatile CRpcErrorHandler _errorHandler;

	public CRpcProxyCaller(CRpcClient client, Class<?> intfClass) {
		this._client = client;
		this._intfClass = intfClass;
	}

	public Class<?> getIntfClass() {
		return _intfClass;
	}

	public CRpcClient getClient() {
		return _client;
	}

	public long getRpcTimeout() {
		return _rpcTimeout;
	}

	public void setRpcTimeout(long timeout) {
		_rpcTimeout = timeout;
	}

	public void setErrorHandler(CRpcErrorHandler handler) {
		_errorHandler = handler;
	}

	/**
	 * Runs req on the server; an error goes to the error handler when one is set.
	 */
	public Object invoke(CRpcRequest req) throws Exception {
		try {
			return _client.call(req, _rpcTimeout);
		} catch (Throwable err) {
			CRpcErrorHandler handler = _errorHandler;
			if (handler != null)
				return handler.handleError(err);
			throw CRpcClient.<Exception>sneaky(err);
		}
	}
}
