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
import com.telrito.dfc.SubjectView.gui.MainEditor.StreamFlowOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.SvHomeTreeNodeOpener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.coreJob.DCQueuePanel;
import com.telrito.dfc.gui.coreJob.DCoreStasticPanel;
import com.telrito.dfc.gui.coreJob.FlowContextPanel;
import com.telrito.dfc.gui.coreJob.JAgentSelectPanel;
import com.telrito.dfc.gui.coreJob.StreamFlowFolderTreePanel;
import com.telrito.dfc.gui.coreJob.SvFlowStasticPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.ManagedData;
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
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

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
import modeldef.com.telrito.dfc.datacore.StreamFlowRoot;

import org.mvel2.OpTime;

/**
 * Menu items are instance fields built once and reused every time the popup is prepared, so state
 * set on them, such as the Suspend text and icon, stays until it is set again.
 */
public class StreamFlowProc extends BaseNodeProc implements ActionListener {

	/**
	 * The power-off and power-on icons are swapped onto jMItem_Suspend by prepareRightMenu,
	 * depending on whether the flow is active.
	 */
	protected ImageIcon _icon_powerOff = GuiResource.getIcon("dfc/power_off_16.png");
	protected ImageIcon _icon_powerOn = GuiResource.getIcon("dfc/power_on_16.png");
	
	/**
	 * Items made with a plain JMenuItem get this class as their listener in the constructor; the
	 * others are passed this through GuiUtil.createMenuItem.
	 */
	protected JMenuItem jMItem_Suspend      = new JMenuItem(dfcutil.getString("Suspend Flow"), _icon_powerOff);
	protected JMenuItem jMItem_ShowStastic      = GuiUtil.createMenuItem("dfc/stastic_table_16.png",dfcutil.getString("Show Flow Stastic"), this);
	protected JMenuItem jMItem_StopFlow     = new JMenuItem(dfcutil.getString("Terminate Data Flow"), GuiResource.getIcon("stop_16.png"));
	protected JMenuItem jMItem_StartFlow    = new JMenuItem(dfcutil.getString("Startup Data Flow"), GuiResource.getIcon("start_16.png"));
	protected JMenuItem jMItem_ConfigPoolSize = new JMenuItem(dfcutil.getString("Set Default Pool Size"), GuiResource.getIcon("dfc/config.gif"));
	protected JMenuItem jMItem_Delete				= GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	protected JMenuItem jMItem_Modify				= GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
	protected JMenuItem jMItem_FlowContext				= GuiUtil.createMenuItem("dfc/property_16.png", dfcutil.getString("Flow Context"), this);
	public JMenuItem jMItem_ExportFlows				= GuiUtil.createMenuItem(dfcutil.getString("Export Flows"), GuiResource.getIcon("dfc/export_flow.png"), this);
	
	protected JMenuItem jMItem_ExportRelation = new JMenuItem(dfcutil.getString("Export Core Relation"), GuiResource.getIcon("dfc/exportExcel.png"));
	protected JMenuItem jMItem_ExportStatus = new JMenuItem(dfcutil.getString("Export Core Status"), GuiResource.getIcon("dfc/export_status.png"));
	protected JMenuItem jMItem_ExportPriority = new JMenuItem(dfcutil.getString("Export Priority Setting"), GuiResource.getIcon("dfc/export_priority_16.png"));
	protected JMenuItem jMItem_ExportQueue = new JMenuItem(dfcutil.getString("Export Core Queues"), GuiResource.getIcon("dfc/exportQueue.png"));
	protected JMenuItem jMItem_ExportWholeFlow = new JMenuItem(dfcutil.getString("Export Whole Flow"), GuiResource.getIcon("dfc/package.png"));
	
	protected JMenuItem jMItem_CreateQueue				= GuiUtil.createMenuItem("dfc/queue_16.png", dfcutil.getString("Create Queue"), this);
	protected JMenuItem jMItem_CreateQueueGroup				= GuiUtil.createMenuItem("dfc/queue_folder16.png", dfcutil.getString("Create Queue Group"), this);
	protected JMenuItem jMItem_ClearAllErrorRunStatus	= GuiUtil.createMenuItem("dfc/clear_16.png", dfcutil.getString("Reset All Error Run Status"), this);
	protected JMenuItem jMItem_ClearAllRunStatus	= GuiUtil.createMenuItem("dfc/warning_16.png", dfcutil.getString("Reset All Run Status(Include Succeed)"), this);
	protected JMenuItem jMItem_DeleteUnnecessary	= GuiUtil.createMenuItem("dfc/medical_16.png", dfcutil.getString("Delete Unnecessary Link"), this);

	protected JMenuItem jMItem_BatchRelation   = GuiUtil.createMenuItem("batchAdd.png", dfcutil.getString("Batch create delete Core Relation"), this);
	protected JMenuItem jMItem_MoveFlow2Folder   = GuiUtil.createMenuItem("dfc/move_to_folder.png", dfcutil.getString("Move to Folder"), this);

