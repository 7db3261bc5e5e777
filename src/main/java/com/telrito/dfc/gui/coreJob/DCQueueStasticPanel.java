/*
 * Specializes the statistics panel for one queue. The detail table it pops up is limited to the
 * queue's RDNs, and reloading asks the server for that queue's statistics. Both paths branch on
 * whether the flow is an `EFlowMo`.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EFlowTableView;
import com.telrito.dfc.mgr.DCQueueStastic;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.BasicDockView;
import com.project.gui.common.GuiUtil;

import java.awt.Dimension;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;

public class DCQueueStasticPanel extends DCoreStasticPanel {

	@Override
	public void showDetailPoolTable(int cmbStatus) throws Exception {
		// Any earlier popup is closed first, so only one detail dialog is open at a time.
		hidePopupDialog();

		BasicDockView tableView;

		// Flow objects of the `EFlowMo` kind use their own table view; the others use the core
		// table from the system view. Both are filtered by the status and by this queue's RDNs.
		if (_coreRoot instanceof EFlowMo) {
			tableView = (EFlowTableView) GuiPluginMgr.newInstance(EFlowTableView.class);
			((EFlowTableView) tableView).showData((EFlowMo) _coreRoot, cmbStatus, ((DCQueueStastic) _stastic).getDCoreQueueRdns());
		} else {
			tableView = (DCoreTableView) GuiPluginMgr.newInstance(DCoreTableView.class);
			((DCoreTableView) tableView).showData(dfcutil.getDfcIntf().getSystemView(), _coreRoot, cmbStatus, ((DCQueueStastic) _stastic).getDCoreQueueRdns());
		}

		tableView.setPreferredSize(new Dimension(580, 300));

		_popDlg = GuiUtil.createSimpleDialog(tableView, this, dfcutil.getInstance(), true);
		_popDlg.setTitle(tableView.getDockKey().getName());
		_popDlg.getButtonBox().setVisible(false);
		_popDlg.pack();

		// The popup opens to the right of the total label and just below this panel, then is moved
		// back on screen if it overflows.
		_popDlg.setLocation(jLab_Total.getLocationOnScreen().x + jLab_Total.getWidth() + 25, getLocationOnScreen().y + getHeight());

		GuiUtil.adjustWindowInsideScreen(_popDlg);

		// The dialog is non-modal, so the statistics panel stays usable while the table is open.
		_popDlg.setModal(false);
		_popDlg.setVisible(true);
	}

	@Override
	public DCoreStastic reloadServerData() throws Exception {
		// Returns null while no statistics have been loaded, since the queue's RDN comes from
		// them.
		if (_stastic == null) {
			return null;
		}

		DCQueueStastic stat = (DCQueueStastic) _stastic;
		String rdn = stat.getQueueOrGroup();
		if (stat.getFlowMo() instanceof EFlowMo) {
			return dfcutil.getDfcIntf().queryEFlowQueueStastic(rdn);
		} else {
			return dfcutil.getDfcIntf().queryQueueStastic(rdn);
		}

	}
}
