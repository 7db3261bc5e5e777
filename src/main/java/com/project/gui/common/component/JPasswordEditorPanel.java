package com.project.gui.common.component;

import com.project.gui.common.GuiUtil;
import com.telrito.client.util.MBox;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Changes a password: the old one (checked against the known one), the new one twice.
 * assertNewPasswordValid may refuse a new password.
 */
public class JPasswordEditorPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The new password and its confirmation differ. */
	public static class PasswordComfirmException extends Exception {
		private static final long serialVersionUID = 1L;

		public PasswordComfirmException(String msg) {
			super(msg);
		}
	}

	protected final String _oldPwd;
	protected JPasswordField jTxt_Old = new JPasswordField(15);
	protected JPasswordField jTxt_New = new JPasswordField(15);
	protected JPasswordField jTxt_Confirm = new JPasswordField(15);

	/** showOld: the old password must be entered. */
	public JPasswordEditorPanel(String oldPwd, boolean showOld) {
		_oldPwd = oldPwd;
		Box box = Box.createVerticalBox();
		int w = 130;
		if (showOld) {
			box.add(MBox.createHBar(24, new GuiUtil.RightLabel(GuiUtil.getString("Old Password") + " : ", w), jTxt_Old));
		} else {
			jTxt_Old.setText(oldPwd);
		}
		box.add(MBox.createHBar(24, new GuiUtil.RightLabel(GuiUtil.getString("New Password") + " : ", w), jTxt_New));
		box.add(MBox.createHBar(24, new GuiUtil.RightLabel(GuiUtil.getString("Confirm Password") + " : ", w), jTxt_Confirm));
		setLayout(new GridLayout(1, 1));
		add(box);
	}

	/** Throws when the new password is not acceptable. */
	public void assertNewPasswordValid(String sNewPwd) throws Exception {
	}

	public boolean isOldPasswordValid() {
		return String.valueOf(jTxt_Old.getPassword()).equals(_oldPwd == null ? "" : _oldPwd);
	}

	/** The new password once entered the same twice and acceptable. */
	public String getNewPassword() throws Exception {
		char[] a = jTxt_New.getPassword();
		char[] b = jTxt_Confirm.getPassword();
		if (!Arrays.equals(a, b)) {
			throw new PasswordComfirmException(GuiUtil.getString("Please input twice same password"));
		}
		String s = new String(a);
		assertNewPasswordValid(s);
		return s;
	}
}
