/*
 * Shows two versions of a managed object side by side in a one-row, two-column grid. showData
 * gives both panels the same current object, and each side its own object and revision.
 */
package com.telrito.dfc.gui.svn;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.model.inf.ManagedData;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class SvnComparePanel extends JPanel {

	SvnMoPanel jLeft = new SvnMoPanel();
	SvnMoPanel jRight = new SvnMoPanel();

	
	public SvnComparePanel() {
		Box mainBox = Box.createVerticalBox();
		JPanel midPanel = new JPanel();
		midPanel.setLayout(new GridLayout(1, 2));
		midPanel.add(jLeft);
		midPanel.add(jRight);
		
		jLeft.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		jRight.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		
		mainBox.add(midPanel);
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	public void showData(ManagedData currMo, ManagedData left, ManagedData right, SVNLogEntryExt revLeft
			, SVNLogEntryExt revRight) throws Exception {
		jLeft.showMo(currMo,left,revLeft);
		jRight.showMo(currMo,right,revRight);
	}

}
