/*
 * Opens the SV model editor for a model and its checkout tag in a main-editor tab keyed by the
 * model's RDN. openNewEditor builds the view through GuiPluginMgr and hands it both objects.
 * isCreate reports whether either object carries a negative ID.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.SubjectView.gui.SVModelEditorView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.Model;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;

public class SvModelOpener extends AbstractMoOpener
{
	Model _Model = null;
	SVModelTag _Tag = null;

	public SvModelOpener(SVModelTag tag, Model model)
	{
		super(model.getRDN());
		_Model = model;
		_Tag = tag;
	}

	/**
	 * Null fields are skipped rather than dereferenced. For example, tag ID -1 with model ID 12
	 * gives true, IDs 3 and 12 give false, and two nulls give false.
	 */
	public boolean isCreate()
	{
		return (_Tag != null && _Tag.getID() < 0) || (_Model != null && _Model.getID() < 0);
	}

	@Override
	public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception
	{
		SVModelEditorView edito = GuiPluginMgr.newInstance(SVModelEditorView.class);
		edito.showSvModel(_Tag, _Model);
		return edito;
	}

	@Override
	public String getName()
	{
		return dfcutil.getString("Open SV PIM Editor");
	}

}
