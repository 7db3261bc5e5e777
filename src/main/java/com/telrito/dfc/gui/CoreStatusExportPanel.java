/*
 * Export panel variant that builds one progress row per status export key and asks the server for
 * a status zip instead of the full export package. The base constructor calls initMultiProgressBar
 * while it lays out the panel, so this override fills the inherited label, status and progress
 * maps. Polling, cancel and download are all left to the base class.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.MBox;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlPanel;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.dfc.mgr.importExport.RecoveryConst;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.rmi.RemoteException;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;

public class CoreStatusExportPanel extends DataExportPanel2 {

	public CoreStatusExportPanel() {
		super();
		// This panel has fewer rows, so it replaces the 680x670 size that the base constructor
		// set.
		this.setPreferredSize(new Dimension(680, 200));
	}

	@Override
	public void initMultiProgressBar(Box mainBox, int iRightInset) throws RemoteException {
		// This runs inside the base constructor after the base field initializers have run, so 120
		// replaces the default of 100 before any label is built.
		this.LabelWidth = 120;
		mapProg.clear();
		mapLabel.clear();
		mapSLabel.clear();
		for (String key : RecoveryConst.ALL_STATUS_EXPORT_KEY) {
			JLabel label = new GuiUtil.RightLabel(dfcutil.getString("Export") + dfcutil.getString(key), this.LabelWidth);
			ProgressCtrlPanel prog = new ProgressCtrlPanel();
			GuiUtil.JStatusLabel slabel = new GuiUtil.JStatusLabel();
			mapLabel.put(key, label);
			mapSLabel.put(key, slabel);
			mapProg.put(key, prog);

			mainBox.add(MBox.createHBar(30,
					new Component[] { MBox.HStrut(10), label, MBox.HStrut(10), prog, MBox.HStrut(5),
							MBox.createVBar(22, new Component[] { slabel, new JLabel("  ") }),
							MBox.HStrut(iRightInset) }));
			mainBox.add(MBox.VStrut(3));
		}
	}

	@Override
	public Pair<String, Map<String, SrvProgressIntf>> realCallExportData() throws Exception {
		// The left value is the remote zip path and the right value is the per-key server progress
		// that the base poll loop matches against mapSLabel and mapProg.
		return dfcutil.getDfcIntf().exportStatusZip(true);
	}

}
