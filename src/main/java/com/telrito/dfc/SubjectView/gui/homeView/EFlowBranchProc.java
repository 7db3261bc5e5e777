/*
 * Adapts EFlowProc for branch flows: the node uses a history icon, a different privilege-filtered
 * right-click menu, an extra "Import Node to Branch" action, and a start path through a wait
 * dialog. actionPerformed handles only the import item and passes every other event to EFlowProc,
 * which also supplies the other menu items used here. getFlow narrows the node's mo to
 * EFlowBranchMo, so calls in this class assume the node holds that type.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.coreJob.EFlowBranchModifyPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;

public class EFlowBranchProc extends EFlowProc {

	public EFlowBranchProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		super.renderNode(renderer);
		// Replaces the icon chosen by the parent renderer and keeps its text.
		renderer.setIcon(GuiResource.getIcon("dfc/history_16.png"));
	}

	protected JMenuItem jMItem_Import2Branch = GuiUtil
			.createMenuItem(dfcutil.getString("Import Node to Branch"),
					GuiResource.getIcon("dfc/import_history.png"),
					this);

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// With more than one node selected, the single-target items (import, start/stop, reset,
		// modify, queue creation) are left out.
		boolean isMulti = selNode.size() > 1;
		if (!isMulti && smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
			pop.addSeparator();
			pop.add(jMItem_Import2Branch);
		}
		if (smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
			pop.addSeparator();
			// An active flow offers "Suspend Flow"; an inactive one offers "Activate Flow".
			if (getFlow().isActive()) {
				jMItem_Suspend.setText(dfcutil.getString("Suspend Flow"));
				jMItem_Suspend.setIcon(_icon_powerOff);
			} else {
				jMItem_Suspend.setText(dfcutil.getString("Activate Flow"));
				jMItem_Suspend.setIcon(_icon_powerOn);
			}
			pop.add(jMItem_Suspend);
		}
		if (smGuiUtil.hasPrivilege("FLOW_SET_POOL_SIZE")) {
			pop.add(jMItem_ConfigPoolSize);
		}
		if (!isMulti) {
			if (smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
				pop.add(jMItem_StopFlow);
				pop.add(jMItem_StartFlow);
			}
			if (smGuiUtil.hasPrivilege("FLOW_RESET_ERROR"))
				pop.add(jMItem_ClearAllErrorRunStatus);
			if (smGuiUtil.hasPrivilege("FLOW_RESET_ALL"))
				pop.add(jMItem_ClearAllRunStatus);
			if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
				pop.addSeparator();
				pop.add(jMItem_Modify);
				pop.add(jMItem_FlowContext);
			}
		}

		// Delete appears only when the flow reports isEFlow() as true.
		if (smGuiUtil.hasPrivilege("FLOW_DELETE") && getFlow().isEFlow()) {
			pop.add(jMItem_Delete);
		}
		if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
			pop.add(createRMenu_ChangeFlowCenter());
		}

		if (!isMulti) {
			if (smGuiUtil.hasPrivilege("QUEUE_CREATE_UPDATE")) {
				pop.addSeparator();
				pop.add(jMItem_CreateQueue);
			}
			if (smGuiUtil.hasPrivilege("QUEUE_GROUP_CREATE_UPDATE")) {
				pop.add(jMItem_CreateQueueGroup);
			}
		}
		pop.addSeparator();
		// The export submenu is always added; a single selection adds the remaining export and
		// import entries.
		JMenu jSubPop = new JMenu(dfcutil.getString("Data Export"));
		jSubPop.add(jMItem_ExportFlows);
		if (!isMulti) {
			jSubPop.add(jMItem_ExportFlows);
			jSubPop.add(jMItem_ExportRelation);
			jSubPop.add(jMItem_ExportStatus);
			jSubPop.add(jMItem_ExportPriority);
			jSubPop.add(jMItem_ExportQueue);
			jSubPop.add(jMItem_ExportHistory);
			jSubPop.addSeparator();
			jSubPop.add(jMItem_ImportStatus);
			jSubPop.add(jMItem_ImportHistory);
		}
		pop.add(jSubPop);
		// The force-reload item appears only in debug mode.
		if (ToolUtilities.isDebug())
			pop.add(jMItem_ForceReload);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Import errors are shown in a dialog; all other sources are handled by EFlowProc.
		if (e.getSource() == jMItem_Import2Branch) {
			try {
				OnImport2Branch();
			} catch (Exception exp) {
				DetailErrorMsg.showError(_parentTreeView, exp);
			}
		} else {
			super.actionPerformed(e);
		}
	}

	@Override
	public void OnStart() throws Exception {
		// The wait dialog calls "startEFlow" on the dfc interface by name, with the flow's RDN and
		// null, and then this node is reloaded.
		JWaitDialog.showWaitDialog(dfcutil.getString("Startup Data Flow"),
				_parentTreeView, dfcutil.getDfcIntf(), "startEFlow", getFlow().getRDN(), null);
		getTree().reloadData(getNode());
	}

	@Override
	public EFlowBranchMo getFlow() {
		// The cast throws ClassCastException if the node's mo is not an EFlowBranchMo.
		return (EFlowBranchMo) getNode().getMo();
	}

	public void OnImport2Branch() throws Exception {
		EFlowBranchModifyPanel.showBranchDialog(getFlow());
		// Reloads this node so the tree reflects changes made through the branch dialog.
		_parentTreeView.reloadData(_node, true);
	}
}
