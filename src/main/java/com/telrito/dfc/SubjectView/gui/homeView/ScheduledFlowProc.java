/*
 * Drives a scheduled flow node in the home tree view. It adds the Force Change OPTIME item to the
 * right-click menu and picks an icon from the flow's active state. It also moves selected flows
 * into a chosen folder and starts or stops the flow. Changing the time opens a modal time panel,
 * then runs _doForceChangeOptimeg through ToolUtilities.asynCallFunction. That method polls server
 * progress, can start the flow afterwards and queues a tree reload. OnStart reuses that path when
 * the user picks a new time, and otherwise starts the flow directly.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.coreJob.FlowFolderTreePanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;

public class ScheduledFlowProc extends FixFlowNodeProc {

	/**
	 * This object is the item's listener, and actionPerformed recognises the item by identity.
	 */
	JMenuItem jMItem_ForceChangeOptime = GuiUtil.createMenuItem("dfc/clock_blue_16.png", dfcutil.getString("Force Change OPTIME"), this);

	public ScheduledFlowProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		if (ToolUtilities.getObjectSize(selNode) == 1 && smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
			pop.add(jMItem_ForceChangeOptime);
		}

		// The parent's items are added after this one, so OPTIME comes first in the menu.
		super.prepareRightMenu(pop, selNode);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		super.renderNode(renderer);

		String sIcon = "dfc/scheduledFlow_24.png";
		// An inactive flow gets the disabled icon. It is set after super.renderNode, so it
		// replaces any icon the parent set.
		if (getFlow().isActive()) {
			sIcon = "dfc/scheduledFlow_24.png";
		} else {
			sIcon = "dfc/scheduledFlow_disable_24.png";
		}

		renderer.setIcon(GuiResource.getIcon(sIcon));
	}

	@Override
	public void OnMenuMoveFlow2Folder() throws Exception {
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}

		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();

		// The picker is rooted at the scheduled flow root and opened at the mouse position. A null
		// result means no folder was chosen.
		ManagedData dstFolder = FlowFolderTreePanel.showSelectDialog(mousePt, dfcutil.getDfcIntf().getScheduledFlowRoot(), null);
		if (dstFolder == null) {
			return;
		}

		// Choosing the root itself sends a null folder RDN, so the flows go to the top level
		// rather than into a named folder.
		String dstFolderRDN = (dstFolder instanceof ScheduledFlowRoot) ? null : dstFolder.getRDN();

		for (MoNode node : selNodes) {
			if (node.mo == null || !(node.mo instanceof ScheduledFlow)) {
				continue;
			}

			dfcutil.getDfcIntf().moveFlow2Folder(node.getMoID(), dstFolderRDN, false);
		}

		// After all moves the scheduled flow subtree is reloaded. The destination is then looked
		// up again from the server so it can be expanded and the moved nodes reselected.
		MoNode rootNode = _parentTreeView.findNodeByMoId(null, dfcutil.getDfcIntf().getScheduledFlowRoot().getRDN());
		if (rootNode != null) {
			_parentTreeView.reloadData(rootNode, true);
		}

		MoNode folderNode = _parentTreeView.findNodeFromServer(null, dstFolder.getRDN());
		if (folderNode != null) {
			GuiUtil.expandTree(_parentTreeView.getTree(), folderNode, 0);
			_parentTreeView.selectMoNodes(selNodes);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_ForceChangeOptime) {
				OnForceChangeOptime();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}

		// An exception from the OPTIME handler is shown in a dialog, and the event still reaches
		// the parent so its own menu items keep working.
		super.actionPerformed(e);
	}

	public void OnForceChangeOptime() {
		ScheduledFlow flow = (ScheduledFlow) getFlow();

		JOpTimePanel opTimePanel = JOpTimePanel.newFlowTimePanel(true);
		opTimePanel.setOpTime(flow.getOpTimeMill());
		opTimePanel.validate();

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, _parentTreeView, dfcutil.getInstance(), true);
		dlg.setModal(true);
		dlg.pack();
		dlg.show();
		if (!dlg.isOK()) {
			return;
		}

		try {
			// The method is named by string, so renaming _doForceChangeOptimeg breaks this call.
			// The null fills the progress-controller slot, and needStart is false, so the flow is
			// not started here.
			ToolUtilities.asynCallFunction(this, "_doForceChangeOptimeg", new Object[] { null, flow, opTimePanel.getOpTime(), false });
		} catch (Throwable exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}

	/**
	 * Asks the server to change the time, follows the returned progress handle, optionally
	 * activates and runs the flow, and then reloads this node through GuiUtil.invokeLater.
	 * Failures are shown against the topology window instead of being thrown.
	 */
	public void _doForceChangeOptimeg(ProgressControllerFEImpl prog, DCoreRoot flow, long newOptime, boolean needStart) throws Throwable {
		try {
			SrvProgressIntf srvProg = dfcutil.getDfcIntf().forceChangeOptime(flow.getRDN(), newOptime);
			ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
			
			if (needStart) {
				dfcutil.getDfcIntf().activeAndRunFlow(flow);
			}
			
			GuiUtil.invokeLater(_parentTreeView, "reloadData", new Object[] { _node, false });
		} catch (Throwable err) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
		}
	}

	@Override
	public void OnStart() throws Exception {
		
		JOpTimePanel opTimePanel = JOpTimePanel.newFlowTimePanel(true);
		opTimePanel.setOpTime(getFlow().getOpTimeMill());
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, _parentTreeView, dfcutil.getInstance(), true);
		dlg.setModal(true);
		dlg.pack();
        Point pt = GuiUtil.getMousePointOnScreen();
        // The dialog opens 150 pixels left of and 70 above the mouse, clamped to zero. A mouse at
        // (100, 300) gives (0, 230).
        pt = new Point(Math.max(0, pt.x - 150), Math.max(0, pt.y - 70));
        dlg.setLocation(pt);
        dlg.show();
		
		if (!dlg.isOK()) {
			return;
		}
		
		// A changed time goes through _doForceChangeOptimeg with needStart true, so the flow
		// starts after the change. An unchanged time starts the flow at once.
		if(opTimePanel.getOpTime() != getFlow().getOpTimeMill()) {
			try {
				ToolUtilities.asynCallFunction(this, "_doForceChangeOptimeg", new Object[] { null, getFlow(), opTimePanel.getOpTime(), true });
			} catch (Throwable exp) {
				DetailErrorMsg.showError(_parentTreeView, exp);
			}
		} else {
			dfcutil.getDfcIntf().activeAndRunFlow(getFlow());
		}

	}

	@Override
	public void OnStop() throws Exception {
		dfcutil.getDfcIntf().stopRunOneFlow(getFlow().getRDN(), true);
	}

}
