/*
 * Edits one environment variable in a dockable view. showData looks up the owning environment by
 * the variable's parent DN, sets the dock key, name, icon and tooltip, and decides read-only
 * before handing both objects to the modify panel. Edits come back through OnModified, which
 * toggles Save and a trailing "*" on the dock name. Save runs _doSave under a JWaitDialog, and the
 * result is shown again with server data. Reload and server events re-fetch the variable or close
 * the tab, and a running debug session blocks save, reload and close.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.env.JEnvVarModifyPanel;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

/**
 * SubjectView环境变量编辑器，用于编辑Sv领域的环境变量
 */
public class SvEnvVarEditView extends DFCBaseDockView {

	private static final long serialVersionUID = 3962840219471213341L;
	/**
	 * Set by showData and replaced by each successful save; the event handlers return early while
	 * these are null.
	 */
	protected EnvVariable _orgVar = null; // 被打开的对象
	protected EnvMO _orgEnv = null;
	protected SVSubject _subject = null;
	protected JEnvVarModifyPanel jEditorPanel = null;
	protected JButton jBtn_Save;
	protected JButton jBtn_Reload;

	/**
	 * Dirty flag; change it only through OnModified so the Save button and the dock-name marker
	 * stay in step.
	 */
	protected boolean _modified = false;

	/**
	 * Leaves _subject null, which _doSave passes to createSvEnvVar when an SV variable is saved
	 * under a non-SV environment.
	 */
	public SvEnvVarEditView() {
		jbInit();
	}

	public SvEnvVarEditView(SVSubject subject) {
		this._subject = subject;
		jbInit();
	}

	/**
	 * Edits in the panel mark this view as modified, and each showVariable call (including one
	 * from a reload) resets the dock icon for the variable's type.
	 */
	public JEnvVarModifyPanel createVarModifyPanel() {
		return new JEnvVarModifyPanel(false) {
			private static final long serialVersionUID = -4263644447246618563L;

			@Override
			public void OnModified() {
				SvEnvVarEditView.this.OnModified(true);
			}

			@Override
			public void showVariable(EnvMO env, EnvVariable var, boolean isUpdateData) {
				super.showVariable(env, var, isUpdateData);
				// 覆盖dock Icon
				SvEnvVarEditView.this.getDockKey().setIcon(GuiResource.getIcon(SvGuiUtil.getEnvTypeIcon(var)));
			}
		};
	}

	public JToolBar createToolbar() {
		return MBox.createToolBar(22, new Component[] { jBtn_Save, MBox.newSeparator(), jBtn_Reload, MBox.HGlue() });
	}

	public Box jbInit() {
		// removeAll first so calling jbInit again does not stack a second box; the buttons must
		// exist before createToolbar reads them.
		removeAll();
		jBtn_Save = new JButton(dfcutil.getString("Save"), GuiResource.getIcon("save_16.png"));
		jBtn_Reload = new JButton(dfcutil.getString("Reload"), GuiResource.getIcon("refresh.png"));
		jEditorPanel = createVarModifyPanel();

		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.VStrut(2));
		mainBox.add(createToolbar());
		mainBox.add(MBox.VStrut(2));
		mainBox.add(jEditorPanel);

