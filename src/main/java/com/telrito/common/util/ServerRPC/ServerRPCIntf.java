package com.telrito.common.util.ServerRPC;

public interface ServerRPCIntf extends java.rmi.Remote {
}
