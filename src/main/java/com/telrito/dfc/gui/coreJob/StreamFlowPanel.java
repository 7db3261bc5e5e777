/*
 * Swing editor for one streaming data flow graph: it loads a flow root and its stream cache
 * through the dfc interface, lays the cells out, and lets the user add pools and pumps, link them,
 * pick jobs, save, start, stop and reset run status. Toolbar buttons reach their handlers through
 * actionPerformed, which compares the event source with the button fields or matches the action
 * command. Saving collects nodes and pipes from the graph, sends a clone of the flow root through
 * a wait dialog, and redisplays the flow the server returns. Server notifications registered in
 * initGuiEventLsnr reload or close the panel, but only when their flow RDN matches the one shown.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.UserParam;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.CustomView.PsmFilterSettingPanel;
import com.telrito.dfc.gui.DataCoreLayer.BaseDataFlowPanel;
import com.telrito.dfc.gui.DataCoreLayer.DCoreCell;
import com.telrito.dfc.gui.DataCoreLayer.ImageCell;
import com.telrito.dfc.gui.DataCoreLayer.LinkCreater;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.DataCoreLayer.PumpCell;
import com.telrito.dfc.gui.MainEditorTabView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.gui.userIcon.GuiIconMgr;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DCorePureCache;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.mxgraph.model.mxGeometry;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import modeldef.com.telrito.dfc.datacore.DCorePump;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class StreamFlowPanel extends BaseDataFlowPanel implements GuiEventIniter {

	/**
	 * Action commands matched by string in actionPerformed; the save button is built from this
	 * command rather than kept in a field.
	 */
	protected static final String ACT_CMD_SUBJECT_SAVE = "ACT_CMD_SUBJECT_SAVE";
	protected static final String ACT_CMD_SUBJECT_ADD_PUMP = "ACT_CMD_SUBJECT_ADD_PUMP";
	protected JOpTimePanel jopTimePanel;
	/**
	 * These buttons are created in createToolBar and stay null until then. actionPerformed
	 * identifies them by reference, so they must not be recreated without rebuilding the toolbar.
	 */
	protected JButton jBtn_Reload, jBtn_Add, jBtn_SelectOnTree, jBtn_Start, jBtn_Stop, jBtn_ClearAllErrorRunStatus,
			jBtn_ClearAllRunStatus;

	@Override
	public DockKey getDockKey() {
		// Created lazily once, but getKey is recomputed on every call from the current flow root,
		// so the key follows whichever flow showDCoreJob last set.
		if (key == null) {
			key = new DockKey(getClass().getName(), "", "") {
				@Override
				public String getKey() {
					return MainEditorTabView.getChildDockKey(getFlowRoot());
				}
			};
		}

		return key;
	}

	public StreamFlowPanel() {
		setLayourDir(false);
		initListener();
	}

	public void initListener() {
		super.initGuiEventLsnr();
	}

	@Override
	public JComponent createToolBar() {
		// Each field is assigned before it is inserted below, because the insertions reference the
		// fields directly.
		jopTimePanel = new JOpTimePanel(true);
		jBtn_Reload = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Reload"), this);
		jBtn_Add = GuiUtil.createToolButton("batchAdd.png", dfcutil.getString("Add"), this);
		jBtn_SelectOnTree = GuiUtil.createToolButton("dfc/synchronize.png", dfcutil.getString("Select On Tree"), this);

		jBtn_Start = GuiUtil.createToolButton("start_16.png", dfcutil.getString("Startup Data Flow"), this);
		jBtn_Stop = GuiUtil.createToolButton("stop_16.png", dfcutil.getString("Terminate Data Flow"), this);

		jBtn_ClearAllErrorRunStatus = GuiUtil.createToolButton("dfc/clear_16.png",
				dfcutil.getString("Reset All Error Run Status"), this);
		jBtn_ClearAllRunStatus = GuiUtil.createToolButton("dfc/warning_16.png",
				dfcutil.getString("Reset All Run Status(Include Succeed)"), this);

		// The base toolbar is built first and the items below are inserted at indexes 0 to 10
		// ahead of its contents. Each index assumes the previous insertions have already happened,
		// so the order of these calls matters. The glue is appended after the base items.
		JComponent toolBar = super.createToolBar();
		toolBar.add(MBox.HGlue());

		toolBar.add(createToolButton(ACT_CMD_SUBJECT_SAVE, "save_16.png", dfcutil.getString("Save"), true), 0);
		toolBar.add(jBtn_Reload, 1);
		toolBar.add(MBox.newSeparator(), 2);

		toolBar.add(jBtn_Add, 3);
		toolBar.add(jBtn_SelectOnTree, 4);

		toolBar.add(jBtn_Start, 5);
		toolBar.add(jBtn_Stop, 6);
		toolBar.add(MBox.newSeparator(), 7);

		toolBar.add(jBtn_ClearAllErrorRunStatus, 8);
		toolBar.add(jBtn_ClearAllRunStatus, 9);

		toolBar.add(MBox.newSeparator(), 10);

		return toolBar;
	}

	@Override
	public void initLinkCreater() {
		// The previous creator is unmounted first so that its listeners do not stay attached to
		// the graph alongside the new one.
		if (linkCreater != null)
			linkCreater.unmount();
		linkCreater = new LinkCreater(graph, graphCmp, jBtn_AddLink, this) {
			@Override
			public boolean canBeLinkTarget(Object src, Object dst) {
				// Links may not end on a read-only pool.
				if (dst != null && dst instanceof PoolCell && ((PoolCell) dst).isReadOnly()) {
					return false;
				}

				// 泵之间不能连接
				if (src != null && src instanceof PumpCell && dst != null && dst instanceof PumpCell) {
					return false;
				}

				return true;
			}
		};
	}

	@Override
	public boolean OnRightClickCell(MouseEvent e, DefaultCell cell) {
		// Only cells that carry a core node get a menu. The method returns true in every case, so
		// the right-click is always reported as handled.
		if (cell != null && cell instanceof DCoreCell) {
			DCoreCell coreCell = (DCoreCell) cell;
			final DCoreCacheNode node = coreCell.getNode();
			if (node == null) {
				return true;
			}
			JPopupMenu jPop = new JPopupMenu();
			createRightClickMenu(jPop, node);
			jPop.show(e.getComponent(), e.getX() + 10, e.getY() + 10);
			return true;
		}
		return true;
	}

	@Override
	public void createRightClickMenu(JPopupMenu jPop, final DCoreCacheNode node) {
		// Nothing is added when no cell is selected. The PSM edit and DFP entries are offered only
		// for a single selection.
		List lstSel = getSelectCells();
		int iSize = ToolUtilities.isObjectEmpty(lstSel) ? 0 : lstSel.size();
		if (iSize <= 0) {
			return;
		}

		if (iSize == 1) {
			createRMenu_EditPSM(jPop, node);
			createRMenu_OpenDFP(jPop, node);
			jPop.addSeparator();
		}

		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Reset Run Status"),
				GuiResource.getIcon("dfc/clear_16.png"));
		jMenu_ResetStatus.setActionCommand(node.getRDN());
		// The action resets every selected core cell, not just the clicked node, and sends their
		// RDNs to the server in one call.
		jMenu_ResetStatus.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<String> lstRdn = new ArrayList<String>();
				List<ImageCell> selCells = getSelectCells();
				for (ImageCell cell : selCells) {
					if (cell != null && cell instanceof DCoreCell) {
						DCoreCacheNode coreNode = ((DCoreCell) cell).getNode();
						lstRdn.add(coreNode.getRDN());
					}
				}
				try {
					dfcutil.getDfcIntf().resetTmpFlowRunStatus(getFlowRoot(), lstRdn);
				} catch (Exception exp) {
					DetailErrorMsg.showError(StreamFlowPanel.this, exp);
				}

			}
		});
		jPop.add(jMenu_ResetStatus);

		createRMenu_StopRunNode(jPop);
		createRMenu_IgnoreErrorNodes(jPop, node);
		createRMenu_SuspendActive(jPop, node);
		createRMenu_RenameJob(jPop);
		// If fetching the jobs fails, the queue, priority and job entries are all skipped and only
		// a stack trace is printed.
		try {
			JMenu jMenu_ChoseJob = new JMenu(dfcutil.getString("Chose PSM Job"));
			Map<String, TJob_Flow> allJobs = dfcutil.getDfcIntf().getAllJobofPsm(node.getDependenceRDN());
			for (TJob_Flow job : allJobs.values()) {
				GuiUtil.JUserMenuItem jMItem_Job = new GuiUtil.JUserMenuItem(job.getName(), GuiResource.getIcon("dfc/job_16.png"));
				// The node's current job gets the "selected" icon.
				if (ToolUtilities.isStringEqual(node.getDependJob(), job.getName())) {
					jMItem_Job.setIcon(GuiResource.getIcon("dfc/job_select_16.png"));
				}
				// Each item carries its own node, job name and job, so the single listener class
				// reads them from the event source rather than from loop variables.
				jMItem_Job.setUserObject(new UserParam(new Object[] { node, job.getName(), job }));
				jMItem_Job.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						UserParam param = (UserParam) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
						try {
							OnChosseJob((DCoreCacheNode) param.getParam(0), param.getString(1), (TJob_Flow) param.getParam(2));
						} catch (Exception exp) {
							DetailErrorMsg.showError(StreamFlowPanel.this, exp);
						}
					}
				});
				jMenu_ChoseJob.add(jMItem_Job);
			}

			createRMenu_ChangeQueue(jPop);
			createRMenu_ChangePriority(jPop);

			jPop.addSeparator();
			jPop.add(jMenu_ChoseJob);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public void OnBtnReload() {
		showDCoreJob(getFlowRoot().getRDN());
	}

	public void showDCoreJob(String sCoreJobRDN) {
		try {
			// Checked failures are wrapped in a RuntimeException, so callers such as
			// actionPerformed, which catches Throwable, can still show them.
			DCoreRoot flowRoot = dfcutil.getDfcIntf().getJobFlow(sCoreJobRDN);
			showDCoreJob(flowRoot);
			return;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	public void showDCoreJob(DCoreRoot coreJob) {
		// beginLoadData and endLoadData bracket the whole reload. endLoadData runs in finally, so
		// it is called even when loading fails. Errors are shown here and not rethrown.
		beginLoadData();
		try {
			// The flow root is set first because the dock key, the cache lookup and the pool setup
			// below all read it back.
			setFlowRoot(coreJob);

			getDockKey().setName(coreJob.getName());
			getDockKey().setIcon(GuiResource.getIcon("dfc/stream_flow.png"));

			// init docking panel
			initMainPanel();

			// set op time
			jopTimePanel.setOpTime(coreJob.getOpTimeMill());
			DCorePureCache coreCache = dfcutil.getDfcIntf().getStreamFlowCache(getFlowRoot().getRDN());

			// lay out cells
			Map<String, LayoutNode> allLayoutCelles = StreamFlowLayouter.layoutFlow(coreJob, coreCache, isLayoutVertical());
			// Pool user objects are attached before the cells are added to the graph.
			GuiIconMgr.setPoolUserObject(this, getFlowRoot(), allLayoutCelles.values(), blLayoutVertical);
			graph.addCells(ToolUtilities.list2Array(allLayoutCelles.values()));
		} catch (Exception exp) {
			if (ToolUtilities.isDebug()) {
				exp.printStackTrace();
			}
			DetailErrorMsg.showError(this, exp);
			return;
		} finally {
			endLoadData();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The base class handles its own buttons first. Any Throwable raised by a handler below is
		// shown in an error dialog.
		super.actionPerformed(e);
		try {
			if (e.getSource() == jBtn_SelectOnTree) {
				OnSelectOnTree();
			} else if (e.getSource() == jBtn_Reload) {
				OnBtnReload();
			} else if (ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_SUBJECT_ADD_PUMP, true) == 0) {
				OnBtnAddPump();
			} else if (ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_SUBJECT_SAVE, true) == 0) {
				OnBtnSaveCoreJob();

			} else if (e.getSource() == jBtn_Add) {
				OnBtnAddPool();

			} else if (e.getSource() == jBtn_Start) {
				OnStart();
			} else if (e.getSource() == jBtn_Stop) {
				OnStop();

			} else if (e.getSource() == jBtn_ClearAllErrorRunStatus) {
				OnMenuResetAllErrorNodes(false);

			} else if (e.getSource() == jBtn_ClearAllRunStatus) {
				OnMenuResetAllErrorNodes(true);
			}

		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	public void OnBtnAddPump() {
		try {
			// A new pump gets a temporary ID from dfcutil. Its cell uses getOpTimeMill, which
			// returns 0 in this class. Validation failures are only printed.
			DCorePump pump = new DCorePump();
			pump.setID(dfcutil.allocateTmpID());
			DCoreCacheNode newNode = new DCoreCacheNode(pump);
			PumpCell newCell = new PumpCell(getOpTimeMill(), newNode);

			graph.addCell(newCell);
			graph.setSelectionCell(newCell);
			graphCmp.scrollCellToVisible(newCell, true);
		} catch (McValidationException exp) {
			exp.printStackTrace();
		}
	}

	public void OnBtnSaveCoreJob() {
		OnKeyEscape();
		// Nodes are collected into a TreeMap keyed by string, so they reach the server in key
		// order, together with the list of pipes.
		Map<String, DCoreCacheNode> allNodes = new TreeMap<String, DCoreCacheNode>();
		List<KeyValuePair> allPipes = new LinkedList<KeyValuePair>();

		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			getDataFromUI(allNodes, allPipes);

			// A clone is modified and sent, so the displayed root does not take the new op time
			// unless the save succeeds and its result is shown.
			DCoreRoot newStrFlow = (DCoreRoot) getFlowRoot().clone();
			newStrFlow.setOpTime(jopTimePanel.getOpTime());

			// JWaitDialog calls _doSaveFlow by name with these three arguments in this order.
			// Renaming that method or changing its parameters breaks saving.
			newStrFlow = (DCoreRoot) JWaitDialog.showWaitDialog(dfcutil.getString("Saving streaming flow"), this, this, "_doSaveFlow",
					new Object[] { newStrFlow, allNodes, allPipes });

			// Reload errors are not rethrown, so a save that succeeded is not reported as a
			// failure.
			try {
				showDCoreJob(newStrFlow);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			DetailErrorMsg.showError(exp);
		} finally {
			// The cursor is restored in finally, so it does not stay as a wait cursor after a
			// failed save.
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Reached only by name through the wait dialog in OnBtnSaveCoreJob. It returns the saved flow
	 * root from the server.
	 */
	public DCoreRoot _doSaveFlow(DCoreRoot strFlow, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) throws Exception {
		return dfcutil.getDfcIntf().saveStreamFlow(strFlow, allNodes, allPipes);
	}

	// 数据进入池子后,需要更改默认调度周期 none
	@Override
	public void OnCellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target, boolean absolute) {
		// Every added pool cell is set to PERIODIC_NONE. Other cells are left as they are.
		if (cells != null && cells.length > 0) {
			for (int i = 0; i < cells.length; i++) {
				Object cellObj = cells[i];
				if (cellObj != null && cellObj instanceof PoolCell) {
					PoolCell poolCell = (PoolCell) cellObj;
					poolCell.getNode().setPeriodic(DCorePeriodic.PERIODIC_NONE);
				}
			}
		}
	}

	@Override
	public boolean OnDoubleClickedCell(DefaultCell cell) {
		// Double-clicking a pool opens its PSM and consumes the click. For other cells it returns
		// false, so the click is not treated as handled.
		if (cell != null && cell instanceof PoolCell) {
			try {
				DCoreCacheNode node = ((PoolCell) cell).getNode();
				SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(node.getDependenceRDN()));
			} catch (Exception exp) {
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
			}
			return true;
		}
		return false;
	}

	// 选择作业
	@Override
	public void _doChooseJob(DCoreCacheNode selNode, String sNewJobName, TJob_Flow selJob) throws Exception {
		// The selNode argument is overwritten for each selected core cell, so the job is applied
		// to every selected cell, not only the clicked one.
		List lstCells = getSelectCells();
		if (ToolUtilities.isObjectEmpty(lstCells)) {
			return;
		}
		for (Object selCell : lstCells) {
			if (selCell != null && selCell instanceof DCoreCell) {
				DCoreCell cell = (DCoreCell) selCell;
				selNode = cell.getNode();

				Set<String> allJobs = dfcutil.getDfcIntf().getAllJobNamesofPsm(selNode.getDependenceRDN());
				// Cells whose PSM has no job of that name are left unchanged.
				if (allJobs != null && allJobs.contains(sNewJobName)) {
					ManagedData psm = dfcutil.getDfcIntf().getMo(selNode.getDependenceRDN());

					// The node is cloned and the copy, renamed from the PSM and the job, replaces
					// the node in the cell. The original node is not modified.
					DCoreCacheNode newNode = (DCoreCacheNode) selNode.clone();
					newNode.setDependJob(sNewJobName);
					newNode.setName(PIMBase.getPoolName(psm, sNewJobName));
					updateCell(cell, newNode);
				}
			}
		}
	}

	@Override
	public long getOpTimeMill() {
		// Always 0 here, which is the op time new pump cells receive.
		return 0;
	}

	@Override
	public boolean isModifiable() {
		return true;
	}

	@Override
	public void initGuiEventLsnr() {
		super.initGuiEventLsnr();
		// Handlers are registered by method name, so renaming OnFlowChanged, OnFlowDeleted or
		// OnDeleteUnnecessaryLink breaks these notifications. Both the name-changed and
		// dataflow-changed events use the same handler.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_NAME_CHANGED, this, "OnFlowChanged");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_CHANGED, this, "OnFlowChanged");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.TEMP_FLOW_DELETED, this, "OnFlowDeleted");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_UNNECESSARY_RELATION_DELETED, this, "OnDeleteUnnecessaryLink");
	}

	public void OnFlowChanged(GuiEvent evt) {
		DCoreRoot newFlow = (DCoreRoot) evt.getParam(0);
		// Events for other flows are ignored by comparing RDNs. For this flow, the flow root in
		// the event is displayed directly without refetching it.
		if (!ToolUtilities.isStringEqual(_flowRoot.getRDN(), newFlow.getRDN())) {
			return;
		}
		showDCoreJob(newFlow);
	}

	// 有可能修改池子,导致有多余的连接,删除
	public void OnDeleteUnnecessaryLink(GuiEvent evt) {
		String flowRDN = (String) evt.getString(0);
		// Here the event carries only the flow RDN, so the flow is refetched from the server
		// through OnBtnReload.
		if (!ToolUtilities.isStringEqual(_flowRoot.getRDN(), flowRDN)) {
			return;
		}
		OnBtnReload();
	}

	public void OnFlowDeleted(GuiEvent evt) {
		DCoreRoot newFlow = (DCoreRoot) evt.getParam(0);
		// Closes this tab only if the deleted flow is the one being shown.
		if (ToolUtilities.isStringEqual(_flowRoot.getRDN(), newFlow.getRDN())) {
			SvGuiUtil.closeMainTabView(this);
		}
	}

	public void OnSelectOnTree() {
		DCoreRoot coreRoot = getFlowRoot();
		if (coreRoot == null) {
			return;
		}
		try {
			SvGuiUtil.selectFlowOnTree(coreRoot.getRDN());
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public void OnStop() throws Exception {
		dfcutil.getDfcIntf().stopRunOneTmpFlow(getFlowRoot());
	}

	public void OnStart() throws Exception {
		// The wait dialog calls activeDCoreFlowAndRun on the dfc interface by name, passing the
		// flow's op time and then the flow root.
		JWaitDialog.showWaitDialog(dfcutil.getString("Startup Data Flow"), this, dfcutil.getDfcIntf(), "activeDCoreFlowAndRun",
				new Object[] { getFlowRoot().getOpTimeMill(), getFlowRoot() });
	}

	public void OnMenuResetAllErrorNodes(final boolean blResetSuccessFinished) throws Exception {
		final DCoreRoot coreRoot = getFlowRoot();
		// Fixed and scheduled flows are reset on a background thread, with a confirmation when
		// succeeded nodes are included. Other flows are reset through a wait dialog without any
		// confirmation.
		if (coreRoot.isFixedFlow() || getFlowRoot().isScheduledFlow()) {
			resetAllErrorNodes(coreRoot, blResetSuccessFinished);
		} else {
			JWaitDialog.showWaitDialog("", CNClientUtil.getTopoWindow(), dfcutil.getDfcIntf(), "resetTmpFlowErrorNodes",
					new Object[] { coreRoot, blResetSuccessFinished });
		}
	}

	public void resetAllErrorNodes(final DCoreRoot coreRoot, final boolean blResetSuccessFinished) {
		// Arguments reach the thread through the USRunnable parameter array: index 0 is the flag
		// and index 1 is the root.
		new Thread(new ToolUtilities.USRunnable(new Object[] { blResetSuccessFinished, coreRoot }) {
			@Override
			public void run() {
				boolean blResetSuccessFinished = getBoolean(0);
				DCoreRoot coreRoot = (DCoreRoot) getParam(1);

				// Short-circuit: when blResetSuccessFinished is false, the confirmation is skipped
				// and only error nodes are reset. When it is true, the reset runs only if the user
				// answers Yes (0).
				if (!blResetSuccessFinished
						|| 0 == JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Do you want to reset all run status") + "?\n"
								+ (blResetSuccessFinished ? dfcutil.getString("Even if it is run finished") + "?" : ""),
								dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
					try {
						dfcutil.getDfcIntf().resetAllErrorNodes(coreRoot, blResetSuccessFinished);
					} catch (Throwable err) {
						DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
					}
				}
			}
		}).start();
	}

	public void OnBtnAddPool() throws Exception {
		cancelLinkCreate();

		PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel();
		// Nothing is added if the filter dialog is cancelled.
		filterPanel.showData(null);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, this, dfcutil.getInstance(), false);
		if (!dlg.showModel()) {
			return;
		}
		int i = 0;
		List lstCells = new ArrayList();
		Set<String> allKey = new TreeSet();
		Set<PsmSimpleObject> setData = filterPanel.getDataFromUI();
		for (PsmSimpleObject psm : setData) {
			ManagedData psmMo = dfcutil.getDfcIntf().getMo(psm.getRDN());
			Map<String, String> flows = PIMBase.getAllFlow(psmMo); // 可能存在某些任务没有流程,那么没有流程的点需求过滤掉
			// PSMs without any flow yield no cells and are skipped.
			if (ToolUtilities.isObjectEmpty(flows)) {
				continue;
			}

			// One cell is created for each flow key of each chosen PSM.
			for (String job : flows.keySet()) {
				DCoreCacheNode node = createEmptyCoreNode(psmMo, job);
				DCoreCell cell = StreamFlowLayouter.createNewCell(node, _flowRoot.getOpTimeMill());
				GuiIconMgr.setPoolUserObject(this, _flowRoot, ToolUtilities.newArrayList(new Object[] { cell }), blLayoutVertical);

				cell.initCellStyle(blLayoutVertical);
				// 位置调整
				mxGeometry geo = cell.getGeometry();
				// Staggers the cells diagonally. Because i is incremented between the two lines, y
				// is one step ahead of x: the first cell sits at (0,20) and the second at (20,40).
				geo.setX(i++ * 20);
				geo.setY(i * 20);
				cell.setGeometry(geo);

				lstCells.add(cell);
				allKey.add(cell.getKey());
			}

		}
		// All cells are added in one batch, then selected later by their keys.
		addCells(lstCells); // 批量添加
		setSelectedCellsLater(allKey);
	}

}
