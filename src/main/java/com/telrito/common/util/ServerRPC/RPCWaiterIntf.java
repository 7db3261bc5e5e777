package com.telrito.common.util.ServerRPC;

public interface RPCWaiterIntf extends java.rmi.Remote {
}
