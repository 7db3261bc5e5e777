package com.telrito.nio.crpc;

import com.telrito.common.nio.CNioConnectionException;

import java.net.ConnectException;
import java.net.URI;

/**
 * Helpers about RPC proxies and their errors.
 */
public class CRpcUtil {

	/**
	 * True when err (or a cause) says the remote side cannot be reached or does not answer, so
	 * that another try or another provider may do.
	 */
	public static boolean isRemoteUnhealthyException(Throwable err) {
		for (Throwable t = err; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof CNioConnectionException || t instanceof ConnectException
					|| t instanceof CRpcTimeoutException)
				return true;
		}
		return false;
	}

	/**
	 * Address of the server the proxy (last) called, or null.
	 */
	public static URI getRemoteUri(Object proxy) {
		CRpcClient client = CRpcAdapter.getProxyCaller(proxy).getClient();
		return client == null ? null : client.getUri();
	}
}
