/*
 * Dock view titled with the localized PSM Table name; its whole area is one MoTablePanel, which
 * follows model-selection events by itself.
 */
package com.telrito.dfc.gui.model;

import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;

import java.awt.GridLayout;

public class MoTableView extends DFCBaseDockView
{
	private static final long serialVersionUID = -1934849414132199130L;

	MoTablePanel moTablePanel = new MoTablePanel();
	public MoTableView()
	{
		getDockKey().setName(dfcutil.getString("PSM Table"));
		jbInit();
	}
	public void jbInit()
	{
		setLayout(new GridLayout(1, 1));
		add(moTablePanel);
	}
}
