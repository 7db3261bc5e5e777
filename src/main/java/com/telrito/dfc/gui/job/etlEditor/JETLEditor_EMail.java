/*
 * Edits the settings of a T_EMail job step in a Swing form and can send a test mail from them.
 * showData copies the cell's T_EMail into the fields and keeps the cell and the job editor.
 * getETLFromGui builds a T_EMail from a clone of that cell's object plus the current field values.
 * Every text field, the password field and the Validate checkbox report changes through
 * fireModified to the registered ModifyListener. The test button runs _doSendEmail under a wait
 * dialog, which needs showData to have run first because it reads etlCell and jobEditor.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_EMail;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.ModifyListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * 邮件发送Editor
 */
public class JETLEditor_EMail extends JBasicETLEditor implements ActionListener {

	/**
	 * Cell whose DPI is shown and cloned. It is set only by showData, so getETLFromGui and the
	 * test send throw a NullPointerException before that call.
	 */
	ETLCell etlCell = null;
	/**
	 * Parent editor, used here only to fetch the runtime context for the test send.
	 */
	JobEditor jobEditor = null;

	JTextField jTxt_Host = new JTextField();
	JTextField jTxt_Port = new JTextField();
	JTextField jTxt_User = new JTextField();
	JPasswordField jTxt_Pwd = new JPasswordField();
	JTextField jTxt_To = new JTextField();
	JTextField jTxt_From = new JTextField();
	JTextField jTxt_Subject = new JTextField();
	JTextArea jTxt_Content = new JTextArea();
	JCheckBox jChk_Validate = new JCheckBox();
	JButton jBtn_Test = new JButton(dfcutil.getString("Send Test Email"), GuiResource.getIcon("RT/email_16.png"));

