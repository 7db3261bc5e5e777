/*
 * Edits a system hook's code and simulator code in two code tabs, with its description in a third,
 * read-only tab. Edits in either code panel go through OnModified, which enables Save and appends
 * "*" to the dock title. Save runs _doSave through a wait dialog: it clones the loaded hook,
 * copies in both code texts, sends the clone to updateSysHook and then re-shows the returned hook,
 * which clears the modified state. Save and Reload first ask the user to stop any running debug
 * session, and both depend on showData having stored the hook in _orgHook.
 */
package com.telrito.dfc.gui.systemHook;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.etlEditor.JCodePanel_Basic;
import com.telrito.model.exception.McValidationException;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.System.SystemHookMo;

public class SysHookEditorView extends DFCBaseDockView implements ActionListener
{
	JButton jBtn_Save;
	JButton jBtn_Reload;
	boolean _modified = false;
	JTextField jTxt_Name;
	JTextArea jTxt_Desc;
	JTabbedPane jTab_Main;

	JCodePanel_Basic jCodePanel;
	JCodePanel_Basic jCode_Simulator;

	public SysHookEditorView()
	{
		getDockKey().setName(dfcutil.getString("PIM Editor"));
		getDockKey().setAutoHideEnabled(false);
		jbInit();
	}

	public void jbInit()
	{
		// Clears earlier children so that a repeat call rebuilds the view instead of adding a
		// second copy beside the first.
		removeAll();
		jBtn_Save = new JButton(dfcutil.getString("Save"), GuiResource.getIcon("save_16.png"));
		jBtn_Reload = new JButton(dfcutil.getString("Reload"), GuiResource.getIcon("refresh.png"));
		jTxt_Name = new JTextField();
		jTxt_Desc = new JTextArea();
		jTxt_Desc.setTabSize(4);
		jTxt_Desc.setFont(new Font("Default", Font.PLAIN, 15));
		jTxt_Desc.setForeground(new Color(20, 50, 130));
		// The description is display-only, and getDataFromGui never reads it back.
		jTxt_Desc.setEditable(false);

		jTab_Main = new JTabbedPane();
		// Each code panel reports edits through OnCodeModified, which marks the whole view
		// modified; both panels also preselect the same agent entry after loading their agent
		// list.
		jCodePanel = new JCodePanel_Basic() {
			public void OnCodeModified()
			{
				SysHookEditorView.this.OnModified(true);
			}

			public void initAgentCmbox()
			{
				super.initAgentCmbox();
				selectAgent("LAUNCH_IN_LOCAL_PROCESS");
			}
		};
		jCode_Simulator = new JCodePanel_Basic() {
			public void OnCodeModified()
			{
				SysHookEditorView.this.OnModified(true);
			}

			public void initAgentCmbox()
			{
				super.initAgentCmbox();
				selectAgent("LAUNCH_IN_LOCAL_PROCESS");
			}

			public JToolBar initToolbar()
			{
				JToolBar bar = super.initToolbar();
				JLabel lab = new JLabel(dfcutil.getString("Simulator is used to make an environment to call hook"));
				lab.setForeground(new Color(255, 160, 60));
				bar.add(lab);
				return bar;
			}
		};

		// Save starts disabled and becomes enabled only through OnModified(true).
		jBtn_Save.setEnabled(false);
		jTab_Main.addTab(dfcutil.getString("Code"), jCodePanel);
		jTab_Main.addTab(dfcutil.getString("Simulator"), jCode_Simulator);
		jTab_Main.addTab(dfcutil.getString("Description"), new JScrollPane(jTxt_Desc));
		Box mainBox = MBox.createVerticalBox();
		JToolBar toolBar = MBox.createToolBar(22, jBtn_Save, MBox.newSeparator(), jBtn_Reload, MBox.HGlue());
		mainBox.add(MBox.VStrut(2));
		mainBox.add(toolBar);
		mainBox.add(MBox.VStrut(2));
		mainBox.add(jTab_Main);

		setLayout(new GridLayout(1, 1));
		add(mainBox);

		jBtn_Save.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				OnBtnSave();
			}
		});
		jBtn_Reload.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				OnBtnReload(false);
			}
		});
	}

	/**
	 * Left empty because the buttons use their own anonymous listeners.
	 */
	public void actionPerformed(ActionEvent e)
	{
	}

	public boolean isModified()
	{
		return _modified;
	}

	SystemHookMo _orgHook = null;

	/**
	 * A null hook closes the tab registered under the current dock key. Otherwise the key becomes
	 * the hook's RDN and the title is reset from the label, which drops any "*". OnModified(false)
	 * then disables Save.
	 */
	public void showData(SystemHookMo hook) throws Exception
	{
		if (hook == null) {
			SvGuiUtil.closeMainTabView(getDockKey().getKey());
			return;
		}
		_orgHook = hook;
		getDockKey().setIcon(GuiResource.getIcon("dfc/hook_point.png"));
		getDockKey().setKey(hook.getRDN());
		getDockKey().setName(hook.getLabel());
		getDockKey().setTooltip(hook.getLabel() + "(" + hook.getName() + ")");

		jTxt_Desc.setText(hook.getDesc());
		jCodePanel.setCode(hook.getName(), hook.getCode());
		jCode_Simulator.setCode(hook.getName() + "(Simulator)", hook.getSimulator());
		// When the view is read-only, Save is hidden rather than disabled.
		jBtn_Save.setVisible(!isReadOnly());
		jBtn_Reload.setVisible(true);
		OnModified(false);
	}

	public boolean isReadOnly()
	{
		// Debug mode always allows writing; otherwise the development-writable flag decides.
		if (ToolUtilities.isDebug()) {
			return false;
		} else {
			return !dfcutil.isDevelopWritable();
		}
	}

	/**
	 * Works on a clone so that _orgHook stays the base for reloads. Only code and simulator text
	 * come from the GUI, and _orgHook must already be set by showData.
	 */
	SystemHookMo getDataFromGui() throws McValidationException
	{
		SystemHookMo newMo = (SystemHookMo) _orgHook.clone();
		newMo.setCode(jCodePanel.getCode());
		newMo.setSimulator(jCode_Simulator.getCode());
		return newMo;
	}

	public void initGuiEventLsnr()
	{
		dfcutil.removeAllListenerOfComponent(this);
		dfcutil.addListener(AllGuiEvents.GLOBAL_KEY_EVENT_CTRL_S, this, "OnGlobalKeyCtrlS");
	}

	/**
	 * Returns early when the flag is unchanged, so the "*" is added or removed only once. In
	 * read-only mode a true flag is recorded, but Save and the title stay as they are. Example:
	 * "MyHook" becomes "MyHook*", and returning to false strips the last character.
	 */
	public void OnModified(boolean isModified)
	{
		if (_modified == isModified) {
			return;
		}
		_modified = isModified;
		if (isModified && isReadOnly()) {
			return;
		}
		jBtn_Save.setEnabled(isModified);
		boolean isNameModify = getDockKey().getName().endsWith("*");
		if (isModified != isNameModify) {
			String sOldName = getDockKey().getName();
			if (isModified) {
				getDockKey().setName(sOldName + "*");
			} else {
				getDockKey().setName(sOldName.substring(0, sOldName.length() - 1));
			}
		}
	}

	public void OnBtnSave()
	{
		try {
			if (checkIsDebuging()) {
				return;
			}
			// _doSave is passed by method name for the wait dialog to invoke on this view.
			JWaitDialog.showWaitDialog(dfcutil.getString("Save"), this, this, "_doSave", null);
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(dfcutil.getString("Failed to save variable") + " : " + ToolUtilities.getExceptionMessage(exp, true));
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Guards against a second save starting while one is running; _doSave resets it in finally
	 * even when the update throws.
	 */
	protected boolean _isSaveing = false;

	protected boolean isSaveing()
	{
		return _isSaveing;
	}

	public void _doSave() throws Exception
	{
		if (isSaveing()) {
			return;
		}
		_isSaveing = true;
		try {
			SystemHookMo hook = getDataFromGui();
			hook = dfcutil.getDfcIntf().updateSysHook(hook);
			// The server's returned hook is shown through a deferred showData, which refreshes the
			// editors and clears the modified mark.
			GuiUtil.invokeLater(this, "showData", hook);
		} finally {
			_isSaveing = false;
		}
	}

	public boolean OnGlobalKeyCtrlS(GuiEvent event)
	{
		// The Ctrl+S event is broadcast, so only the view passed as its first parameter reacts; it
		// returns false in every case.
		if (event.getParam(0) != this) {
			return false;
		}
		if (!isReadOnly() && isModified()) {
			OnBtnSave();
		}
		return false;
	}

	/**
	 * noPrompt skips the unsaved-changes question, and any answer but YES (0) cancels. The hook is
	 * fetched again by RDN; a null result closes the tab through showData.
	 */
	public void OnBtnReload(boolean noPrompt)
	{
		if (checkIsDebuging()) {
			return;
		}
		if (!isReadOnly() && isModified() && !noPrompt) {
			if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warning_Reload_Without_Save"), dfcutil.getString("Warning"),
					JOptionPane.YES_NO_OPTION)) {
				return;
			}
		}
		try {
			showData((SystemHookMo) dfcutil.getDfcIntf().getMo(_orgHook.getRDN()));
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public boolean isDebuging()
	{
		try {
			// Only the main code panel is checked. A remote failure counts as not debugging.
			return !jCodePanel.isStop();
		} catch (RemoteException exp) {
			exp.printStackTrace();
			return false;
		}
	}

	public boolean checkIsDebuging()
	{
		// Each YES stops debugging through OnHideThis and checks again. NO returns whether
		// debugging is still active, so a true result makes the caller abort.
		while (isDebuging()) {
			String sMsg = dfcutil.getString("Warning_Close_Debuging_Env_Variable");
			if (0 != JOptionPane.showConfirmDialog(this, sMsg, dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
				return isDebuging();
			} else {
				jCodePanel.OnHideThis();// force to stop the debugging
			}
		}
		return false;
	}
}
