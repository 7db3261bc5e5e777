/*
 * Declares the calls through which a long operation reports its progress. Because it extends
 * Remote and every method can throw RemoteException, an implementation can be exported over RMI so
 * that a server worker reports to a client. The worker sets the range, sends positions and
 * messages, polls isCanceled between steps and calls sendStopProcess at the end.
 */
package com.telrito.common.util.ProgressCtrl;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Receives the progress of a long operation: a position between minimum and maximum, message
 * lines, a stop, and the cancel/terminate state the worker polls.
 */
public interface ProgressControllerFEIntf extends Remote {

	void setMaximum(int iValue) throws RemoteException;

	void setMinimum(int iValue) throws RemoteException;

	int getMinimum() throws RemoteException;

	int getMaximum() throws RemoteException;

	void reset() throws RemoteException;

	void setMessage(String sMsg, boolean blNewLine) throws RemoteException;

	void sendProcess(int iProcess, String sMsg, boolean blNewLine) throws RemoteException;

	void sendProcess(int iProcess, String sMsg, boolean blNewLine, Object userObject) throws RemoteException;

	void sendStopProcess() throws RemoteException;

	boolean isCanceled() throws RemoteException;

	boolean isTerminated() throws RemoteException;

	void showMessageDialog(String sMsg, String sTitle, int iMessageType) throws RemoteException;

	/**
	 * Unlike the other methods it declares Exception, so callers must handle any checked
	 * exception.
	 */
	void showMessageDialog(String sMsg, String sTitle) throws Exception;

	int showConfirmDialog(String sMsg, String sTitle, int iOperation) throws RemoteException;

	int showConfirmDialog(String sMsg, String sTitle, int iOptionType, int iMessageType) throws RemoteException;
}
