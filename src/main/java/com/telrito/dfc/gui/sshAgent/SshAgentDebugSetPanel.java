/*
 * Edits an SSH agent's debug switch and debug port. The constructor builds the layout, and
 * updateTextEnable keeps the port field enabled only while the checkbox is selected. showData
 * loads an agent, and the two getters return the current values.
 */
package com.telrito.dfc.gui.sshAgent;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class SshAgentDebugSetPanel extends JPanel {
	/**
	 * The checkbox and port field are declared below but initialised before this body runs, so
	 * they can be laid out here.
	 */
	public SshAgentDebugSetPanel() {
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createHBar(22, jChk_isDebug,MBox.HStrut(2),new JLabel(GuiResource.getIcon("dfc/debug_at.png")),MBox.HStrut(75)));
		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.createHBar(22,new GuiUtil.RightLabel(dfcutil.getString("Debug Port") +" : " ,70),
				jTxt_DebugPort,MBox.HStrut(5)));
		mainBox.add(MBox.VStrut(10));
		mainBox.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
		jChk_isDebug.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateTextEnable();
			}
		});
		setLayout(new GridLayout(1, 1));
		add(mainBox);
		// Disables the port field at start, since the checkbox starts unselected.
		updateTextEnable();
	}

	JCheckBox jChk_isDebug = new JCheckBox(dfcutil.getString("Set Debug"));
	JTextField jTxt_DebugPort = new JTextField("13011");

	public void updateTextEnable() {
		jTxt_DebugPort.setEnabled(jChk_isDebug.isSelected());
	}

	public void showData(SshAgentMO agt) {
		jChk_isDebug.setSelected(agt.isDebug());
		jTxt_DebugPort.setText("" + agt.getDebugPort());
		updateTextEnable();
	}
	public boolean getIsDebug() {
		return jChk_isDebug.isSelected();
	}

	/**
	 * Parses the current field text on each call rather than returning a stored value.
	 */
	public int getDebugPort() throws Exception{
		return ToolUtilities.getInteger(jTxt_DebugPort.getText());
	}
}
