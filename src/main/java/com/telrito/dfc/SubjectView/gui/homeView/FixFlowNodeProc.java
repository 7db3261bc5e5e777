/*
 * Handles one flow node (a DCoreRoot) in the home tree view. It lists the node's queue groups and
 * queues as children and draws the node's label and icon. It also builds a popup menu whose items
 * depend on privileges and on how many nodes are selected, and it routes each menu click to a
 * handler that calls the remote interface returned by dfcutil.getDfcIntf(). Long exports hand
 * their work, by method name, to a background worker that feeds a progress dialog. Handlers that
 * save to the server put the returned object back into _node.mo, so later getFlow() calls see the
 * saved state.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFlowStasticTableOpener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.coreJob.DCQueuePanel;
import com.telrito.dfc.gui.coreJob.DCoreStasticPanel;
import com.telrito.dfc.gui.coreJob.DFlowEditePanel;
import com.telrito.dfc.gui.coreJob.FixFlowFolderTreePanel;
import com.telrito.dfc.gui.coreJob.FlowContextPanel;
import com.telrito.dfc.gui.coreJob.JAgentSelectPanel;
import com.telrito.dfc.gui.coreJob.SvFlowStasticPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.ManagedData;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixedFlowRoot;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;

import org.mvel2.OpTime;

/**
 * The menu items are instance fields built once per node handler and reused each time the popup is
 * prepared, so prepareRightMenu can compare event sources by identity.
 */
public class FixFlowNodeProc extends BaseNodeProc implements ActionListener{
	/**
	 * The two power icons are swapped onto jMItem_Suspend in prepareRightMenu to match the flow's
	 * current active state.
	 */
	protected ImageIcon _icon_powerOff = GuiResource.getIcon("dfc/power_off_16.png");
	protected ImageIcon _icon_powerOn = GuiResource.getIcon("dfc/power_on_16.png");
	/**
	 * The text and icon of this item are overwritten in prepareRightMenu, so the label set here
	 * only applies until the first popup.
	 */
	protected JMenuItem jMItem_Suspend = new JMenuItem(dfcutil.getString("Suspend Flow"), _icon_powerOff);
	protected JMenuItem jMItem_ShowStastic = GuiUtil.createMenuItem("dfc/stastic_table_16.png", dfcutil.getString("Show Flow Stastic"), this);
	protected JMenuItem jMItem_StopFlow = new JMenuItem(dfcutil.getString("Terminate Data Flow"), GuiResource.getIcon("stop_16.png"));
	protected JMenuItem jMItem_StartFlow = new JMenuItem(dfcutil.getString("Startup Data Flow"), GuiResource.getIcon("start_16.png"));
	protected JMenuItem jMItem_ConfigPoolSize = new JMenuItem(dfcutil.getString("Set Default Pool Size"), GuiResource.getIcon("dfc/config.gif"));
	protected JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	protected JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
	protected JMenuItem jMItem_FlowContext = GuiUtil.createMenuItem("dfc/property_16.png", dfcutil.getString("Flow Context"), this);
	public JMenuItem jMItem_ExportFlows = GuiUtil.createMenuItem(dfcutil.getString("Export Flows"), GuiResource.getIcon("dfc/export_flow.png"), this);
	protected JMenuItem jMItem_ExportRelation = new JMenuItem(dfcutil.getString("Export Core Relation"), GuiResource.getIcon("dfc/exportExcel.png"));
	protected JMenuItem jMItem_ExportStatus = new JMenuItem(dfcutil.getString("Export Core Status"), GuiResource.getIcon("dfc/export_status.png"));
	protected JMenuItem jMItem_ExportPriority = new JMenuItem(dfcutil.getString("Export Priority Setting"), GuiResource.getIcon("dfc/export_priority_16.png"));
	protected JMenuItem jMItem_ExportQueue = new JMenuItem(dfcutil.getString("Export Core Queues"), GuiResource.getIcon("dfc/exportQueue.png"));
	protected JMenuItem jMItem_ExportWholeFlow = new JMenuItem(dfcutil.getString("Export Whole Flow"), GuiResource.getIcon("dfc/package.png"));
	protected JMenuItem jMItem_CreateQueue = GuiUtil.createMenuItem("dfc/queue_16.png", dfcutil.getString("Create Queue"), this);
	protected JMenuItem jMItem_CreateQueueGroup = GuiUtil.createMenuItem("dfc/queue_folder16.png", dfcutil.getString("Create Queue Group"), this);
	protected JMenuItem jMItem_ClearAllErrorRunStatus = GuiUtil.createMenuItem("dfc/clear_16.png", dfcutil.getString("Reset All Error Run Status"), this);
	protected JMenuItem jMItem_ClearAllRunStatus = GuiUtil.createMenuItem("dfc/warning_16.png", dfcutil.getString("Reset All Run Status(Include Succeed)"), this);
	protected JMenuItem jMItem_DeleteUnnecessary = GuiUtil.createMenuItem("dfc/medical_16.png", dfcutil.getString("Delete Unnecessary Link"), this);
	protected JMenuItem jMItem_BatchRelation = GuiUtil.createMenuItem("batchAdd.png", dfcutil.getString("Batch create delete Core Relation"), this);
	protected JMenuItem jMItem_MoveFlow2Folder = GuiUtil.createMenuItem("dfc/move_to_folder.png", dfcutil.getString("Move to Folder"), this);
	protected JMenuItem jMItem_ForceReload = GuiUtil.createMenuItem("exit_16.png", dfcutil.getString("Force Reload Flow"), this);
	
