package com.telrito.common.util.ServerRPC;

public interface RunningExeIntf extends java.rmi.Remote {
}
