/*
 * Shows one execution flow as a graph and lets the user act on its nodes. showFlow fetches the
 * flow and a node/link cache from the server interface, either whole or around a focus node.
 * updateCache2Gui then rebuilds every EflowCell and DefaultLink from that cache and lays the graph
 * out, and the expand actions merge more nodes into the same cache and rebuild again. While the
 * panel is in the component hierarchy, a java.util.Timer requests a status refresh every 2000 ms
 * through a LazyPool, and the results are applied to the cells through invokeLater. Toolbar and
 * right-click actions call the server once per selected node and collect the failures, a back
 * history replays earlier showFlow arguments, and server notifications reload or close the view
 * when they name the shown flow's RDN.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.TriplePair;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DataCoreLayer.BaseDataFlowPanel;
import com.telrito.dfc.gui.DataCoreLayer.DCoreCell;
import com.telrito.dfc.gui.DataCoreLayer.ImageCell;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.DataCoreLayer.PumpCell;
import com.telrito.dfc.gui.Draw2dLayouter;
import com.telrito.dfc.gui.MainEditorTabView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.EFlow.EFlowNode;
import com.telrito.dfc.mgr.EFlow.EFlowPureCache;
import com.telrito.dfc.mgr.FlowLinkKey;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.util.mxConstants;
import com.mxgraph.view.mxGraph;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.datacore.DCorePump;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

/**
 *  数据流任务流程视图面板
 *
 */

public class EFlowPanel extends BaseDataFlowPanel implements GuiEventIniter{
	
	/**
	 * RDN of the node the view is centred on. When it is non-empty, showFlow loads only the part
	 * of the flow around it through queryENodeFlow, and updateHighlightNode flags its cell.
	 */
	protected String focusNode = null;
	/**
	 * Nodes and links currently drawn. showFlow replaces it, the expand methods grow it through
	 * combineCache, and updateCache2Gui rebuilds the whole graph from it.
	 */
	EFlowPureCache cache = null;
	
	/**
	 * Shows the flow's op time as text, written by updateAllStatusImmediate through invokeLater.
	 */
	protected  JLabel jopTimePanel;
	protected JButton jBtn_Reload,jBtn_SelectOnTree,jBtn_GoBack;
	protected  JButton jBtn_Start,jBtn_Stop,jBtn_ClearAllErrorRunStatus,jBtn_ClearAllRunStatus;
	
	 /**
	  * Created once with this panel as listener, so actionPerformed can recognise them by
	  * identity; createRightClickMenu adds the same instances to each new popup.
	  */
	 JMenuItem jMenu_ExpandSource = GuiUtil.createMenuItem(dfcutil.getString("Expand Source"), GuiResource.getIcon("dfc/flow_depend.png"), this);
	 JMenuItem jMenu_ExpandTarget = GuiUtil.createMenuItem(dfcutil.getString("Expand Target"), GuiResource.getIcon("dfc/flow_related.png"), this);
	 
	 JMenuItem jMenu_ExpandAllSource = GuiUtil.createMenuItem(dfcutil.getString("Expand All Source"), GuiResource.getIcon("dfc/flow_depend.png"), this);
	 JMenuItem jMenu_ExpandAllTarget = GuiUtil.createMenuItem(dfcutil.getString("Expand All Target"), GuiResource.getIcon("dfc/flow_related.png"), this);
	
	 
	@Override
	public DockKey getDockKey() {
		// Created lazily. getKey is computed from the current flow root on each call, so the key
		// follows whatever flow showFlow last set.
		if (key==null) {
			key=new DockKey(this.getClass().getName(),"","") {
				@Override
				public String getKey() {
					return MainEditorTabView.getChildDockKey(getFlowRoot());
				}
			};
		}
		return key;
	}
	
	public EFlowPanel() {
		setLayourDir(false);
		initListener();
	}
	
	@Override
	public mxGraphComponent initGraph() {
		mxGraphComponent cmp = super.initGraph();
		return cmp;
	}

	@Override
	public void OnClickCellOverlay(MouseEvent e,mxCell cell, mxCellOverlay overlay) {
		if (e.getClickCount()>=2&&e.getButton()==MouseEvent.BUTTON1) {
			if (cell!=null&&cell instanceof EflowCell) {
				EflowCell ecell= (EflowCell) cell;
				try {
					DCoreCacheNode node= dfcutil.getDfcIntf().getEFlowCacheNode(ecell.getRDN());
					EFlowStatusDetailPanel.showStatusDetailDialog(node, node.getOpTimeMill());
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				} 
			}
		}
		
	}
	
	public void initListener() {
		super.initGuiEventLsnr();
	}
	
	protected JLabel jLab_Eye;
	@Override
	public JComponent createToolBar() {
		jopTimePanel = new JLabel();
		 jBtn_Reload = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Reload"), this);
	 jBtn_SelectOnTree =GuiUtil. createToolButton("dfc/synchronize.png", dfcutil.getString("Select On Tree"), this);
	 jBtn_GoBack =GuiUtil. createToolButton("arrow_left_16.png", dfcutil.getString("Go Back"), this);
	 jBtn_Start=  GuiUtil.createToolButton("start_16.png", dfcutil.getString("Startup Data Flow"), this);
	 jBtn_Stop=   GuiUtil.createToolButton("stop_16.png", dfcutil.getString("Terminate Data Flow"), this);
	 jBtn_ClearAllErrorRunStatus=      GuiUtil.createToolButton("dfc/clear_16.png", dfcutil.getString("Reset All Error Run Status"), this);
	 jBtn_ClearAllRunStatus=  GuiUtil.createToolButton("dfc/warning_16.png", dfcutil.getString("Reset All Run Status(Include Succeed)"), this);
	 
		jLab_Eye = new JLabel(GuiResource.getIcon("dfp/eye.png"));
		JComponent toolBar = super.createToolBar();
		toolBar.add(MBox.HGlue());
		toolBar.add(jopTimePanel);
		// For example, SelectOnTree lands at 0, Reload at 1 and GoBack at 2, and the base items
		// are shifted right by each insert.
		int isertPos = 0;
		toolBar.add(jBtn_SelectOnTree,isertPos++);
		toolBar.add(jBtn_Reload,isertPos++);
		toolBar.add(jBtn_GoBack,isertPos++);
		toolBar.add(MBox.newSeparator(),isertPos++);
		toolBar.add(jBtn_Start,isertPos++);
		toolBar.add(jBtn_Stop,isertPos++);
		
		toolBar.add(MBox.newSeparator(),isertPos++);
		toolBar.add(jBtn_ClearAllErrorRunStatus,isertPos++);
		toolBar.add(jBtn_ClearAllRunStatus,isertPos++);
		
		toolBar.add(MBox.newSeparator(),isertPos++);
		toolBar.add(MBox.HStrut(5));
		toolBar.add(jLab_Eye);
		
		toolBar.remove(jBtn_Delete);
		toolBar.remove(jBtn_AddLink);
		toolBar.remove(jBtn_BatchLinkGrid);
		toolBar.remove(jBtn_Undo);
		toolBar.remove(jBtn_Redo);
		return toolBar;
	}
	
