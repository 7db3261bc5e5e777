/*
 * Opens the PSM table for one subject and model pair in a main-editor tab. The tab key comes from
 * SvGuiUtil.getPimGroupKey for the pair rather than from a single RDN. openNewEditor builds the
 * table view through GuiPluginMgr and passes it the same pair.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvPsmTableView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.Model;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;

public class SvPsmListOpener extends AbstractMoOpener
{
	SVSubject _subject = null;
	Model _Model = null;

	public SvPsmListOpener(SVSubject subject, Model model)
	{
		super(SvGuiUtil.getPimGroupKey(subject, model));
		_subject = subject;
		_Model = model;
	}

	/**
	 * Always false, so this opener never reports itself as creating an object.
	 */
	public boolean isCreate()
	{
		return false;
	}

	@Override
	public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception
	{
		SvPsmTableView edito = GuiPluginMgr.newInstance(SvPsmTableView.class);
		edito.showSvPsmList(_subject, _Model);
		return edito;
	}

	@Override
	public String getName()
	{
		return dfcutil.getString("Open PSM Table");
	}

}
