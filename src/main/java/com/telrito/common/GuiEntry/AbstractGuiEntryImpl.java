package com.telrito.common.GuiEntry;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The server's entry for GUI clients (service "SERVICE_GUI_ENTRY"): tells a client whether it
 * must upgrade and where to download the client package.
 */
public abstract class AbstractGuiEntryImpl extends UnicastRemoteObject implements Remote {
	private static final long serialVersionUID = 1L;

	protected AbstractGuiEntryImpl() throws RemoteException {
		super();
	}

	/** Whether a client of version {@code guiVersion} must upgrade. */
	public abstract boolean checkNeedUpgrad(String guiVersion) throws RemoteException;

	/** The client package, relative to the server's folder. */
	public abstract String getFileName() throws RemoteException;

	public abstract String getWebUrl(String sIP) throws RemoteException;

	public abstract long getFileLength() throws RemoteException;
}
