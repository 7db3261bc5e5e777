/*
 * Dockable editor tab for a single MDEnum, with a Save and Reload toolbar above an
 * EnumDefinePanel. showData loads an enum into the panel and retitles the dock key with the enum's
 * RDN and name. The panel reports edits through OnModified, which tracks a modified flag, enables
 * Save and adds or removes a trailing asterisk on the tab name. Saving asks the panel for the
 * stored enum and redisplays it, and reloading fetches the enum again by RDN. Close requests,
 * Ctrl+S events and server delete notices all go through the same modified and read-only checks.
 */
package com.telrito.dfc.gui.enumDef;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.model.inf.model.MDEnum;
import com.project.gui.common.GuiResource;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

public class EnumEditView extends DFCBaseDockView {

	protected MDEnum _orgEnum = null;
	public EnumDefinePanel jEnumPanel = null;
	protected JButton jBtn_Save, jBtn_Reload;

	public EnumEditView() {
		jbInit();
	}

	public EnumDefinePanel newEnumDefPanel() {
		// The anonymous subclass forwards the panel's modification callback to this view, so the
		// Save button and tab title follow edits made in the panel.
		return new EnumDefinePanel() {
			@Override
			public void OnModified(boolean isModified) {
				EnumEditView.this.OnModified(isModified);
			}
		};
	}

	public JToolBar createToolBar() {
		jBtn_Save = new JButton(dfcutil.getString("Save"), GuiResource.getIcon("save_16.png"));
		jBtn_Reload = new JButton(dfcutil.getString("Reload"), GuiResource.getIcon("refresh.png"));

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

		return MBox.createToolBar(22, new Component[] { jBtn_Save, MBox.newSeparator(), jBtn_Reload, MBox.HGlue() });
	}

