package com.telrito.common.util.ProgressCtrl;

public interface ProgressControllerFEIntf extends java.rmi.Remote {
}
