package com.telrito.common.GuiEntry;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The remote object behind "SERVICE_GUI_ENTRY"; the server's subclass answers GuiEntryIntf.
 */
public abstract class AbstractGuiEntryImpl extends UnicastRemoteObject implements GuiEntryIntf {
	private static final long serialVersionUID = 1L;

	protected AbstractGuiEntryImpl() throws RemoteException {
		super();
	}
}
