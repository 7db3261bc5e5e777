/*
 * Handles a queue-group node in the home tree. It lists child groups and then queues, fills the
 * right-click menu according to privileges, and dispatches menu actions to handlers that create
 * queues or groups, rename the group or delete it. Queue creation depends on the enclosing flow
 * node, found by walking up the tree: EFlow flows use the EFlow queue dialog and server call,
 * other data-core flows use the DCore ones. The node also supplies a statistics panel, which is
 * returned at once and filled asynchronously by _doupdateStastic.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.coreJob.DCQueuePanel;
import com.telrito.dfc.gui.coreJob.DCQueueStasticPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EFQueuePanel;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCQueueStastic;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class QueueFolderProc extends BaseNodeProc implements ActionListener {
	
	/**
	 * These items are built with this passed to GuiUtil.createMenuItem, and prepareRightMenu adds
	 * no listeners in this class.
	 */
	JMenuItem jMItem_CreateQueue=GuiUtil.createMenuItem("dfc/queue_16.png", dfcutil.getString("Create Queue"), this);
	JMenuItem jMItem_CreateQueueGroup=GuiUtil.createMenuItem("dfc/queue_folder16.png", dfcutil.getString("Create Queue Group"), this);
	JMenuItem jMItem_Delete=GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	JMenuItem jMItem_Modify=GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
	
	public QueueFolderProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}
	
	@Override
	public List getChildList() throws Exception {
		// Child groups are added before queues, so groups are listed first. A null or empty list
		// from either query is skipped.
		List lst=new ArrayList();
		List lstChildGroup=dfcutil.getDfcIntf().getChildQGroup(_node.mo.getRDN());
		if(!ToolUtilities.isObjectEmpty(lstChildGroup)){
			lst.addAll(lstChildGroup);
		}
		List lstChildQueue=dfcutil.getDfcIntf().getChildQueueOfParent(_node.mo);
		if(!ToolUtilities.isObjectEmpty(lstChildQueue)){
			lst.addAll(lstChildQueue);
		}
		return lst;
	}
	
	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public boolean isLeaf() {
		// Always false, so every queue group shows an expander even when it has no children.
		return false;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop,List<MoNode> selNode) {
		if(smGuiUtil.hasPrivilege("QUEUE_CREATE_UPDATE")){
			pop.addSeparator();
			pop.add(jMItem_CreateQueue);
		}
		if(smGuiUtil.hasPrivilege("QUEUE_GROUP_CREATE_UPDATE")){
			pop.addSeparator();
			pop.add(jMItem_CreateQueueGroup);
			pop.add(jMItem_Modify);
		}
		if(smGuiUtil.hasPrivilege("QUEUE_GROUP_DELETE")){
			pop.addSeparator();
			pop.add(jMItem_Delete);
		}
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
	    renderer.setIcon(GuiResource.getIcon("dfc/queue_folder16.png"));
	    renderer.setText(this._node.mo.getName());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource()==jMItem_CreateQueue){
				OnMenuCreateQueue();
			}else if(e.getSource()==jMItem_CreateQueueGroup){
				OnMenuCreateQueueGroup();
			}else if(e.getSource()==jMItem_Modify){
				OnModify();
			}else if(e.getSource()==jMItem_Delete){
				OnDelete();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}
	
	/**
	 * Starts at the parent and climbs, stopping before the tree model's root, which is never
	 * tested. It returns the first ancestor whose mo is a DCoreRoot, or null if none. For example,
	 * a group inside a group inside a flow node returns the flow node on the second step.
	 */
	public static MoNode findParentFlowNode(JTree tree,MoNode thisNode){
		MoNode pNode=(MoNode)thisNode.getParent();
		while(pNode!=null&&pNode!=tree.getModel().getRoot()){
			if(pNode.mo!=null&&pNode.mo instanceof DCoreRoot){
				return pNode;
			}
			pNode=(MoNode)pNode.getParent();
		}
		return null;
	}
	
	public void OnMenuCreateQueue() throws Exception{
		DCoreRoot coreRoot=(DCoreRoot)findParentFlowNode(this._parentTreeView.getTree(), this._node).mo;
		if(coreRoot==null){
			return ;
		}
		// EFlowMo is tested on a DCoreRoot value, so EFlow flows are a kind of DCoreRoot handled
		// by their own dialog and server call.
		if(coreRoot instanceof EFlowMo){
			EFlowQueue newQueue=EFQueuePanel.showCreateDialog(_parentTreeView, 1);
			if(newQueue==null){
				return ;
			}
			newQueue=dfcutil.getDfcIntf().createEFlowQueue(coreRoot.getRDN(), newQueue.getQueueName(), ToolUtilities.getInteger(newQueue.getMaxRunSize(),0),(DCQueueGroup)_node.mo);
		}else{
			// Only fixed, scheduled or stream flows accept new queues; any other flow kind returns
			// silently.
			if(!coreRoot.isFixedFlow()&&!coreRoot.isScheduledFlow()&&!coreRoot.isStreamFlow()){
				return ;
			}
			// The default concurrency offered in the dialog is 1000 for stream flows and 1
			// otherwise.
			int dftConc=coreRoot.isStreamFlow()?1000:1;
			DCoreQueue newQueue=DCQueuePanel.showCreateDialog(_parentTreeView, dftConc);
			if(newQueue==null){
				return ;
			}
			// The max run size is converted with a fallback of 0, and this group is passed as the
			// queue's parent group.
			newQueue=dfcutil.getDfcIntf().createDQueue(coreRoot.getRDN(), newQueue.getQueueName(), ToolUtilities.getInteger(newQueue.getMaxRunSize(),0),(DCQueueGroup)_node.mo);
		}
		_parentTreeView.reloadData(_node, true);
		GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node,-1);
		
	}
	
	public void OnMenuCreateQueueGroup() throws Exception{
		String sNewName=JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name")+" : ");
		if(ToolUtilities.isStringEmpty(sNewName)){
			return ;
		}
		DCQueueGroup group=new DCQueueGroup();
		group.setName(sNewName);
		// The new group's parent DN is this group's RDN, so groups can nest.
		group.setPDN(this._node.mo.getRDN());
		group=(DCQueueGroup)dfcutil.getDfcIntf().createMo(group);
		_parentTreeView.reloadData(_node, true);
		GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node,-1);
	}
	
	public void OnModify() throws Exception{
		String sNewName=JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"),_node.mo.getName());
		// Returns when the input is empty or equals the current name, since compareString
		// returning 0 means the names match.
		if(ToolUtilities.isStringEmpty(sNewName)||(ToolUtilities.compareString(sNewName, _node.mo.getName())==0)){
			return ;
		}
		// A clone is edited so that _node.mo is replaced only after updateMo succeeds. If the
		// update throws, the node keeps its old object.
		DCQueueGroup newMo=(DCQueueGroup)_node.mo.clone();
		newMo.setName(sNewName);
		newMo=(DCQueueGroup)dfcutil.getDfcIntf().updateMo(newMo);
		_node.mo=newMo;
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
	}
	/**
	 * Deletes without asking for confirmation, then reloads from the enclosing flow node because
	 * this node no longer exists.
	 */
	public void OnDelete() throws Exception{
		dfcutil.getDfcIntf().deleteMo(_node.mo.getRDN());
		MoNode flowNode=findParentFlowNode(this._parentTreeView.getTree(), this._node);
		_parentTreeView.reloadData(flowNode, true);
	}
	
	
	 @Override
	 public Component getAdtionalPanel() {
		 // The wait cursor is reset in finally whether the panel is built or creation fails. On
		 // failure the method returns null.
		 GuiUtil.setCursor(Cursor.WAIT_CURSOR);
		 try {
			DCQueueStasticPanel panel=new DCQueueStasticPanel();
			// _doupdateStastic is named by a string, so this argument must match the method name
			// exactly.
			ToolUtilities.asynCallFunction(this, "_doupdateStastic", new Object[] {panel});
			panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
			panel.setAutoRefresh(true);
			return panel;
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
			return null;
		}finally {
			GuiUtil.setCursor(Cursor.DEFAULT_CURSOR);
		}
	 }
	 
	 /**
	  * Unlike findParentFlowNode, this scans the full path from this node back to the root, so
	  * both this node and the root are checked. It returns the nearest DCoreRoot node.
	  */
	 public MoNode getParentFlowNode() {
		 TreeNode nodes[]=this.getNode().getPath();
		 for(int n=nodes.length-1;n>=0;n--) {
			 if(nodes[n] instanceof MoNode) {
				 if(((MoNode) nodes[n]).getMo() instanceof DCoreRoot) {
					 return (MoNode)nodes[n];
				 }
			 }
		 }
		 return null;
	 }
	 
	 /**
	  * Runs through asynCallFunction. The statistics query is chosen by flow kind: EFlow flows use
	  * the EFlow query, all others the data-core query. The result is pushed into the panel.
	  */
	 public void _doupdateStastic(DCQueueStasticPanel panel) throws Exception{
		 MoNode flowNode=getParentFlowNode();
		 if(flowNode==null) {
			 throw new RuntimeException("Can not find flow node of queue group");
		 }
		 DCQueueStastic stastic=null;
		 if(flowNode.getMo() instanceof EFlowMo) {
			 stastic=dfcutil.getDfcIntf().queryEFlowQueueStastic(this.getRDN());
		 }else {
			 stastic=dfcutil.getDfcIntf().queryQueueStastic(this.getRDN()); 
		 }
		 panel.updateData(stastic);
	 }
}
