/*
 * Shows one environment's variables in a table, with an environment selector placed in front of
 * the table's toolbar. Choosing an environment fetches it again by name and loads its variables
 * into the table. Ctrl+C stores the selected variables in a static list shared by every instance.
 * Ctrl+V hands that list to the selector, which saves the variables into the environment now
 * selected. Subclasses can narrow the rows shown by overriding isVarVisible.
 */
package com.telrito.dfc.gui.env;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;

import modeldef.com.telrito.env.EnvVariable;

public class EnvMgrPanel extends DFCBaseDockView {
	/**
	 * Add and Delete buttons appear beside the selector only when dfcutil.isNormalWritable() is
	 * true.
	 */
	protected JEnvCombox jCmb_Env = new JEnvCombox(dfcutil.isNormalWritable());

	/**
	 * 在表格工具栏前加入环境选择框
	 */
	protected JEnvVarsTablePanel jTbl_vars = new JEnvVarsTablePanel() {
		public Box createToolBar() {
			Box bar = super.createToolBar();

			// Inserting at positions 0 and 1 puts the selector and a spacer before the toolbar's
			// own controls.
			bar.add(EnvMgrPanel.this.jCmb_Env, 0);
			bar.add(MBox.HStrut(7), 1);

			GuiUtil.setFixedSize(this.jTxt_Filter, 120, 25);
			return bar;
		};

		@Override
		public void OnDBClickTable() {
			EnvMgrPanel.this.OnDBClickTable();
		};

		@Override
		public boolean isVarVisible(EnvVariable var) {
			return EnvMgrPanel.this.isVarVisible(var);
		}
	};

	/**
	 * Hook called by the table for each variable; the default shows all of them.
	 */
	public boolean isVarVisible(EnvVariable var) {
		return true;
	}

	/**
	 * Setup errors are only printed, so a panel is still returned even if loading failed.
	 */
	public EnvMgrPanel() {
		try {
			this.jbInit();
		} catch (RemoteException exp) {
			exp.printStackTrace();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public void jbInit() throws RemoteException, Exception {
		Box mainBox = Box.createVerticalBox();
		mainBox.add(this.jTbl_vars);

		this.jCmb_Env.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		this.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		// The listener is added before the OnSelEnvChanged call at the end, so the table is loaded
		// at once and again after every selection change.
		this.jCmb_Env.jCmb_Env.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				EnvMgrPanel.this.OnSelEnvChanged();
			}
		});

		KeyAdapter copyPasteLsnr = new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (!e.isControlDown()) {
					return;
				}
				char cKey = e.getKeyChar();
				// getKeyCode is compared with character literals because the virtual key codes for
				// letters equal their upper-case ASCII codes.
				if (e.getKeyCode() == 'V') {
					EnvMgrPanel.this.OnPaste();
					e.consume();
				} else if (e.getKeyCode() == 'C') {
					EnvMgrPanel.this.OnCopy();
					e.consume();
				}
			}
		};
		// The same listener sits on the table and on the selector, so the shortcuts work whichever
		// of them has focus.
		this.jTbl_vars.jTbl_Vars.addKeyListener(copyPasteLsnr);
		this.jCmb_Env.jCmb_Env.addKeyListener(copyPasteLsnr);
		this.OnSelEnvChanged();
	}

	public static void showEditDialog(Component parent) {
		EnvMgrPanel.showEditDialog(parent, false);
	}

	public static void showEditDialog(Component parent, boolean isModelDialog) {
		EnvMgrPanel panel = new EnvMgrPanel();

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent,dfcutil.getInstance(), false);
		// OK and Cancel are hidden, so the dialog is closed only through its window controls;
		// modality depends on the flag.
		dlg.getOkButton().setVisible(false);
		dlg.getCanelButton().setVisible(false);
		dlg.setTitle(dfcutil.getString("ACT_CMD_SETTING_ENV_CONF"));
		dlg.setPreferredSize(new Dimension(1024, 360));
		dlg.pack();
		dlg.setModal(isModelDialog);
		GuiUtil.centerWindow(dlg);
		dlg.show();
	}

	/**
	 * With nothing selected, getSelectEnv returns null, the getName call throws, and the catch
	 * sets env to null, which clears the table.
	 */
	public void OnSelEnvChanged() {
		Env env = this.jCmb_Env.getSelectEnv();

		try {
			env = dfcutil.getDfcIntf().getEnv(env.getName());
		} catch (Exception exp) {
			env = null;
		}
		this.jTbl_vars.showData(env == null ? null : env.getEnvMo());
	}

	/**
	 * Static, so variables copied in one panel can be pasted into another; it is read and written
	 * only through the synchronized accessors below.
	 */
	static List<EnvVariable> _copyMos = null;

	protected static synchronized void setCopyedMos(List<EnvVariable> mos) {
		_copyMos = mos;
	}

	public void OnPaste() {
		try {
			List<EnvVariable> lstMos = EnvMgrPanel.getCopyedMos();
			if (lstMos == null)
				return;
			List<EnvVariable> tmp = new ArrayList<EnvVariable>(lstMos);
			// The selector saves each variable under its selected environment, so a paste goes to
			// whichever environment is chosen at that moment.
			this.jCmb_Env.pasteVars(new ArrayList<ManagedData>(lstMos));

		} catch (Throwable exp) {
			exp.printStackTrace();
		}
	}

	protected static synchronized List<EnvVariable> getCopyedMos() {
		return _copyMos;
	}

	public void OnCopy() {
		List<EnvVariable> allMos = this.jTbl_vars.getSelectMOs();
		if (allMos == null || allMos.isEmpty()) {
			return;
		}
		// Stores the selection list as it is; an empty selection leaves the earlier copy in place.
		EnvMgrPanel.setCopyedMos(allMos);
	}

	public void OnDBClickTable() {
		this.jTbl_vars.OnBtnModifyVar();
	}

	/**
	 * 得到选中的参数
	 */
	public List<EnvVariable> getSelectVars() {
		// Returns a new list, so callers get an empty list rather than null when nothing is
		// selected.
		List<EnvVariable> lstRet = new ArrayList<>();
		List<EnvVariable> allMos = this.jTbl_vars.getSelectMOs();
		if (allMos == null || allMos.isEmpty()) {
			return lstRet;
		}
		lstRet.addAll(allMos);
		return lstRet;
	}

	/**
	 * 获取第一个选中的变量
	 */
	public EnvVariable getSelectVar() {
		List<EnvVariable> allMos = this.jTbl_vars.getSelectMOs();
		// Only the first selected variable is returned, or null when there is no selection.
		if (ToolUtilities.isObjectEmpty(allMos))
			return null;
		return allMos.get(0);
	}
}