	public JETLEditor_EMail() {
		Box mainBox = Box.createVerticalBox();
		/** 需要保证所有Label居中靠右，那么他们必须是一致的宽度==》即，iLabelSize一致*/
		int iLabelSize = 86;
		int iRightInset = 20;// 为垂直滚动条留空间
		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.createHBar(22,
				new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Server") + " : ", iLabelSize), jTxt_Host, MBox.HStrut(iRightInset), }));
		mainBox.add(MBox.VStrut(1));
		mainBox.add(MBox.createHBar(22,
				new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Port") + " : ", iLabelSize), jTxt_Port, MBox.HStrut(iRightInset), }));
		mainBox.add(MBox.VStrut(1));
		mainBox.add(MBox.createHBar(22,
				new Component[] { new GuiUtil.RightLabel(dfcutil.getString("User Name") + " : ", iLabelSize), jTxt_User, MBox.HStrut(iRightInset), }));
		mainBox.add(MBox.VStrut(1));
		mainBox.add(MBox.createHBar(22,
				new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Password") + " : ", iLabelSize), jTxt_Pwd, MBox.HStrut(iRightInset), }));
		mainBox.add(MBox.VStrut(1));
		mainBox.add(MBox.createHBar(22,
				new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Validate User") + " : ", iLabelSize), jChk_Validate, MBox.HGlue(), }));
		mainBox.add(MBox.VStrut(7));
		mainBox.add(MBox.VSeperator());
		mainBox.add(MBox.VStrut(7));

		mainBox.add(MBox.createHBar(22,
				new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Mail To") + " : ", iLabelSize), jTxt_To, MBox.HStrut(iRightInset), }));
		mainBox.add(MBox.VStrut(1));
		mainBox.add(MBox.createHBar(22,
				new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Mail From") + " : ", iLabelSize), jTxt_From, MBox.HStrut(iRightInset), }));
		mainBox.add(MBox.VStrut(1));
		mainBox.add(MBox.createHBar(22,
				new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Mail Subject") + " : ", iLabelSize), jTxt_Subject, MBox.HStrut(iRightInset), }));
		mainBox.add(MBox.VStrut(2));
		// Unlike the 22-pixel rows, the content bar is given 700, so the multi-line text area
		// takes most of the height.
		mainBox.add(MBox.createHBar(700,
				new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Mail Content") + " : ", iLabelSize), jTxt_Content, MBox.HStrut(iRightInset), }));
		mainBox.add(MBox.VStrut(5));

		mainBox.add(MBox.createHBar(22,
				new Component[] { MBox.HGlue(), jBtn_Test, MBox.HStrut(iRightInset), }));
		jBtn_Test.addActionListener(this);
		mainBox.add(MBox.VStrut(5));

		// A 1x1 grid makes mainBox fill the whole panel.
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		this.setPreferredSize(new Dimension(500, 200));

		// The checkbox produces no document events, so it reports changes through an action
		// listener instead.
		jChk_Validate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireModified();
			}
		});
		jTxt_Content.setTabSize(4);

		// The password and content fields are included, so a change in any field marks the step
		// modified.
		jTxt_Host.getDocument().addDocumentListener(_docLnsr);
		jTxt_Port.getDocument().addDocumentListener(_docLnsr);
		jTxt_User.getDocument().addDocumentListener(_docLnsr);
		jTxt_Pwd.getDocument().addDocumentListener(_docLnsr);
		jTxt_From.getDocument().addDocumentListener(_docLnsr);
		jTxt_To.getDocument().addDocumentListener(_docLnsr);
		jTxt_Subject.getDocument().addDocumentListener(_docLnsr);
		jTxt_Content.getDocument().addDocumentListener(_docLnsr);
	}

	GuiUtil.MyDocumentListener _docLnsr = new GuiUtil.MyDocumentListener() {
		public void fireDocumentChanged(DocumentEvent e) {
			JETLEditor_EMail.this.fireModified();
		}
	};

	/**
	 * Does nothing until setModifyListener has supplied a listener, so changes made before that
	 * are not reported.
	 */
	public void fireModified() {
		if (getModifyListener() == null) {
			return;
		}

		getModifyListener().OnListenerModified();
	}

	/**
	 * Only resets the layout, because the components were already added in the constructor.
	 */
	public JComponent getETLComponent() {
		this.setLayout(new GridLayout(1, 1));
		return this;
	}

	@Override
	public TEtl getETLFromGui() throws Exception {
		// Starts from the cell's object so that properties without a field here keep their values.
		// The edited values go onto the clone, not onto the object held by the cell.
		T_EMail etl = (T_EMail) etlCell.getDpi().clone();

		etl.setMailServerHost(jTxt_Host.getText());
		etl.setMailServerPort(jTxt_Port.getText());
		etl.setUserName(jTxt_User.getText());
		// getPassword returns a char array, which is turned into a String for the setter.
		etl.setPassword(new String(jTxt_Pwd.getPassword()));
		etl.setValidate(jChk_Validate.isSelected());
		etl.setMailTo(jTxt_To.getText());
		etl.setMailFrom(jTxt_From.getText());
		etl.setSubject(jTxt_Subject.getText());
		etl.setContent(jTxt_Content.getText());
		return etl;
	}

	/**
	 * Expects the cell's DPI to be a T_EMail; any other type throws ClassCastException at the cast
	 * below.
	 */
	public void showData(JobEditor jobEditor, ETLCell cell) {
		etlCell = cell;
		this.jobEditor = jobEditor;

		etlCell = cell;
		T_EMail etl = (T_EMail) etlCell.getDpi();

		jTxt_Host.setText(etl.getMailServerHost());
		jTxt_Port.setText(etl.getMailServerPort());
		jTxt_User.setText(etl.getUserName());
		jTxt_Pwd.setText(etl.getPassword());
		jChk_Validate.setSelected(etl.isValidate());
		jTxt_To.setText(etl.getMailTo());
		jTxt_From.setText(etl.getMailFrom());
		jTxt_Subject.setText(etl.getSubject());
		jTxt_Content.setText(etl.getContent());
	}

	ModifyListener _lsnr = null;

	public ModifyListener getModifyListener() {
		return _lsnr;
	}

	public void setModifyListener(ModifyListener lsnr) {
		_lsnr = lsnr;
	}

	/**
	 * Only the recipient and sender fields are toggled; server, login, subject and content stay
	 * editable.
	 */
	@Override
	public void setModifyEnable(boolean blEditable) {
		jTxt_From.setEnabled(blEditable);
		jTxt_To.setEnabled(blEditable);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The test button is the only source registered with this listener. Any exception from
			// the send is shown through DetailErrorMsg instead of leaving the event thread.
			if (e.getSource() == jBtn_Test) {
				OnBtnTest();
			}
		}
		catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void OnBtnTest() throws Exception {
		// The method to run is named by a string, so renaming _doSendEmail requires changing this
		// literal too. The success message is shown only if the wait dialog call returns without
		// throwing.
		JWaitDialog.showWaitDialog(dfcutil.getString("Send Test Email"), this, this, "_doSendEmail", new Object[0]);
		JOptionPane.showMessageDialog(this,dfcutil.getString("Succeed to send test EMail"));
	}

	public void _doSendEmail() throws Exception {
		// Sends with the unsaved values currently in the form, not with the object stored in the
		// cell.
		T_EMail etl = (T_EMail) getETLFromGui();
		TRuntimeContext rc = jobEditor.getExtendRC(true);
		etl.excute(rc);
	}
}
