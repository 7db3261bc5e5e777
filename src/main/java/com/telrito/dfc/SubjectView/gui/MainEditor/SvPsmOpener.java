/*
 * Opens the PSM editor for an RDN and chooses which PSM object to show in it. openNewEditor
 * prefers a new PSM set through setCreatePsm, then the unsaved copy set through setGuiPsm. It
 * fetches the stored object by key only when neither is set. These setters and setFunctionKey must
 * run before openNewEditor, because it reads the fields when called.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.SubjectView.gui.SvPsmEditView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

public class SvPsmOpener extends AbstractMoOpener
{
	String _funcKey = null;
	ManagedData _newPsm = null;
	// 界面缓存的未保存的PSM
	ManagedData _guiPsm = null;

	public SvPsmOpener(String moRDN)
	{
		super(moRDN);
	}

	public void setFunctionKey(String funcKey)
	{
		this._funcKey = funcKey;
	}

	public void setCreatePsm(ManagedData newMo)
	{
		this._newPsm = newMo;
	}

	public boolean isCreated()
	{
		return _newPsm != null;
	}

	public ManagedData getGuiPsm()
	{
		return _guiPsm;
	}

	public void setGuiPsm(ManagedData guiPsm)
	{
		this._guiPsm = guiPsm;
	}

	public boolean hasGuiPsm()
	{
		return _guiPsm != null;
	}

	@Override
	public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception
	{
		// The order of fallbacks matters: a new PSM wins over a cached copy, and both win over the
		// server object.
		ManagedData mo = _newPsm;
		if (mo == null)
		{
			mo = getGuiPsm();
		}

		if (mo == null)
		{
			mo = dfcutil.getDfcIntf().getSimpleMo(getKey(), false);
		}
		SvPsmEditView edito = GuiPluginMgr.newInstance(SvPsmEditView.class);
		edito.showPsm(mo, _funcKey, null);
		// An object that came from setCreatePsm or setGuiPsm instead of the store is flagged
		// modified as soon as the editor opens.
		if (isCreated() || hasGuiPsm())
		{
			edito.jEditorPanel.setModified(true);
		}
		return edito;
	}

	@Override
	public String getName()
	{
		return dfcutil.getString("Open PSM Editor");
	}

}
