package com.telrito.nio.crpc;

/**
 * Holds one proxy of a remote service at host:port and opens it again when its connection closed.
 */
public class CRpcClientWrapper<T> {

	public static final long DEFAULT_CONNECT_TIMEOUT = 5000L;

	protected final Class<T> _intfClass;

	protected final String _host;

	protected final int _port;

	private T _intf;

	private CRpcClient _client;

	public CRpcClientWrapper(Class<T> intfClass, String host, int port) {
		this._intfClass = intfClass;
		this._host = host;
		this._port = port;
	}

	/** The adapter that opens the proxy. */
	public CRpcAdapter getAdapter() {
		return CRpcAdapter.getInstance();
	}

	/**
	 * The proxy; with connect, a missing or closed connection is opened again, else null is
	 * returned for it.
	 */
	@SuppressWarnings("unchecked")
	public synchronized T getIntf(boolean connect) throws Exception {
		if (_intf != null && _client != null && _client.isOpen())
			return _intf;
		if (!connect)
			return null;
		_client = CRpcClientFactory.getInstance().connectClient(_host, _port, DEFAULT_CONNECT_TIMEOUT);
		_intf = (T) getAdapter().openService(_client, _intfClass);
		return _intf;
	}
}