		setLayout(new GridLayout(1, 1));
		add(mainBox);
		jBtn_Save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnSave();
			}
		});
		jBtn_Reload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnReload(false);
			}
		});
		return mainBox;
	}

	/**
	 * 显示变量，不从服务器获取数据
	 * 
	 * @param var
	 * @throws Exception
	 */
	public void showData(EnvVariable var) throws Exception {
		showData(var, false);
	}

	/**
	 * 显示变量
	 * 
	 * @param var
	 * @param isUpdateData
	 *            是否从服务器获取数据
	 * @throws Exception
	 */
	public void showData(EnvVariable var, boolean isUpdateData) throws Exception {
		// A null variable closes the tab, which is found by the current dock key.
		if (var == null) {
			SvGuiUtil.closeMainTabView(getDockKey().getKey());
			return;
		}
		this._orgVar = var;
		// If the server returns no environment, the tab closes, but _orgVar already holds the new
		// variable.
		this._orgEnv = (EnvMO) dfcutil.getDfcIntf().getMo(var.getPDN());
		if (this._orgEnv == null) {
			SvGuiUtil.closeMainTabView(getDockKey().getKey());
			return;
		}
		String icon = SvGuiUtil.getEnvTypeIcon(_orgVar);
		getDockKey().setIcon(GuiResource.getIcon(icon));
		// The dock key becomes the variable's RDN, and later closeMainTabView calls rely on that
		// key.
		getDockKey().setKey(this._orgVar.getRDN());
		getDockKey().setName(this._orgVar.getName());
		// For environment "A" and variable "B" the tooltip is "A / B", and debug mode appends the
		// RDN in parentheses.
		getDockKey().setTooltip(_orgEnv.getName() + " / " + _orgVar.getName()
				+ (ToolUtilities.isDebug() ? "(" + _orgVar.getRDN() + ")" : ""));

		ManagedData _realOpenMo = this._orgVar;

		// Clears the dirty flag and disables Save; the dock name was just reset, so no "*" is left
		// on it.
		OnModified(false);

		jBtn_Save.setVisible(!isReadOnly());
		// Editing is only disabled here, never re-enabled, so a view that was once read-only stays
		// locked in this panel.
		if (isReadOnly())
			jEditorPanel.disableEdit();

		// Reload is offered only when the variable's ID is positive.
		jBtn_Reload.setVisible(_realOpenMo.getID() > 0);

		jEditorPanel.showVariable(_orgEnv, this._orgVar, isUpdateData);

	}

	/**
	 * Re-entry guard for _doSave; a second call made while a save is running returns at once.
	 */
	protected boolean _isSaveing = false;

	/**
	 * Read by isCloseAccepted right after OnBtnSave; volatile makes a write from the thread
	 * running _doSave visible.
	 */
	private volatile boolean _lastSaveOk = false;

	protected boolean isSaveing() {
		return this._isSaveing;
	}

	public void OnBtnSave() {
		// Reset first so that a blocked debug check or an exception leaves it false, and a pending
		// close then keeps the view open.
		_lastSaveOk = false;
		try {
			if (checkIsDebuging())
				return;
			// The save method is passed by name as a string, so renaming _doSave breaks this call
			// without a compile error.
			JWaitDialog.showWaitDialog(dfcutil.getString("Save"), this, this, "_doSave", null);
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(
					dfcutil.getString("Failed to save variable") + " : " + ToolUtilities.getExceptionMessage(exp, true));
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * 调用时需要记得添加JWaitDialog
	 * 
	 * @throws Exception
	 */
	public void _doSave() throws Exception {
		if (isSaveing())
			return;
		_isSaveing = true;
		try {
			// An SV variable under a non-SV environment is created under the subject; under an SV
			// environment or with no environment it is saved directly; any other variable is saved
			// by environment name.
			EnvVariable var = jEditorPanel.getDataFromGui();
			if (var instanceof SVEnvVariable) {
				// 所属环境不是SV环境时，在主题下新建SV变量；否则直接保存SV变量
				if (this._orgEnv != null && !(this._orgEnv instanceof SVEnvMo)) {
					this._orgVar = dfcutil.getDfcIntf().createSvEnvVar((SVEnvVariable) var, this._orgEnv,
							this._subject, CNClientUtil.getUser());
				} else
					this._orgVar = dfcutil.getDfcIntf().saveSvEnvVar((SVEnvVariable) var);
			} else {
				this._orgVar = dfcutil.getDfcIntf().saveEnvVar(_orgEnv.getName(), var);
			}
			// Set only after the server call returns; showData is queued with isUpdateData true,
			// so the panel re-reads the saved object.
			_lastSaveOk = true;
			GuiUtil.invokeLater(this, "showData", new Object[] { this._orgVar, true });
		} finally {
			// Cleared even when the server call throws; the exception still propagates to the
			// caller.
			_isSaveing = false;
		}
	}

	/**
	 * 刷新，退出调试模式
	 * 
	 * @param noPrompt
	 *            是否无需弹出警告确认
	 */
	public void OnBtnReload(boolean noPrompt) {
		// Nothing to reload while the panel is creating a new variable, or while a debug session
		// the user did not stop is still running.
		if (jEditorPanel.isCreate())
			return;
		if (checkIsDebuging())
			return;
		if (!isReadOnly() && isModified() && !noPrompt) {
			// Any answer other than Yes (0), including closing the dialog, keeps the unsaved
			// edits.
			if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warning_Reload_Without_Save"),
					dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
				return;
		}
		try {
			// Re-fetches by RDN; if the server returns null, showData closes the tab.
			showData((EnvVariable) dfcutil.getDfcIntf().getMo(this._orgVar.getRDN()), true);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * @return true if mo is readonly
	 */
	public boolean isReadOnly() {
		// 调试模式下环境变量始终可写
		if (ToolUtilities.isDebug())
			return false;
		// 不可修改（新建或修改）的一律readonly
		if (!smGuiUtil.hasPrivilege("ENV_VAR_CREATE_UPDATE", this._orgVar, this._orgEnv))
			return true;
		// 如果是开发系统（非版本架构），需要添加check out的判定！
		if (dfcutil.isDevelopSystem()) {
			// 如果是SV环境变量的话，可能是check out的、也就是可写的
			if (this._orgVar != null && this._orgVar instanceof SVEnvVariable)
				return false;
			// On a development system a non-SV variable is read-only even when the privilege check
			// passed.
			return true;
		}
		return !smGuiUtil.isNormalWritable(); // 版本系统下才允许继续判定 写状态
	}

	/**
	 * @return true if the variable has unsaved changes
	 */
	public boolean isModified() {
		return this._modified;
	}

	public void OnModified(boolean isModified) {
		// A repeated value is ignored; for a read-only view the flag is stored, but the button and
		// name stay as they are.
		if (this._modified == isModified)
			return;
		this._modified = isModified;
		if (isModified && isReadOnly())
			return;
		jBtn_Save.setEnabled(isModified);
		// 字符串的长度将根据dock名字是否含有*定
		boolean isNameModify = getDockKey().getName().endsWith("*");
		// Example: "X" becomes "X*" when modified, and "X*" goes back to "X" by dropping the last
		// character.
		if (isModified != isNameModify) {
			String sOldName = getDockKey().getName();
			if (isModified)
				getDockKey().setName(sOldName + "*");
			else
				getDockKey().setName(sOldName.substring(0, sOldName.length() - 1));
		}
	}

	@Override
	public boolean isCloseAccepted() {
		if (checkIsDebuging())
			return false;
		if (isReadOnly() || !isModified())
			return true;
		// Cancel and a dismissed dialog both keep the view open; Yes closes only if the save
		// succeeds, and a failed save is reported by OnBtnSave.
		int iOption = JOptionPane.showConfirmDialog(this,
				dfcutil.getStringWithParam("Warning_Close_Before_Savae", getDockKey().getName()));
		switch (iOption) {
		case JOptionPane.YES_OPTION:
			OnBtnSave();
			return _lastSaveOk;
		case JOptionPane.NO_OPTION:
			return true;
		case JOptionPane.CANCEL_OPTION:
		default:
			return false;
		}
	}

	@Override
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this); // !必须删除，否则此窗口会有残留的注册在dfcutil而不在EvtNotifyReceiver中的监听器！
		// Both kinds of variable deletion close the tab through OnEvent_DeleteEnvVar, while SV
		// additions and modifications reload through OnEvent_VarCUD.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENV_MO_DELETED, this,
				"OnEvent_DeleteEnvMo");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_ENV_VAR_DELETED, this,
				"OnEvent_DeleteEnvVar");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENV_VAR_DELETED, this,
				"OnEvent_DeleteEnvVar");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_ENV_VAR_MODIFIED, this,
				"OnEvent_VarCUD");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_ENV_VAR_ADDED, this, "OnEvent_VarCUD");
		dfcutil.addListener(AllGuiEvents.GLOBAL_KEY_EVENT_CTRL_S, this, "OnGlobalKeyCtrlS");
		dfcutil.addListener(AllGuiEvents.ASK_IS_SUBJECT_CAN_BE_CHECKIN, this, "OnAskCheckinSubject");
	}

	public void OnEvent_VarUnlocked(GuiEvent evt) {
		// Closes the tab when the unlocked SV variable has the same RDN as the one shown.
		SVEnvVariable var = (SVEnvVariable) evt.getParam(0);
		if (var != null && var.getRDN().equals(_orgVar.getRDN())) {
			SvGuiUtil.closeMainTabView(getDockKey().getKey());
		}
	}

	/**
	 * 变量被修改，重新刷新（如果是删除就关闭）
	 * 
	 * @param evt
	 */
	public void OnEvent_VarCUD(GuiEvent evt) {
		String varRDN = evt.getString(0);
		if (_orgVar == null)
			return;
		if (ToolUtilities.isStringEqual(_orgVar.getRDN(), varRDN)) {
			// Reloads without a prompt, so any unsaved edits in this view are discarded.
			OnBtnReload(true); // 一种删除或更新，都是Reload
		}
	}

	public void OnEvent_DeleteEnvVar(GuiEvent evt) {
		String varRDN = evt.getString(0);
		if (_orgVar == null)
			return;
		if (ToolUtilities.isStringEqual(varRDN, this._orgVar.getRDN())) {
			SvGuiUtil.closeMainTabView(getDockKey().getKey());
		}
	}

	public void OnEvent_DeleteEnvMo(GuiEvent evt) {
		String envRdn = evt.getString(0);
		if (_orgEnv == null)
			return;
		if (ToolUtilities.isStringEqual(envRdn, _orgEnv.getRDN())) {
			SvGuiUtil.closeMainTabView(getDockKey().getKey());
		}
	}

	@Override
	public void OnHideOrClose(DockableState newState) {
		super.OnHideOrClose(newState);
		// Asks for the debug console bound to this panel's code source to be closed.
		if (jEditorPanel != null && jEditorPanel.jCodePanel != null)
			dfcutil.fireAsyncGuiEvent("CLOSE_DEBUG_CONSOLE", jEditorPanel.jCodePanel.getSourceKey());
	}

	// 下面是处理ctrl+s的方法，保存该环境变量
	public boolean OnGlobalKeyCtrlS(GuiEvent event) {
		// Parameter 0 names the target view, so other views ignore the key; it always returns
		// false, whether or not a save ran.
		if (event.getParam(0) != this)
			return false;
		if (!isReadOnly() && isModified()) {
			OnBtnSave();
		}
		return false;
	}

	public void OnAskCheckinSubject(GuiEvent evt) throws Exception {
		SVSubject subject = (SVSubject) evt.getParam(0);
		if (this._orgEnv != null) {
			// Matches when the RDN taken from the environment's parent DN equals the subject's
			// RDN; the exception vetoes check-in while edits are unsaved.
			if (ToolUtilities.isStringEqual(DNParser.getRDN(_orgEnv.getPDN()), subject.getRDN())) {
				if (isModified()) {
					throw new Exception(
							dfcutil.getString("Refused to checkin subject because something was not saved") + " : "
									+ this._orgVar.getName());
				}
			}
		}
	}

	/**
	 * 是否正在debug
	 * 
	 * @return
	 */
	public boolean isDebuging() {
		try {
			// A session is running when a code panel exists and is not stopped; a RemoteException
			// counts as not running.
			return jEditorPanel.jCodePanel != null && !jEditorPanel.jCodePanel.isStop();
		} catch (RemoteException exp) {
			exp.printStackTrace();
			return false;
		}
	}

	/**
	 * 监测是否debug， 调用时，如果返回true 代表无需再继续操作了
	 * 
	 * @return
	 */
	public boolean checkIsDebuging() {
		// Each Yes hides the code panel and checks again; on No it returns the current state, so
		// the caller aborts only if debugging really continues.
		while (isDebuging()) {
			String sMsg = dfcutil.getString("Warning_Close_Debuging_Env_Variable");
			if (0 != JOptionPane.showConfirmDialog(this, sMsg, dfcutil.getString("Warning"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
				return isDebuging();
			jEditorPanel.jCodePanel.OnHideThis();
		}
		return false;
	}

}
