/*
 * Handles one queue leaf in the home tree. It draws the queue's name, concurrency and paused
 * state, builds a right-click menu that depends on the user's privileges, and sends menu clicks to
 * handlers that call the dfc interface and then refresh the tree. The menu items are fields built
 * once with this object as listener, so actionPerformed tells them apart by reference. Deletion
 * and the statistics panel call _doDeleteQueue and _doupdateStastic by passing their names as
 * strings, so renaming either method breaks those calls.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.coreJob.DCQueuePanel;
import com.telrito.dfc.gui.coreJob.DCQueueStasticPanel;
import com.telrito.dfc.gui.coreJob.DCQueueTreePanel;
import com.telrito.dfc.gui.dfcutil;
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

import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class QueueNodeProc extends BaseNodeProc implements ActionListener {

	/**
	 * These items are reused for every popup, and actionPerformed matches e.getSource() against
	 * these exact instances.
	 */
	JMenuItem jMItem_Move2Group = GuiUtil.createMenuItem("dfc/move_queue_folder16.png", dfcutil.getString("Move 2 Group"), this);
	JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
	protected ImageIcon		_icon_powerOff = GuiResource.getIcon("dfc/power_off_16.png");
	protected ImageIcon		_icon_powerOn = GuiResource.getIcon("dfc/power_on_16.png");
	/**
	 * Its text and icon are rewritten on each prepareRightMenu call to match the queue's current
	 * paused state.
	 */
	protected JMenuItem		jMItem_Suspend = GuiUtil.createMenuItem(dfcutil.getString("Suspend Flow"), _icon_powerOff, this);
	
	public QueueNodeProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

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
		// No queue items are added unless exactly one node is selected.
		if (ToolUtilities.getObjectSize(selNode) != 1) return;
		
		if (smGuiUtil.hasPrivilege("QUEUE_CREATE_UPDATE")) {
			if(((DCoreQueue)getMo()).isPauseExecute()) {
				jMItem_Suspend.setText(dfcutil.getString("Activate"));
				jMItem_Suspend.setIcon(_icon_powerOn);
			}else {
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
		DCoreQueue queue = (DCoreQueue) _node.mo;
		// A queue named "orders" with max run size 4 gives "<html>orders (Concurrency:4)", with
		// the middle word localized; the "<html>" prefix makes Swing render the label as HTML.
		String sLabel = "<html>" + queue.getQueueName() + " ("+dfcutil.getString("Concurrency") + ":" + queue.getMaxRunSize() +")";
		renderer.setIcon( GuiResource.getIcon( queue.isPauseExecute() ?  "dfc/queue_pause_16.png" : "dfc/queue_16.png"));
		renderer.setText(sLabel);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource() == jMItem_Move2Group) {
				OnMenuMove2Group();
			}else if(e.getSource() == jMItem_Delete) {
				OnBtnDeleteQueue((DCoreQueue)_node.mo);
			}else if(e.getSource() == jMItem_Modify) {
				OnModify();
			}else if(e.getSource() == jMItem_Suspend) {
				OnSuspend();
			}
		} catch (Exception e2) {
			DetailErrorMsg.showError(_parentTreeView, e2);
		}
	}
	
	
	public void OnSuspend() throws Exception {
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		for (MoNode selNode : selNodes) {
			// Non-queue nodes are skipped. Each queue flips its own state, so with one paused and
			// one running queue selected, the two swap states.
			if(selNode == null || selNode.mo == null || (selNode.mo instanceof DCoreQueue) == false ) continue;
			
			DCoreQueue queue = (DCoreQueue)  selNode.mo;
			
			dfcutil.getDfcIntf().setQueuePauseOrResume(queue.getRDN(), !queue.isPauseExecute() );
			_parentTreeView.reloadDataLater(selNode, true);
		}
		
	}

	
	public void OnMenuMove2Group() throws Exception {
		// Moving needs the enclosing flow node as the group tree's root; without one the action
		// quietly does nothing.
		MoNode flowNode = QueueFolderProc.findParentFlowNode(_parentTreeView.getTree(), _node);
		if (flowNode == null) return;
		
		Point mousePt = GuiUtil.getMousePointOnScreen();
		// The picker opens 50 pixels left of and 100 pixels above the mouse.
		mousePt.x -= 50;
		mousePt.y -= 100;
		List<ManagedData> dstGroups = DCQueueTreePanel.showSelectDialog(mousePt ,(DCoreRoot)flowNode.mo , 0);
		if (ToolUtilities.isObjectEmpty(dstGroups)) return;
		
		DCQueueGroup dstGroup = null;
		// Only the first selected target is used.
		ManagedData mo = dstGroups.get(0);
		// Choosing the flow root maps to a null group; any other object type cancels the move.
		if (mo instanceof DCoreRoot) {
			dstGroup = null;
		}else if(mo instanceof DCQueueGroup) {
			dstGroup = (DCQueueGroup)mo;
		}else {
			return;
		}
		
		dfcutil.getDfcIntf().move2Group((DCoreQueue)_node.mo, dstGroup );
		// The whole flow node is reloaded because the queue leaves one group and appears under
		// another.
		_parentTreeView.reloadData(flowNode, true);
	}
	
	
	public void OnBtnDeleteQueue(DCoreQueue queue) throws Exception {
		// Any answer other than YES (0) cancels, including closing the dialog.
		if(0 != JOptionPane.showConfirmDialog(_parentTreeView,dfcutil.getString("Are you sure want to delete queue")+"?", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) return;
		
		// The progress dialog calls _doDeleteQueue by name, passing its progress controller and
		// this queue, which fits that method's parameters.
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Delete queue and reset core nodes")+" : " + queue.getQueueName(), this, "_doDeleteQueue", new Object[] {queue});
	}
	
	public void _doDeleteQueue(ProgressControllerFEImpl prog, DCoreQueue queue) throws Exception {
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().deleteDQueue(queue);
		// Waits for the server-side deletion progress before firing the event and reloading the
		// parent node.
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.DQUEUE_CUD, queue);
		_parentTreeView.reloadData((MoNode) _node.getParent(), true);
	}

	public void OnModify() throws Exception {
		DCoreQueue queue = (DCoreQueue) _node.mo;
		DCoreQueue newQueue = DCQueuePanel.showDialog(_parentTreeView, queue);
		if (newQueue == null) return;
		
		// The server's returned queue replaces _node.mo, so later renders show the new name and
		// concurrency.
		newQueue = dfcutil.getDfcIntf().updateQueue(queue.getRDN(), newQueue.getQueueName(), newQueue.getMaxRunSize());
		_node.mo = newQueue;
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
		
		/*更新名字后，将会触发资源树的重新载入*/
		if (!ToolUtilities.isStringEqual(queue.getQueueName(), newQueue.getQueueName())) {
			// The event carries the old queue object; a change only to concurrency just repaints
			// this node.
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.DQUEUE_CUD, queue);
		}
	}
	
	@Override
	public Component getAdtionalPanel() {
		// The finally block restores the default cursor even when building the panel fails.
		GuiUtil.setCursor(Cursor.WAIT_CURSOR);
		try {
			DCQueueStasticPanel panel = new DCQueueStasticPanel();
			// Statistics load on another thread, so the panel is returned at once and filled in
			// when the query finishes.
			ToolUtilities.asynCallFunction(this, "_doupdateStastic", new Object[] {panel});
	    	// The height is capped at 44 pixels while the width can grow freely.
	    	panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
	    	panel.setAutoRefresh(true);
	    	return panel;
		}catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
			return null;
		}finally {
			GuiUtil.setCursor(Cursor.DEFAULT_CURSOR);
		}
	}
	
	
    public void _doupdateStastic(DCQueueStasticPanel panel) throws Exception {
    	// The query uses this node's RDN, not the selection at the time it runs.
    	DCoreStastic stastic = dfcutil.getDfcIntf().queryQueueStastic(this.getRDN());
    	panel.updateData(stastic);
    }
}