	protected JMenuItem jMItem_ForceReload   = GuiUtil.createMenuItem("exit_16.png", dfcutil.getString("Force Reload Flow"), this);

	/**
	 * Only the plain-JMenuItem items are wired here; a new item created that way needs its own
	 * addActionListener line or it will never reach actionPerformed.
	 */
	public StreamFlowProc(SvHomeTreeView parentTree, MoNode _node) {
		super(parentTree, _node);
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
	 * Children are queue groups followed by queues, so groups list first under the flow; an empty
	 * or null server result is skipped and the method returns an empty list rather than null.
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
	 * No docked panel is returned; the detail view opens as a main-editor tab through an
	 * asynchronous GUI event, so callers get null.
	 */
	@Override
	public Dockable getDetailPanel() throws Exception {
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new StreamFlowOpener(getRDN()));
		return null;
	}

	public void OnShowStastic() {
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new DFlowStasticTableOpener(getFlow()));
	}
	
	/**
	 * The statistics panel is filled on another thread by calling _doupdateStastic by name, so
	 * renaming that method breaks the fill silently. Height is capped at 44 pixels while width is
	 * unbounded. Any failure is logged and null is returned.
	 */
	@Override
	public Component getAdtionalPanel() {
		try {
			DCoreStasticPanel panel = GuiPluginMgr.newInstance(SvFlowStasticPanel.class);  
			ToolUtilities.asynCallFunction(this, "_doupdateStastic", panel);
			panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
			panel.setAutoRefresh(true);
			return panel;
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
			return null;
		}
	}

	/**
	 * Runs off the calling thread through asynCallFunction; it fetches this flow's statistics from
	 * the server and pushes them into the panel.
	 */
	public void _doupdateStastic(DCoreStasticPanel panel) throws Exception {
		DCoreStastic stastic = dfcutil.getDfcIntf().getDCoreStastic(getFlow());
		panel.updateData(stastic);
	}
	
	@Override
	public boolean isLeaf() {
		return false;
	}

	/**
	 * Assumes the node's managed object is a DCoreRoot; any other type makes the cast throw
	 * ClassCastException.
	 */
	public DCoreRoot getFlow() {
		return (DCoreRoot) _node.mo;
	}
	
	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> lstSelNode) {
		final boolean isMulti = lstSelNode.size() > 1;
		
		pop.add(jMItem_ShowStastic);
		if (smGuiUtil.hasPrivilege("FLOW_MOVE_GROUP")) {
			pop.add(jMItem_MoveFlow2Folder);
		}
		
		if (smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
			pop.addSeparator();
			// The Suspend label reflects only this node's flow, while OnSuspend flips each
			// selected stream flow on its own.
			if (getFlow().isActive()) {
				jMItem_Suspend.setText(dfcutil.getString("Suspend Flow"));
				jMItem_Suspend.setIcon(_icon_powerOff);
			} else {
				jMItem_Suspend.setText(dfcutil.getString("Activate Flow"));
				jMItem_Suspend.setIcon(_icon_powerOn);
			}
			pop.add(jMItem_Suspend);
		}

		if (!isMulti) {
			if (smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
				pop.add(jMItem_StopFlow);
				pop.add(jMItem_StartFlow);
			}
			if (smGuiUtil.hasPrivilege("FLOW_SET_POOL_SIZE")) {
				pop.add(jMItem_ConfigPoolSize);
			}
	
			if (smGuiUtil.hasPrivilege("FLOW_RESET_ERROR")) {
				pop.add(jMItem_ClearAllErrorRunStatus);
			}
			if (smGuiUtil.hasPrivilege("FLOW_RESET_ALL")) {
				pop.add(jMItem_ClearAllRunStatus);
			}
			
			if (smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE")) {
				createRMenu_ChangeAgent(pop);
			}
			
			if (smGuiUtil.canCreateDeleteFlowNodeRelation()) {
				pop.add(jMItem_DeleteUnnecessary);
			}
	
			// Batch relation editing needs both the relation privilege and a normally writable
			// client state, unlike Delete Unnecessary Link, which needs only the privilege.
			if (smGuiUtil.canCreateDeleteFlowNodeRelation() && dfcutil.isNormalWritable()) {
				pop.add(jMItem_BatchRelation);
			}
	
			if (smGuiUtil.hasPrivilege("QUEUE_CREATE_UPDATE")) {
				pop.addSeparator();
				pop.add(jMItem_CreateQueue);
			}
			if (smGuiUtil.hasPrivilege("QUEUE_GROUP_CREATE_UPDATE")) {
				pop.add(jMItem_CreateQueueGroup);
			}
			
			if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
				pop.addSeparator();
				pop.add(jMItem_Modify);
				pop.add(jMItem_FlowContext);
			}
		}

		if (smGuiUtil.hasPrivilege("FLOW_DELETE")) {
			pop.add(jMItem_Delete);
		}

		pop.addSeparator();
		
		// The export submenu is built new on each call; Export Flows is always present, and the
		// single-flow exports are added only for a single selection.
		JMenu jSubPop = new JMenu(dfcutil.getString("Data Export"));
		jSubPop.add(jMItem_ExportFlows);
		if (!isMulti) {
			jSubPop.add(jMItem_ExportRelation);
			jSubPop.add(jMItem_ExportStatus);
			jSubPop.add(jMItem_ExportQueue);
			
			jSubPop.addSeparator();
			jSubPop.add(jMItem_ExportWholeFlow);
		}
		pop.add(jSubPop);

		// Force Reload is offered only in debug mode.
		if (ToolUtilities.isDebug()) {
			pop.add(jMItem_ForceReload);
		}
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		// The disabled icon variant is chosen when the flow is inactive.
		String sIcon = "dfc/stream_flow_24.png";
		if (!getFlow().isActive())
			sIcon = "dfc/stream_flow_disable_24.png";
		renderer.setIcon(GuiResource.getIcon(sIcon));
		OpTime opTime = getFlow().getOpTime();
		// The date is zero-padded as year-month-day with widths four, two and two.
		String sOpTime = String.format("%04d-%02d-%02d", opTime.getYear(), opTime.getMonth(), opTime.getDay());

		// The hourly check comes first, so an hourly flow shows minutes as 00 even if it is also
		// scheduled; for example hour 7 gives " 07:00". A scheduled flow at 7:05 gives " 07:05",
		// and any other flow shows the date only.
		if (DCorePeriodic.PERIODIC_HOUR.equals(getFlow().getPeriodic())) {
			sOpTime += String.format(" %02d:00", opTime.getHour());
		} else 
		if (getFlow().isScheduledFlow()) {
			sOpTime += String.format(" %02d:%02d", opTime.getHour(), opTime.getMinute());
		}

		sOpTime = dfcutil.getString("Founded") + " : " + sOpTime;

		// The label is HTML so the op time can sit on a smaller gray second line under the flow
		// name.
		String sLabel = "<html>" + getFlow().getNameText() + "";
		// Pool concurrency is appended only in debug mode, for example ", Concurrency:4" when the
		// max pool size is 4.
		String concurrency = ToolUtilities.isDebug() ? (", " + dfcutil.getString("Concurrency") + ":" + getFlow().getMaxPoolSize()) : "";
		sLabel += ("<br><font size=3 color=gray>" + sOpTime + concurrency + "</font></html>");
		renderer.setText(sLabel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_MoveFlow2Folder) {
				OnMenuMoveFlow2Folder();
			} else 
			if (e.getSource() == jMItem_ShowStastic) {
				OnShowStastic();
			} else 
			if (e.getSource() == jMItem_Suspend) {
				OnSuspend();
			} else 
			if (e.getSource() == jMItem_StartFlow) {
				OnStart();
			} else
			if (e.getSource() == jMItem_StopFlow) {
				OnStop();
			} else
			if (e.getSource() == jMItem_ConfigPoolSize) {
				OnBtnSetPoolSize();
			} else 
			if (e.getSource() == jMItem_Delete) {
				OnDeleteFlow();
			} else
			if (e.getSource() == jMItem_CreateQueue) {
				OnMenuCreateQueue();
			} else
			if (e.getSource() == jMItem_CreateQueueGroup) {
				OnMenuCreateQueueGroup();
			} else 
			if (e.getSource() == jMItem_Modify) {
				OnModify();
			} else 
			if (e.getSource() == jMItem_FlowContext) {
				OnFlowContext();
			} else 
			if (e.getSource() == jMItem_ExportQueue) {
				OnExportDQueue();
			} else 
			if (e.getSource() == jMItem_ExportWholeFlow) {
				OnExportWholeFlow();
			} else 
			if (e.getSource() == jMItem_ExportRelation) {
				OnExportCoreRelation();
			} else 
			if (e.getSource() == jMItem_ExportStatus) {
				OnExportStatus();
			} else 
			if (e.getSource() == jMItem_ExportPriority) {
				OnExportPriority();
			} else 
			if (e.getSource() == jMItem_ClearAllErrorRunStatus) {
				OnMenuResetAllErrorNodes(false);
			} else 
			if (e.getSource() == jMItem_ClearAllRunStatus) {
				OnMenuResetAllErrorNodes(true);
			} else 
			if (e.getSource() == jMItem_BatchRelation) {
				OnMenuBatchRelation();
			} else 
			if (e.getSource() == jMItem_ForceReload) {
				OnForceReload();
			} else
			if (e.getSource() == jMItem_ExportFlows) {
				OnExportFlows();
			} else
			if (e.getSource() == jMItem_DeleteUnnecessary) {
				OnDeleteUnnecessary();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}

  /**
   * Non-flow nodes and flows that are not stream flows are skipped. Each remaining flow is set to
   * the opposite of its own active state, so a mixed selection is inverted node by node rather
   * than made uniform. Each node is then reloaded later.
   */
  public void OnSuspend() throws Exception {  			
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
  	for(MoNode selNode : selNodes) {
  		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreRoot))
  			continue;
  		DCoreRoot coreRoot = (DCoreRoot)selNode.mo;
  		if (!coreRoot.isStreamFlow())
  			continue;
  		dfcutil.getDfcIntf().setDCoreFlowActive( coreRoot, !coreRoot.isActive());
  		_parentTreeView.reloadDataLater(selNode, true);
  	}
	}

	/**
	 * Static handler for a flow-changed event; parameter 0 must be the changed DCoreRoot. The
	 * matching node is found by RDN and reloaded later if it is shown. Errors are only printed.
	 */
	public static void OnFlowChangedEvent(SvHomeTreeView treeView, GuiEvent evt) {
		try {
			DCoreRoot flow = (DCoreRoot)evt.getParam(0);
			MoNode node = treeView.findNodeByMoId(null, flow.getRDN());
			if (node != null) {
				treeView.reloadDataLater(node, false);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
  
	/**
	 * Fixed flows are stopped by RDN; any other flow is passed whole to the temporary-flow stop
	 * call.
	 */
	public void OnStop() throws Exception {
		if (getFlow().isFixedFlow()) {
			dfcutil.getDfcIntf().stopRunOneFlow(getFlow().getRDN(), true);
		} else {
			dfcutil.getDfcIntf().stopRunOneTmpFlow(getFlow());
		}
	}

	/**
	 * The wait dialog invokes activeDCoreFlowAndRun on the dfc interface by name, with the flow's
	 * op time in milliseconds and the flow.
	 */
	public void OnStart() throws Exception {
		JWaitDialog.showWaitDialog(dfcutil.getString("Startup Data Flow"), _parentTreeView, dfcutil.getDfcIntf(), "activeDCoreFlowAndRun", new Object[]{getFlow().getOpTimeMill(), getFlow()});
	}

	/**
	 * Cancel or empty input does nothing. Non-integer text becomes -1 and fails the range check.
	 * Accepted values are 0 through the flow's maximum inclusive: with a maximum of 8, "8" is
	 * stored, while "9" or "abc" raise the "0 - 8" message. The server's updated root replaces
	 * _node.mo.
	 */
	public void OnBtnSetPoolSize() throws Exception { 
  	String s = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input pool size")+" : ", getFlow().getMaxPoolSize());
  	if (ToolUtilities.isStringEmpty(s)) 
  		return;
  	int poolSize = ToolUtilities.getInteger(s, -1);
  	int iSize = smGuiUtil.getMaxPoolSize(getFlow());
  	if (poolSize < 0 || poolSize > iSize)
  		throw new Exception(dfcutil.getString("Please input an integer between") + " : 0 - " + iSize);
  	DCoreRoot newRoot = dfcutil.getDfcIntf().setFlowPoolSize(getFlow().getRDN(), poolSize);
  	_node.mo = newRoot;
  }

	public void OnDeleteFlow() throws Exception {  			
    // showConfirmDialog returns 0 for YES, so any other answer, including closing the dialog,
    // cancels.
    if (0 != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure to delete flow and all child nodes")+"?", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
    	return;
		List<MoNode> lstNodes = getTree().getSelectedNodes();
    // Keyed by MoID, so a flow selected twice is deleted once and deletions run in ascending ID
    // order; non-flow nodes are skipped.
    TreeMap<String, MoNode> mapNodes = new TreeMap();
    for(MoNode node : lstNodes) {
    	if (!(node.getMo() instanceof DCoreRoot))
    		continue;
    	mapNodes.put(node.getMoID(), node);
    }
		JWaitDialog.showWaitDialog(dfcutil.getString("Delete flow"), CNClientUtil.getTopoWindow(), this, "_doDelete", mapNodes.values());
	}

  /**
   * Deletes each flow on the server, then hands the tree-node removal to GuiUtil.invokeLater by
   * method name. If one delete throws, the loop stops and flows already deleted stay deleted.
   */
  public void _doDelete(Collection<MoNode> flowRDNs) throws Exception {
		for(MoNode node : flowRDNs) {
			dfcutil.getDfcIntf().deleteStreamFlow(node.getMoID());
			GuiUtil.invokeLater(GuiUtil.class, "removeTreeNode", _parentTreeView.getTree(), node);
		}
	}
  
  /**
   * A null result means the dialog was cancelled. A max run size that is not an integer is sent as
   * 0. The flow node is then reloaded and expanded so the new queue shows.
   */
  public void OnMenuCreateQueue() throws Exception {  			
		DCoreQueue newQueue = DCQueuePanel.showCreateDialog(_parentTreeView, 1000);
		if (newQueue == null) return;
		newQueue = dfcutil.getDfcIntf().createDQueue(getFlow().getRDN(), newQueue.getQueueName(), ToolUtilities.getInteger(newQueue.getMaxRunSize(), 0), null);
		_parentTreeView.reloadData(_node, true);
		GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, -1);
	}
  
  /**
   * The new group's parent DN is this flow's RDN, which is what makes getChildList return it under
   * this node.
   */
  public void OnMenuCreateQueueGroup() throws Exception {  			
  	String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name")+" : ");
  	if (ToolUtilities.isStringEmpty(sNewName)) return;
  	DCQueueGroup group = new DCQueueGroup();
  	group.setName(sNewName);
  	group.setPDN(_node.mo.getRDN());
  	group = (DCQueueGroup)dfcutil.getDfcIntf().createMo(group);
  	_parentTreeView.reloadData(_node, true);
  	GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, -1);
	}
  
	@Override
	public void OnDoubleClick() throws Exception {
		OnSelectNode();
		SvHomeTreeNodeOpener opener = new SvHomeTreeNodeOpener(this, getNode());
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
	}

  /**
   * Empty input or an unchanged name does nothing. The flow is re-read from the server instead of
   * editing _node.mo, so the save sends server-current fields with only the name changed. The
   * saved result then replaces the node's object.
   */
  public void OnModify() throws Exception {  			
  	String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), _node.mo.getName());
  	if (ToolUtilities.isStringEmpty(sNewName) || 0 == ToolUtilities.compareString(sNewName, _node.mo.getName())) return;
  	DCoreRoot newRoot = (DCoreRoot)dfcutil.getDfcIntf().getMo(getRDN());
  	newRoot.setName(sNewName);
  	newRoot = dfcutil.getDfcIntf().saveFlowConfig(newRoot);
  	_node.mo = newRoot;
  	GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
  	_parentTreeView.reloadDataLater(_node, true, true);
	}
  
  /**
   * The flow is read once. The editor is shown again after a failed save so the user can correct
   * input, and local fields are updated only after the save succeeds.
   */
  public void OnFlowContext() throws Exception { 
  	DCoreRoot flow = (DCoreRoot)dfcutil.getDfcIntf().getMo(getRDN());
  	// Keep showing the editor until the context is saved or the dialog is cancelled
  	while(true) {
  		Pair<JsonMap, CmpIOConf> pair = FlowContextPanel.showEditDialog(flow);
  		if (pair == null) return;
	  	try {
	  		JsonMap fc = pair.left;
	  		CmpIOConf ioConf = pair.right;
	  		dfcutil.getDfcIntf().saveFlowContext(getRDN(), fc, ioConf);
	  		flow.setFlowContext(fc);
	  		flow.setFlowIOConfig(ioConf);
	  		_node.mo = flow;
	  		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
	  		break;
	  	} catch(Throwable err) {
	  		DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
	  	}
  	}
	}
 

  /**
   * Returns null unless the user approves (APPROVE_OPTION is 0). The suggested name ends with a
   * separator so it reads as a folder. A missing folder is created, and the choice is remembered
   * as the last folder.
   */
  public File showFolderSelect(String sFolderName) throws IOException { 
    JFileChooser flChsr = new JFileChooser();
    if (GuiUtil.getLastFolder() != null) 
    	flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
    flChsr.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);  
    if (sFolderName != null)
    	flChsr.setSelectedFile(new File(sFolderName + File.separator));
    if (0 != flChsr.showSaveDialog(this._parentTreeView)) 
    	return null;
    File _exportFolder = flChsr.getSelectedFile();
    if (!_exportFolder.exists()) {
    	ToolUtilities.createFolder(_exportFolder.getPath());
    }
    GuiUtil.setLastFolder(_exportFolder);
    return _exportFolder;
  }
  
  /**
   * Unlike showFolderSelect, nothing is created on disk, and the chosen file itself is stored as
   * the last folder.
   */
  public File showSaveFileSelect(String sInitFileName) throws IOException { 
    JFileChooser flChsr = new JFileChooser();
    if (GuiUtil.getLastFolder() != null) 
    	flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
    flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);  
    flChsr.setSelectedFile(new File(sInitFileName));
    if (0 != flChsr.showSaveDialog(this._parentTreeView)) 
    	return null;
    File _exportFolder = flChsr.getSelectedFile();
    GuiUtil.setLastFolder(_exportFolder);
    return _exportFolder;
  }

  /**
   * Only stream flows export. The export starts on another thread before the progress dialog is
   * shown. The worker ends the progress in its finally block.
   */
  public void OnExportDQueue() throws TimeoutException, Exception {  			
  	if (!getFlow().isStreamFlow()) 
  		return;
  	File exportFile = showFolderSelect(dfcutil.getString("Queue Config") + "_" + getFlow().getName());
  	if (exportFile ==  null) return;
		ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, dfcutil.getString("Export Core Relation"), true);
    GuiUtil.centerWindow(progCtrl.getProgressDialog());
    ToolUtilities.asynCallFunction(this, "doExportQueues", progCtrl, getFlow(), exportFile);
    progCtrl.getProgressDialog().setVisible(true);
	}
  
  /**
   * Every error is shown to the user rather than rethrown, and sendStopProcess runs on both paths;
   * a RemoteException from stopping is only printed.
   */
  public void doExportQueues(ProgressControllerFEIntf progCtrl, DCoreRoot coreroot, File selFolder ) {
		try {
			DataUtil.exportDCoreQueues(progCtrl, coreroot, selFolder, dfcutil.getDfcIntf());
		} catch (Throwable err) {
			DetailErrorMsg.showError(_parentTreeView, err);
		} finally {
			try { progCtrl.sendStopProcess(); } catch (RemoteException exp) { exp.printStackTrace();}
		}
  }
  
  /**
   * Writes a zip package. Pool status is included only when the user answers YES; NO or closing
   * the dialog leaves it out.
   */
  public void OnExportWholeFlow() throws TimeoutException, Exception {
  	if (!getFlow().isStreamFlow()) 
  		return;
    File dstFile = showSaveFileSelect(dfcutil.getString("FlowPackage") + "_" + getFlow().getName()+".zip");
  	if (dstFile ==  null) return;
  	
  	boolean isExportStatus = false;
  	if (0 == JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Do you want export status of pools") + " ? ", "", JOptionPane.YES_NO_OPTION)) {
  		isExportStatus = true;
  	}
  	
		ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, dfcutil.getString("Export Core Relation"), true);
    GuiUtil.centerWindow(progCtrl.getProgressDialog());
    ToolUtilities.asynCallFunction(this, "doExportWholeFlow", progCtrl, getFlow(), dstFile, isExportStatus);
    progCtrl.getProgressDialog().setVisible(true);
  }
  
  /**
   * Same error and stop handling as doExportQueues, with the status flag passed through.
   */
  public void doExportWholeFlow(ProgressControllerFEIntf progCtrl, DCoreRoot coreroot, File dstFile, boolean isExportStatus)  {
		try {
			DataUtil.exportWholeFlow(progCtrl, dstFile, coreroot, dfcutil.getDfcIntf(), isExportStatus);
		} catch (Throwable err) {
			DetailErrorMsg.showError(_parentTreeView, err);
		} finally {
			try { progCtrl.sendStopProcess(); } catch (RemoteException exp) { exp.printStackTrace();}
		}
  }
  
  /**
   * The relation export goes to an .xls file, and the progress and error handling match the other
   * exports.
   */
  public void OnExportCoreRelation() throws TimeoutException, Exception {  			
  	if (!getFlow().isStreamFlow()) 
  		return;
    File dstFile = showSaveFileSelect(dfcutil.getString("Stream Relation") + "_" + getFlow().getName()+"."+"xls");
  	if (dstFile ==  null) return;
		ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, dfcutil.getString("Export Core Relation"), true);
    GuiUtil.centerWindow(progCtrl.getProgressDialog());
    ToolUtilities.asynCallFunction(this, "doExportRelations", progCtrl, getFlow(), dstFile);
    progCtrl.getProgressDialog().setVisible(true);
	}
  
  /**
   * Errors are shown rather than rethrown, and sendStopProcess always runs.
   */
  public void doExportRelations(ProgressControllerFEIntf progCtrl, DCoreRoot coreroot, File dstFile )  {
		try {
			DataUtil.exportDCoreRelations2File(progCtrl, coreroot, dstFile, dfcutil.getDfcIntf());
		} catch (Throwable err) {
			DetailErrorMsg.showError(_parentTreeView, err);
		} finally {
			try { progCtrl.sendStopProcess(); } catch (RemoteException exp) { exp.printStackTrace();}
		}
  }
  
  /**
   * Only selected DCoreRoot nodes are exported. The default file name uses this node's flow name
   * plus an "etc" suffix when more than one flow is selected. The XML is dumped and written as
   * UTF-8 on the calling thread, with no progress dialog.
   */
  public void OnExportFlows() throws Exception {
  	List<ManagedData> lstFlowMos = new ArrayList<ManagedData>();
  	List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
  	Iterator<MoNode> it = selNodes.iterator();
  	while(it.hasNext()) {
  		MoNode node = it.next();
  		if (node == null || node.mo == null || !(node.mo instanceof DCoreRoot))
  			continue;
  		lstFlowMos.add(node.mo);
  	}
  	if (ToolUtilities.isObjectEmpty(selNodes)) return;
  	String sName = dfcutil.getString("Stream Flow");
  	sName += "_" + getFlow().getName();
  	if (lstFlowMos.size() > 1)	
  		sName += "(" + dfcutil.getString(".etc") + ")";
  	sName += ".xml";
  	File exportFile = showSaveFileSelect(sName);
  	if (exportFile == null) 
  		return;
  	
		String sEncode = "UTF-8";
		String xml = dfcutil.getDfcIntf().dumpDatasToString(lstFlowMos, sEncode, false);
		ToolUtilities.saveFile(exportFile.getAbsolutePath(), xml, sEncode, false);

  }
  
  /**
   * The progress dialog calls _doExportStatus by name, with the chosen file as the extra argument.
   */
  public void OnExportStatus() throws Exception {
  	File exportFile = showSaveFileSelect(dfcutil.getString("CORE_STATUS") + "_" + getFlow().getName() + ".xml");
  	if (exportFile == null) 
  		return;
  	ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Export Core Status") + " : "  + getFlow().getName(), this, "_doExportStatus", new Object[]{exportFile});
  }

  /**
   * The server returns a progress handle; polling it until completion yields the status file's
   * bytes, which are written to the file. The progress is stopped whether or not the export fails.
   */
  public void _doExportStatus(ProgressControllerFEImpl prog, File exportFile) throws RemoteException, Exception {
  	try {
  		SrvProgressIntf<byte[]> svrProg = dfcutil.getDfcIntf().exportOneFlowStatus(getFlow().getRDN());
  		byte[] fileContent = (byte[])ProgressCtrlUtil.startPollingServerProgress(svrProg, prog);
  		ToolUtilities.saveFile(exportFile.getAbsolutePath(), fileContent, false);
  	} finally {
  		ProgressCtrlUtil.sendStopProcess(prog);
  	}
  }
  
  /**
   * Prompts for a .json file and hands the export to _doExportPriority through a progress dialog.
   */
  public void OnExportPriority() throws Exception {
  	File exportFile = showSaveFileSelect(dfcutil.getString("Priority") + "_" + getFlow().getName() + ".json");
  	if (exportFile == null) 
  		return;
  	ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Export Flow Priority") + " : " + getFlow().getName(), this, "_doExportPriority", new Object[]{exportFile});
  }

  /**
   * Delegates to DataUtil with the progress controller; no stop call is made here.
   */
  public void _doExportPriority(ProgressControllerFEImpl prog, File exportFile) throws Exception {
  	DataUtil.exportFlowPriority(prog, getFlow(), exportFile, dfcutil.getDfcIntf());
  }
  
  /**
   * Fixed and scheduled flows are reset through a background thread with an optional confirmation;
   * other flows are reset on the server through resetTmpFlowErrorNodes with no confirmation.
   */
  public void OnMenuResetAllErrorNodes(boolean blResetSuccessFinished) throws Exception {
  	DCoreRoot coreRoot = getFlow();
		if (coreRoot.isFixedFlow() || getFlow().isScheduledFlow()) {
	  	resetAllErrorNodes(coreRoot, blResetSuccessFinished);
		} else {
			JWaitDialog.showWaitDialog("", getTree(), dfcutil.getDfcIntf(), "resetTmpFlowErrorNodes", new Object[]{coreRoot, blResetSuccessFinished});
		}
  }
  
  public void OnMenuBatchRelation() {
  	SvGuiUtil.openNewRelation(getFlow());
  }
  
  /**
   * Arguments travel in the runnable's parameter array, with index 0 the flag and index 1 the
   * flow. Only a reset that also covers succeeded nodes asks for confirmation; an error-only reset
   * proceeds at once. Server errors are shown in a dialog.
   */
  public void resetAllErrorNodes(final DCoreRoot coreRoot, final boolean blResetSuccessFinished) {
  	final Object[] _p = new Object[]{blResetSuccessFinished, coreRoot};
  	new Thread(new ToolUtilities.USRunnable(_p) {
  		@Override
  		public void run() {
  			boolean blResetSuccessFinished = getBoolean(0);
  			DCoreRoot coreRoot = (DCoreRoot)getParam(1);
    		if (blResetSuccessFinished && 0 != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Do you want to reset all run status") + "?\n" + (blResetSuccessFinished ? dfcutil.getString("Even if it is run finished") + "?" : ""), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
    			return;
	  		try {
	  			dfcutil.getDfcIntf().resetAllErrorNodes(coreRoot, blResetSuccessFinished);
				} catch (Throwable err) {
					DetailErrorMsg.showError(_parentTreeView, err);
				}
  		}
		}).start();
  }
  
  /**
   * The dialog opens at the mouse position inside the main window, which Swing reports as null
   * when the pointer is outside it.
   */
  public void OnMenuMoveFlow2Folder() throws Exception {
  	List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) return;
		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();
		
		ManagedData dstFolder = StreamFlowFolderTreePanel.showSelectDialog(mousePt, dfcutil.getDfcIntf().getStreamFlowRootRoot(), null);
		if (dstFolder == null)
			return;
		
		// Moving to the top-level root means no parent folder
		String dstFolderRDN  = (dstFolder instanceof StreamFlowRoot) ? null : dstFolder.getRDN();
		
  	// Only flow nodes are moved, each by its MoID.
  	for(MoNode node : selNodes) {
  		if (node.mo == null || !(node.mo instanceof DCoreRoot))
  			continue;
			dfcutil.getDfcIntf().moveFlow2Folder(node.getMoID(), dstFolderRDN, false);
  	}
  	
  	// The whole flow-root subtree is reloaded so moved flows leave their old folders. The target
  	// folder is then looked up from the server, expanded, and the moved nodes reselected.
  	MoNode rootNode = _parentTreeView.findNodeByMoId(null, dfcutil.getDfcIntf().getStreamFlowRootRoot().getRDN());
  	if (rootNode != null) 
  		_parentTreeView.reloadData(rootNode, true);
  	
  	MoNode folderNode = _parentTreeView.findNodeFromServer(null, dstFolder.getRDN());
  	if (folderNode != null) {
    	GuiUtil.expandTree(_parentTreeView.getTree(), folderNode, 0);
    	_parentTreeView.selectMoNodes(selNodes);
  	}
	}
  
  /**
   * Two separate confirmations are needed before the server reloads this flow's cache.
   */
  public void OnForceReload() throws Exception {
  	if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Warn_Force_Reload_Flow"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
    	return;  
  	if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Warn_Force_Reload_Flow_Again"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
    	return;
  	JWaitDialog.showWaitDialog(dfcutil.getString("Force Reload Flow"), CNClientUtil.getTopoWindow(), dfcutil.getDfcIntf(), "forceReloadFlowCache", new Object[]{getRDN()});
  }

  /**
   * The privilege is checked again here, so a caller that skips the check still gets no item.
   */
  public void createRMenu_ChangeAgent(JPopupMenu jPop) {
  	if (!smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE")) return;
  	GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(dfcutil.getString("Allocate Agent"), GuiResource.getIcon("dfc/deamon.png"));
  	// The flow is stored on the item, and the listener reads it back from the event source instead
  	// of from this processor.
  	item.setUserObject(getFlow());
  	item.addActionListener(new ActionListener() {    		
			@Override
   		public void actionPerformed(ActionEvent e) {
   			try {
	     		DCoreRoot flow = (DCoreRoot)((GuiUtil.JUserMenuItem)e.getSource()).getUserObject();
					// The agent chooser is filtered by the flow's type, and null means the user
					// cancelled.
					List<String> agts = JAgentSelectPanel.showPop(getTree(), flow.getFlowType(), null);
	  			if (agts == null)
	  				return;
  				try {
  		  		// The wait dialog calls the static OnChangeAgent by name, which opens a progress
  		  		// dialog that runs _doChangeAgent.
  		  		JWaitDialog.showWaitDialog(dfcutil.getString("Allocate Agent"), getTree(), StreamFlowProc.class, "OnChangeAgent", new Object[]{flow, agts});  		  		
  				} catch (Exception exp) {
  					DetailErrorMsg.showError(getTree(), exp);
  				}
				} catch (Exception exp) {
					DetailErrorMsg.showError(getTree(), exp);
				}
   		}
   	});
  	jPop.add(item);
  }
  
  public static void OnChangeAgent(DCoreRoot flow, List<String> agents) throws Exception {
  	ProgressCtrlUtil.startProgressDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Allocate Agent") + " ... ", StreamFlowProc.class, "_doChangeAgent", new Object[]{flow, agents});
  }

  /**
   * Asks the server to reassign every pool of the flow to the chosen agents and polls its progress
   * until it finishes.
   */
  public static void _doChangeAgent(ProgressControllerFEImpl prog, DCoreRoot flow, List<String> agents) throws Exception {
  	SrvProgressIntf srvProg = dfcutil.getDfcIntf().changeAllPoolAgent(flow.getRDN(), agents);
  	ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
  }
  
  /**
   * Acts only on this node's flow; the error-style icon marks the confirmation.
   */
  public void OnDeleteUnnecessary() throws Exception {
  	if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Are you sure want to delete all unnecessary relation of these flows") + "?", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE))
    	return;
  	ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Delete Unnecessary Link"), this, "_doDeleteUnnecessary");
  }

  /**
   * The server removes unneeded dependences for this flow and its progress is polled; the progress
   * is stopped even when the call fails.
   */
  public void _doDeleteUnnecessary(ProgressControllerFEImpl prog) throws Exception {
  	try {
  		DCoreRoot flow = getFlow();
  		SrvProgressIntf srvProg = dfcutil.getDfcIntf().deleteUnnecessaryDependence(flow.getRDN(), false);
  		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
  	} finally {
  		ProgressCtrlUtil.sendStopProcess(prog);
  	}
  }

}
