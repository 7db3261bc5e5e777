/*
 * Reuses the branch panel to fill an existing branch instead of creating a new one. showFlowBranch
 * hides the name field, reads the op time stored for the branch, loads the history of its main
 * flow, and pins the op time selector to that stored time. The overridden doBuildBranch then
 * imports the chosen nodes into the existing branch at that op time. showFlowBranch must run
 * before building, because it sets _brcFlow and _optime.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.util.Set;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;

public class EFlowBranchModifyPanel extends EFlowBranchPanel {
	EFlowBranchMo _brcFlow;
	long _optime;

	public EFlowBranchModifyPanel() {
		jTxt_Name.setVisible(false);
	}

	public void showFlowBranch(EFlowBranchMo flow)
			throws Exception {
		_brcFlow = flow;
		// The op time comes from the server for this branch's RDN, not from the user. The history
		// table is then loaded for the branch's main flow.
		_optime = dfcutil.getDfcIntf().getEFlowOptime(flow.getRDN());
		super.showFlow((EFlowMo) dfcutil.getDfcIntf().getMo(flow.getMainFlow()));
		// The combo is set to the stored op time and then hidden, so the user cannot pick another
		// time.
		jHisTable.jCmbOptime.setSelectedItem(new KeyValuePair(getOptime(), ToolUtilities.time2String(getOptime())));
		jHisTable.jCmbOptime.setVisible(false);
	}


	public long getOptime() {
		return _optime;
	}

	@Override
	public EFlowBranchMo doBuildBranch(ProgressControllerFEImpl guiProg) throws Exception {
		jHisTable.getSelectOptime();
		Set<String> nodeFilter = getBranchFilter();
		// Imports into the given branch at its stored op time and waits while polling server
		// progress. A cancel during polling is turned into an exception.
		SrvProgressIntf<EFlowBranchMo> srvProg =dfcutil.getDfcIntf().importBranchContent(_brcFlow, nodeFilter, getOptime(), -1);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, guiProg); // 等待服务端结束
		if (guiProg.isCanceled()) {
			throw new Exception(dfcutil.getString("User Canceled Operation"));
		}
		return (EFlowBranchMo)srvProg.getResult();
	}

	public static void showBranchDialog(EFlowBranchMo flow) throws Exception {
		 EFlowBranchModifyPanel panel = new EFlowBranchModifyPanel();
		 // showFlowBranch runs by name under a wait dialog. The loop then reopens the dialog after
		 // each failed build so the user can retry, and it stops after the first successful build
		 // or when the dialog is closed.
		 JWaitDialog.showWaitDialog("Analysis History Data", CNClientUtil.getTopoWindow(), panel, "showFlowBranch", new Object[] { flow });

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), false);
		dlg.pack();
		while (dlg.showModel()) {
			try {
				panel.buildBranch();
				return;
			} catch (Throwable err) {
				DetailErrorMsg.showError(err);
			}
		}
	}
}
