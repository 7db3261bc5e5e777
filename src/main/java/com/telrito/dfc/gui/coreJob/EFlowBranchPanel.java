/*
 * Builds a new branch of a flow from its history at a chosen op time. showFlow loads the history
 * table; choosing an op time refreshes the suggested branch name, and selected nodes can be moved
 * into a filter table by button or double-click. buildBranch runs doBuildBranch under a progress
 * dialog: it first creates an empty branch on the server, then imports content limited to the
 * filter's node RDNs. On failure or cancel, it queues deletion of that branch and rethrows.
 * showDialog ties these steps together and returns the built branch, or null.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EFlowHisTableView;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;

public class EFlowBranchPanel extends JPanel {
	JTextField_Search jTxt_Name = new JTextField_Search();
	JOpTimePanel jOptimePanel = new JOpTimePanel(true, true);
	/**
	 * History table whose combo changes refresh the suggested name and whose double-clicks act
	 * like the Add to Branch button.
	 */
	EFlowHisTableView jHisTable = new EFlowHisTableView() {
		/**
		 * 当选择项发生变化时, 自动生成分支的名字
		 */
		@Override
		public void OnComboChange() {
			super.OnComboChange();
			EFlowBranchPanel.this.updateHintText();
		}

		@Override
		public void OnDBClickTable() {
			EFlowBranchPanel.this.OnBtnAdd2Branch();
		}
	};
	JButton jBtn_Add2Branch = new JButton(dfcutil.getString("Add to Branch"), GuiResource.getIcon("dfc/add2filter.png"));
	FilterTablePanel<KeyValuePair> jTbl_Filter = new FilterTablePanel<KeyValuePair>();

	EFlowMo _flow;

	public EFlowBranchPanel() {
		
		jTxt_Name.setIcon( GuiResource.getIcon("dfc/text_field.png").getImage());
		// Called before any flow is loaded, so the first hint uses whatever op time the empty
		// history table reports.
		updateHintText();
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createHBar(22, new Component[] { jTxt_Name })); 
		mainBox.add(MBox.VStrut(2));

		jHisTable.setPreferredSize(new Dimension(650, 320));
		jTbl_Filter.setPreferredSize(new Dimension(40, 320));

		Box filterBox = MBox.createHBar(new Component[] { jHisTable, MBox.HStrut(2), jBtn_Add2Branch, MBox.HStrut(2), jTbl_Filter });
		mainBox.add(filterBox);
		
		setPreferredSize(new Dimension(1150, 600)); 

		jBtn_Add2Branch.setHorizontalTextPosition(SwingConstants.CENTER);
		jBtn_Add2Branch.setVerticalTextPosition(SwingConstants.TOP);

		jBtn_Add2Branch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnAdd2Branch();
			}
		});

		GuiUtil.setGridLayout(this, mainBox);
	}

	public void updateHintText() {
		jTxt_Name.setHintText(dfcutil.getString("History Branch") + "-" + ToolUtilities.time2String(jHisTable.getSelectOptime()));
	}

	public void OnBtnAdd2Branch() {
		// A null selection adds nothing. Each selected node becomes a row keyed by its RDN and
		// labelled with its name.
		List<DCoreCacheNode> selNode = jHisTable.getSelectNodes();
		if (selNode != null) {
			for (DCoreCacheNode node : selNode) {
				jTbl_Filter.addRow(new KeyValuePair(node.getRDN(), node.getName()));
			}
		}
	}

	public String getBranchName() {
		String name = jTxt_Name.getText();
		// An empty typed name falls back to the hint text, so a branch always gets at least the
		// generated name.
		if (ToolUtilities.isStringEmpty(name)) {
			name = jTxt_Name.getHintText();
		}
		return name;
	}

	/**
	 * Returns the RDN keys of the filter rows, or null rather than an empty set when the table is
	 * empty; that null is passed straight to importBranchContent.
	 */
	public Set<String> getBranchFilter() {
		Set<KeyValuePair> lstFilter = jTbl_Filter.getDataFrmUI();
		if (ToolUtilities.isObjectEmpty(lstFilter))
			return null;
		Set<String> setRet = new HashSet<String>();
		for (KeyValuePair kp : lstFilter) {
			setRet.add((String) kp.getKey());
		}
		return setRet;
	}

	public void showFlow(EFlowMo flow) throws Exception {
		_flow = flow;
		jHisTable.showData(flow, 1);
	}

	public EFlowBranchMo buildBranch() throws Exception {
		// Calls doBuildBranch by name with this panel as the target, so a subclass override of
		// doBuildBranch is the method that runs.
		return (EFlowBranchMo)ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Build History Branch"), this, "doBuildBranch", new Object[] { });
	}

	public EFlowBranchMo doBuildBranch(ProgressControllerFEImpl guiProg) throws Exception {
		// 先创建一个空的分支
		long optime = jHisTable.getSelectOptime();
		Set<String> nodeFilter = getBranchFilter();
		EFlowBranchMo branch = dfcutil.getDfcIntf().createFlowBranch(_flow, getBranchName(), optime);
		// 客户端阻塞等待
		try {
			SrvProgressIntf<EFlowBranchMo> srvProg =dfcutil.getDfcIntf().importBranchContent(branch, nodeFilter, optime, -1);
			ProgressCtrlUtil.startPollingServerProgress(srvProg, guiProg); // 等待服务端结束
			if (guiProg.isCanceled()) {
				throw new Exception(dfcutil.getString("User Canceled Operation"));
			}
			return (EFlowBranchMo)srvProg.getResult();
		} catch (Throwable err) {
			GuiUtil.invokeLater(this, "deleteBranch", new Object[] { branch });
			ToolUtilities.throwException(err);
			return null;
		}
	}

	/**
	 * Deletes the branch on the server by RDN under a wait dialog. Any error is shown to the user
	 * and not rethrown.
	 */
	public void deleteBranch(EFlowBranchMo branch) {
		try {
			JWaitDialog.showWaitDialog(dfcutil.getString("Clear dirty data"), this, dfcutil.getDfcIntf(), "deleteEFlow", new Object[] { branch.getRDN() });
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * 显示和构造分支， 返回构造的分支对象
	 */
	public static EFlowBranchMo showDialog(EFlowMo flow) throws Exception {
		EFlowBranchPanel panel = new EFlowBranchPanel();
		JWaitDialog.showWaitDialog("Analysis History Data", CNClientUtil.getTopoWindow(), panel, "showFlow", new Object[] { flow });

		// Each OK press tries to build the branch, and a failure shows the error and reopens the
		// dialog. Closing the dialog without a successful build returns null.
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), false);
		dlg.pack();
		while (dlg.showModel()) {
			try {
				return panel.buildBranch();
			} catch (Throwable err) {
				DetailErrorMsg.showError(err);
			}
		}
		return null;
	}
}
