package com.telrito.common.util.ProgressCtrl;

public interface SrvProgressIntf extends java.rmi.Remote {
}
