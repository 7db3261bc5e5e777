/*
 * Opens the temporary flow panel for an object RDN in a main-editor tab. openNewEditor builds the
 * panel through GuiPluginMgr and loads it with the opener's key from getKey.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.coreJob.TmpFlowPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

public class TmpFlowOpener extends AbstractMoOpener
{
	String _funcKey = null;

	public TmpFlowOpener(String moRDN)
	{
		super(moRDN);
	}

	public void setFunctionKey(String funcKey)
	{
		this._funcKey = funcKey;
	}

	@Override
	public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception
	{
		TmpFlowPanel panel = GuiPluginMgr.newInstance(TmpFlowPanel.class);
		panel.showDCoreJob(this.getKey());
		return panel;
	}

	@Override
	public String getName()
	{
		return dfcutil.getString("Open Tempory FLow Editor");
	}

}
