package com.telrito.nio.crpc;

/**
 * A call to a tiny service; the service name is the interface class name.
 */
public class TsRequest extends CRpcRequest {

	private static final long serialVersionUID = 1L;

	public TsRequest(String interfaceClass, String function, Object... params) {
		super(interfaceClass, function, params);
	}

	public String getServiceName() {
		return getClassName();
	}
}
