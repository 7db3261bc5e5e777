/*
 * Edits where an SSH agent persists its flows: a checkbox chooses a dedicated database, and an
 * embedded JDBConnPanel holds its connection settings. The checkbox enables or disables the
 * connection panel through OnCheckUseDB, which runs at build time, after showData and on each
 * click.
 */
package com.telrito.dfc.gui.sshAgent;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McValidationException;
import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.tool.DBTool.JDBConnPanel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class FlowCenterConfigPanel extends JPanel {
	public FlowCenterConfigPanel() {
		jbInit();
	}

	JCheckBox jChk_UseOtherDB = new JCheckBox(dfcutil.getString("Appoint Flow Persistent DB"));
	
	/**
	 * Localises labels through dfcutil, hides the name field and shows the pool sizes. It tests
	 * connections through the shared dfc interface and reports success or the error in a dialog.
	 */
	JDBConnPanel jDbConnPanel = new JDBConnPanel() {
		@Override
		public String getString(String sKey) {
			return dfcutil.getString(sKey);
		}
		public boolean isNameVisible() {
			return false;
		}
		public boolean isPoolSizeVisible() {
			return true;
		}
		public void OnTestConn() {
			try {
				DBDataSourceIntf data = getDBConnData();
				dfcutil.getDfcIntf().testConnectDB(data);
				JOptionPane.showMessageDialog(this, getString("Connection is OK")+"!");
			} catch (Throwable exp) {
				exp.printStackTrace();
				DetailErrorMsg.showError(this,
						getString("Connection DB failed. Database setting is incorrect."),
						exp);
			}
		}
	};
	
	Box mainBox = null;
	
	public void jbInit() {
		mainBox = Box.createVerticalBox();
		int iw = 115;
		mainBox.add(MBox.VStrut(12));
		mainBox.add(
				MBox.createHBar(22,
						jChk_UseOtherDB,
						MBox.HStrut(15)));
		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.createHBar(MBox.HStrut(15), jDbConnPanel, MBox.HStrut(15)));
		mainBox.add(MBox.VStrut(8));
		mainBox.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 5));
		setLayout(new GridLayout(1, 1));
		add(mainBox);
		jChk_UseOtherDB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnCheckUseDB();
			}
		});
		// Default pool maximum, shown until showData loads the agent's data source.
		jDbConnPanel.jTxt_MaxConn.setText("200");
		// Syncs the panel with the checkbox's initial unselected state, so the connection fields
		// start disabled.
		OnCheckUseDB();
	}

	public void OnCheckUseDB() {
		boolean is = jChk_UseOtherDB.isSelected();
		jDbConnPanel.setEnabled(is);
	}

	/**
	 * Passes the checkbox state to getDBConnData; when that returns null, the agent's six database
	 * fields keep their previous values, while useOtherDB is still updated.
	 */
	public SshAgentMO getDataFromGui(SshAgentMO mo) throws Exception {
		mo.setUseOtherDB(jChk_UseOtherDB.isSelected());
		DBDataSourceIntf ds = jDbConnPanel.getDBConnData(jChk_UseOtherDB.isSelected());
		if(ds!=null) {
			mo.setDbDriver(ds.getDriverClass());
			mo.setDbUrl(ds.getUrl());
			mo.setDbUser(ds.getUserName());
			mo.setDbPassword(ds.getPassword());
			mo.setDbPoolMin(ds.getMinConns());
			mo.setDbPoolMax(ds.getMaxConns());
		}
		return mo;
	}

	public void showData(SshAgentMO mo) throws McValidationException {
		jChk_UseOtherDB.setSelected(mo.isUseOtherDB());
		DBDatasource ds = mo.getFlowCenterDB();
		jDbConnPanel.showDBConnData(ds);
		// Needed because setSelected does not fire the action listener.
		OnCheckUseDB();
	}
}
