/*
 * Edits an EnvServerInfo: address, port, user and password in text fields above an embedded
 * JEnvPropertyPanel holding its other properties. That panel hides the four keys the fields show.
 * getValue builds the info from the panel's property and then applies the field values. Edits in
 * any field or in the table end in fireChanged, which does nothing here and is overridden by users
 * of the panel.
 */
package com.telrito.dfc.gui.env;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.env.EnvProperty;
import com.telrito.dfc.mgr.env.EnvServerInfo;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Integer;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JEnvServerPanel extends JPanel {
	public JTextField jTxt_Address = new JTextField();
	public JTextField_Integer jTxt_Port = new JTextField_Integer();
	public JTextField jTxt_User = new JTextField();
	public JPasswordField jTxt_Pwd = new JPasswordField();
	/**
	 * The four hidden keys are owned by the text fields; since showData passes srvInfo itself,
	 * their stored entries still come back through the original property in getValue.
	 */
	JEnvPropertyPanel jPropPanel = new JEnvPropertyPanel() {
		public void fireChanged() {
			JEnvServerPanel.this.fireChanged();
		}

		public boolean isRowVisible(String key) {
			if (ToolUtilities.isStringEqual(key, "Address")
					|| ToolUtilities.isStringEqual(key,
							"Port")
					|| ToolUtilities.isStringEqual(key,
							"User")
					|| ToolUtilities.isStringEqual(key,
							"Password")) {
				return false;
			}
			return super.isRowVisible(key);
		}
	};

	public JEnvServerPanel() {
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.VStrut(15));
		mainBox.add(MBox
				.createHBar(
						22,
						new GuiUtil.LeftLabel(dfcutil
								.getString("Address") + " : ")
								, jTxt_Address, MBox.HStrut(15)));
		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.createHBar(22, new GuiUtil.LeftLabel(dfcutil.getString("Port") + " : "),
				jTxt_Port, MBox.HStrut(15)));
		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.createHBar(22, new GuiUtil.LeftLabel(dfcutil.getString("User") + " : ")
				, jTxt_User, MBox.HStrut(15)));
		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.createHBar(22, new GuiUtil.LeftLabel(dfcutil.getString("Password") + " : "),
				jTxt_Pwd, MBox.HStrut(15)));
		mainBox.add(MBox.VStrut(5));

		mainBox.add(jPropPanel);

		GuiUtil.setGridLayout(this, mainBox);

		// One listener shared by all four fields; setText calls in showData also change these
		// documents and so reach it.
		DocumentListener docLsnr = new GuiUtil.MyDocumentListener() {
			public void fireDocumentChanged(DocumentEvent e) {
				JEnvServerPanel.this.fireChanged();
			}
		};
		jTxt_Address.getDocument().addDocumentListener(docLsnr);
		jTxt_Port.getDocument().addDocumentListener(docLsnr);
		jTxt_User.getDocument().addDocumentListener(docLsnr);
		jTxt_Pwd.getDocument().addDocumentListener(docLsnr);
	}

	public void fireChanged() {

	}

	public void showData(EnvServerInfo srvInfo) {
		jTxt_Address.setText(srvInfo.getAddress());
		jTxt_Port.setText(srvInfo.getPort() + "");
		jTxt_User.setText(srvInfo.getUser());
		jTxt_Pwd.setText(srvInfo.getPwd());
		// srvInfo is passed as an EnvProperty and becomes the panel's original property.
		jPropPanel.showData(srvInfo);
	}

	public EnvServerInfo getValue() throws Exception {
		EnvProperty prop = jPropPanel.getValue();
		EnvServerInfo info = new EnvServerInfo(prop);
		info.setAddress(jTxt_Address.getText());
		// 0 is passed as the fallback for port text that getInteger cannot read.
		info.setPort(ToolUtilities.getInteger(jTxt_Port.getText(), 0));
		info.setUser(jTxt_User.getText());
		info.setPwd(jTxt_Pwd.getText());
		return info;
	}

}
