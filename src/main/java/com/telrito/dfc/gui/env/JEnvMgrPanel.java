/*
 * Splits the view into an environment table on the left and a table of the selected environment's
 * variables on the right. A selection change or a left double-click in the environment table
 * reloads the variable table from the chosen environment's RDN, or clears it when none is chosen.
 * The constructor calls the two init methods before jbInit, so subclasses can supply their own
 * tables.
 */
package com.telrito.dfc.gui.env;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

/**
 * 环境管理
 * 
 */
public class JEnvMgrPanel extends DFCBaseDockView {
	public JEnvTablePanel jTbl_Env;
	public JEnvVarsTablePanel jTbl_vars;

	public JEnvMgrPanel() {
		// jbInit uses both fields, so an override of either init method must assign its table;
		// overrides run before the subclass's own field initializers.
		this.initEnvTable();
		this.initVarTable();
		this.jbInit();
	}

	/**
	 * 子类可重写
	 */
	public void initEnvTable() {
		this.jTbl_Env = new JEnvTablePanel();
	}

	/**
	 * 子类可重写
	 */
	public void initVarTable() {
		this.jTbl_vars = new JEnvVarsTablePanel();
	}

	public void jbInit() {

		JSplitPane jSpl = new JSplitPane();
		jSpl.setLeftComponent(this.jTbl_Env);
		jSpl.setRightComponent(this.jTbl_vars);
		// The environment table starts 150 pixels wide.
		jSpl.setDividerLocation(150);

		this.jTbl_Env.jTbl_MO.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double-click reloads; single clicks are left to the selection
				// listener below.
				if (e.getButton() != MouseEvent.BUTTON1)
					return;
				if (e.getClickCount() < 2) {
					return;
				}
				JEnvMgrPanel.this.OnDoubleClickEnv();
			}
		});

		this.jTbl_Env.jTbl_MO.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag are skipped, so the variables load once per
				// final selection.
				if (e.getValueIsAdjusting())
					return;
				JEnvMgrPanel.this.OnDoubleClickEnv();
			}
		});
		this.setLayout(new GridLayout(1, 1));
		this.add(jSpl);
	}

	public void OnDoubleClickEnv() {
		try {
			EnvMO envMo = this.jTbl_Env.getSelectEnv();
			if (envMo == null) {
				// The cast picks the showData overload that takes an EnvMO, which clears the
				// table; a selected environment is loaded by its RDN through another overload.
				this.jTbl_vars.showData((EnvMO) null);
			} else {
				this.jTbl_vars.showData(envMo.getRDN());
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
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
		if (ToolUtilities.isObjectEmpty(allMos))
			return null;
		return allMos.get(0);
	}

	public EnvMO getSelectEnv() {
		return this.jTbl_Env.getSelectEnv();
	}
}
