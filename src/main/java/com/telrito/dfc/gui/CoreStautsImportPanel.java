/*
 * Import panel variant that builds one progress row per RecoveryConst.ALL_STATUS_KEY entry and
 * sends the chosen zip bytes to the server's status import. The base constructor calls
 * initMultiProgressBar during layout, so this override fills the inherited row maps. Here each row
 * is preceded by a 3-pixel strut, while the export variant places the strut after each row.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.MBox;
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

public class CoreStautsImportPanel extends DataImportPanel2 {

	public CoreStautsImportPanel() {
		super();
		this.setPreferredSize(new Dimension(680, 140));
	}

	@Override
	public void initMultiProgressBar(Box mainBox, int iRightInset) throws RemoteException {
		mapProg.clear();
		mapLabel.clear();
		mapSLabel.clear();
		// This is set before the loop because every RightLabel takes its width from LabelWidth
		// when it is created.
		this.LabelWidth = 120;
		for (String key : RecoveryConst.ALL_STATUS_KEY) {
			JLabel label = new GuiUtil.RightLabel(dfcutil.getString("Import") + dfcutil.getString(key), this.LabelWidth);
			ProgressCtrlPanel prog = new ProgressCtrlPanel();
			GuiUtil.JStatusLabel slabel = new GuiUtil.JStatusLabel();
			mapLabel.put(key, label);
			mapSLabel.put(key, slabel);
			mapProg.put(key, prog);

			mainBox.add(MBox.VStrut(3));
			mainBox.add(MBox.createHBar(30,
					new Component[] { MBox.HStrut(10), label, MBox.HStrut(10), prog, MBox.HStrut(5),
							MBox.createVBar(22, new Component[] { slabel, new JLabel("  ") }),
							MBox.HStrut(iRightInset) }));
		}
	}
	
	@Override
	public Map<String, SrvProgressIntf> realImportZipFile(byte[] fileContent) throws Exception {
		// The returned map is keyed like mapSLabel and mapProg, which lets the inherited code find
		// each key's row.
		return dfcutil.getDfcIntf().importStatusZip(fileContent);
	}
	
}
