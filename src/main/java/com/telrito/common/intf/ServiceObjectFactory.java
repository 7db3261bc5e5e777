package com.telrito.common.intf;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The RMI entry bound in a registry (e.g. "SYSMAN_RMI_SERVICE"): hands out the remote services by
 * name.
 */
public interface ServiceObjectFactory extends Remote {

	/**
	 * @return the service put under this name, or null when there is none
	 */
	Remote getService(String serviceName) throws RemoteException;
}
