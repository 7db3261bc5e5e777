package com.telrito.nio.crpc;

import com.telrito.common.nio.CNioConnectionException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens RPC connections; an open connection to the same address is shared.
 */
public class CRpcClientFactory {

	private static final CRpcClientFactory _me = new CRpcClientFactory();

	private final ConcurrentHashMap<URI, CRpcClient> _clients = new ConcurrentHashMap<URI, CRpcClient>();

	public static CRpcClientFactory getInstance() {
		return _me;
	}

	public CRpcClient connectClient(String host, int port, long timeout) throws URISyntaxException, CNioConnectionException {
		return connectClient(new URI("ws://" + host + ":" + port), timeout);
	}

	/**
	 * @param timeout ms to wait for the connection
	 */
	public CRpcClient connectClient(URI uri, long timeout) throws CNioConnectionException {
		// The interned string is one lock object per address, so two threads cannot both open the
		// same address. If connect throws, the map keeps its old entry.
		synchronized (uri.toString().intern()) {
			CRpcClient client = _clients.get(uri);
			if (client != null && client.isOpen())
				return client;
			client = new CRpcClient(uri);
			client.connect(timeout);
			_clients.put(uri, client);
			return client;
		}
	}
}
