package com.telrito.common.util.EventNotify;

public interface EvtPollerIntf extends java.rmi.Remote {
}
