/*
 * Opens the table of a UDF library in a main-editor tab keyed by the library's RDN. The static
 * openEditor builds the opener through GuiPluginMgr and posts it as an OPEN_MAIN_EDITOR_TAB event
 * through fireAsyncGuiEvent instead of opening the tab itself. openNewEditor creates the table
 * panel and loads the library into it.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.component.JUdfTablePanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

import modeldef.com.telrito.dfc.mda.UdfLibrary;

public class UdfTableOpener extends AbstractMoOpener
{
	UdfLibrary _udfClss = null;

	public UdfTableOpener(UdfLibrary udfClss)
	{
		super(udfClss.getRDN());
		_udfClss = udfClss;
	}

	/**
	 * Always false, because this view lists an existing library.
	 */
	public boolean isCreate()
	{
		return false;
	}

	@Override
	public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception
	{
		JUdfTablePanel edito = GuiPluginMgr.newInstance(JUdfTablePanel.class);
		edito.showData(_udfClss);
		return edito;
	}

	@Override
	public String getName()
	{
		return dfcutil.getString("Open UDF Table");
	}

	public static void openEditor(UdfLibrary udfClss)
	{
		UdfTableOpener opener = GuiPluginMgr.newInstance(UdfTableOpener.class, udfClss);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
	}

}
