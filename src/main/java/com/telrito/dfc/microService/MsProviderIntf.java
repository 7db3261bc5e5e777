/*
 * Remote RMI contract for a provider. The default ping does nothing and returns, so a successful
 * call shows the stub is reachable; getServiceName returns the name MsRmiWrapper looks up.
 */
package com.telrito.dfc.microService;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * 微服务远程接口协议
 */
public interface MsProviderIntf extends Remote, MsCacheIntf {

    String SERVICE_NAME_MCR_SRV_INTF = "SERVICE_NAME_MCR_SRV_INTF";

    default void ping() throws RemoteException {
    }

    ;

    default String getServiceName() throws RemoteException {
        return SERVICE_NAME_MCR_SRV_INTF;
    }

    Object executeService(MicroServiceRequest req) throws Exception;
}
