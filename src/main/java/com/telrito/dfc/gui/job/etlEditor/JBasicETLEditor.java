/*
 * Abstract Swing base for ETL editors, holding the managed data being edited and an optional PSM
 * action panel; getMoName derives the name as the GUID of that managed data through PIMBase.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.dfc.gui.PsmFlow.PsmActionPanel;
import com.telrito.model.inf.ManagedData;

import javax.swing.JPanel;

import modeldef.com.telrito.dfc.mda.PIMBase;

public abstract class JBasicETLEditor
		extends JPanel
		implements ETLEditorIntf
{
	public PsmActionPanel	jActionPanel	= null;

	public JBasicETLEditor()
	{
		super();
	}

	//
	// Variable _mo
	//
	public ManagedData	_mo	= null;

	public ManagedData getMo()
	{
		return _mo;
	}

	public void setMo(ManagedData _mo)
	{
		this._mo = _mo;
	}

	public String getMoName()
	{
		return PIMBase.getGUID(getMo());
	}

	public PsmActionPanel getActionPanel()
	{
		return jActionPanel;
	}

	public void setActionPanel(PsmActionPanel jActionPanel)
	{
		this.jActionPanel = jActionPanel;
	}

}
