/*
 * Handles one queue leaf in the home tree. It draws the queue's name and concurrency with an icon
 * that depends on whether the queue is paused, and builds a right-click menu filtered by
 * privilege. Menu clicks go through actionPerformed to handlers that call the dfc interface and
 * then reload or repaint tree nodes. Every menu item shares this object as its listener, and the
 * suspend item's text and icon are rewritten each time the menu is prepared. Deletion and
 * statistics loading pass the method names "_doDeleteQueue" and "_doupdateStastic" as strings, so
 * those names and parameter lists must not change.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.coreJob.DCQueueStasticPanel;
import com.telrito.dfc.gui.coreJob.DCQueueTreePanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EFQueuePanel;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class EFQueueNodeProc extends BaseNodeProc implements ActionListener {

	public EFQueueNodeProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	/**
	 * Field initializers run after the BaseNodeProc constructor returns, so these menu items exist
	 * only once super(...) has completed.
	 */
	JMenuItem jMItem_Move2Group = GuiUtil.createMenuItem("dfc/move_queue_folder16.png",
			dfcutil.getString("Move 2 Group"), this);
	JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
	protected ImageIcon _icon_powerOff = GuiResource.getIcon("dfc/power_off_16.png");
	protected ImageIcon _icon_powerOn = GuiResource.getIcon("dfc/power_on_16.png");
	protected JMenuItem jMItem_Suspend = GuiUtil.createMenuItem(dfcutil.getString("Suspend Flow"),
			_icon_powerOff, this);

	@Override
	public List getChildList() throws Exception {
		return null;
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// The menu is filled only when exactly one node is selected; with no selection or several,
		// nothing is added.
		if (ToolUtilities.getObjectSize(selNode) != 1)
			return;
		if (smGuiUtil.hasPrivilege("QUEUE_CREATE_UPDATE")) {
			EFlowQueue queue = (EFlowQueue) getMo();
			// A paused queue offers "Activate" with the power-on icon, and a running one offers
			// "Suspend" with the power-off icon.
			if (queue.isPauseExecute()) {
				jMItem_Suspend.setText(dfcutil.getString("Activate"));
				jMItem_Suspend.setIcon(_icon_powerOn);
			} else {
				jMItem_Suspend.setText(dfcutil.getString("Suspend"));
				jMItem_Suspend.setIcon(_icon_powerOff);
			}
			pop.add(jMItem_Suspend);
			pop.addSeparator();
			pop.add(jMItem_Modify);
		}
		if (smGuiUtil.hasPrivilege("QUEUE_DELETE"))
			pop.add(jMItem_Delete);
		if (smGuiUtil.hasPrivilege("QUEUE_MOVE_GROUP"))
			pop.add(jMItem_Move2Group);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		EFlowQueue queue = (EFlowQueue) _node.mo;
		// The "<html>" prefix makes Swing render the text as HTML; for example, queue "Q1" with
		// max run size 4 shows as "Q1 (Concurrency:4)", with the word translated.
		String sLabel = "<html>" + queue.getQueueName() +
				" (" + dfcutil.getString("Concurrency") + ":" + queue.getMaxRunSize() + ")";
		renderer.setIcon(GuiResource.getIcon(queue.isPauseExecute() ? "dfc/queue_pause_16.png" : "dfc/queue_16.png"));
		renderer.setText(sLabel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Dispatch compares the event source by identity against the shared menu items; any
			// exception from a handler is shown in an error dialog.
			if (e.getSource() == jMItem_Move2Group)
				OnMenuMove2Group();
			else if (e.getSource() == jMItem_Delete)
				OnBtnDeleteQueue((EFlowQueue) _node.mo);
			else if (e.getSource() == jMItem_Modify)
				OnModify();
			else if (e.getSource() == jMItem_Suspend)
				OnSuspend();
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}

	/**
	 * Acts on every selected node, not just this one, and skips null or non-queue entries; each
	 * queue is set to the opposite of its own pause state, so a mixed selection flips each queue
	 * separately.
	 */
	public void OnSuspend() throws Exception {
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		for (MoNode selNode : selNodes) {
			if (selNode != null && selNode.mo != null && selNode.mo instanceof EFlowQueue) {
				EFlowQueue queue = (EFlowQueue) selNode.mo;
				dfcutil.getDfcIntf().suspendEFlowQueue(queue.getRDN(), !queue.isPauseExecute());
				_parentTreeView.reloadDataLater(selNode, true);
			}
		}
	}

	public void OnMenuMove2Group() throws Exception {
		MoNode flowNode = QueueFolderProc.findParentFlowNode(_parentTreeView.getTree(), _node);
		if (flowNode == null)
			return;
		Point mousePt = GuiUtil.getMousePointOnScreen();
		// The selection dialog opens 50 px left of and 100 px above the mouse.
		mousePt.x -= 50;
		mousePt.y -= 100;
		final int MODE_SELE_REMOVE = 0;
		List<ManagedData> dstGroups = DCQueueTreePanel.showSelectDialog(mousePt, (DCoreRoot) flowNode.mo, MODE_SELE_REMOVE);
		if (ToolUtilities.isObjectEmpty(dstGroups))
			return;
		DCQueueGroup dstGroup = null;
		// Only the first chosen entry is used. Picking the flow root passes a null group to
		// move2Group, and any other type cancels the move.
		ManagedData mo = dstGroups.get(0);
		if (mo instanceof DCoreRoot) {
			dstGroup = null;
		} else if (mo instanceof DCQueueGroup) {
			dstGroup = (DCQueueGroup) mo;
		} else {
			return;
		}
		dfcutil.getDfcIntf().move2Group((EFlowQueue) _node.mo, dstGroup);
		// Reloading from the flow node refreshes both the source group and the destination group.
		_parentTreeView.reloadData(flowNode, true);
	}

	public void OnBtnDeleteQueue(EFlowQueue queue) throws Exception {
		// Only "Yes" returns 0 (YES_OPTION); "No" or closing the dialog aborts.
		if (0 != JOptionPane.showConfirmDialog(_parentTreeView,
				dfcutil.getString("Are you sure want to delete queue") + "?", dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
			return;
		ProgressCtrlUtil.startProgressDialog(_parentTreeView,
				dfcutil.getString("Delete queue and reset core nodes")
						+ " : " + queue.getQueueName(),
				this, "_doDeleteQueue", queue);
	}

	/**
	 * Runs inside the progress dialog. It deletes the queue on the server, fires DQUEUE_CUD, and
	 * then reloads the parent node, because this node no longer exists.
	 */
	public void _doDeleteQueue(ProgressControllerFEImpl prog, EFlowQueue queue) throws Exception {
		dfcutil.getDfcIntf().deleteEFlowQueue(queue);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.DQUEUE_CUD, queue);
		_parentTreeView.reloadData((MoNode) _node.getParent(), true);
	}

	public void OnModify() throws Exception {
		EFlowQueue queue = (EFlowQueue) _node.mo;
		EFlowQueue newQueue = EFQueuePanel.showDialog(_parentTreeView, queue);
		if (newQueue == null)
			return;
		// keep the current pause state, only name and concurrency come from the dialog
		newQueue = dfcutil.getDfcIntf().updateEFlowQueue(queue.getRDN(),
				newQueue.getQueueName(), newQueue.getMaxRunSize(), queue.isPauseExecute());
		_node.mo = newQueue;
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
		// The event fires only when the name changed, so a change to concurrency alone just
		// updates the node.
		if (!ToolUtilities.isStringEqual(queue.getQueueName(), newQueue.getQueueName()))
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.DQUEUE_CUD, queue);
	}

	@Override
	public Component getAdtionalPanel() {
		// The finally block restores the default cursor on both the return path and the exception
		// path.
		GuiUtil.setCursor(Cursor.WAIT_CURSOR);
		try {
			DCQueueStasticPanel panel = new DCQueueStasticPanel();
			// The statistics query runs asynchronously, so the panel is returned before its data
			// arrives.
			ToolUtilities.asynCallFunction(this, "_doupdateStastic", panel);
			// Unlimited width, with the height capped at 44 px.
			panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
			panel.setAutoRefresh(true);
			return panel;
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
		} finally {
			GuiUtil.setCursor(Cursor.DEFAULT_CURSOR);
		}
		// Reached only when building the panel throws.
		return null;
	}

	public void _doupdateStastic(DCQueueStasticPanel panel) throws Exception {
		DCoreStastic stastic = dfcutil.getDfcIntf().queryEFlowQueueStastic(getRDN());
		panel.updateData(stastic);
	}
}
