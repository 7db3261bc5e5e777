package com.telrito.common.GuiEntry;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server's entry for GUI clients (service "SERVICE_GUI_ENTRY"): tells a client whether it
 * must upgrade and where to download the client package.
 */
public interface GuiEntryIntf extends Remote {

	/** Whether a client of version {@code guiVersion} must upgrade. */
	boolean checkNeedUpgrad(String guiVersion) throws RemoteException;

	/** The client package, relative to the server's folder. */
	String getFileName() throws RemoteException;

	String getWebUrl(String sIP) throws RemoteException;

	long getFileLength() throws RemoteException;
}