	@Override
	public void initLinkCreater() {
	}
	
	@Override
	public boolean OnRightClickCell(MouseEvent e,DefaultCell cell) {
		if (cell!=null&&cell instanceof EflowCell) {
			EflowCell coreCell = (EflowCell) cell;
			JPopupMenu jPop = new JPopupMenu();
			try {
				createRightClickMenu(jPop,coreCell.getNode());
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			jPop.show(e.getComponent(), e.getX()+10, e.getY()+10);
		}
		return true;
	}
	
	public void createRightClickMenu(JPopupMenu jPop,EFlowNode enode) throws Exception {
		// Single-selection items (edit, open, history) use the given node, but reset, ignore,
		// suspend, reset-depend, priority and delete act on the whole selection. Nothing is added
		// when the selection is empty or null.
		List lstSel= getSelectCells();
		int iSize = ToolUtilities.isObjectEmpty(lstSel)?0:lstSel.size();
		if (iSize<=0) 
			return;
		
		// The clicked node is fetched again from the server as a DCoreCacheNode by its RDN.
		DCoreCacheNode node= dfcutil.getDfcIntf().getEFlowCacheNode(enode.getRDN());
		if (iSize==1) {
			createRMenu_EditPSM(jPop, node);
			createRMenu_OpenDFP(jPop, node);
			jPop.addSeparator();
		}
		
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Reset Run Status"),GuiResource.getIcon("dfc/clear_16.png"));
		// The listener below does not read this command; it rebuilds the RDN list from the
		// selection at click time.
		jMenu_ResetStatus.setActionCommand(node.getRDN());
		jMenu_ResetStatus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// All selected EflowCell RDNs are reset in one server call, followed by a deferred
				// status refresh.
				List<String> lstRdn = new ArrayList<>();
		    	List<ImageCell> selCells= getSelectCells();
				for(ImageCell cell:selCells) {
					if (cell!=null&&cell instanceof EflowCell)
						lstRdn.add(((EflowCell)cell).getRDN());
				}
				try {
					dfcutil.getDfcIntf().resetEFlowNodes(getFlowRoot().getRDN(),lstRdn, dfcutil.getString("Reset nodes by user")+" : "+dfcutil.getUser());
					updateAllStauts();
				} catch (Exception exp) {
					DetailErrorMsg.showError(EFlowPanel.this, exp);
				}
			}
		});
		jPop.add(jMenu_ResetStatus);
		if (iSize==1) {
			jPop.addSeparator();
			jPop.add(createRMenu_QueryHistory());
		}
		
		createRMenu_IgnoreNodes(jPop, node);
		createRMenu_SuspendActive(jPop, node);
		createRMenu_EResetDependAndRun(jPop);
		jPop.addSeparator();
		//Change Priority
		createRMenu_ChangePriority(jPop);
		//Delete Core Nodes
		createRMenu_DeleteNodes(jPop);
		
		jPop.addSeparator();
		
		jPop.add(jMenu_ExpandSource);
		jPop.add(jMenu_ExpandTarget);
		
		jPop.addSeparator();

		jPop.add(jMenu_ExpandAllSource);
		jPop.add(jMenu_ExpandAllTarget);
		   
	}
	
	public List<EflowCell> getSelectECells(){
		// Never returns null: a null or empty selection yields an empty list, and non-EflowCell
		// selections such as links are dropped.
		List<EflowCell> lstRet = new ArrayList<>();
		Object[] objs = graph.getSelectionCells();
		
		if (null!=objs&&objs.length>0) {
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] instanceof EflowCell) {
					lstRet.add((EflowCell) objs[i]);
				}
			}
		}else {
			return lstRet;
		}
		return lstRet;
	}
	
	public JMenuItem createRMenu_QueryHistory() {
		JMenuItem jMenu_QueryHistory = new JMenuItem(dfcutil.getString("Query History"),GuiResource.getIcon("dfc/history_16.png"));
		jMenu_QueryHistory.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Uses only the first selected EflowCell; the menu offers this item only when
				// exactly one cell is selected.
				List<EflowCell> selCells= getSelectECells();
				if (ToolUtilities.isObjectEmpty(selCells))
					return;
				EflowCell cell = selCells.get(0);
				try {
					ENodeHistoryTableView.showDialog(EFlowPanel.this, getFlowRoot().getRDN(), cell.getRDN());
				} catch (Exception exp) {
					DetailErrorMsg.showError(EFlowPanel.this, exp);
				}
			}
		});
		return jMenu_QueryHistory;
	}
	
	public void createRMenu_IgnoreNodes(JPopupMenu jPop,DCoreCacheNode selNode) {
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Ignore Nodes"),GuiResource.getIcon("dfc/ignoreError_16.png"));
		jMenu_ResetStatus.setActionCommand(selNode.getRDN());
		jMenu_ResetStatus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
		    	// Failures are collected so that one bad node does not stop the rest, and they are
		    	// shown together at the end.
		    	MultipleException exp = new MultipleException(dfcutil.getString("Failed to ignore some nodes error"));
				
		    	boolean blFirst=true;
				String sIgnoreMsg=null;
		    	List<ImageCell> selCells= getSelectCells();
				for(ImageCell cell:selCells) {
					if (cell!=null&&cell instanceof EflowCell){
						EFlowNode coreNode= ((EflowCell)cell).getNode();
						// The reason is asked for once, just before the first EflowCell. A
						// cancelled or empty answer aborts before any server call, and if no
						// EflowCell is selected no prompt appears.
						if (blFirst) {
							blFirst=false;
							sIgnoreMsg= JOptionPane.showInputDialog(EFlowPanel.this,""
									, dfcutil.getString("Please input reason of ignoring")+" : ",JOptionPane.WARNING_MESSAGE);
							if (ToolUtilities.isStringEmpty(sIgnoreMsg)) 
								return;
						}
						try {
							// The stored reason is the user's text with the ignoring user appended
							// in parentheses.
							dfcutil.getDfcIntf().ignoreEFlowNode(getFlowRoot().getRDN(), coreNode.getRDN(), sIgnoreMsg+"("+dfcutil.getString("Ignored by user")+" : "+dfcutil.getUser()+")");
						}catch (Exception err) {
							exp.addException(err);
						}
					}
				}
				if (exp.hasChildException()) 
					DetailErrorMsg.showError(EFlowPanel.this, exp);
			}
		});
		jPop.add(jMenu_ResetStatus);
	}

	@Override
	public void createRMenu_SuspendActive(JPopupMenu jPop,DCoreCacheNode selNode) {
		// With no node, no item is added.
		if (selNode==null) return;
		GuiUtil.JUserMenuItem jMenu_SuspendActive = new GuiUtil.JUserMenuItem(dfcutil.getString("Suspend node"),GuiResource.getIcon("dfc/pause_16.png"));
		jMenu_SuspendActive.setUserObject(selNode);
		jMenu_SuspendActive.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MultipleException mulException = new MultipleException(dfcutil.getString("Some node was failed to be suspended or activated"));
				List<ImageCell> selCells= getSelectCells();
				
				for(ImageCell cell:selCells) {
					if (cell!=null&&cell instanceof EflowCell) {
						try {
							// Each node is suspended in its own call, so a failure is recorded and
							// the loop continues.
							dfcutil.getDfcIntf().suspendEFlowNodes(getFlowRoot().getRDN(),ToolUtilities.newArrayList(((EflowCell)cell).getRDN()), dfcutil.getString("Suspend nodes by user")+" : "+dfcutil.getUser());
						}catch (Exception exp) {
							mulException.addException(exp);
						}
					}
				}
				if (mulException.hasChildException()) {
					// A single failure is shown as itself, several as the combined exception; the
					// status refresh below is requested in either case.
					if (mulException.getExceptionList().size()==1) 
						DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), (Throwable) mulException.getExceptionList().get(0));
					else
						DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), mulException);
				}
				updateAllStauts();
			}
		});
		jPop.add(jMenu_SuspendActive);
	}

	public void OnBtnReload() {
		// Reloads the same flow from the server, keeping the current focus node, and then restarts
		// status polling.
		this.showFlow(getFlowRoot().getRDN(), focusNode);
		stopTimer();
		startTimer();
	}
	
	public void showFlow(String sCoreJobRDN,String focusNode) {
		showFlow(sCoreJobRDN,focusNode,null);
	}
	
	public void showFlow(String sCoreJobRDN,String focusNode,String selectCenterNode) {
		try {
			EFlowMo flowRoot = (EFlowMo) dfcutil.getDfcIntf().getJobFlow(sCoreJobRDN);
			// A null result means the flow no longer exists on the server, so the tab is closed by
			// its dock key instead of being drawn. Other errors are rethrown unchecked.
			if (flowRoot==null) {// flow no longer exists
				SvGuiUtil.closeMainTabView(getDockKey().getKey());
				return;
			}
			showFlow(flowRoot,focusNode,selectCenterNode);
		}catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}
	
	public void showFlow(DCoreRoot eflow) {
		showFlow(eflow,null,null);
	}
	
	/**
	 * The flag overlay last placed on the focus cell, kept so it can be removed before a new one
	 * is added.
	 */
	MainNodeFlagOverlay _RootOverlayExpander = null;
	@Override
	public void updateHighlightNode() {
		// Only acts when a focus node is set and its cell exists; the flag sits at the top right
		// of that cell.
		if (!ToolUtilities.isStringEmpty(focusNode)) {
			Object cell = this.getCellByKey(focusNode);
			if (cell!=null) {
				if(_RootOverlayExpander!=null) 
					graphCmp.removeCellOverlay(cell, _RootOverlayExpander);
				 _RootOverlayExpander = new MainNodeFlagOverlay(GuiResource.getIcon("flag_red_16.png"), dfcutil.getString("Current Main Node"));
				_RootOverlayExpander.setAlign(mxConstants.ALIGN_RIGHT);
				_RootOverlayExpander.setVerticalAlign(mxConstants.ALIGN_TOP);
				graphCmp.addCellOverlay(cell, _RootOverlayExpander);
			}
		}
	}
	
	/**
	 * Stack of showFlow arguments (flow, focus node, centre node). Because showFlow pushes before
	 * it loads, the last entry is the view on screen.
	 */
	List<TriplePair<DCoreRoot, String,String>> lstHistory = new ArrayList<>();
	public void OnBtnGoBack() {
		// The first pop discards the current view and the second yields the previous one, which
		// showFlow pushes back. For example, with history [A,B,C] and C shown, C and B are popped,
		// B is shown, and the history becomes [A,B].
		popHistory();
		TriplePair<DCoreRoot, String, String> his = popHistory();
		if (his!=null) 
			showFlow(his.left,his.mid,his.right);
	}
	
	protected TriplePair<DCoreRoot, String, String> popHistory(){
		// An empty stack gives null. GoBack stays enabled only while more than one entry remains,
		// since one entry is the current view.
		if (ToolUtilities.isObjectEmpty(lstHistory))
			return null;
		TriplePair<DCoreRoot, String, String> res = lstHistory.remove(lstHistory.size()-1);
		jBtn_GoBack.setEnabled(ToolUtilities.getObjectSize(lstHistory)>1);
		return res;
	}
	
	protected void addHistory(DCoreRoot flow,String focusNode,String selectCenterNode) {
		// A call that matches the last entry (flow by equals, both strings equal) is not pushed
		// again, so reloading the same view does not grow the history.
		if (!ToolUtilities.isObjectEmpty(lstHistory)) {
			TriplePair<DCoreRoot, String, String> lastRec = lstHistory.get(lstHistory.size()-1);
			if (lastRec.left.equals(flow)&&ToolUtilities.isStringEqual(lastRec.mid, focusNode)
					&&ToolUtilities.isStringEqual(lastRec.right, selectCenterNode)) {
				return;//ignore same to last
			}
		}
		lstHistory.add(new TriplePair<DCoreRoot, String, String>(flow, focusNode, selectCenterNode));
		jBtn_GoBack.setEnabled(ToolUtilities.getObjectSize(lstHistory)>1);
	}
	
	@SuppressWarnings("unchecked")
	public void showFlow(DCoreRoot eflow,String focusNode,String selectCenterNode) {
		this.addHistory(eflow, focusNode, selectCenterNode);
		
		// With no explicit centre node, the focus node is selected and scrolled to.
		if (ToolUtilities.isStringEmpty(selectCenterNode)) {
			selectCenterNode = focusNode;
		}
		this.beginLoadData();
		try {
			setFlowRoot(eflow);
			// Cleared before the query, so a failed load leaves no cache from the previous flow.
			cache = null;
			this.focusNode = focusNode;
			this.getDockKey().setName(eflow.getName());
			this.getDockKey().setIcon(GuiResource.getIcon("eflow/eflow_16.png"));
			initMainPanel();
			// With a focus node, only that node's part of the flow is queried; otherwise the whole
			// flow's cache is fetched.
			if (!ToolUtilities.isStringEmpty(focusNode))
				cache = dfcutil.getDfcIntf().queryENodeFlow(getFlowRoot().getRDN(), focusNode,false);
			else 	cache = dfcutil.getDfcIntf().getEFlowCache(getFlowRoot().getRDN());
			updateCache2Gui(selectCenterNode);
		} catch (Exception exp) {
			// Load errors are printed and swallowed, and endLoadData still runs in the finally
			// block.
			exp.printStackTrace();
			return;
		}finally {
			this.endLoadData();
		}
	}
	
	public void updateCache2Gui(String selectCenterNode) {
		// Clears the graph and recreates every cell from the cache inside one model update, then
		// highlights the focus node, applies a non-vertical auto layout, refreshes the view, and
		// selects the centre node if it was drawn.
		int cellCnt = cache.getAllNodes().size();
		int lnkCnt = cache.getAllLinks().size();
		this.getDockKey().setTooltip(dfcutil.getString("Cells")+" : "+cellCnt+", "+dfcutil.getString("Links")+" : "+lnkCnt);
		graph.removeAll();
		Object selCell=null;
		graph.getModel().beginUpdate();
		try {
			for (EFlowNode node : cache.getAllNodes().values()) {
				EflowCell cell = new EflowCell(node);
				graph.addCell(cell);
				if (ToolUtilities.isStringEqual(node.getRDN(),selectCenterNode)){
					selCell = cell;
				}
				// An expand-sources overlay is added only when the cache reports sources outside
				// it and none loaded for this node; the target overlay below follows the same
				// rule.
				if (cache.hasExtSource(node.getRDN())&&!cache.hasSource(node.getRDN())) 
					graphCmp.addCellOverlay(cell, new ExpandSrcOverlay(this,cell));
				if (cache.hasExtTarget(node.getRDN())&&!cache.hasTarget(node.getRDN())) 
					graphCmp.addCellOverlay(cell, new ExpandDstOverlay(this,cell));
			}
			for (FlowLinkKey link : cache.getAllLinks()) {
				EflowCell src = getCellByKey(link.getSrc());
				EflowCell dst = getCellByKey(link.getDst());
				// Links with an endpoint that is not drawn are skipped.
				if (src!=null&&dst!=null) {
					DefaultCell linkCell = new DefaultLink(src, dst);
					graph.addCell(linkCell);
				}
			}
		}finally {
			graph.getModel().endUpdate();
		}
		updateHighlightNode();
		this.OnAutoLayout(false);
		graph.refreshUI();
		if (selCell!=null) {
			graph.setSelectionCell(selCell);
			// Scrolling is deferred through invokeLater so that it runs after the layout and
			// refresh.
			GuiUtil.invokeLater(graph.getGraphComponent(), "scrollCellToVisible", selCell,true);
		}
	}
	
	@Override
	public void OnEndLoadData() {
		// After a load, polling restarts and one status query runs at once instead of waiting for
		// the pool.
		restartTimer();
		try {
			updateAllStatusImmediate();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<EflowCell> getAllModelCells(){
		List<EflowCell> lst = new ArrayList<EflowCell>();
		// Scans the model's cell map and keeps only EflowCells, so links are excluded; the order
		// is the map's iteration order.
		mxGraphModel model= (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		Iterator<Object> itCells = mapCells.values().iterator();
		while (itCells.hasNext()) {
			Object cell = itCells.next();
			if (cell instanceof EflowCell) {
				lst.add((EflowCell)cell);
			}
		}
		return lst;
	}
	
	public void OnAutoLayout(boolean isVertical) {
		// Adapts this panel's graph, links and EflowCells to Draw2dLayouter.
		Draw2dLayouter layouter = new Draw2dLayouter() {
			@Override
			public mxGraph getGraph() {
				return graph;
			}

			@SuppressWarnings("unchecked")
			@Override
			public List<DefaultLink> getAllLinks() {
				return EFlowPanel.this.getAllLinks();
			}

			@SuppressWarnings("unchecked")
			@Override
			public List<DefaultCell> getAllCells() {
				return (List)getAllModelCells();
			}

			@Override
			public void addCell(Object cell) {
				graph.addCell(cell);
			}
		};
		layouter.doLayout(isVertical);
	}
	
	@Override
	public EflowCell getCellByKey(String sKey) {
		// Keys are node RDNs, as set by the cells built in updateCache2Gui. A missing key or a
		// non-EflowCell gives null.
		Object obj = graph.getModel().getCellByKey(sKey);
		return obj instanceof EflowCell ? (EflowCell) obj : null;
	}
	
	@Override
	public void OnChangeLayoutDir() {
		// After the layout direction changes, the flow is reloaded if one is shown.
		super.OnChangeLayoutDir();
		//重新加载流程
		if (getFlowRoot()!=null) {
			OnBtnReload();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The base class handles the event first; this method then dispatches by source identity.
		// The Expand All items run doExpandSelect* with true under a wait dialog, while
		// single-level expand runs directly with false. Any Throwable is shown in an error dialog.
		super.actionPerformed(e);
		try {
			if(e.getSource()==jBtn_SelectOnTree){
				OnSelectOnTree();
			} else if(e.getSource()==jBtn_Reload){
				OnBtnReload();
			} else if(e.getSource()==jBtn_GoBack){
				OnBtnGoBack();
			} else if (e.getSource()==jBtn_Start) {
				OnStart();
			} else if(e.getSource()==jBtn_Stop){
				OnStop();
			} else if(e.getSource()==jBtn_ClearAllErrorRunStatus){
				OnMenuResetAllErrorNodes(false);
			} else if(e.getSource()==jBtn_ClearAllRunStatus){
				OnMenuResetAllErrorNodes(true);
			} else if(e.getSource()==jMenu_ExpandSource){
				OnExpandSelectSrc(false);
			} else if(e.getSource()==jMenu_ExpandTarget){
				OnExpandSelectDst(false);
			} else if(e.getSource()==jMenu_ExpandAllSource){
				JWaitDialog.showWaitDialog(dfcutil.getString("Expand All Source"), this, this, "doExpandSelectSrc", new Object[]{true});
			} else if(e.getSource()==jMenu_ExpandAllTarget){
				JWaitDialog.showWaitDialog(dfcutil.getString("Expand All Target"), this, this, "doExpandSelectDst", new Object[]{true});
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}
	
	public void OnBtnAddPump() {
		// Builds a pump with a temporary ID and draws it with op time 0, which is what
		// getOpTimeMill returns. A validation failure is only printed.
		try {
			DCorePump pump = new DCorePump();
			pump.setID(dfcutil.allocateTmpID());
			DCoreCacheNode newNode = new DCoreCacheNode(pump);
			PumpCell newCell = new PumpCell(getOpTimeMill(),newNode);
			graph.addCell(newCell);
			graph.setSelectionCell(newCell);
			graphCmp.scrollCellToVisible(newCell, true);
		} catch (McValidationException exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public void OnCellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target,boolean absolute) {
		// Every pool cell added to the graph gets periodic set to PERIODIC_NONE; other cell types
		// are untouched.
		if (cells!=null&&cells.length>0) {
			for(int i = 0; i < cells.length;i++) {
				Object obj = cells[i];
				if (obj!=null&&obj instanceof PoolCell) {
					PoolCell poolCell = (PoolCell)obj;
					poolCell.getNode().setPeriodic(DCorePeriodic.PERIODIC_NONE);
				}
			}
		}
	}
	
	@Override
	public boolean OnDoubleClickedCell(DefaultCell cell) {
		// Refocuses the whole view on the double-clicked node through a fresh server load, which
		// also pushes a history entry.
		if (cell!=null&&cell instanceof EflowCell) {
			showFlow(getFlowRoot().getRDN(),((EflowCell)cell).getRDN());
			return true;
		}else {
			return false;
		}
		
	}

	@Override
	public void _doChooseJob(DCoreCacheNode selNode, String sNewJobName, TJob_Flow selJob) throws Exception {
		// The selNode argument is overwritten for each selected DCoreCell. A cell switches only
		// when the job names of its dependence PSM contain the new job; its node is cloned, given
		// the job and the pool name, and swapped in through updateCell. All other cells are left
		// unchanged.
		List lstCells = getSelectCells();
		if (ToolUtilities.isObjectEmpty(lstCells))
			return;
		
		for(Object selCell:lstCells) {
			if (selCell==null||!(selCell instanceof DCoreCell)) {
				continue;
			}
			DCoreCell cell = (DCoreCell)selCell;
			selNode = cell.getNode();
			//only switch when the PSM owns the chosen job
			Set<String> allJobs = dfcutil.getDfcIntf().getAllJobNamesofPsm(selNode.getDependenceRDN());
			if (allJobs!=null&&allJobs.contains(sNewJobName)) {
				ManagedData psm = dfcutil.getDfcIntf().getMo(selNode.getDependenceRDN());
				DCoreCacheNode newNode = (DCoreCacheNode) selNode.clone();
				newNode.setDependJob(sNewJobName);
				newNode.setName(PIMBase.getPoolName(psm, sNewJobName));
				updateCell(cell, newNode);
			}
		}
	}

	@Override
	public long getOpTimeMill() {
		// Always 0.
		return 0;
	}

	@Override
	public boolean isModifiable() {
		return true;
	}
	
	@Override
	public void initGuiEventLsnr() {
		// Each handler is named by a string, so renaming OnFlowChanged, OnFlowDeleted or
		// OnDeleteUnnecessaryLink, or changing their GuiEvent parameter, is not caught by the
		// compiler.
		super.initGuiEventLsnr();
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_NAME_CHANGED,this,"OnFlowChanged");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_CHANGED,this,"OnFlowChanged");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.TEMP_FLOW_DELETED,this,"OnFlowDeleted");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_UNNECESSARY_RELATION_DELETED,this,"OnDeleteUnnecessaryLink");
	}
	
	//==================================================================
	// 响应服务端通知
	//==================================================================
	//Flow Changed Notifies
	public void OnFlowChanged(GuiEvent evt) {
		DCoreRoot newFlow=(DCoreRoot) evt.getParam(0);
		// Events for other flows are ignored by RDN. The new flow object is shown without a focus
		// node.
		if (!ToolUtilities.isStringEqual(_flowRoot.getRDN(),newFlow.getRDN())) 
			return;
		showFlow(newFlow);
	}
	
	public void OnDeleteUnnecessaryLink(GuiEvent evt) {
		// Parameter 0 is the flow RDN; a matching flow is reloaded and keeps its focus node.
		String flowRDN=evt.getString(0);
		if (!ToolUtilities.isStringEqual(_flowRoot.getRDN(),flowRDN)) 
			return;
		OnBtnReload();
	}
	
	
	//Flow Deleted Notifies
	public void OnFlowDeleted(GuiEvent evt) {
		DCoreRoot newFlow=(DCoreRoot) evt.getParam(0);
		if (!ToolUtilities.isStringEqual(_flowRoot.getRDN(),newFlow.getRDN())) 
			return;
		SvGuiUtil.closeMainTabView(this);
	}
	
	
	public void OnSelectOnTree() {
		DCoreRoot coreRoot= getFlowRoot();
		if (coreRoot==null)
			return;
		try {
			SvGuiUtil.selectEFlowOnTree(coreRoot.getRDN());
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	public void OnStop() throws Exception {
		// Runs terminateEFlow on the server interface in a modeless wait dialog, passing the flow
		// RDN and true.
		JWaitDialog.showWaitDialogModeless(null,dfcutil.getString("Terminate")+" : "+getFlowRoot().getName(), this,dfcutil.getDfcIntf(), "terminateEFlow",getFlowRoot().getRDN(),true);
	}

	public void OnStart() throws Exception{
		// Branch flows start at once with a null op time. Other flows ask for an op time,
		// prefilled with the flow's current one, and start only if the dialog is confirmed.
		if(getFlowRoot() instanceof EFlowBranchMo){
			dfcutil.getDfcIntf().startEFlow(getFlowRoot().getRDN(),null);
		} else {
			JOpTimePanel opTimePanel=new JOpTimePanel(true);
			opTimePanel.setOpTime(dfcutil.getDfcIntf().getEFlowOptime(getFlowRoot().getRDN()));
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, this,dfcutil.getInstance(), true);
			dlg.setModal(true);
			dlg.pack();
			Point pt = GuiUtil.getMousePointOnScreen();
			// Places the dialog up and to the left of the mouse, clamped at 0. For example, mouse
			// (100,300) gives (0,230).
			pt = new Point(Math.max(0, pt.x-150), Math.max(0, pt.y-70));
			dlg.setLocation(pt);
			dlg.show();
			if (dlg.isOK()) {
				OpTime opTime = new OpTime(opTimePanel.getOpTime());
				dfcutil.getDfcIntf().startEFlow(getFlowRoot().getRDN(),opTime);
			}
		}
	}
	
	public void OnMenuResetAllErrorNodes(boolean blResetSuccessFinished) throws Exception {
		// The server flag is the negation of the argument: the reset-error button passes false, so
		// true is sent, and the reset-all button the reverse. No confirmation is asked here.
		dfcutil.getDfcIntf().resetAllEFlowNodes(getFlowRoot().getRDN(),dfcutil.getString("Reset nodes by user")+" : "+dfcutil.getUser(), !blResetSuccessFinished);
	}
	
	public void resetAllErrorNodes(DCoreRoot coreRoot,boolean blResetSuccessFinished) {
		(new Thread(new ToolUtilities.USRunnable(blResetSuccessFinished, coreRoot) {
			@Override
			public void run() {
				boolean blResetSuccessFinished=getBoolean(0);
				DCoreRoot coreRoot = (DCoreRoot) getParam(1);
				if (blResetSuccessFinished) {
					if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Do you want to reset all run status")+"?\n"+(blResetSuccessFinished?dfcutil.getString("Even if it is run finished")+"?":""),dfcutil.getString("Warning"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)){
						return;
					}
				}
				try {
					dfcutil.getDfcIntf().resetAllEFlowNodes(coreRoot.getRDN(),dfcutil.getString("Reset nodes by user")+" : "+dfcutil.getUser(), !blResetSuccessFinished);
				} catch (Throwable err) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
				}
			}
		})).start();
	}
	
	public void closeEye() {
		// Icon changes go through invokeLater, so closeEye and openEye can be called from the
		// polling threads.
		GuiUtil.invokeLater(jLab_Eye, "setIcon", GuiResource.getIcon("dfp/eye_close.png"));
		GuiUtil.updateUILater(jLab_Eye);
	}
	public void openEye() {
		GuiUtil.invokeLater(jLab_Eye, "setIcon",GuiResource.getIcon("dfp/eye.png"));
	}
	
	/**
	 * A cancelled java.util.Timer cannot schedule again, so startTimer always replaces it rather
	 * than reusing it.
	 */
	protected Timer timer = new Timer();
	protected void stopTimer() {
		timer.cancel();
	}
	
	protected void restartTimer() {
		stopTimer();
		startTimer();
	}
	
	protected void startTimer() {
		// The old timer is cancelled before it is replaced, so its task stops and only the new one
		// polls: first at once, then every 2000 ms.
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				OnTimerRefreshStatus();
			}
		}, 0, 2000);
	}
	
	@Override
	public void addNotify() {
		// Polling follows the panel in and out of the component hierarchy, and restarts only when
		// a flow is shown.
		super.addNotify();
		if (getFlowRoot()!=null)
			restartTimer();
	}
	
	@Override
	public void removeNotify() {
		stopTimer();
		super.removeNotify();
	}
	
	public void OnTimerRefreshStatus() {
		// Ticks are skipped while the panel is not showing; otherwise a pooled refresh is
		// requested.
		if (!GuiUtil.isComponentShowing(this))
			return ;
		try {
			updateAllStauts();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public List getVisibleCells() {
		// The cells that intersect the visible scroll rectangle.
		java.awt.Rectangle rect =graph.getGraphComponent().getScrollVisibleRect();
		return graph.getCellsInRectangle(rect);
	}
	
	public List<String> getVisibleCellKeys(){
		// RDNs of the visible EflowCells; links and other cells are skipped.
		List<String> lst = new ArrayList<>();
		List lstCells = getVisibleCells();
		for(Object obj:lstCells) {
			if (obj!=null&&obj instanceof EflowCell) {
				lst.add(((EflowCell)obj).getNode().getRDN());
			}
		}
		return lst;
	}
	
	@SuppressWarnings("serial")
	LazyPool<Long> lazyPool = new LazyPool<Long>(500) {
		public void handle(List<Long> objects) {
			try {
				updateAllStatusImmediate();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	};
	
	public void updateAllStauts() {
		lazyPool.add(1L);
	}
	
	public void updateAllStatusImmediate() throws Exception {
		// Runs on the caller's thread and applies results on the GUI thread through invokeLater by
		// method name. The eye shows closed during the query and is reopened in finally, even when
		// it fails.
		closeEye();
		try {
			long opTime = dfcutil.getDfcIntf().getEFlowOptime(getFlowRoot().getRDN());
			String sOptime = ToolUtilities.time2String(opTime, false);
			GuiUtil.invokeLater(jopTimePanel, "setText", sOptime);
			long lTime = System.currentTimeMillis();
			Map<String,Integer> mapStatus = dfcutil.getDfcIntf().queryEFlowStatus(getFlowRoot().getRDN(),null);
			if (ToolUtilities.isDebug())
				System.out.println("Refresh Data Flow status time : "+(System.currentTimeMillis()-lTime)+"ms, Count = "+mapStatus.size());
			GuiUtil.invokeLater(this, "setAllStatus",mapStatus);
		}finally {
			openEye();
		}
	}
	
	public void setAllStatus(Map<String,Integer> mapStatus) {
		// Only entries whose key maps to a drawn EflowCell are applied; drawn cells missing from
		// the map keep their old status. A null value becomes -1.
		for(Map.Entry<String, Integer> ent:mapStatus.entrySet()) {
			Object cell = getCellByKey(ent.getKey());
			if (cell!=null&&cell instanceof EflowCell) {
				EflowCell eCell = (EflowCell) cell;
				Integer ii = mapStatus.get(eCell.getNode().getRDN());
				if (ii==null)
					ii=-1;
				updateCellStatus(eCell, ii);
			}
		}
	}
	
	public void updateCellStatus(EflowCell cell,int status) {
		// Unchanged statuses return early, so the 2000 ms poll rebuilds overlays only for cells
		// that changed.
		if (cell.getCoreStatus()==status)
			return;
		cell.setCoreStatus(status);
		cell.initOverlay(graphCmp);
	}
	
	public void doExpandSelectSrc(boolean allLayer) throws Exception {
		// Called inside the wait dialog; the expansion itself is passed to the GUI thread by
		// method name.
		GuiUtil.invokeLater(this,"OnExpandSelectSrc",allLayer);
	}
	
	public void OnExpandSelectSrc(boolean allLayer) throws Exception {
		// Merges the sources of every selected cell into the cache, then rebuilds once, centred on
		// the first selected cell. No selection does nothing, and the cursor is restored in
		// finally.
		GuiUtil.setWaitCursor(this);
		try {
			List<EflowCell> cells= getSelectECells();
			if (ToolUtilities.isObjectEmpty(cells)) 
				return;
			for (EflowCell cell : cells) {
				EFlowPureCache addCache= dfcutil.getDfcIntf().queryENodeSource(getFlowRoot().getRDN(), cell.getRDN(), allLayer);
				cache.combineCache(addCache);
			}
			updateCache2Gui(cells.get(0).getRDN());
		}finally {
			GuiUtil.setDefaultCursor(this);
		}
	}
	
	public void OnExpandSrc(String nodeRdn,boolean allLayer) throws Exception {
		// Expands one node by RDN, bracketed by beginLoadData and endLoadData, and centres the
		// rebuilt graph on that node.
		this.beginLoadData();
		GuiUtil.setWaitCursor(this);
		try {
			EFlowPureCache addCache= dfcutil.getDfcIntf().queryENodeSource(getFlowRoot().getRDN(), nodeRdn,allLayer);
			cache.combineCache(addCache);
			updateCache2Gui(nodeRdn);
		}finally {
			GuiUtil.setDefaultCursor(this);
			this.endLoadData();
		}
	}
	
	public void doExpandSelectDst(boolean allLayer)throws Exception {
		GuiUtil.invokeLater(this,"OnExpandSelectDst",allLayer);
	}
	
	public void OnExpandSelectDst(boolean allLayer) throws Exception {
		// Same as the source expansion, but merges each selected cell's targets.
		GuiUtil.setWaitCursor(this);
		try {
			List<EflowCell> cells= getSelectECells();
			if (ToolUtilities.isObjectEmpty(cells)) 
				return;
			for (EflowCell cell : cells) {
				EFlowPureCache addCache= dfcutil.getDfcIntf().queryENodeTarget(getFlowRoot().getRDN(), cell.getRDN(), allLayer);
				cache.combineCache(addCache);
			}
			updateCache2Gui(cells.get(0).getRDN());
		}finally {
			GuiUtil.setDefaultCursor(this);
		}
	}
	
	public void OnExpandDst(String nodeRdn,boolean allLayer) throws Exception {
		// Target counterpart of OnExpandSrc, with the same load bracketing and centring.
		this.beginLoadData();
		GuiUtil.setWaitCursor(this);
		try {
			EFlowPureCache addCache= dfcutil.getDfcIntf().queryENodeTarget(getFlowRoot().getRDN(), nodeRdn,allLayer);
			cache.combineCache(addCache);
			updateCache2Gui(nodeRdn);
		}finally {
			GuiUtil.setDefaultCursor(this);
			this.endLoadData();
		}
	}

	@Override
	public void pasteCells(List lstCells) {
		// A pasted EflowCell whose key is already in the graph selects the existing cell instead
		// of adding a copy; new cells are styled for the current layout direction first. Links are
		// gathered and passed to pasteLink after the cells are placed and selected.
		List lstSelecte = new ArrayList();
		List<DefaultLink> links = new ArrayList<>();
		for(Object obj:lstCells) {
			if (obj instanceof DefaultCell) {
				DefaultCell cell  = (DefaultCell) obj;
				if ( obj instanceof DefaultLink) {
					links.add((DefaultLink) obj);
				}
				if (obj instanceof EflowCell) {
					EflowCell coreCell = (EflowCell) obj;
					EFlowNode coreNode = coreCell.getNode();
					List<DefaultCell> findCell = findCell(coreCell.getKey(),false);
					DefaultCell existCell = getCellByKey(coreCell.getKey());
					if (existCell!=null) {
						lstSelecte.add(existCell);
					}else {
						coreCell.initCellStyle(isLayoutVertical());
						graph.addCell(coreCell);
						lstSelecte.add(coreCell);
					}
				}
			}
		}
		this.setSelectedCells(ToolUtilities.list2Array(lstSelecte));
		pasteLink(links);
	}

	public List<EFlowNode> getSelectENodes(){
		// Nodes of the selected EflowCells, in selection order.
		List<EFlowNode> lstRet = new ArrayList<>();
		List<ImageCell> selCells= getSelectCells();
		for(ImageCell cell:selCells){
			if (cell!=null&&(cell instanceof EflowCell)){
				EFlowNode coreNode= ((EflowCell)cell).getNode();
				lstRet.add(coreNode);
			}
		}
		return lstRet;
	}

	

	@Override
	public void createRMenu_ChangePriority(JPopupMenu jPop) throws Exception {
		// Requires the SET_PRIORITY_OF_NODE privilege and a selected node. It offers fixed levels
		// 100, 75, 50, 25 and 1 plus a custom value, and shows the current value in the title only
		// when one node is selected.
		if (!smGuiUtil.hasPrivilege("SET_PRIORITY_OF_NODE"))
			return;
		
		List<EFlowNode> selNodes= getSelectENodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;
		
		Pair[] prios = { 
				new Pair(100, dfcutil.getString("MAX_PRIORITY")+" ("+100+")"),
				new Pair(75, dfcutil.getString("HIGH_PRIORITY")+" ("+75+")"),
				new Pair(50, dfcutil.getString("NORM_PRIORITY")+" ("+50+")"),
				new Pair(25, dfcutil.getString("LOW_PRIORITY")+" ("+25+")"),
				new Pair(1, dfcutil.getString("MIN_PRIORITY")+" ("+1+")")
		};

		String menuText = dfcutil.getString("Set Priority");
		if (selNodes.size()==1) {
			int iCurrValue = selNodes.get(0).getPriority();
			menuText+= "("+dfcutil.getString("Current")+"="+iCurrValue+")";
		}

		JMenu menuChild = new JMenu(menuText);

		for (Pair pair : prios) {
			int iPriority = (Integer) pair.left;
			String desc = (String) pair.right;

			GuiUtil.JUserMenuItem jMenu_ChoseQueue = new GuiUtil.JUserMenuItem(desc);
			// The level is stored on the item and read back from the event source in the listener.
			jMenu_ChoseQueue.setUserObject(iPriority);
			jMenu_ChoseQueue.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					GuiUtil.JUserMenuItem uItem = (GuiUtil.JUserMenuItem) e.getSource();
					int iPriority = (Integer) uItem.getUserObject();
					changePriority(iPriority);
				}
			});
			menuChild.add(jMenu_ChoseQueue);
		}
		
		JMenuItem jMItem=new JMenuItem(dfcutil.getString("Customized"));
		jMItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String s = JOptionPane.showInputDialog(EFlowPanel.this, dfcutil.getString("Please input priority")+" ("+1+"-"+100+") : ");
				if (ToolUtilities.isStringEmpty(s))
					return;
				// Non-numeric input becomes -1 and is passed on; changePriority checks it with
				// verifyPriority before any server call.
				int iPriority = ToolUtilities.getInteger(s, -1);
				changePriority(iPriority);
			}
		});
		menuChild.addSeparator();
		menuChild.add(jMItem);
		jPop.add(menuChild);
	}

	@Override
	public void changePriority(int iPriority) {
		// A failed verifyPriority shows its error and updates no node. Each node is set locally
		// only after its server call succeeds, and failures are gathered and thrown as one so the
		// catch below shows them; the cursor is restored in finally.
		List<EFlowNode> selNodes= getSelectENodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;
		MultipleException exp = new MultipleException(
				dfcutil.getString("Some nodes failed to set priority"));
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			CmnRunnable.verifyPriority(iPriority);
			for(EFlowNode node:selNodes) {
				try {
					dfcutil.getDfcIntf().updateEFlowNode_Priority(node.getRDN(), iPriority);
					node.setPriority(iPriority);
				}catch (Throwable err) {
					exp.addException(err);
				}
			}
			if (exp.hasChildException()) {
				throw exp;
			}
		}catch (Exception exp2) {
			DetailErrorMsg.showError(this, exp2);
		}finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	public void createRMenu_EResetDependAndRun(JPopupMenu jPop){
		//Reset All Depend And Run
		GuiUtil.JUserMenuItem jMenu_ResetDepend = new GuiUtil.JUserMenuItem(dfcutil.getString("Reset All Depend And Run"),GuiResource.getIcon("dfc/reset_run.png"));
		jMenu_ResetDepend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (JOptionPane.YES_OPTION!= JOptionPane.showConfirmDialog(EFlowPanel.this,dfcutil.getString("Warn_reset_all_depend_nodes_and_run"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE))
					return;
				List<ImageCell> selCells= getSelectCells();
				if (ToolUtilities.isObjectEmpty(selCells))
					return;
				try {
					JWaitDialog.showWaitDialog(dfcutil.getString("Reset All Depend And Run"), EFlowPanel.this, EFlowPanel.this, "doEResetDependAndRun", null);
				}catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});
		jPop.add(jMenu_ResetDepend);		
	}

	public void doEResetDependAndRun() {
		// Resets the depended-on nodes of each selected node one call at a time. Only when every
		// call succeeds and the flow is active is the flow started, with a null op time.
		MultipleException mulException = new MultipleException(dfcutil.getString("Some node was failed to be suspended or activated"));
		List<ImageCell> selCells= getSelectCells();
		for(ImageCell cell:selCells){
			if (cell!=null&&cell instanceof EflowCell){
				EFlowNode coreNode= ((EflowCell)cell).getNode();
				try {
					dfcutil.getDfcIntf().resetEFlowAllDependNodes(getFlowRoot().getRDN(), coreNode.getRDN());
				}catch (Exception exp) {
					mulException.addException(exp);
				}
			}
		}
		if (mulException.hasChildException()) {
			if (mulException.getExceptionList().size()==1) 
				DetailErrorMsg.showError(this, (Throwable) mulException.getExceptionList().get(0));
			else
				DetailErrorMsg.showError(this, mulException);
		} else {
			if (getFlowRoot().isActive()) {
				try {
					dfcutil.getDfcIntf().startEFlow(getFlowRoot().getRDN(),null);
				} catch (Exception exp) {
					DetailErrorMsg.showError(this, exp);
				}
			}
		}
	}
	
	public void createRMenu_DeleteNodes(JPopupMenu jPop) {
		// Requires the privilege for creating and deleting flow node relations. The selection is
		// captured into the item when the menu is built, so the action deletes the cells that were
		// selected when the menu opened.
		if (!smGuiUtil.canCreateDeleteFlowNodeRelation())
			return;
		List lstSelCells = getSelectCells();
		if(lstSelCells==null||ToolUtilities.isCollectionEmpty(lstSelCells)) {
			return;
		}
		GuiUtil.JUserMenuItem jMenu_SuspendActive = new GuiUtil.JUserMenuItem(dfcutil.getString("Delete core node"),GuiResource.getIcon("remove.png"));
		jMenu_SuspendActive.setUserObject(lstSelCells);
		jMenu_SuspendActive.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				GuiUtil.JUserMenuItem mItem = (GuiUtil.JUserMenuItem) e.getSource();
				List lstSelCells = (List) mItem.getUserObject();
				if (ToolUtilities.isCollectionEmpty(lstSelCells))
					return;
				if (JOptionPane.YES_OPTION!= JOptionPane.showConfirmDialog(EFlowPanel.this,dfcutil.getString("Warn_delete_dcore_nodes"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
					return;
				}
				try {
					// Nodes are deleted one per call. The first failure shows its error and stops
					// the rest, and the finally block reloads the flow in every case once the user
					// has confirmed.
					for (Object cell : lstSelCells) {
						if (!(cell instanceof EflowCell))
							continue;
						EflowCell pool = (EflowCell) cell;
						EFlowNode coreNode = pool.getNode();
						if (coreNode==null) 
							continue;
						try {
							dfcutil.getDfcIntf().deleteEFlowNodes(getFlowRoot().getRDN(), ToolUtilities.newArrayList(coreNode.getRDN()));
						}catch (Exception exp) {
							DetailErrorMsg.showError(EFlowPanel.this,dfcutil.getString("Failed_delete_dcore_node")+" : "+coreNode.getName(),exp);
							return;
						}
					}
				} finally {
					try {
						OnBtnReload();
					}catch (Exception exp) {
						exp.printStackTrace();
						DetailErrorMsg.showError(EFlowPanel.this, exp);
					}
				}
				
			}
		});
		jPop.add(jMenu_SuspendActive);
	}
	
	
}
