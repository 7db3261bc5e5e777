package com.telrito.common.util.EventNotify;

public interface RmtEventListener extends java.rmi.Remote {
}