	/**
	 * Items built with a plain JMenuItem constructor get no listener at field initialisation, so
	 * they are registered here. Without this, actionPerformed would never receive their clicks.
	 * Items built through GuiUtil.createMenuItem are already handed this at construction.
	 */
	public FixFlowNodeProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
		jMItem_Suspend.addActionListener(this);
		jMItem_StopFlow.addActionListener(this);
		jMItem_StartFlow.addActionListener(this);
		jMItem_ConfigPoolSize.addActionListener(this);
		
		jMItem_ExportRelation.addActionListener(this);
		jMItem_ExportStatus.addActionListener(this);
		jMItem_ExportPriority.addActionListener(this);
		jMItem_ExportQueue.addActionListener(this);
		jMItem_ExportWholeFlow.addActionListener(this);
	}
	
	/**
	 * Returns queue groups first, then queues, each fetched from the server. Groups are looked up
	 * by the flow's RDN and queues by the flow object itself. A null or empty result is skipped,
	 * so the method returns an empty list rather than null when the flow has no children.
	 */
	@Override
	public List getChildList() throws Exception {
		List lst = new ArrayList();
		List lstChildGroup = dfcutil.getDfcIntf().getChildQGroup(_node.mo.getRDN());
		if (!ToolUtilities.isObjectEmpty(lstChildGroup))
			lst.addAll(lstChildGroup);
		List lstChildQueue = dfcutil.getDfcIntf().getChildQueueOfParent(_node.mo);
		if (!ToolUtilities.isObjectEmpty(lstChildQueue))
			lst.addAll(lstChildQueue);
		return lst;
	}
	
	/**
	 * Flow nodes supply no detail panel; callers receive null.
	 */
	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}
	
	/**
	 * Opens the flow statistics table by firing an asynchronous GUI event, so the editor tab is
	 * opened by whoever handles OPEN_MAIN_EDITOR_TAB.
	 */
	public void OnShowStastic(){
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new DFlowStasticTableOpener(getFlow()));
	}
	
	/**
	 * Builds the statistics strip shown under the node. The panel is returned at once and its data
	 * is filled later by _doupdateStastic on another call path, so the remote fetch does not hold
	 * up the caller. Any failure is written to the console and null is returned.
	 */
	@Override
	public Component getAdtionalPanel() {
		try{
			DCoreStasticPanel panel = GuiPluginMgr.newInstance(SvFlowStasticPanel.class);
			// The method is named as a string, so the name must match _doupdateStastic exactly or
			// the data is never loaded.
			ToolUtilities.asynCallFunction(this, "_doupdateStastic", panel);;
			// Capping the height at 44 keeps the strip from stretching vertically in a layout that
			// grows components to their maximum size.
			panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
			panel.setAutoRefresh(true);
			return panel;
		}catch(Exception exp){
			dfcutil.printlnConsoleError(exp);
		}
		return null;
	}

 	/**
 	 * Runs through ToolUtilities.asynCallFunction. It reads the current flow's statistics from the
 	 * server and pushes them into the panel.
 	 */
 	public void _doupdateStastic(DCoreStasticPanel panel) throws Exception{
		DCoreStastic stastic = dfcutil.getDfcIntf().getDCoreStastic(getFlow());
		panel.updateData(stastic);
	}
	@Override
	public boolean isLeaf() {
		return false;
	}
	
	/**
	 * Reads _node.mo on every call, so it returns whatever object a save handler last stored. It
	 * throws ClassCastException if the node holds anything other than a DCoreRoot.
	 */
	public DCoreRoot getFlow(){
		return (DCoreRoot)_node.mo;
	}
	
	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
 		// isMulti decides which items appear, because most handlers act only on this node's flow,
 		// while OnSuspend, OnExportFlows and OnMenuMoveFlow2Folder read the whole selection.
 		boolean isMulti = (selNode.size() > 1);
 		
 		pop.add(jMItem_ShowStastic);
 		
 		if(smGuiUtil.hasPrivilege("FLOW_MOVE_GROUP"))
 			pop.add(jMItem_MoveFlow2Folder);
 		
 		if(smGuiUtil.hasPrivilege("FLOW_CONTROL")){
 			pop.addSeparator();
			// The label follows this node's state only. For example, an active flow shows "Suspend
			// Flow" with the power-off icon, even when other selected flows are inactive.
			if(getFlow().isActive()){
				jMItem_Suspend.setText(dfcutil.getString("Suspend Flow"));
				jMItem_Suspend.setIcon(_icon_powerOff);
			}else{
				jMItem_Suspend.setText(dfcutil.getString("Activate Flow"));
				jMItem_Suspend.setIcon(_icon_powerOn);
			}
			pop.add(jMItem_Suspend);
 		}
		
 		if(!isMulti){
			if(smGuiUtil.hasPrivilege("FLOW_CONTROL")){
				pop.add(jMItem_StopFlow);
				pop.add(jMItem_StartFlow);
			}
			
			
			if(smGuiUtil.hasPrivilege("FLOW_SET_POOL_SIZE"))
				pop.add(jMItem_ConfigPoolSize);
			
			if(smGuiUtil.hasPrivilege("FLOW_RESET_ERROR"))
				pop.add(jMItem_ClearAllErrorRunStatus);
			
			if(smGuiUtil.hasPrivilege("FLOW_RESET_ALL"))
				pop.add(jMItem_ClearAllRunStatus);
			// createRMenu_ChangeAgent checks the same privilege again itself.
			if(smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE"))
				createRMenu_ChangeAgent(pop);
			
			if(smGuiUtil.canCreateDeleteFlowNodeRelation())
				pop.add(jMItem_DeleteUnnecessary);
			
			// Batch relation editing also needs the client to be in normal writable mode, unlike
			// the unnecessary-link cleanup above it.
			if(smGuiUtil.canCreateDeleteFlowNodeRelation() && dfcutil.isNormalWritable())
				pop.add(jMItem_BatchRelation);
			
			if(smGuiUtil.hasPrivilege("QUEUE_CREATE_UPDATE")){
				pop.addSeparator();
				pop.add(jMItem_CreateQueue);
			}
			if(smGuiUtil.hasPrivilege("QUEUE_GROUP_CREATE_UPDATE")){
				pop.add(jMItem_CreateQueueGroup);
			}
			
			if(smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")){
				pop.addSeparator();
				pop.add(jMItem_Modify);
				pop.add(jMItem_FlowContext);
			}
			// Delete is only offered for user fixed flows and scheduled flows, and only with the
			// FLOW_DELETE privilege.
			if(smGuiUtil.hasPrivilege("FLOW_DELETE") && (getFlow().isUserFixedFlow() || getFlow().isScheduledFlow()))
				pop.add(jMItem_Delete);
 		}
		
 		pop.addSeparator();
 		// The export submenu is rebuilt on every popup, but the items placed in it are the reused
 		// fields.
 		JMenu jSubPop = new JMenu(dfcutil.getString("Data Export"));
 		jSubPop.add(jMItem_ExportFlows);
 		if(!isMulti){
			jSubPop.add(jMItem_ExportRelation);
			jSubPop.add(jMItem_ExportStatus);
			jSubPop.add(jMItem_ExportPriority);
			jSubPop.add(jMItem_ExportQueue);
 			jSubPop.addSeparator();
 			jSubPop.add(jMItem_ExportWholeFlow);
 		}
 		pop.add(jSubPop);
		// Force reload is only added when ToolUtilities reports debug mode.
		if(ToolUtilities.isDebug())
			pop.add(jMItem_ForceReload);
		
	}

	
	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		// This initial value is always replaced by one of the two branches below.
		String sIcon = "etl/sequence_32.png";
		if(getFlow().isActive())
			sIcon = "etl/sequence_32.png";
		else
			sIcon = "etl/sequence_disable_32.png";
		
		renderer.setIcon(GuiResource.getIcon(sIcon));
		
		OpTime opTime = getFlow().getOpTime();
		// The date part is year-month-day, zero padded to four, two and two digits.
		String sOpTime = String.format("%04d-%02d-%02d", opTime.getYear(), opTime.getMonth(), opTime.getDay());
		// Hourly periodic flows get " HH:00", for example hour 7 gives " 07:00". Other scheduled
		// flows get hour and minute. The hourly test comes first, so an hourly flow never shows
		// minutes.
		if(DCorePeriodic.PERIODIC_HOUR.equals(getFlow().getPeriodic())){
			sOpTime += String.format(" %02d:00", opTime.getHour());
		}else if(getFlow().isScheduledFlow()){
			sOpTime += String.format(" %02d:%02d", opTime.getHour(), opTime.getMinute());
		}
		
		String sLabel = "<html>"+getFlow().getNameText()+"";
		sLabel += "<br><font size=3 color=gray>"+sOpTime+", "+dfcutil.getString("Concurrency")+":"+getFlow().getMaxPoolSize()+"</font></html>";
		renderer.setText(sLabel);
	}
	@Override
	public void actionPerformed(final ActionEvent e) {
		try{
			if(e.getSource() == jMItem_MoveFlow2Folder){
				OnMenuMoveFlow2Folder();
			}else if(e.getSource() == jMItem_ShowStastic){
				OnShowStastic();
			}else if(e.getSource() == jMItem_Suspend){
				OnSuspend();
			}else if(e.getSource() == jMItem_StartFlow){
				OnStart();
			}else if(e.getSource() == jMItem_StopFlow){
				OnStop();
			}else if(e.getSource() == jMItem_ConfigPoolSize){
				OnBtnSetPoolSize();
			}else if(e.getSource() == jMItem_Delete){
				OnDeleteFlow();
			}else if(e.getSource() == jMItem_CreateQueue){
				OnMenuCreateQueue();
			}else if(e.getSource() == jMItem_CreateQueueGroup){
				OnMenuCreateQueueGroup();
			}else if(e.getSource() == jMItem_Modify){
				OnModify();
			}else if(e.getSource() == jMItem_FlowContext){
				OnFlowContext();
			}else if(e.getSource() == jMItem_ExportQueue){
				OnExportDQueue();
			}else if(e.getSource() == jMItem_ExportWholeFlow){
				OnExportWholeFlow();
			}else if(e.getSource() == jMItem_ExportRelation){
				OnExportCoreRelation();
			}else if(e.getSource() == jMItem_ExportStatus){
				OnExportStatus();
			}else if(e.getSource() == jMItem_ExportPriority){
				OnExportPriority();
			}else if(e.getSource() == jMItem_ClearAllErrorRunStatus){
				// false resets only nodes in error status; true also resets nodes that finished
				// successfully.
				OnMenuResetAllErrorNodes(false);
			}else if(e.getSource() == jMItem_ClearAllRunStatus){
				OnMenuResetAllErrorNodes(true);
			}else if(e.getSource() == jMItem_BatchRelation){
				OnMenuBatchRelation();
			}else if(e.getSource() == jMItem_ForceReload){
				OnForceReload();
			}else if(e.getSource() == jMItem_ExportFlows){
				OnExportFlows();
			}else if(e.getSource() == jMItem_DeleteUnnecessary){
				OnDeleteUnnecessary();
			}
		}catch(Exception exp){
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}
	
	/**
	 * Acts on every selected node, not only this one. Entries that are null, hold no object or are
	 * not flows are skipped, and only fixed or scheduled flows are changed. Each flow is set to
	 * the opposite of its own current state, so a mixed selection is flipped node by node. Each
	 * changed node is then queued for reload.
	 */
	public void OnSuspend()throws Exception{
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		for(MoNode selNode : selNodes){
			if(selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreRoot))
				continue;
			DCoreRoot coreRoot = (DCoreRoot)selNode.mo;
			if(coreRoot.isFixedFlow() || coreRoot.isScheduledFlow()){
				dfcutil.getDfcIntf().setDCoreFlowActive(coreRoot, !coreRoot.isActive());
				_parentTreeView.reloadDataLater(selNode, true);
			}
		}
	}
	
	
	
	/**
	 * Static handler for a flow-changed GUI event. Parameter 0 must be the changed DCoreRoot. The
	 * matching tree node is found by RDN and reloaded with false as the second argument. Nodes not
	 * in the tree are ignored, and any error is only printed.
	 */
	public static void OnFlowChangedEvent(SvHomeTreeView treeView, GuiEvent evt){
		try{
			DCoreRoot flow = (DCoreRoot)evt.getParam(0);
			MoNode node = treeView.findNodeByMoId(null, flow.getRDN());
			if(node != null){
				treeView.reloadDataLater(node, false);
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**
	 * Fixed flows are stopped by RDN with the flag set to true; any other flow is stopped as a
	 * temporary flow by passing the whole object.
	 */
	public void OnStop() throws Exception{
		if(getFlow().isFixedFlow())
			dfcutil.getDfcIntf().stopRunOneFlow(getFlow().getRDN(), true);
		else
			dfcutil.getDfcIntf().stopRunOneTmpFlow(getFlow());
	}
	
	/**
	 * Lets the user pick the op time to start from. The picker is preloaded with the flow's
	 * current op time in milliseconds.
	 */
	public void OnStart() throws Exception{
		JOpTimePanel opTimePanel = JOpTimePanel.newFlowTimePanel(false);
		opTimePanel.setOpTime(getFlow().getOpTimeMill());
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, _parentTreeView, dfcutil.getInstance(), true);
		dlg.setModal(true);
		dlg.pack();
		Point pt = GuiUtil.getMousePointOnScreen();
		// Places the dialog up and to the left of the mouse, clamped at the screen edge. For
		// example, a mouse at (100, 300) gives (0, 230).
		pt = new Point(Math.max(0, pt.x-150), Math.max(0, pt.y-70));
		dlg.setLocation(pt);
		// The dialog is modal, so this call returns only after the user closes it, and isOK() then
		// reflects their choice.
		dlg.show();
		if(dlg.isOK()){
			// Invokes the remote method activeDCoreFlowAndRun by name under a wait dialog, passing
			// the chosen op time and then the flow.
			JWaitDialog.showWaitDialog(dfcutil.getString("Startup Data Flow"), _parentTreeView, dfcutil.getDfcIntf(), "activeDCoreFlowAndRun", opTimePanel.getOpTime(), getFlow());
		}
	}
	
	/**
	 * The prompt is prefilled with the current pool size. A blank entry or cancel does nothing.
	 * Text that is not an integer parses as -1 and so fails the range check. The accepted range is
	 * 0 to smGuiUtil.getMaxPoolSize inclusive: with a limit of 8, "8" is saved and "9" throws the
	 * "0 - 8" message, which actionPerformed displays.
	 */
	public void OnBtnSetPoolSize()throws Exception{
		 String s = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input pool size")+" : ", getFlow().getMaxPoolSize());
		 if(ToolUtilities.isStringEmpty(s)){
			 return;
		 }
		 int poolSize = ToolUtilities.getInteger(s, -1);
		 int iSize = smGuiUtil.getMaxPoolSize(getFlow());
		 if(poolSize >= 0 && poolSize <= iSize){
			 DCoreRoot newRoot = dfcutil.getDfcIntf().setFlowPoolSize(getFlow().getRDN(), poolSize);
			 // The server returns the updated flow, and it replaces the node's object so later
			 // reads see the new size.
			 _node.mo = newRoot;
		 }else{
			 throw new Exception(dfcutil.getString("Please input an integer between")+" : 0 - "+iSize);
		 }
	}
	
	public void OnDeleteFlow()throws Exception{
		// 0 is YES_OPTION; any other answer, including closing the dialog, cancels.
		if(0 != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure to delete flow and all child nodes")+"?"
				
				, dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
			return;
		
		// The parent is captured before deletion so that it, rather than the removed node, can be
		// reloaded afterwards.
		MoNode pNode = (MoNode)_node.getParent();
		// deleteFlow is invoked by name on the remote interface with the flow's RDN, under a wait
		// dialog owned by the topology window.
		JWaitDialog.showWaitDialog(dfcutil.getString("Delete flow"), CNClientUtil.getTopoWindow(), dfcutil.getDfcIntf(), "deleteFlow", getFlow().getRDN());
		_parentTreeView.reloadDataLater(pNode, true);
	}
	
	/**
	 * The dialog only collects values; a null result means cancel. Only the queue name and maximum
	 * run size are sent to the server. A run size that does not parse becomes 0. The children are
	 * then reloaded and the node expanded so the new queue is visible.
	 */
	public void OnMenuCreateQueue() throws Exception{
		DCoreQueue newQueue = DCQueuePanel.showCreateDialog(_parentTreeView, 1);
		if(newQueue == null)
			return;
		newQueue = dfcutil.getDfcIntf().createDQueue(getFlow().getRDN(), newQueue.getQueueName(), 
				ToolUtilities.getInteger(newQueue.getMaxRunSize(), 0), null);
		
		_parentTreeView.reloadData(_node, true);
		GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, -1);
	}
	
	/**
	 * A blank name or cancel stops here. The group is created with this flow's RDN as its parent
	 * DN, then the children are reloaded and the node expanded.
	 */
	public void OnMenuCreateQueueGroup()throws Exception{
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name")+" : ");
		if(ToolUtilities.isStringEmpty(sNewName))
			return;
		DCQueueGroup group = new DCQueueGroup();
		group.setName(sNewName);
		group.setPDN(_node.mo.getRDN());
		group = (DCQueueGroup)dfcutil.getDfcIntf().createMo(group);
		_parentTreeView.reloadData(_node, true);
		GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, -1);
	}
	
	/**
	 * Reopens the editor with the user's last edited values whenever the save fails, so edits are
	 * not lost. The loop ends only on cancel (null) or a successful save. On success, the server's
	 * copy replaces the node's object and the tree row is repainted.
	 */
	public void OnModify() throws Exception{
		DCoreRoot newRoot = getFlow();
		while(true){
			newRoot = DFlowEditePanel.showEditDialog(newRoot);
			if(newRoot == null)
				return;
			try{
				newRoot = dfcutil.getDfcIntf().saveFlowConfig(newRoot);
				_node.mo = newRoot;
				GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
				return;
			}catch(Throwable err){
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
			}
		}
	}
	
	public void OnFlowContext() throws Exception{
		// Fetches a fresh copy of the flow from the server by RDN instead of using the node's
		// cached object.
		DCoreRoot flow = (DCoreRoot)dfcutil.getDfcIntf().getMo(this.getRDN());;
		while(true){
			// The dialog returns the edited flow context on the left and the IO configuration on
			// the right, or null on cancel. A failed save is shown and the dialog reopens.
			Pair<JsonMap, CmpIOConf> pair = FlowContextPanel.showEditDialog(flow);
			if(pair == null)
				return;
			try{
				JsonMap fc = pair.left;
				CmpIOConf ioConf = pair.right;
				dfcutil.getDfcIntf().saveFlowContext(getRDN(), fc, ioConf);
				// After a successful save the local copy is updated with both values and stored as
				// the node's object, so the tree matches the server without another fetch.
				flow.setFlowContext(fc);
				flow.setFlowIOConfig(ioConf);
				_node.mo = flow;
				GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
				return;
			}catch(Throwable err){
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
			}
		}
	}
	
	/**
	 * Starts in the last used folder and allows only directories. A suggested name, if given, is
	 * preselected with a trailing separator. Returns null unless the user approves. A chosen
	 * folder that does not exist yet is created, and it is remembered as the last folder.
	 */
	public File showFolderSelect(String sFolderName)throws IOException{
		JFileChooser flChsr = new JFileChooser();
		if(GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if(sFolderName != null)
			flChsr.setSelectedFile(new File(sFolderName+File.separator));
		if(0 != flChsr.showSaveDialog(_parentTreeView))
			return null;
		File _exportFolder = flChsr.getSelectedFile();
		if(!_exportFolder.exists())
			ToolUtilities.createFolder(_exportFolder.getPath());
		GuiUtil.setLastFolder(_exportFolder);
		return _exportFolder;
	}
	/**
	 * Allows only files and preselects the given name. Returns null unless the user approves.
	 * Nothing is created on disk here. The selected file itself is stored as the last folder.
	 */
	public File showSaveFileSelect(String sInitFileName)throws IOException{
		JFileChooser flChsr = new JFileChooser();
		if(GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setSelectedFile(new File(sInitFileName));
		if(0 != flChsr.showSaveDialog(_parentTreeView))
			return null;
		File _exportFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(_exportFolder);
		return _exportFolder;
	}
	/**
	 * Only fixed and scheduled flows can export queues; others return silently. Exports into a
	 * chosen folder whose suggested name is the localized "Queue Config" plus the flow name.
	 */
	public void OnExportDQueue() throws TimeoutException, Exception{
		if(!getFlow().isFixedFlow() && !getFlow().isScheduledFlow())
			return;
		File exportFile = showFolderSelect(dfcutil.getString("Queue Config") + "_"+ getFlow().getName());
		if(exportFile == null)
			return;
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, dfcutil.getString("Export Core Relation"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		// The worker is started before the dialog is shown so the export runs while the dialog is
		// up. The worker stops the progress in its finally block.
		ToolUtilities.asynCallFunction(this, "doExportQueues", progCtrl, getFlow(), exportFile);
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * Runs on the background worker. Export errors are shown to the user rather than rethrown. The
	 * progress is always stopped, even after a failure, so the dialog does not wait forever.
	 */
	public void doExportQueues(ProgressControllerFEIntf progCtrl, DCoreRoot coreroot, File selFolder){
		try {
			DataUtil.exportDCoreQueues(progCtrl, coreroot, selFolder, dfcutil.getDfcIntf());
		} catch (Throwable err) {
			DetailErrorMsg.showError(_parentTreeView, err);
		}finally{
			try {
				progCtrl.sendStopProcess();
			} catch (RemoteException exp) {
				exp.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Exports the whole flow into a zip package, optionally including the status of pools.
	 *
	 * @throws TimeoutException
	 * @throws Exception
	 */
	public void OnExportWholeFlow() throws TimeoutException, Exception{
		if(!getFlow().isFixedFlow() && !getFlow().isScheduledFlow())
			return;
		File dstFile = showSaveFileSelect(dfcutil.getString("FlowPackage") +"_"+ getFlow().getName() + ".zip");
		if(dstFile == null)
			return;
		
		boolean isExportStatus = false;
		// Only YES includes pool status; NO or closing the dialog exports without it.
		if(0 == JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Do you want export status of pools")+" ? ", "", JOptionPane.YES_NO_OPTION)){
			isExportStatus = true;
		}
		
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, dfcutil.getString("Export Core Relation"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		
		// The status choice is passed as the last argument, so it must stay in the same position
		// as in doExportWholeFlow's signature.
		ToolUtilities.asynCallFunction(this, "doExportWholeFlow", progCtrl, getFlow(), dstFile, isExportStatus);
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * Same pattern as doExportQueues: errors are shown, and the progress is always stopped in
	 * finally.
	 */
	public void doExportWholeFlow(ProgressControllerFEIntf progCtrl, DCoreRoot coreroot, File dstFile, boolean isExportStatus){
		try {
			DataUtil.exportWholeFlow(progCtrl, dstFile, coreroot, dfcutil.getDfcIntf(), isExportStatus);
		} catch (Throwable err) {
			DetailErrorMsg.showError(_parentTreeView, err);
		}finally{
			try {
				progCtrl.sendStopProcess();
			} catch (RemoteException exp) {
				exp.printStackTrace();
			}
		}
	}
	
	/**
	 * Exports the flow's core relations to an .xls file; only fixed and scheduled flows are
	 * handled.
	 */
	public void OnExportCoreRelation() throws TimeoutException, Exception{
		if(!getFlow().isFixedFlow() && !getFlow().isScheduledFlow())
			return;
		File dstFile = showSaveFileSelect(dfcutil.getString("Core Relation") +"_"+ getFlow().getName() + "."+"xls");
		if(dstFile == null)
			return;
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, dfcutil.getString("Export Core Relation"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		ToolUtilities.asynCallFunction(this, "doExportRelations", progCtrl, getFlow(), dstFile);
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * Errors are shown rather than rethrown, and the progress is stopped in finally whatever
	 * happens.
	 */
	public void doExportRelations(ProgressControllerFEIntf progCtrl, DCoreRoot coreroot, File dstFile){
		try {
			DataUtil.exportDCoreRelations2File(progCtrl, coreroot, dstFile, dfcutil.getDfcIntf());
		} catch (Throwable err) {
			DetailErrorMsg.showError(_parentTreeView, err);
		}finally{
			try {
				progCtrl.sendStopProcess();
			} catch (RemoteException exp) {
				exp.printStackTrace();
			}
		}
	}
	
	

	/**
	 * Collects the flow objects of every selected node, skipping anything that is not a DCoreRoot.
	 * It dumps them together into one UTF-8 XML string and writes it to the chosen file.
	 */
	public void OnExportFlows()throws Exception{
		List<ManagedData> lstFlowMos = new ArrayList<ManagedData>();
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		for(MoNode node : selNodes){
			if(node != null && node.mo != null && node.mo instanceof DCoreRoot){
				lstFlowMos.add(node.mo);
			}
		}
		if(ToolUtilities.isObjectEmpty(selNodes))
			return;
		// The file name prefix depends only on whether this node is a scheduled flow. With two or
		// more flows, the localized ".etc" text is appended in parentheses. For example, this
		// node's fixed flow "A" plus one other gives "Fixed Periodic_A(...).xml".
		String sName = (getNode().mo instanceof ScheduledFlow)? dfcutil.getString("Scheduled Flow"):dfcutil.getString("Fixed Periodic");
		sName = sName + "_" + getFlow().getName();
		if(lstFlowMos.size() > 1)
			sName +=  "(" + dfcutil.getString(".etc") + ")";
		sName += ".xml";
		File exportFile = showSaveFileSelect(sName);
		if(exportFile == null)
			return;
		// The same encoding is passed to the dump and to the file write, so the XML text and the
		// bytes on disk agree.
		String sEncode = "UTF-8";
		String xml = dfcutil.getDfcIntf().dumpDatasToString(lstFlowMos, sEncode, false);
		ToolUtilities.saveFile(exportFile.getAbsolutePath(), xml, sEncode, false);
	}
	
	
	
	public void OnExportStatus()throws Exception{
		File exportFile = showSaveFileSelect(dfcutil.getString("CORE_STATUS") +"_"+ getFlow().getName() + ".xml");
		if(exportFile == null)
			return;
		// startProgressDialog calls _doExportStatus by name, passing the progress controller first
		// and then the file.
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Export Core Status")+" : "+getFlow().getName(), this, "_doExportStatus", exportFile);
	}


	/**
	 * The server returns a progress handle. Polling it drives the local progress and finally
	 * yields the status file as bytes, which are written unchanged. The progress is stopped in
	 * finally, while exceptions still propagate to the progress dialog caller.
	 */
	public void _doExportStatus(ProgressControllerFEImpl prog, File exportFile)throws RemoteException, Exception{
		try {
			SrvProgressIntf<byte []> svrProg = dfcutil.getDfcIntf().exportOneFlowStatus(getFlow().getRDN());
			byte[] fileContent = (byte[]) ProgressCtrlUtil.startPollingServerProgress(svrProg, prog);
			ToolUtilities.saveFile(exportFile.getAbsolutePath(), fileContent, false);
		} finally{
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}
	
	/**
	 * Exports the flow's priority settings to a .json file through a named progress worker.
	 */
	public void OnExportPriority()throws Exception{
		File exportFile = showSaveFileSelect(dfcutil.getString("Priority") +"_"+ getFlow().getName() + ".json");
		if(exportFile == null)
			return;
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Export Flow Priority")+" : "+getFlow().getName(), this, "_doExportPriority", exportFile);
	}

	/**
	 * Delegates the whole export, including progress reporting, to DataUtil.
	 */
	public void _doExportPriority(ProgressControllerFEImpl prog, File exportFile)throws Exception{
		DataUtil.exportFlowPriority(prog, getFlow(), exportFile, dfcutil.getDfcIntf());
	}
	
	/**
	 * Fixed and scheduled flows are reset on a background thread by resetAllErrorNodes. Any other
	 * flow is reset through the remote method resetTmpFlowErrorNodes, invoked by name under a wait
	 * dialog.
	 */
	public void OnMenuResetAllErrorNodes(boolean blResetSuccessFinished) throws Exception{
		DCoreRoot coreRoot = getFlow();
		if(coreRoot.isFixedFlow() || getFlow().isScheduledFlow()){
			resetAllErrorNodes(coreRoot, blResetSuccessFinished);
		}else{
			JWaitDialog.showWaitDialog("", getTree(), dfcutil.getDfcIntf(), "resetTmpFlowErrorNodes", coreRoot, blResetSuccessFinished);
		}
	}
	
	public void OnMenuBatchRelation(){
		SvGuiUtil.openNewRelation(getFlow());
	}
	
	/**
	 * Runs on a new thread so the remote call does not block the caller. The flag and the flow
	 * travel through USRunnable and are read back by index: 0 for the flag and 1 for the flow.
	 */
	public void resetAllErrorNodes(final DCoreRoot coreRoot, final boolean blResetSuccessFinished){
		new Thread(new ToolUtilities.USRunnable(blResetSuccessFinished, coreRoot) {
			@Override
			public void run() {
				boolean blResetSucced = getBoolean(0);
				DCoreRoot coreRoot = (DCoreRoot)getParam(1);
				// Confirmation is asked only when successful nodes are included. An error-only
				// reset runs without asking.
				if(blResetSucced){
					int i = JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Do you want to reset all run status")+"?"
							+"\n"+(blResetSucced?(dfcutil.getString("Even if it is run finished")+"?"):"")
							, dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if(0 != i){
						return;
					}
				}
				
				try {
					// Failures are shown to the user; the thread then ends.
					dfcutil.getDfcIntf().resetAllErrorNodes(coreRoot, blResetSucced);
				} catch (Throwable err) {
					DetailErrorMsg.showError(_parentTreeView, err);
				}
			}
		}).start();;
	}
	
	/**
	 * Moves every selected flow to a folder picked from the fixed flow root. Picking the root
	 * itself sends null as the destination RDN. Non-flow selections are skipped. Afterwards the
	 * root node is reloaded, the destination folder is looked up on the server and expanded, and
	 * the moved nodes are selected again.
	 */
	public void OnMenuMoveFlow2Folder() throws Exception{
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if(ToolUtilities.isObjectEmpty(selNodes))
			return;
		// The folder picker is placed at the mouse position within the topology window.
		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();
		ManagedData dstFolder = FixFlowFolderTreePanel.showSelectDialog(mousePt, dfcutil.getDfcIntf().getFixedFlowRoot(), null);
		if(dstFolder == null)
			return;
		String dstFolderRDN = (dstFolder instanceof FixedFlowRoot)? null : dstFolder.getRDN();
		for(MoNode node : selNodes){
			if(node.mo == null || !(node.mo instanceof DCoreRoot))
				continue;
			dfcutil.getDfcIntf().moveFlow2Folder(node.getMoID(), dstFolderRDN, false);
		}
			
		MoNode rootNode = _parentTreeView.findNodeByMoId(null, dfcutil.getDfcIntf().getFixedFlowRoot().getRDN());
		if(rootNode != null)
			_parentTreeView.reloadData(rootNode, true);
		// The folder is looked up through findNodeFromServer rather than findNodeByMoId, which
		// appears to be needed because the reload above rebuilt the subtree. If it is not found,
		// the expand and reselect steps are skipped.
		MoNode folderNode = _parentTreeView.findNodeFromServer(null, dstFolder.getRDN());
		if(folderNode != null){
			GuiUtil.expandTree(_parentTreeView.getTree(), folderNode, 0);
			_parentTreeView.selectMoNodes(selNodes);
		}
		
	}
	
	/**
	 * Two separate confirmations must both be answered YES before forceReloadFlowCache is invoked
	 * by name with the flow's RDN.
	 */
	public void OnForceReload()throws Exception{
		if(0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Warn_Force_Reload_Flow"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
			return;
		if(0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Warn_Force_Reload_Flow_Again"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
			return;
		JWaitDialog.showWaitDialog(dfcutil.getString("Force Reload Flow"), CNClientUtil.getTopoWindow(), dfcutil.getDfcIntf(), "forceReloadFlowCache", getRDN());
	}
	
	/**
	 * Adds an "Allocate Agent" item that carries the flow as its user object, so the listener
	 * reads the flow from the item at click time. The agent picker is filtered by the flow's type,
	 * and a null result means cancel. The chosen agents go to the static OnChangeAgent, invoked by
	 * name under a wait dialog.
	 */
	public void createRMenu_ChangeAgent(JPopupMenu jPop){
		if(!smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE"))
			return;
		GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(dfcutil.getString("Allocate Agent"), GuiResource.getIcon("dfc/deamon.png"));
		item.setUserObject(getFlow());
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try{
					DCoreRoot flow = (DCoreRoot)((GuiUtil.JUserMenuItem)e.getSource()).getUserObject();
					List<String> agts = JAgentSelectPanel.showPop(getTree(), flow.getFlowType(), null);
					if(agts == null){
						return;
					}
					try {
						JWaitDialog.showWaitDialog(dfcutil.getString("Allocate Agent"), getTree(), FixFlowNodeProc.class, "OnChangeAgent", flow, agts);
					} catch (Exception exp) {
						DetailErrorMsg.showError(getTree(), exp);
					}
				}catch(Exception exp){
					DetailErrorMsg.showError(getTree(), exp);
				}
			}
		});
		jPop.add(item);
	}
	
	/**
	 * Opens a progress dialog that runs _doChangeAgent by name, with the progress controller
	 * prepended to the flow and agent list.
	 */
	public static void OnChangeAgent(DCoreRoot flow, List<String> agents)throws Exception{
		ProgressCtrlUtil.startProgressDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Allocate Agent")+" ... ", FixFlowNodeProc.class, "_doChangeAgent", flow, agents);
	}
	/**
	 * Asks the server to change the agent of all pools of the flow to the given list, then polls
	 * the returned progress handle until the server finishes.
	 */
	public static void _doChangeAgent(ProgressControllerFEImpl prog, DCoreRoot flow, List<String> agents)throws Exception{
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().changeAllPoolAgent(flow.getRDN(), agents);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
	}
	
	public void OnDeleteUnnecessary()throws Exception{
		// Only YES continues; any other answer cancels without contacting the server.
		if(0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Are you sure want to delete all unnecessary relation of these flows")+"?", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.YES_NO_OPTION))
			return;
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Delete Unnecessary Link"), this, "_doDeleteUnnecessary");
	}
	
	/**
	 * Asks the server to delete the flow's unnecessary dependencies, passing false as the flag,
	 * and polls until done. The progress is always stopped in finally, even when the call or the
	 * polling throws.
	 */
	public void _doDeleteUnnecessary(ProgressControllerFEImpl prog)throws Exception{
		try {
			DCoreRoot flow = getFlow();
			SrvProgressIntf srvProg = dfcutil.getDfcIntf().deleteUnnecessaryDependence(flow.getRDN(), false);
			ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
		} finally{
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}
}
