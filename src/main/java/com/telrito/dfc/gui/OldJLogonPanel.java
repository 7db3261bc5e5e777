/*
 * Builds a login form with host, port, user and password fields, prefilled from CNClientUtil.
 * showLogonWindow wraps it in a modal dialog and returns the panel only when the dialog ends with
 * OK, and the getters then read the fields as typed.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class OldJLogonPanel extends JPanel {
	/**
	 * These initial texts are replaced by CNClientUtil values at the end of jbInit.
	 */
	JTextField jTxt_MoIP = new JTextField("127.0.0.1");
	JTextField jTxt_MoPort = new JTextField("1001");
	JTextField jTxt_MoUser = new JTextField();
	JPasswordField jTxt_MoPwd = new JPasswordField();

	Box MoBox = Box.createVerticalBox();
	Box QoBox = Box.createVerticalBox();

	/**
	 * Fixed 130x22 width and right alignment make the row captions line up in front of the fields.
	 */
	class LeftLabel extends JLabel {
		public LeftLabel(String sText) {
			super(sText);
			setPreferredSize(new Dimension(130, 22));
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
	}

	public OldJLogonPanel() {
		jbInit();
	}

	public void jbInit() {
		Box mainBox = Box.createVerticalBox();

		JLabel bkgImage = new JLabel(GuiResource.getIcon("background/login.png"));
		mainBox.add(MBox.createHBar(bkgImage));

		jTxt_MoIP.setPreferredSize(new Dimension(100, 22));
		jTxt_MoUser.setPreferredSize(new Dimension(100, 22));

		jTxt_MoPort.setPreferredSize(new Dimension(100, 22));
		jTxt_MoPwd.setPreferredSize(new Dimension(100, 22));
		MoBox.add(MBox.VStrut(5));
		// Each row is caption, first field, a colon between small struts, second field, then
		// trailing space.
		MoBox.add(MBox.createHBar(22, new LeftLabel(dfcutil.getString("IP_Port") + "  "), jTxt_MoIP, MBox.HStrut(2),
				new JLabel(":"), MBox.HStrut(2), jTxt_MoPort, MBox.HStrut(15)));
		MoBox.add(MBox.VStrut(5));
		MoBox.add(MBox.createHBar(22, new LeftLabel(dfcutil.getString("User_Password") + "  "), jTxt_MoUser,
				MBox.HStrut(2), new JLabel(":"), MBox.HStrut(2), jTxt_MoPwd, MBox.HStrut(15)));
		MoBox.add(MBox.VStrut(5));
		MoBox.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Connection Setting") + "  "));

		mainBox.add(MBox.VStrut(15));
		mainBox.add(MoBox);
		mainBox.add(MBox.VStrut(15));

		// Saved connection settings overwrite the defaults, so the form shows the current host,
		// port, user and password.
		jTxt_MoIP.setText(CNClientUtil.getBEHost());
		jTxt_MoPort.setText("" + CNClientUtil.getRMIPort());
		jTxt_MoUser.setText(CNClientUtil.getUser());
		jTxt_MoPwd.setText(CNClientUtil.getPassword());

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		setPreferredSize(new Dimension(500, 340));
	}

	/**
	 * @return the logon panel if not canceled, otherwise null
	 */
	static public OldJLogonPanel showLogonWindow(Component parent) {
		OldJLogonPanel logonPanel = new OldJLogonPanel();
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(logonPanel, parent, 0, 0, dfcutil.getInstance());
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		dlg.setModal(true);
		dlg.setResizable(false);
		// Because the dialog is modal, this call blocks until the user closes it, and isOK then
		// decides the result.
		dlg.show(true);

		if (dlg.isOK())
			return logonPanel;
		else
			return null;
	}

	public String getMoIP() {
		return jTxt_MoIP.getText();
	}

	public int getMoPort() {
		// Integer.parseInt throws NumberFormatException for empty or non-numeric port text.
		return Integer.parseInt(jTxt_MoPort.getText());
	}

	public String getMoUser() {
		return jTxt_MoUser.getText();
	}

	public String getMoPwd() {
		return jTxt_MoPwd.getText();
	}
}
