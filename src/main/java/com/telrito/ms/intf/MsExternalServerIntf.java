package com.telrito.ms.intf;

/**
 * The external server a provider works with (reached over CRpc on 127.0.0.1).
 */
public interface MsExternalServerIntf {

	long getSysLoading() throws Exception;
}
