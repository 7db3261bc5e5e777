package com.telrito.common.util.EventNotify;

/**
 * How a client's {@link EvtNotifyReceiver} registers with the server: it returns the poller to
 * poll, or null when it registered the receiver's remote listener instead.
 */
public interface EvtNotifySrvConnecter {

	EvtPollerIntf registToServer() throws Exception;
}