	public Box jbInit() {
		// Clears any existing children, so a second call to jbInit rebuilds the layout instead of
		// stacking another toolbar and panel.
		this.removeAll();

		JToolBar toolBar = this.createToolBar();
		jEnumPanel = this.newEnumDefPanel();

		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.VStrut(2));
		mainBox.add(toolBar);
		mainBox.add(MBox.VStrut(2));
		mainBox.add(jEnumPanel);

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		return mainBox;
	}

	public void showData(MDEnum mdEnum) throws Exception {
		// A null enum means there is nothing to show, so the tab is closed by its current dock key
		// rather than left empty.
		if (mdEnum == null) {
			SvGuiUtil.closeMainTabView(this.getDockKey().getKey());
			return;
		}
		this._orgEnum = mdEnum;

		this.getDockKey().setIcon(GuiResource.getIcon(SvGuiUtil.getEnumIcon()));
		// The tab key becomes the enum's RDN, and the null case above closes the tab by this key.
		this.getDockKey().setKey(_orgEnum.getRDN());
		this.getDockKey().setName(_orgEnum.getName());
		this.getDockKey().setTooltip(
				_orgEnum.getName() + (ToolUtilities.isDebug() ? "(" + _orgEnum.getRDN() + ")" : ""));

		// Clears the modified flag for the freshly loaded enum. The name was just reset, so no
		// asterisk is stripped here.
		OnModified(false);

		jBtn_Save.setVisible(!isReadOnly());
		if (isReadOnly()) {
			jEnumPanel.disableEdit();
		}

		// Reload is offered only for positive IDs, and new enums from the manager panel carry a
		// negated random ID.
		jBtn_Reload.setVisible(_orgEnum.getID() > 0);

		jEnumPanel.showEnum(_orgEnum);
	}

	protected boolean _isSaveing = false;

	protected boolean isSaveing() {
		return _isSaveing;
	}

	public void OnBtnSave() {
		// Re-entry guard: a Ctrl+S or close prompt that arrives during a save is ignored. The flag
		// is cleared in finally, even when the save fails.
		if (isSaveing()) {
			return;
		}
		_isSaveing = true;
		try {
			MDEnum newEnum = jEnumPanel.saveEnum();
			// Redisplaying the saved enum resets the modified flag, which isCloseAccepted checks
			// right after calling this method.
			this.showData(newEnum);
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(
					dfcutil.getString("Failed to save variable") + " : " + ToolUtilities.getExceptionMessage(exp, true));
			DetailErrorMsg.showError(this, exp);
		} finally {
			_isSaveing = false;
		}
	}

	public void OnBtnReload(boolean noPrompt) {
		if (jEnumPanel.isCreate()) {
			// 新建
			return;
		}
		// The warning about unsaved edits appears only when the view is writable, and noPrompt
		// skips the confirmation entirely.
		if (!isReadOnly() && isModified()) {
			if (!noPrompt) {
				int iOption = JOptionPane.showConfirmDialog(this, dfcutil.getString("Warning_Reload_Without_Save"),
						dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION);
				if (JOptionPane.YES_OPTION != iOption) {
					return;
				}
			}
		}

		try {
			showData(dfcutil.getDfcIntf().getEnumByRDN(_orgEnum.getRDN()));
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public boolean isReadOnly() {
		// Debug mode always allows editing. Otherwise both the enum-specific privilege and the
		// global develop-writable switch must allow it.
		if (ToolUtilities.isDebug()) {
			return false;
		}
		if (!smGuiUtil.hasPrivilege("ENUM_CREATE_UPDATE", _orgEnum)) {
			return true;
		}
		return !dfcutil.isDevelopWritable();
	}

	public boolean isModified() {
		return _modified;
	}

	protected boolean _modified = false;

	public void OnModified(boolean isModified) {
		if (_modified == isModified)
			return;
		_modified = isModified;
		// In read-only mode the flag is recorded, but the Save button and the title are left
		// untouched.
		if (isModified && isReadOnly()) {
			return;
		}
		this.jBtn_Save.setEnabled(isModified);

		boolean isNameModify = this.getDockKey().getName().endsWith("*");
		if (isModified != isNameModify) {
			String sOldName = this.getDockKey().getName();
			if (isModified) {
				this.getDockKey().setName(sOldName + "*");
			} else {
				// Drops the single trailing asterisk added in the branch above.
				this.getDockKey().setName(sOldName.substring(0, sOldName.length() - 1));
			}
		}
	}

	@Override
	public boolean isCloseAccepted() {
		if (!isReadOnly() && isModified()) {
			int iOption = JOptionPane.showConfirmDialog(this,
					dfcutil.getStringWithParam("Warning_Close_Before_Savae", this.getDockKey().getName()));
			switch (iOption) {
			case JOptionPane.YES_OPTION:
				OnBtnSave();
				// Close is allowed only if the save cleared the modified flag. A failed save
				// leaves the flag set and keeps the tab open.
				return !isModified();
			case JOptionPane.NO_OPTION:
				return true;
			default:
				return false;
			}
		}

		return true;
	}

	@Override
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this);
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENUM_DELETE, this, "OnEvt_DeleteEnum");

		dfcutil.addListener(AllGuiEvents.GLOBAL_KEY_EVENT_CTRL_S, this, "OnGlobalKeyCtrlS");
	}

	public void OnEvt_DeleteEnum(GuiEvent evt) {
		MDEnum deletedEnum = (MDEnum) evt.getParam(0);
		if (ToolUtilities.isStringEqual(_orgEnum.getRDN(), deletedEnum.getRDN())) {
			SvGuiUtil.closeMainTabView(this);
		}
	}

	public boolean OnGlobalKeyCtrlS(GuiEvent event) {
		// The Ctrl+S event carries its target view as the first parameter, and events for other
		// views are ignored. Both paths return false.
		if (event.getParam(0) != this) {
			return false;
		}

		if (!isReadOnly() && isModified()) {
			this.OnBtnSave();
		}

		return false;
	}

}
