/*
 * Shows one temporary data flow as an editable graph of pool and pump cells inside a docked tab,
 * and sends edits and run commands to the interface returned by dfcutil.getDfcIntf(). showDCoreJob
 * is the central redraw path: it loads the flow root, lays out its cache nodes and adds the
 * resulting cells to the graph. Reload, layout-direction changes, saving and matching server
 * notifications all go through it. The toolbar buttons and the right-click menu act on the current
 * flow root or the selected cells. createToolBar must run before showDCoreJob, because it creates
 * the op time panel that showDCoreJob fills.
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
import com.telrito.dfc.gui.DataCoreLayer.BaseDataFlowPanel;
import com.telrito.dfc.gui.DataCoreLayer.DCoreCell;
import com.telrito.dfc.gui.DataCoreLayer.ImageCell;
import com.telrito.dfc.gui.DataCoreLayer.LinkCreater;
import com.telrito.dfc.gui.DataCoreLayer.NewTmpFlowLayouter;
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
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import modeldef.com.telrito.dfc.datacore.DCorePump;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class TmpFlowPanel extends BaseDataFlowPanel implements GuiEventIniter
{
	/**
	 * These two commands are matched against the event's action command text, not its source
	 * component, so the save button is found through ACT_CMD_SUBJECT_SAVE and needs no field.
	 */
	protected static final String ACT_CMD_SUBJECT_SAVE = "ACT_CMD_SUBJECT_SAVE";
	protected static final String ACT_CMD_SUBJECT_ADD_PUMP = "ACT_CMD_SUBJECT_ADD_PUMP";

	/**
	 * Toolbar editor for the flow's op time. showDCoreJob fills it from the loaded root, and
	 * OnBtnSaveCoreJob copies its value into the saved clone.
	 */
	protected JOpTimePanel jopTimePanel;

	protected JButton jBtn_Reload;
	protected JButton jBtn_SelectOnTree;

	protected JButton jBtn_Start; // start the whole tmp flow
	protected JButton jBtn_Stop;// stop the whole flow

	protected JButton jBtn_ClearAllErrorRunStatus;
	protected JButton jBtn_ClearAllRunStatus;

	@Override
	public DockKey getDockKey()
	{
		// The key is created once, but its getKey override reads getFlowRoot() on every call, so
		// the key always follows the flow currently shown.
		if (key == null)
		{
			key = new DockKey(TmpFlowPanel.this.getClass().getName(), "", "")
			{
				@Override
				public String getKey()
				{
					return MainEditorTabView.getChildDockKey(getFlowRoot());
				}
			};
		}
		return key;
	}

	public TmpFlowPanel()
	{
		setLayourDir(false);
		// initListener calls the base initGuiEventLsnr directly, so this call does not add the
		// notification listeners registered by this class's own override.
		initListener();
	}

	public void initListener()
	{
		super.initGuiEventLsnr();
	}

	@Override
	public JComponent createToolBar()
	{
		jopTimePanel = new JOpTimePanel(true);

		jBtn_Reload = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Reload"), this);
		jBtn_SelectOnTree = GuiUtil.createToolButton("dfc/synchronize.png", dfcutil.getString("Select On Tree"), this);

		jBtn_Start = GuiUtil.createToolButton("start_16.png", dfcutil.getString("Startup Data Flow"), this);
		jBtn_Stop = GuiUtil.createToolButton("stop_16.png", dfcutil.getString("Terminate Data Flow"), this);

		jBtn_ClearAllErrorRunStatus = GuiUtil.createToolButton("dfc/clear_16.png", dfcutil.getString("Reset All Error Run Status"), this);
		jBtn_ClearAllRunStatus = GuiUtil.createToolButton("dfc/warning_16.png", dfcutil.getString("Reset All Run Status(Include Succeed)"), this);

		// The base toolbar is built first. The glue and op time panel are appended at its end, and
		// this class's buttons and separators are inserted at indices 0 to 9 in ascending order.
		// Each insert lands where intended, so the select-on-tree, save and reload buttons come
		// first, followed by start/stop and then the two reset buttons, all ahead of the base
		// buttons.
		JComponent toolBar = super.createToolBar();

		toolBar.add(MBox.HGlue());
		toolBar.add(jopTimePanel);
		toolBar.add(jBtn_SelectOnTree, 0);
		toolBar.add(createToolButton(ACT_CMD_SUBJECT_SAVE, "save_16.png", dfcutil.getString("Save"), true), 1);
		toolBar.add(jBtn_Reload, 2);
		toolBar.add(MBox.newSeparator(), 3);

		toolBar.add(jBtn_Start, 4);
		toolBar.add(jBtn_Stop, 5);
		toolBar.add(MBox.newSeparator(), 6);

		toolBar.add(jBtn_ClearAllErrorRunStatus, 7);
		toolBar.add(jBtn_ClearAllRunStatus, 8);

		toolBar.add(MBox.newSeparator(), 9);

		return toolBar;
	}

	@Override
	public void initLinkCreater()
	{
		// Unmounting the previous creator keeps a second creator from attaching to the same graph
		// when links are re-initialised.
		if (linkCreater != null)
			linkCreater.unmount();

		linkCreater = new LinkCreater(graph, graphCmp, jBtn_AddLink, this)
		{
			@Override
			public boolean canBeLinkTarget(Object src, Object dst)
			{
				// Links are refused when the target is a read-only pool or when both ends are
				// pumps. Every other pair, including a null source or target, is allowed.
				if (dst != null && dst instanceof PoolCell)
				{
					if (((PoolCell) dst).isReadOnly())
					{
						return false;
					}
				}

				if (src != null && src instanceof PumpCell && dst != null && dst instanceof PumpCell)
				{
					return false;
				}

				return true;
			}
		};
	}

	@Override
	public boolean OnRightClickCell(MouseEvent e, DefaultCell cell)
	{
		// Returns true on every path, including when no menu is shown because the cell is not a
		// core cell or has no node.
		if (cell == null || !(cell instanceof DCoreCell))
		{
			return true;
		}

		DCoreCell coreCell = (DCoreCell) cell;
		DCoreCacheNode node = coreCell.getNode();

		if (node == null)
		{
			return true;
		}

		final JPopupMenu jPop = new JPopupMenu();
		createRightClickMenu(jPop, node);
		jPop.show(e.getComponent(), e.getX() + 10, e.getY() + 10);

		return true;
	}

	@Override
	public void createRightClickMenu(final JPopupMenu jPop, final DCoreCacheNode node)
	{
		// Nothing is added when the selection is empty. Edit-PSM and open items appear only for a
		// single selection, while the remaining items act on every selected core cell and not only
		// on the clicked node.
		List lstSel = getSelectCells();
		final int iSize = ToolUtilities.isObjectEmpty(lstSel) ? 0 : lstSel.size();

		if (iSize <= 0)
		{
			return;
		}

		if (iSize == 1)
		{					
			createRMenu_EditPSM(jPop, node);
			createRMenu_OpenDFP(jPop,node);
			jPop.addSeparator();
		}

		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Reset Run Status"), GuiResource.getIcon("dfc/clear_16.png"));
		// The listener never reads this action command. It re-reads the selection at click time,
		// so the reset covers whatever is selected when the item is chosen.
		jMenu_ResetStatus.setActionCommand(node.getRDN());
		jMenu_ResetStatus.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				List<String> lstRdn = new ArrayList();

				List<ImageCell> selCells = getSelectCells();

				for (ImageCell cell : selCells)
				{
					if (cell != null && cell instanceof DCoreCell)
					{
						DCoreCacheNode coreNode = ((DCoreCell) cell).getNode();
						lstRdn.add(coreNode.getRDN());
					}
				}

				try
				{
					dfcutil.getDfcIntf().resetTmpFlowRunStatus(getFlowRoot(), lstRdn);
				}
				catch (Exception exp)
				{
					DetailErrorMsg.showError(TmpFlowPanel.this, exp);
				}
			}
		});

		jPop.add(jMenu_ResetStatus);

		// for ignore error nodes

		createRMenu_IgnoreErrorNodes(jPop, node);

		createRMenu_SuspendActive(jPop, node);

		createRMenu_RenameJob(jPop);

		// If getAllJobofPsm throws, both the priority item and the job submenu are left out and
		// the trace is printed. The items added earlier still show.
		try
		{
			JMenu jMenu_ChoseJob = new JMenu(dfcutil.getString("Chose PSM Job"));

			Map<String, TJob_Flow> allJobs = dfcutil.getDfcIntf().getAllJobofPsm(node.getDependenceRDN());

			for (TJob_Flow job : allJobs.values())
			{
				GuiUtil.JUserMenuItem jMItem_Job = new GuiUtil.JUserMenuItem(job.getName(), GuiResource.getIcon("dfc/job_16.png"));

				// The job the node currently depends on is marked with the selected-job icon.
				if (ToolUtilities.isStringEqual(node.getDependJob(), job.getName()))
				{
					jMItem_Job.setIcon(GuiResource.getIcon("dfc/job_select_16.png"));
				}

				// The node, job name and job travel on the item itself, so the listener recovers
				// them from e.getSource() in positions 0, 1 and 2.
				jMItem_Job.setUserObject(new UserParam(new Object[]
				{ node, job.getName(), job }));

				jMItem_Job.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						UserParam param = (UserParam) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
						try
						{
							OnChosseJob((DCoreCacheNode) param.getParam(0), param.getString(1), (TJob_Flow) param.getParam(2));
						}
						catch (Exception exp)
						{
							DetailErrorMsg.showError(TmpFlowPanel.this, exp);
						}
					}
				});
				jMenu_ChoseJob.add(jMItem_Job);
			}

			createRMenu_ChangePriority(jPop);
			jPop.addSeparator();
			jPop.add(jMenu_ChoseJob);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}

	public void OnBtnReload()
	{
		// Fetches the flow again by the RDN of the current root and redraws it, discarding unsaved
		// graph edits.
		showDCoreJob(getFlowRoot().getRDN());
	}

	public void showDCoreJob(String sCoreJobRDN)
	{
		DCoreRoot flowRoot;
		try
		{
			flowRoot = dfcutil.getDfcIntf().getJobFlow(sCoreJobRDN);
			showDCoreJob(flowRoot);
		}
		catch (Exception exp)
		{
			// Fetch failures are rethrown unchecked to the caller. The DCoreRoot overload, by
			// contrast, shows its own errors in a dialog.
			throw new RuntimeException(exp);
		}
	}

	public void showDCoreJob(DCoreRoot coreJob)
	{
		// beginLoadData and endLoadData bracket the rebuild. The finally block ensures the end
		// call also runs after an error, including the early return in the catch.
		beginLoadData();

		try
		{
			setFlowRoot(coreJob);

			getDockKey().setName(coreJob.getName());
			getDockKey().setIcon(GuiResource.getIcon("dfc/core_job_16.png"));

			initMainPanel();

			jopTimePanel.setOpTime(coreJob.getOpTimeMill());

			DCorePureCache coreCache = dfcutil.getDfcIntf().getTmpFlowCache(getFlowRoot().getRDN());

			Map<String, LayoutNode> allLayoutCelles = null;

			try
			{
				// The newer layouter is tried first. Any Throwable from it falls back to
				// TmpFlowLayouter, and an Exception from the fallback reaches the outer catch and
				// is shown to the user.
				allLayoutCelles = new NewTmpFlowLayouter().doLayout(coreJob, coreCache, isLayoutVertical());
			}
			catch (Throwable err)
			{
				err.printStackTrace();
				allLayoutCelles = TmpFlowLayouter.layoutTmpFlow(coreJob, coreCache, isLayoutVertical());
			}

			// Pool user objects are set on the laid-out cells before those cells are added to the
			// graph.
			GuiIconMgr.setPoolUserObject(this, getFlowRoot(), allLayoutCelles.values(),blLayoutVertical);

			graph.addCells(ToolUtilities.list2Array(allLayoutCelles.values()));
		}
		catch (Exception exp)
		{
			if (ToolUtilities.isDebug())
				exp.printStackTrace();
			DetailErrorMsg.showError(this, exp);
			return;
		}
		finally
		{
			endLoadData();
		}
	}

	@Override
	public void OnChangeLayoutDir()
	{
		super.OnChangeLayoutDir();

		// With no flow loaded, a direction change only updates the setting. Otherwise the flow is
		// fetched and laid out again in the new direction.
		if (getFlowRoot() != null)
		{
			OnBtnReload();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The base class handles its own commands first. Any Throwable from the handlers below,
		// including the checked exceptions of OnStart, OnStop and the reset calls, is shown in an
		// error dialog.
		super.actionPerformed(e);

		try
		{
			if (e.getSource() == jBtn_SelectOnTree)
			{
				OnSelectOnTree();
			}
			else if (e.getSource() == jBtn_Reload)
			{
				OnBtnReload();
			}
			else if (ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_SUBJECT_ADD_PUMP, true) == 0)
			{
				OnBtnAddPump();
			}
			else if (ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_SUBJECT_SAVE, true) == 0)
			{
				OnBtnSaveCoreJob();
			}
			else if (e.getSource() == jBtn_Start)
			{
				OnStart();
			}
			else if (e.getSource() == jBtn_Stop)
			{
				OnStop();
			}
			else if (e.getSource() == jBtn_ClearAllErrorRunStatus)
			{
				OnMenuResetAllErrorNodes(false);
			}
			else if (e.getSource() == jBtn_ClearAllRunStatus)
			{
				OnMenuResetAllErrorNodes(true);
			}
		}
		catch (Throwable err)
		{
			DetailErrorMsg.showError(this, err);
		}
	}

	public void OnBtnAddPump()
	{
		try
		{
			DCorePump pump = new DCorePump();
			// The new pump gets a temporary ID and exists only in the graph until the flow is
			// saved. It is created with getOpTimeMill(), which is 0 in this class.
			pump.setID(dfcutil.allocateTmpID());

			DCoreCacheNode newNode = new DCoreCacheNode(pump);
			PumpCell newCell = new PumpCell(getOpTimeMill(), newNode);

			graph.addCell(newCell);
			graph.setSelectionCell(newCell);

			graphCmp.scrollCellToVisible(newCell, true);
		}
		catch (McValidationException exp)
		{
			exp.printStackTrace();
		}
	}

	public void OnBtnSaveCoreJob()
	{
		OnKeyEscape();

		// getDataFromUI fills both collections from the graph. The TreeMap keeps nodes ordered by
		// their string key.
		final Map<String, DCoreCacheNode> allNodes = new TreeMap();
		final List<KeyValuePair> allPipes = new LinkedList();

		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try
		{
			getDataFromUI(allNodes, allPipes);

			// The flow root is cloned before the toolbar op time is applied, so the root in use is
			// not changed before the save returns.
			DCoreRoot newTmpFlow = (DCoreRoot) getFlowRoot().clone();

			newTmpFlow.setOpTime(jopTimePanel.getOpTime());

			// JWaitDialog calls _doSaveTmpFlow on this panel by name with these three arguments,
			// so that method's name, public access and parameter list must stay in step with this
			// call. The root it returns replaces newTmpFlow and is redrawn.
			newTmpFlow = (DCoreRoot) JWaitDialog.showWaitDialog(dfcutil.getString("Saving tempory flow"), TmpFlowPanel.this, TmpFlowPanel.this, "_doSaveTmpFlow", new Object[]
			{ newTmpFlow, allNodes, allPipes });

			try
			{
				// A redraw failure after a successful save is not rethrown. The save itself has
				// already happened.
				showDCoreJob(newTmpFlow);
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			DetailErrorMsg.showError(exp);
		}
		finally
		{
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Public because the save wait dialog invokes it by name. It returns the flow root produced by
	 * saveTmpFlow.
	 */
	public DCoreRoot _doSaveTmpFlow(DCoreRoot tmpFlow, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) throws Exception
	{
		return dfcutil.getDfcIntf().saveTmpFlow(tmpFlow, allNodes, allPipes);
	}

	@Override
	public void OnCellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target, boolean absolute)
	{
		// Every pool cell added to the graph has its periodic setting forced to PERIODIC_NONE.
		// Other cell types pass through unchanged.
		if (cells == null || cells.length <= 0)
			return;

		for (int i = 0; i < cells.length; i++)
		{
			Object cellObj = cells[i];

			if (cellObj == null || !(cellObj instanceof PoolCell))
			{
				continue;
			}

			PoolCell poolCell = (PoolCell) cellObj;
			poolCell.getNode().setPeriodic(DCorePeriodic.PERIODIC_NONE);
		}
	}

	@Override
	public boolean OnDoubleClickedCell(DefaultCell cell)
	{
		// Double-clicking a pool opens the PSM its node depends on. Pools always return true, even
		// when opening fails, and other cells return false.
		if (cell != null && cell instanceof PoolCell)
		{
			try
			{
				DCoreCacheNode node = ((PoolCell) cell).getNode();
				SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(node.getDependenceRDN()));
			}
			catch (Exception exp)
			{
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
			}

			return true;
		}

		return false;
	}

	@Override
	public void _doChooseJob(DCoreCacheNode selNode, String sNewJobName, TJob_Flow selJob) throws Exception
	{
		// The selNode argument is replaced for each selected core cell. For example, with three
		// cells selected and only two of their PSMs having a job named sNewJobName, just those two
		// cells get a cloned node with the new job and a pool name recomputed from that PSM.
		List lstCells = getSelectCells();

		if (ToolUtilities.isObjectEmpty(lstCells))
			return;

		for (Object selCell : lstCells)
		{
			if (selCell != null && selCell instanceof DCoreCell)
			{
				DCoreCell cell = (DCoreCell) selCell;
				selNode = cell.getNode();

				Set<String> allJobs = dfcutil.getDfcIntf().getAllJobNamesofPsm(selNode.getDependenceRDN());

				if (allJobs != null && allJobs.contains(sNewJobName))
				{
					ManagedData psm = dfcutil.getDfcIntf().getMo(selNode.getDependenceRDN());

					DCoreCacheNode newNode = (DCoreCacheNode) selNode.clone();
					newNode.setDependJob(sNewJobName);

					newNode.setName(PIMBase.getPoolName(psm, sNewJobName));

					updateCell(cell, newNode);
				}
			}
		}
	}

	@Override
	public long getOpTimeMill()
	{
		// Always 0 here. This is the op time OnBtnAddPump gives to new pump cells.
		return 0;
	}

	@Override
	public boolean isModifiable()
	{
		return true;
	}

	@Override
	public void initGuiEventLsnr()
	{
		super.initGuiEventLsnr();

		// Handlers are registered by method name, so OnFlowChanged, OnFlowDeleted and
		// OnDeleteUnnecessaryLink must stay public and take a GuiEvent. Both rename and data-flow
		// change events redraw through OnFlowChanged.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_NAME_CHANGED, this, "OnFlowChanged");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_CHANGED, this, "OnFlowChanged");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.TEMP_FLOW_DELETED, this, "OnFlowDeleted");

		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_UNNECESSARY_RELATION_DELETED, this, "OnDeleteUnnecessaryLink");
	}

	public void OnFlowChanged(GuiEvent evt)
	{
		DCoreRoot newFlow = (DCoreRoot) evt.getParam(0);

		// Events for any other flow are ignored. The comparison uses the _flowRoot field directly.
		if (!ToolUtilities.isStringEqual(_flowRoot.getRDN(), newFlow.getRDN()))
		{
			return;
		}

		showDCoreJob(newFlow);
	}

	public void OnDeleteUnnecessaryLink(GuiEvent evt)
	{
		// Unlike the other handlers, this event carries the flow RDN as a string, not a DCoreRoot.
		String flowRDN = evt.getString(0);

		if (!ToolUtilities.isStringEqual(_flowRoot.getRDN(), flowRDN))
		{
			return;
		}

		OnBtnReload();
	}

	public void OnFlowDeleted(GuiEvent evt)
	{
		DCoreRoot newFlow = (DCoreRoot) evt.getParam(0);

		// Closes this tab only when the deleted flow has the same RDN as the one shown.
		if (ToolUtilities.isStringEqual(_flowRoot.getRDN(), newFlow.getRDN()))
		{
			SvGuiUtil.closeMainTabView(this);
		}
	}

	public void OnSelectOnTree()
	{
		DCoreRoot coreRoot = getFlowRoot();

		if (coreRoot == null)
			return;

		try
		{
			// A failure to select the flow on the tree is only printed and never shown to the
			// user.
			SvGuiUtil.selectFlowOnTree(coreRoot.getRDN());
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}

	public void OnStop() throws Exception
	{
		dfcutil.getDfcIntf().stopRunOneTmpFlow(getFlowRoot());
	}

	public void OnStart() throws Exception
	{
		// The start dialog uses its own op time panel, prefilled from the flow root rather than
		// from the toolbar panel. It is placed 150 px left of and 70 px above the mouse, clamped
		// at 0, so a mouse at (100, 300) gives (0, 230).
		JOpTimePanel opTimePanel = new JOpTimePanel();
		opTimePanel.setOpTime(getFlowRoot().getOpTimeMill());
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, this, dfcutil.getInstance(), true);

		dlg.setModal(true);
		dlg.pack();

		Point pt = GuiUtil.getMousePointOnScreen();
		pt = new Point(Math.max(0, pt.x - 150), Math.max(0, pt.y - 70));

		dlg.setLocation(pt);
		dlg.show();

		// The dialog is modal, so show blocks until it closes. Only OK starts the flow, passing
		// the chosen op time and the root to activeDCoreFlowAndRun through the wait dialog.
		if (dlg.isOK())
		{
			JWaitDialog.showWaitDialog(dfcutil.getString("Startup Data Flow"), this, dfcutil.getDfcIntf(), "activeDCoreFlowAndRun", new Object[]
			{ opTimePanel.getOpTime(), getFlowRoot() });
		}
	}

	public void OnMenuResetAllErrorNodes(boolean blResetSuccessFinished) throws Exception
	{
		DCoreRoot coreRoot = getFlowRoot();

		// A flow that is neither fixed nor scheduled is reset through resetTmpFlowErrorNodes
		// without any confirmation. Fixed or scheduled flows go through resetAllErrorNodes on a
		// background thread.
		if (!coreRoot.isFixedFlow() && !getFlowRoot().isScheduledFlow())
		{
			JWaitDialog.showWaitDialog("", CNClientUtil.getTopoWindow(), dfcutil.getDfcIntf(), "resetTmpFlowErrorNodes", new Object[]
			{ coreRoot, blResetSuccessFinished });
		}
		else
		{
			resetAllErrorNodes(coreRoot, blResetSuccessFinished);
		}
	}

	public void resetAllErrorNodes(final DCoreRoot coreRoot, final boolean blResetSuccessFinished)
	{
		// The reset runs on a new thread. Only a reset that includes succeeded nodes asks for
		// confirmation, and any answer other than 0 (Yes), including closing the dialog, aborts
		// it.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (blResetSuccessFinished)
				{
					// Inside this branch blResetSuccessFinished is true, so the "Even if it is run
					// finished" line is always appended to the prompt.
					if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Do you want to reset all run status") + "?\n" + (blResetSuccessFinished ? dfcutil.getString("Even if it is run finished") + "?" : ""), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
					{
						return;
					}
				}

				try
				{
					dfcutil.getDfcIntf().resetAllErrorNodes(coreRoot, blResetSuccessFinished);
				}
				catch (Throwable err)
				{
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
				}
			}
		}).start();
	}
}
