/*
 * Dockable view titled with the localized "Subject View" text and a subject icon; a 1x1 grid makes
 * its single SubjectPanel fill the whole view.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.dfc.SubjectView.gui.SubjectPanel;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiResource;

import java.awt.GridLayout;

@SuppressWarnings("serial")
public class DataFlowView extends DFCBaseDockView {

	SubjectPanel jDataFlowPanel = new SubjectPanel();

	public DataFlowView() {
		getDockKey().setName(dfcutil.getString("Subject View"));
		getDockKey().setIcon(GuiResource.getIcon("dfc/subject_16.png"));
		setLayout(new GridLayout(1, 1));
		add(jDataFlowPanel);
	}
}
