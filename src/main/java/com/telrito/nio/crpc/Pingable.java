package com.telrito.nio.crpc;

import java.rmi.RemoteException;

/**
 * A remote service that answers a no-op call, to check that the connection works.
 */
public interface Pingable {

	default void ping() throws RemoteException {
	}
}
