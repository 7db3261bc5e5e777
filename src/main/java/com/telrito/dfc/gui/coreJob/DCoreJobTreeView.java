/*
 * Shows a Swing dock panel with a lazily loaded tree of data-flow objects fetched from the remote
 * dfc interface. The tree has three top-level roots (fixed periodic flows, scheduled flows, temp
 * flows), and fixed flows hold queue groups and queues beneath them. Each tree row is a
 * CoreTreeNode wrapping an MDBase; a node that can have children gets a VirtualNode placeholder,
 * and treeExpanded swaps that placeholder for children from getChlidList. A 2-second timer calls
 * doTimerRefreshStatus on a background thread, which gathers statistics and hands them to
 * doRefreshStatus2Gui on the Swing thread to update node stats, toolbar buttons and status panels.
 * Menu items and buttons route through actionPerformed to On* handlers, many of which run remote
 * work behind a progress dialog and then reload a subtree.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixedFlowRoot;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;
import modeldef.com.telrito.dfc.datacore.TmpFlowRoot;
import modeldef.com.telrito.dfc.physical.DSFolder;

import org.mvel2.OpTime;

public class DCoreJobTreeView extends DFCBaseDockView implements ActionListener, TreeExpansionListener {
	private static final long serialVersionUID = 5231354813358190648L;

	/**
	 * Clicking it opens the same context menu as a right-click, placed just below the button's own
	 * bounds.
	 */
	JButton jBtn_Menu = new JButton(dfcutil.getString("Menu"), GuiResource.getIcon("menu_16.png"));

	JMenuItem jMItem_Refresh = new JMenuItem(dfcutil.getString("Refresh"), GuiResource.getIcon("refresh.png"));

	JMenuItem jMItem_CreateFolder = new JMenuItem(dfcutil.getString("Create Folder"), GuiResource.getIcon("dfc/create_folder_16.png"));
	JMenuItem jMItem_CreateFixFlow = new JMenuItem(dfcutil.getString("Create Fix Flow"), GuiResource.getIcon("dfc/core_job_16.png"));

	JMenuItem jMItem_CreateJob = new JMenuItem(dfcutil.getString("Create Temp Job"), GuiResource.getIcon("dfc/core_job_16.png"));

	/**
	 * These items are built through GuiUtil.createMenuItem with this view passed in and are not
	 * registered again in jbInit; actionPerformed still dispatches them by source identity.
	 */
	JMenuItem jMItem_CreateScheduledFolder = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder"), this);
	JMenuItem jMItem_CreateScheduledFlow = GuiUtil.createMenuItem("dfc/core_job_16.png", dfcutil.getString("Create Scheduled Flow"), this);
	JMenuItem jMItem_ForceChangeOptime = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Force Change OPTIME"), this);

	JMenuItem jMItem_Delete = new JMenuItem(dfcutil.getString("Delete"), GuiResource.getIcon("remove.png"));
	JMenuItem jMItem_Modify = new JMenuItem(dfcutil.getString("Modify"), GuiResource.getIcon("modify.png"));
	JMenuItem jMItem_Move = new JMenuItem(dfcutil.getString("Move"), GuiResource.getIcon("dfc/move_folder.gif"));

	JMenuItem jMItem_ImportRelation = new JMenuItem(dfcutil.getString("Import Core Relation"), GuiResource.getIcon("dfc/importExcel.png"));
	JMenuItem jMItem_ExportRelation = new JMenuItem(dfcutil.getString("Export Core Relation"), GuiResource.getIcon("dfc/exportExcel.png"));
	JMenuItem jMItem_RemoveRelation = new JMenuItem(dfcutil.getString("Remove Core Relation By Excel"), GuiResource.getIcon("dfc/remove_excel_16.png"));

	JMenuItem jMItem_ImportStatus = new JMenuItem(dfcutil.getString("Import Core Status"), GuiResource.getIcon("dfc/import_status.png"));
	JMenuItem jMItem_ExportStatus = new JMenuItem(dfcutil.getString("Export Core Status"), GuiResource.getIcon("dfc/export_status.png"));

	JMenuItem jMItem_ExportQueue = new JMenuItem(dfcutil.getString("Export Core Queues"), GuiResource.getIcon("dfc/exportQueue.png"));
	JMenuItem jMItem_ImportQueue = new JMenuItem(dfcutil.getString("Import Core Queues"), GuiResource.getIcon("dfc/importQueue.png"));

	JMenuItem jMItem_CreateQueue = new JMenuItem(dfcutil.getString("Create Queue"), GuiResource.getIcon("dfc/queue_16.png"));
	JMenuItem jMItem_CreateQueueGroup = new JMenuItem(dfcutil.getString("Create Queue Group"), GuiResource.getIcon("dfc/queue_folder16.png"));
	JMenuItem jMItem_Move2Group = new JMenuItem(dfcutil.getString("Move 2 Group"), GuiResource.getIcon("dfc/move_queue_folder16.png"));

	/**
	 * Starts selected; the tree's mouse listener reads its state directly on each click, so
	 * actionPerformed needs no branch for it.
	 */
	JCheckBoxMenuItem jMItem_SingleClickExpand = new JCheckBoxMenuItem(dfcutil.getString("Single Click Expand"), true);

	JMenuItem jMItem_MoveFlow2Folder = GuiUtil.createMenuItem("dfc/move_queue_folder16.png", dfcutil.getString("Move to Folder"), this);

	JMenuItem jMItem_ExportTmpFlow = new JMenuItem(dfcutil.getString("Export Temp Flow"), GuiResource.getIcon("dfc/exportExcel.png"));
	JMenuItem jMItem_ImportTmpFlow = new JMenuItem(dfcutil.getString("Import Temp Flow"), GuiResource.getIcon("dfc/importExcel.png"));

	/**
	 * Hidden until a status poll finds a flow with statistics selected; doRefreshStatus2Gui
	 * toggles it every cycle.
	 */
	DCoreStasticPanel jStatusPanel = new DCoreStasticPanel();
	/**
	 * Shown only while a queue or queue group is selected, filled with the statistics that
	 * doTimerRefreshStatus queried for that selection.
	 */
	DCQueueStasticPanel jQueueStasticPanel = new DCQueueStasticPanel();

	ImageIcon _icon_powerOff = GuiResource.getIcon("dfc/power_off_16.png");
	ImageIcon _icon_powerOn = GuiResource.getIcon("dfc/power_on_16.png");
	/**
	 * A plain button used as an on/off toggle: doRefreshStatus2Gui gives it the power-off icon
	 * while the selected fixed flow is active (a click suspends it) and the power-on icon
	 * otherwise.
	 */
	JButton jChk_Suspend = new JButton();

	JButton jBtn_ConfPoolSize = GuiUtil.createToolButton("dfc/config.gif", dfcutil.getString("Set Default Pool Size"));
	JButton jBtn_Start = GuiUtil.createToolButton("start_16.png", dfcutil.getString("Startup Data Flow"));
	JButton jBtn_Stop = GuiUtil.createToolButton("stop_16.png", dfcutil.getString("Terminate Data Flow"));

	JButton jBtn_StartQueue = GuiUtil.createToolButton("dfc/start_queue.png", dfcutil.getString("Resume Queue"));
	JButton jBtn_StopQueue = GuiUtil.createToolButton("dfc/stop_queue.png", dfcutil.getString("Pause Queue"));

	/**
	 * Does not reset anything by itself; its click pops up the two reset menu items below it.
	 */
	JButton jBtnClearRunStatus = GuiUtil.createToolButton("dfc/clear_all_16.png", dfcutil.getString("Reset Run Status"));
	JMenuItem jMenu_ClearAllErrorRunStatus = new JMenuItem(dfcutil.getString("Reset All Error Run Status"), GuiResource.getIcon("dfc/clear_16.png"));
	JMenuItem jMenu_ClearAllRunStatus = new JMenuItem(dfcutil.getString("Reset All Run Status(Include Succeed)"), GuiResource.getIcon("dfc/warning_16.png"));

	/**
	 * Pressing Enter here reloads the temp flow root so getChlidList fetches temp flows by this
	 * text instead of the normal child list.
	 */
	JTextField_Search jTxt_FilterTempFlow = new JTextField_Search();

	// cache
	protected static FixedFlowRoot _fixFlowRoot = null;

	/**
	 * Synchronized on the class so concurrent first calls make only one remote fetch; remote
	 * failures become unchecked RuntimeExceptions, so callers such as the renderer must catch
	 * Throwable.
	 */
	public synchronized static FixedFlowRoot getFixFlowRoot() {
		if (_fixFlowRoot == null) {
			try {
				_fixFlowRoot = dfcutil.getDfcIntf().getFixedFlowRoot();
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}
		return _fixFlowRoot;
	}

	// cache
	protected static TmpFlowRoot _tmpFlowRoot = null;

	/**
	 * Lazy, class-synchronized fetch of the temp flow root; any remote failure is rethrown
	 * unchecked.
	 */
	public synchronized static TmpFlowRoot getTmpFlowRoot() {
		if (_tmpFlowRoot == null) {
			try {
				_tmpFlowRoot = dfcutil.getDfcIntf().getTmpFlowRootRoot();
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}
		return _tmpFlowRoot;
	}

	/**
	 * Tree node that binds one managed object to a row; the renderer reads mo and _stastic to
	 * choose icon and label, and handlers replace mo in place after a server update so the row
	 * keeps its position.
	 */
	public static class CoreTreeNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 2573420180279519783L;
		public MDBase mo;
		/**
		 * Filled only for fixed flows, by doRefreshStatus2Gui from the timer's statistics map;
		 * null until the first poll covers this flow.
		 */
		public DCoreStastic _stastic;

		public CoreTreeNode(MDBase node) {
			mo = node;
		}

		/**
		 * JTree uses this as the default label; the renderer overrides the text for most object
		 * kinds.
		 */
		public String toString() {
			return getNodeText(mo);
		}

		public DCoreStastic getStastic() {
			return _stastic;
		}

		public void setStastic(DCoreStastic _stastic) {
			this._stastic = _stastic;
		}

	}


	/**
	 * Null gives an empty label; the temp flow root gets a localized caption, named objects their
	 * name, and anything else its RDN. The first call may trigger the remote fetch of the temp
	 * root.
	 */
	public static String getNodeText(MDBase mo) {
		if (mo == null)
			return "";
		if (mo.equals(DCoreJobTreeView.getTmpFlowRoot()))
			return dfcutil.getString("DCore Job Root");
		else if (mo instanceof NamedMO)
			return ((NamedMO) mo).getName();
		else
			return mo.getRDN();
	}

	/**
	 * Hidden root with a null mo; getChlidList treats a null or RDN-less object as a request for
	 * the three top-level roots.
	 */
	CoreTreeNode _root = new CoreTreeNode(null);
	JTree jTree = new JTree(_root);

	/**
	 * Builds the widgets (jbInit also starts the refresh timer) and then loads the top level; a
	 * load failure is shown in an error dialog instead of aborting construction.
	 */
	public DCoreJobTreeView() {
		getDockKey().setName(dfcutil.getString("Core Tree View"));
		jbInit();
		try {
			OnRefresh();
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	/**
	 * Lets DefaultTreeCellRenderer apply selection colours first, then hands the configured
	 * renderer to the outer method so a subclass can change icons and labels by overriding that
	 * method.
	 */
	class MyTreeRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = -81826737309283028L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			return DCoreJobTreeView.this.getTreeCellRendererComponent(this, tree, value, sel, expanded, leaf, row, hasFocus);
		}
	}

	public final static String s_Icon_VirtualNode = "virtual_node.gif";

	/**
	 * Picks icon and text by the node's object kind, testing the kinds in order so the first match
	 * wins. Any exception is printed and the renderer returned as is, so one bad node or a failed
	 * remote root fetch never breaks painting of the whole tree.
	 */
	public DefaultTreeCellRenderer getTreeCellRendererComponent(
			DefaultTreeCellRenderer renderer,
			JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		try {
			if (value == null)
				return renderer;
			// Placeholder children get a fixed icon and keep the default text produced from their
			// null mo, which is an empty string.
			if (value instanceof VirtualNode)
				renderer.setIcon(GuiResource.getIcon(s_Icon_VirtualNode));
			else if (value instanceof CoreTreeNode) {
				CoreTreeNode node = (CoreTreeNode) value;
				if (node.mo == null)
					return renderer;
				String sIcon = "";
				// equals rather than identity, so a copy of the fixed root reloaded from the
				// server still gets the fixed-root caption.
				if (node.mo.equals(DCoreJobTreeView.getFixFlowRoot())) {
					sIcon = "dfc/clock_cn_24.png";
					renderer.setText(dfcutil.getString("Fixed Periodic"));
				}
				else if (node.mo.equals(DCoreJobTreeView.getTmpFlowRoot())){
					sIcon = "dfc/history_cn_24.png";
					// do not change label text
				}
				else if (node.mo instanceof TmpFlowFolder || node.mo instanceof FlowFolder) {
					sIcon = "dfc/folder_subject.png";
				}
				else if (node.mo instanceof ScheduledFlowRoot) {
					sIcon = "dfc/ScheduleFlowRoot_24.png";
					renderer.setText(dfcutil.getString("Scheduled Flow"));
				}
				else if (node.mo instanceof DCoreRoot) {

					DCoreRoot coreRoot = (DCoreRoot) node.mo;
					String sLabel = "";
					// Icon priority for a fixed flow with statistics: inactive gives the disabled
					// icon; otherwise a last-run error or any failed run gives the error icon
					// before a running one. Without statistics yet it keeps the plain sequence
					// icon.
					if (coreRoot.isFixedFlow()) {
						sIcon = "etl/sequence_32.png";
						DCoreStastic stastic = node.getStastic();
						if (stastic != null) {
							if (coreRoot.isActive()) {
								if (coreRoot.isLastRunError() || stastic.getRun_Failed() > 0) {
									sIcon = "etl/sequence_error_32.png";
								}
								else {
									if (stastic.isRunning())
										sIcon = "etl/sequence_running2_32.png";
									else
										sIcon = "etl/sequence_32.png";
								}
							}
							else
								sIcon = "etl/sequence_disable_32.png";
						
						}
						// The operation time is shown as zero-padded year-month-day, with the hour
						// appended as HH:00 only for hourly-periodic flows.
						OpTime opTime = coreRoot.getOpTime();
						String sOpTime = String.format(
								"%04d-%02d-%02d",
								opTime.getYear(),
								opTime.getMonth(),
								opTime.getDay());
						if (DCorePeriodic.PERIODIC_HOUR.equals(coreRoot.getPeriodic()))
							sOpTime += String.format(" %02d:00",
									opTime.getHour());
	
						sLabel = "<html>" + coreRoot.getNameText() + "";
						// Completion percentage: run OK times 100 divided by total, cut to an int;
						// for example 37 OK out of 40 gives 3700 / 40 = 92, shown as 92%. The
						// total > 0 check avoids division by zero.
						if (stastic != null && stastic.getTotal() > 0)
							sLabel += " " + (int) (stastic.getRun_OK() * 100 / stastic.getTotal()) + "%";
	
						// Second gray HTML line combines the operation time with the flow's
						// concurrency limit.
						String sPoolSize = dfcutil.getString("Concurrency") + ":" + coreRoot.getMaxPoolSize();
	
						if (coreRoot.isFixedFlow())
							sLabel += "<br><font size=3 color=gray>" + sOpTime + ", " + sPoolSize + "</font></html>";
					}
					else if (coreRoot.isScheduledFlow()) {
						sIcon = SvGuiUtil.getFlowIcon(coreRoot);
						sLabel = coreRoot.getName();
						
					}
					else {
						sIcon = SvGuiUtil.getFlowIcon(coreRoot);
						sLabel = coreRoot.getName();
					}
					renderer.setText(sLabel);
				}
				else if (node.mo instanceof DCoreStasticVirtualMo) {
					DCoreStasticVirtualMo stastic = (DCoreStasticVirtualMo) node.mo;
					DCoreRoot coreRoot = stastic.getDCoreRoot();
					if (coreRoot.isActive()) {
						if (coreRoot.isLastRunError() || stastic.getStastic().getRun_Failed() > 0) {
							sIcon = "etl/sequence_error_32.png";
						}
						else {
							if (stastic.getStastic().isRunning())
								sIcon = "etl/sequence_running2_32.png";
							else
								sIcon = "etl/sequence_32.png";
						}
					}
					else
						sIcon = "etl/sequence_disable_32.png";
					
					OpTime opTime = coreRoot.getOpTime();
					String sOpTime = String.format(
							"%04d-%02d-%02d",
							opTime.getYear(),
							opTime.getMonth(),
							opTime.getDay());
					if (DCorePeriodic.PERIODIC_HOUR.equals(coreRoot.getPeriodic()))
						sOpTime += String.format(" %02d:00",
								opTime.getHour());

					String sLabel = "<html>"
							+ dfcutil.getString(coreRoot.getPeriodicDesc());
					if (stastic.getStastic().getTotal() > 0)
						sLabel += " (" + (int) (stastic.getStastic().getRun_OK() * 100 / stastic.getStastic().getTotal())
								+ "%)";
					
					sLabel += "<br><font size=2 color=gray>" + sOpTime + "</font></html>";
					renderer.setText(sLabel);
				}
				else if (node.mo instanceof DCoreQueue) {
					// Queue rows show name and concurrency; a paused queue switches to the pause
					// icon.
					DCoreQueue queue = (DCoreQueue) node.mo;
					String sLabel = "<html>" + queue.getQueueName() + " ("
							+ dfcutil.getString("Concurrency") + ":"
							+ queue.getMaxRunSize() + ")";
					sIcon = queue.isPauseExecute() ? "dfc/queue_pause_16.png" : "dfc/queue_16.png";
					renderer.setText(sLabel);
				}
				else if (node.mo instanceof DCQueueGroup) {
					sIcon = "dfc/queue_folder16.png";
				}
				else if (node.mo instanceof FlowFolder) {
					sIcon = "dfc/schedulefolder.png"; 
				}
				else
					sIcon = dfcutil.getMoIcon(node.mo);

				renderer.setIcon(GuiResource.getIcon(sIcon));
				// Minimum height for the two-line HTML labels.
				renderer.setMinimumSize(new Dimension(Integer.MAX_VALUE, 44));
				// Sets the tooltip of the view itself, not the renderer, to the localized simple
				// class name of the object, so it reflects whichever node was painted last.
				setToolTipText(dfcutil.getString(node.mo.getClass().getSimpleName()));
			}

		} catch (Throwable err) {
			err.printStackTrace();
		}
		return renderer;
	}

	/**
	 * Selecting the path fires the tree selection listener, which starts a status poll; scrolling
	 * brings the node into view.
	 */
	public void fireSelectMoNode(DCoreJobTreeView.CoreTreeNode node) {
		if (node == null)
			return;
		TreePath path = new TreePath(node.getPath());
		jTree.setSelectionPath(path);
		jTree.scrollPathToVisible(path);
	}

	/**
	 * Finds the node locally or loads it and its missing ancestors from the server; if it is
	 * already selected, nothing is reselected, so no extra selection event and poll fire.
	 */
	public void selectMoNode(String sMoID) {
		CoreTreeNode moNode = findNodeFromServer(null, sMoID);
		if (moNode == null)
			return;
		if (getSelectedNode() == moNode)
			return;
		fireSelectMoNode(moNode);
	}

	Timer timmer = null;

	/**
	 * Idempotent: only the first call creates the timer. It runs every 2000 ms from now on a
	 * java.util.Timer thread and skips work while the view is not visible, so hidden docks cause
	 * no remote traffic.
	 */
	synchronized public void initRefreshTimer() {
		if (timmer != null)
			return;
		timmer = new Timer("Refresh Runtime Resource Monitor");
		timmer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				try {
					if (!GuiUtil.isComponentVisible(DCoreJobTreeView.this)){
						return;
					}
					OnTimerRefreshStatus();
				} catch (Throwable err) {
					err.printStackTrace();
				}
			}

		}, new Date(), 2000);// 2秒刷新一次

	}

	/**
	 * Throttles error logging in doRefreshStatus2Gui: a stack trace is printed only when at least
	 * 5000 ms passed since the last recorded error, and each error updates this time.
	 */
	static long lastErrorTime = -1;

	/**
	 * Set while doTimerRefreshStatus is gathering data, so timer ticks and selection changes do
	 * not start overlapping polls.
	 */
	protected boolean _refreshing = false;

	/**
	 * Called from the timer thread and from selection changes; the actual work runs asynchronously
	 * through a reflective call by method name, so renaming doTimerRefreshStatus breaks it
	 * silently.
	 */
	public void OnTimerRefreshStatus() {
		if (isDoingRefresh())
			return;

		ToolUtilities.asynCallFunction(this, "doTimerRefreshStatus", (Object[]) null);
		return;
	}

	synchronized protected void setBeginRefresh(boolean isRefresh) {
		_refreshing = isRefresh;
	}

	synchronized protected boolean isDoingRefresh() {
		return _refreshing;
	}

	/**
	 * Runs off the Swing thread: makes one remote statistics call per fixed flow plus one for the
	 * selected flow or queue, then passes the results to doRefreshStatus2Gui on the Swing thread.
	 * Any failure hides the status panel, and the flag is cleared in finally so the next tick can
	 * run.
	 */
	public void doTimerRefreshStatus() throws RemoteException,
			McValidationException, McException, TimeoutException, Exception {
		setBeginRefresh(true);
		try {
			List<DCoreRoot> allFixFlow = dfcutil.getDfcIntf().getAllFixedFlow();
			// A TreeMap without a comparator requires DCoreRoot to be Comparable; the map only
			// ferries flow-to-statistic pairs to the GUI method.
			Map<DCoreRoot, DCoreStastic> mapFixFlow = new TreeMap<DCoreRoot, DCoreStastic>();
			for (DCoreRoot flowRoot : allFixFlow) {
				mapFixFlow.put(flowRoot, dfcutil.getDfcIntf().getDCoreStastic(flowRoot));
			}

			DCoreStastic selOtherStastic = null;
			CoreTreeNode selNode = getSelectedNode();
			if (selNode != null && selNode.mo != null) {
				// For any selected flow this asks for temp-flow statistics; for fixed flows
				// doRefreshStatus2Gui ignores this value and uses the node's own map entry
				// instead.
				if (selNode.mo instanceof DCoreRoot) {
					selOtherStastic = dfcutil.getDfcIntf().getTmpFlowStastic((DCoreRoot) selNode.mo);
				}
				else if (selNode.mo instanceof DCoreQueue || selNode.mo instanceof DCQueueGroup) {
					selOtherStastic = dfcutil.getDfcIntf().queryQueueStastic(selNode.mo.getRDN());
				}
			}

			GuiUtil.invokeLater(this, "doRefreshStatus2Gui", new Object[] {
					mapFixFlow, selNode, selOtherStastic
			});
		} catch (Throwable exp) {
			// Swing components may only be touched on the event thread, so even the error path
			// hides the panel via invokeLater.
			GuiUtil.invokeLater(this.jStatusPanel, "setVisible", new Object[] {
					Boolean.FALSE
			});
			return;
		} finally {
			setBeginRefresh(false);
		}
	}

	/**
	 * 
	 * @param fixFlowStatus
	 * @param selNode
	 * @param selOtherStastic
	 *            所选节点的 DCoreStastic
	 */
	public void doRefreshStatus2Gui(Map<DCoreRoot, DCoreStastic> fixFlowStatus, CoreTreeNode selNode, DCoreStastic selOtherStastic) {
		// Runs on the Swing thread. The do/while(false) block acts as a breakable section: each
		// break skips the rest of the per-selection setup, and finally always applies the panel
		// visibility flags and answers any pending scroll request.
		boolean blShowStatus = false;
		boolean blShowQueueStastic = false;
		// The filter box stays hidden until the first successful poll reaches the GUI.
		jTxt_FilterTempFlow.setVisible(true);
		try {
			do {
				// When the fixed root node is not found, the null start makes findNodeByMoId
				// search from the hidden root, so each flow is still looked up across the whole
				// tree.
				CoreTreeNode fixPrdNode = findNodeByMoId(_root, getFixFlowRoot().getRDN());
				for (Map.Entry<DCoreRoot, DCoreStastic> entry : fixFlowStatus.entrySet()) {
					DCoreRoot coreRoot = entry.getKey();
					DCoreStastic stastic = entry.getValue();
					CoreTreeNode node = findNodeByMoId(fixPrdNode, coreRoot.getRDN());
					// Only flows whose nodes are loaded get the new object and statistics; the
					// object is replaced so activity and error flags in the label stay current.
					if (node != null) {
						node.mo = coreRoot;
						node.setStastic(stastic);
					}
					GuiUtil.refreshTreeNode(jTree, node);
				}

				// All action buttons are hidden first and then re-shown only for the current
				// selection kind, so switching selection never leaves stale buttons visible.
				jBtn_ConfPoolSize.setVisible(false);
				jChk_Suspend.setVisible(false);
				jBtn_Start.setVisible(false);
				jBtn_Stop.setVisible(false);
				jBtn_StartQueue.setVisible(false);
				jBtn_StopQueue.setVisible(false);
				jBtnClearRunStatus.setVisible(false);
				if (selNode == null)
					break;

				// Non-flow selections: a queue shows pool size and exactly one of resume or pause
				// according to its paused flag; both queues and groups show the queue statistics
				// panel; other kinds show nothing.
				if (!(selNode.mo instanceof DCoreRoot)) {
					if (selNode.mo instanceof DCoreQueue) {
						DCoreQueue queue = (DCoreQueue) selNode.mo;
						jBtn_ConfPoolSize.setVisible(true);
						if (queue.isPauseExecute()) {
							jBtn_StartQueue.setVisible(true);
						}
						else {
							jBtn_StopQueue.setVisible(true);
						}
						blShowQueueStastic = true;
						jQueueStasticPanel.updateData(selOtherStastic);
					}
					else if (selNode.mo instanceof DCQueueGroup) {
						blShowQueueStastic = true;
						jQueueStasticPanel.updateData(selOtherStastic);
					}
					break;
				}

				// Any flow selection gets pool size, start, stop and reset; fixed flows
				// additionally get the suspend toggle.
				jBtn_ConfPoolSize.setVisible(true);
				jBtn_Start.setVisible(true);
				jBtn_Stop.setVisible(true);
				jBtnClearRunStatus.setVisible(true);
				DCoreRoot selFlow = (DCoreRoot) selNode.mo;
				if (selFlow.isFixedFlow()) {
					blShowStatus = true;
					// Fixed flows use the statistics stored on the node by the loop above, not the
					// separately queried value.
					jStatusPanel.updateData(selNode._stastic);
					jChk_Suspend.setVisible(true);
					jChk_Suspend.setIcon(selFlow.isActive() ? _icon_powerOff : _icon_powerOn);
					jChk_Suspend.setToolTipText(selFlow.isActive() ? dfcutil.getString("Click to suspend flow") : dfcutil.getString("Click to active flow"));
					break;
				}

				// Temp and scheduled flows show statistics only when the background query returned
				// some.
				DCoreRoot coreJob = (DCoreRoot) selNode.mo;
				DCoreStastic status = selOtherStastic;
				if (status == null)
					break;
				blShowStatus = true;
				jStatusPanel.updateData(status);
			} while (false);
		} catch (Throwable err) {
			if (System.currentTimeMillis() - lastErrorTime >= 5000) {
				err.printStackTrace();
			}
			lastErrorTime = System.currentTimeMillis();
		} finally {
			jStatusPanel.setVisible(blShowStatus);
			// Scrolling is answered here, after button and panel visibility changes have altered
			// the layout, so the selected row ends up in view.
			jQueueStasticPanel.setVisible(blShowQueueStastic);this.answerScrollAfterSelectNode();
		}
	}

	/**
	 * Builds the toolbar, tree and status bars and wires listeners; it must run before OnRefresh
	 * because loading inserts into jTree, and it starts the refresh timer last.
	 */
	public void jbInit() {
		Box mainBox = MBox.createVerticalBox();

		mainBox.add(
			MBox.createToolBar(22,
				jTxt_FilterTempFlow,
				MBox.HStrut(2),
				MBox.HGlue(),
				jBtn_ConfPoolSize,
				jChk_Suspend,
				jBtn_Start,
				jBtn_Stop,
				jBtn_StartQueue,
				jBtn_StopQueue,
				jBtnClearRunStatus));
		// Suspend toggle and filter stay hidden until doRefreshStatus2Gui decides to show them.
		jChk_Suspend.setVisible(false);// 一开始不可见
		jTxt_FilterTempFlow.setVisible(false);// 一开始不可见
		jMItem_Move.setEnabled(false);
		jTxt_FilterTempFlow.setHintText(dfcutil.getString("Filter Temp Flow"));

		jTxt_FilterTempFlow.setToolTipText(dfcutil.getString("Filter Temp Flow"));
		jTxt_FilterTempFlow.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Key character 10 is the line feed delivered for Enter; any other key is ignored
				// so typing does not reload on every keystroke.
				if (e.getKeyChar() != 10)
					return;
				try {
					OnBtnFilterTempFlow();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});

		jBtn_Menu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnRightClick(jBtn_Menu.getX(), jBtn_Menu.getY() + jBtn_Menu.getHeight());
			}
		});
		jMItem_Refresh.addActionListener(this);
		jMItem_CreateFolder.addActionListener(this);
		jMItem_CreateFixFlow.addActionListener(this);
		jMItem_CreateJob.addActionListener(this);
		jMItem_Delete.addActionListener(this);
		jMItem_Modify.addActionListener(this);
		jMItem_Move.addActionListener(this);
		jMItem_ExportRelation.addActionListener(this);
		jMItem_ExportQueue.addActionListener(this);
		jMItem_ImportQueue.addActionListener(this);
		jMItem_ExportTmpFlow.addActionListener(this);
		jMItem_ImportTmpFlow.addActionListener(this);

		jMItem_ImportRelation.addActionListener(this);
		jMItem_RemoveRelation.addActionListener(this);

		jMItem_SingleClickExpand.addActionListener(this);

		jChk_Suspend.addActionListener(this);
		jBtn_Start.addActionListener(this);
		jBtn_ConfPoolSize.addActionListener(this);
		jBtn_Stop.addActionListener(this);

		jMItem_CreateQueue.addActionListener(this);
		jMItem_CreateQueueGroup.addActionListener(this);
		jMItem_Move2Group.addActionListener(this);
		jBtn_StartQueue.addActionListener(this);
		jBtn_StopQueue.addActionListener(this);

		jBtnClearRunStatus.addActionListener(this);
		jMenu_ClearAllErrorRunStatus.addActionListener(this);
		jMenu_ClearAllRunStatus.addActionListener(this);

		jMItem_ExportStatus.addActionListener(this);
		jMItem_ImportStatus.addActionListener(this);

		// Hiding the null-object root makes the three fixed, scheduled and temp roots appear as
		// top-level rows.
		jTree.setRootVisible(false);
		JScrollPane jScr_Tree = new JScrollPane(jTree);
		mainBox.add(jScr_Tree);

		// The expansion listener drives lazy loading through treeExpanded.
		jTree.addTreeExpansionListener(this);
		jTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				OnTreeSelChange();
			}
		});
		jTree.setCellRenderer(new MyTreeRenderer());
		// Clicks outside any row clear the selection. A plain single left click with the option
		// enabled expands the selected row, deferred with invokeLater to a later event-thread turn
		// after the current listeners finish.
		jTree.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				int selRow = jTree.getRowForLocation(e.getPoint().x, e.getPoint().y);
				if (selRow < 0) {
					jTree.getSelectionModel().clearSelection();
				}

				if (!e.isAltDown() && !e.isShiftDown() && !e.isControlDown() &&
						e.getButton() == MouseEvent.BUTTON1
						&& e.getClickCount() == 1 && jMItem_SingleClickExpand.isSelected()
						&& selRow >= 0) {
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							jTree.expandPath(jTree.getSelectionPath());
						}
					});
				}

				// Right-click on an already selected row keeps a multi-selection so menu actions
				// apply to all; otherwise only the clicked row is selected. With the selection
				// cleared by an empty-space click, OnRightClick shows nothing.
				if (e.getButton() == MouseEvent.BUTTON3) {
					if (selRow >= 0) {
						boolean blClickOnSelectedRows = false;
						int[] selRows = jTree.getSelectionRows();
						if (selRows != null && selRows.length > 0) {
							for (int i = 0; i < selRows.length; i++) {
								if (selRows[i] == selRow) {
									blClickOnSelectedRows = true;
									break;
								}
							}
						}
						if (!blClickOnSelectedRows)
							jTree.getSelectionModel().setSelectionPath(jTree.getPathForRow(selRow));
					}

					OnRightClick(e.getPoint().x, e.getPoint().y);
				}

				// Double left click opens modify; consuming the event keeps it from further
				// processing.
				if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
					OnDoubleClickTreeNode();
					e.consume();
				}
			}
		});
		
		jStatusPanel.setVisible(false);
		mainBox.add(MBox.createHBar(22, jStatusPanel));
		
		jQueueStasticPanel.setVisible(false);
		mainBox.add(MBox.createHBar(22, jQueueStasticPanel));
		
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		initRefreshTimer();
	}

	public JTree getTree() {
		return jTree;
	}

	/**
	 * Passing null makes reloadData rebuild from the hidden root, refetching the three roots.
	 */
	public void OnRefreshAll() throws Exception {
		reloadData(null);
	}

	/**
	 * Reloads only the selected subtree, or the whole tree when nothing is selected, then
	 * re-applies the selection so it survives and a fresh status poll starts.
	 */
	public void OnRefresh() throws Exception {
		reloadData(getSelectedNode());
		// keep selected after refresh
		updateSelectNodes();
	}

	public MDBase createEmptyRootMo() throws McValidationException {
		return new DSFolder();
	}

	/**
	 * Creates a temp flow folder under the selected object; the node inserted is the object the
	 * server returned, so it carries the RDN the server assigned. The context menu offers this
	 * only on the temp root and temp folders.
	 */
	public void OnBtnCreateFolder() throws RemoteException, McException, Exception {
		MDBase pMo = null;
		CoreTreeNode selNode = getSelectedNode();
		if (selNode != null && selNode.mo != null) {
			pMo = selNode.mo;
		}

		String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name") + " : ");
		if (ToolUtilities.isStringEmpty(sNewName))
			return;

		TmpFlowFolder folder = new TmpFlowFolder();
		folder.setName(sNewName);

		folder.setPDN(pMo.getRDN());
		folder = dfcutil.getDfcIntf().createTmpFlowFolder(folder);
		GuiUtil.insertTreeNode(jTree, selNode, new CoreTreeNode(folder));
		GuiUtil.expandTree(jTree, selNode, 1);
	}

	/**
	 * Same steps as the temp folder action, but creates a FlowFolder through the generic createMo
	 * call; offered on the scheduled root and flow folders.
	 */
	public void OnBtnCreateIntFolder() throws Exception {
		MDBase pMo = null;
		CoreTreeNode selNode = getSelectedNode();
		if (selNode != null && selNode.mo != null) {
			pMo = selNode.mo;
		}

		String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name") + " : ");
		if (ToolUtilities.isStringEmpty(sNewName))
			return;

		FlowFolder folder = new FlowFolder();
		folder.setName(sNewName);

		folder.setPDN(pMo.getRDN());
		folder = (FlowFolder)dfcutil.getDfcIntf().createMo(folder);
		GuiUtil.insertTreeNode(jTree, selNode, new CoreTreeNode(folder));
		GuiUtil.expandTree(jTree, selNode, 1);
	}

	/**
	 * Starts from a server-built monthly template named New Flow; a null dialog result means
	 * cancel. A full reload follows because fixed flows are listed by getAllFixedFlow rather than
	 * inserted locally.
	 */
	public void OnBtnCreateFixFlow() throws Exception {

		DCoreRoot newRoot = dfcutil.getDfcIntf().newFixedCoreRootMO("New Flow", DCorePeriodic.PERIODIC_MONTH);
		newRoot = DFlowEditePanel.showEditDialog(newRoot);
		if (newRoot == null)
			return;
		dfcutil.getDfcIntf().createFixedFlow(newRoot);
		OnRefreshAll();
	}

	/**
	 * The parent defaults to the scheduled flow root and is replaced by the selected object when
	 * there is one.
	 */
	public void OnBtnCreateScheduledFlow() throws Exception {

		MDBase pMo = dfcutil.getDfcIntf().getScheduledFlowRoot();
		CoreTreeNode selNode = getSelectedNode();
		if (selNode != null && selNode.mo != null) {
			pMo = selNode.mo;
		}
		
		ScheduledFlow newRoot = dfcutil.getDfcIntf().newScheduledFlowMO("New Scheduled Flow");
		newRoot = (ScheduledFlow)DFlowEditePanel.showEditDialog(newRoot);
		if (newRoot == null)
			return;
		
		newRoot.setPDN(pMo.getRDN());
		dfcutil.getDfcIntf().createScheduledFlow(newRoot);
		OnRefreshAll();
	}
	
	/**
	 * Creates a temp flow under the selected object; an empty or cancelled name input aborts
	 * before any server call.
	 */
	public void OnBtnCreateJob() throws RemoteException, Exception {
		MDBase pMo = null;
		CoreTreeNode selNode = getSelectedNode();
		if (selNode != null && selNode.mo != null) {
			pMo = selNode.mo;
		}

		String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name") + " : ");
		if (ToolUtilities.isStringEmpty(sNewName)) // 取消输入或取消操作
			return;

		DCoreRoot job = new DCoreRoot();
		job.setName(sNewName);

		job.setPDN(pMo.getRDN());
		job = dfcutil.getDfcIntf().createTmpFlow(job);
		GuiUtil.insertTreeNode(jTree, selNode, new CoreTreeNode(job));
		GuiUtil.expandTree(jTree, selNode, 1);
	}

	/**
	 * Builds a new popup each time, choosing items by the selected object's kind; several write
	 * actions appear only when dfcutil.isNormalWritable allows. Nothing is shown when no node is
	 * selected.
	 */
	public void OnRightClick(int x, int y) {
		JPopupMenu jPop_Menu = new JPopupMenu();
		jPop_Menu.add(jMItem_Refresh);
		jPop_Menu.addSeparator();

		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null)
			return;

		// Identity comparison works because getChlidList inserts the cached root instances
		// themselves as top-level nodes.
		if (selNode.mo == DCoreJobTreeView.getFixFlowRoot()) {
			jPop_Menu.add(jMItem_CreateFixFlow);
		}
		else if (selNode.mo instanceof ScheduledFlowRoot) {
			jPop_Menu.add(jMItem_CreateScheduledFlow);
			jPop_Menu.add(jMItem_CreateScheduledFolder);
		}
		else if (selNode.mo == DCoreJobTreeView.getTmpFlowRoot()) {
			jPop_Menu.add(jMItem_CreateJob);
			jPop_Menu.add(jMItem_CreateFolder);
			jPop_Menu.add(jMItem_ImportTmpFlow);
		}
		else if (selNode.mo instanceof DCoreStasticVirtualMo) {
			jPop_Menu.add(jMItem_Modify);
			jPop_Menu.add(jMItem_ExportRelation);
			jPop_Menu.add(jMItem_ImportRelation);
			jPop_Menu.add(jMItem_RemoveRelation);			
		}
		else if (selNode.mo instanceof DCoreRoot) {
			// System fixed flows cannot be deleted from here; relation import and removal appear
			// only in writable mode.
			if (((DCoreRoot) selNode.mo).isSystemFixedFlow()) {
				jPop_Menu.add(jMItem_CreateQueue);
				jPop_Menu.add(jMItem_CreateQueueGroup);
				jPop_Menu.addSeparator();
				jPop_Menu.add(jMItem_ExportRelation);
				if (dfcutil.isNormalWritable()) {
					jPop_Menu.add(jMItem_ImportRelation);
					jPop_Menu.add(jMItem_RemoveRelation);
				}
				jPop_Menu.add(jMItem_ExportQueue);
				jPop_Menu.add(jMItem_ImportQueue);
				jPop_Menu.addSeparator();
				jPop_Menu.add(jMItem_ExportStatus);
				jPop_Menu.add(jMItem_ImportStatus);

			}
			else if (((DCoreRoot) selNode.mo).isUserFixedFlow()) {
				if (dfcutil.isNormalWritable()) {
					jPop_Menu.add(jMItem_Delete);
				}
				jPop_Menu.add(jMItem_CreateQueue);
				jPop_Menu.add(jMItem_CreateQueueGroup);
				jPop_Menu.addSeparator();
				jPop_Menu.add(jMItem_ExportRelation);
				if (dfcutil.isNormalWritable()) {
					jPop_Menu.add(jMItem_ImportRelation);
					jPop_Menu.add(jMItem_RemoveRelation);
				}
				jPop_Menu.addSeparator();
				jPop_Menu.add(jMItem_ExportQueue);
				jPop_Menu.add(jMItem_ImportQueue);
				jPop_Menu.addSeparator();
				jPop_Menu.add(jMItem_ExportStatus);
				jPop_Menu.add(jMItem_ImportStatus);

			}
			else if (((DCoreRoot) selNode.mo).isScheduledFlow()) {
				jPop_Menu.add(jMItem_Modify);
				jPop_Menu.add(jMItem_ForceChangeOptime);
				if (dfcutil.isNormalWritable()) {
					jPop_Menu.add(jMItem_Delete);					
				}
			}
			else {
				jPop_Menu.add(jMItem_Delete);
				jPop_Menu.add(jMItem_ExportTmpFlow);
			}
			if (dfcutil.isNormalWritable()) {
				jPop_Menu.add(jMItem_Modify);
			}
		}
		else if (selNode.mo instanceof TmpFlowFolder) {
			jPop_Menu.add(jMItem_CreateJob);
			jPop_Menu.add(jMItem_CreateFolder);
			jPop_Menu.add(jMItem_Delete);
			jPop_Menu.add(jMItem_Modify);
			jPop_Menu.add(jMItem_ExportTmpFlow);
		}
		else if (selNode.mo instanceof FlowFolder) {
			jPop_Menu.add(jMItem_CreateScheduledFlow);
			jPop_Menu.add(jMItem_CreateScheduledFolder);
		}
		else if (selNode.mo instanceof DCoreQueue) {
			jPop_Menu.add(jMItem_Modify);
			jPop_Menu.add(jMItem_Delete);
			jPop_Menu.add(jMItem_Move2Group);
		}
		else if (selNode.mo instanceof DCQueueGroup) {
			jPop_Menu.add(jMItem_Modify);
			jPop_Menu.add(jMItem_Delete);
			jPop_Menu.add(jMItem_CreateQueueGroup);
			jPop_Menu.add(jMItem_CreateQueue);
		}
		// Offset by one pixel so the popup does not open directly under the cursor.
		jPop_Menu.show(jTree, x + 1, y + 1);
	}

	/**
	 * Dispatches by kind: fixed and scheduled flows are edited in a dialog and saved, temp flows
	 * open the editor through a GUI event, temp folders and queue groups are renamed, and queues
	 * reuse the pool-size dialog.
	 */
	public void OnBtnModify() throws RemoteException, McException, Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null)
			return;
		if (selNode.mo instanceof DCoreRoot) {
			DCoreRoot flow = (DCoreRoot) selNode.mo;
			if (flow.isFixedFlow() || flow.isScheduledFlow()) {
				try {
					DCoreRoot coreRoot = (DCoreRoot) selNode.mo;
					// Editing is refused while the flow runs; the finally block still starts a
					// status poll so the toolbar reflects the latest state.
					if (dfcutil.getDfcIntf().getDCoreStastic(coreRoot).isRunning()) {
						DetailErrorMsg.showError(this, dfcutil
								.getString("Flow is running. Please terminate first."), "");
						return;
					}
					DCoreRoot newRoot = DFlowEditePanel.showEditDialog(coreRoot);
					if (newRoot == null) {
						return;
					}
					// The node takes the object returned by the server rather than the edited
					// copy, keeping it in step with server state.
					newRoot = dfcutil.getDfcIntf().saveFlowConfig(newRoot);
					selNode.mo = newRoot;
					GuiUtil.updateTreeNode(jTree, selNode);
				} finally {
					OnTimerRefreshStatus();
				}
				return;
			}
			dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.OPEN_DCORE_JOB_EDITOR, new Object[] {
					(DCoreRoot) selNode.mo
			}));

		} else if (selNode.mo instanceof TmpFlowFolder) {
			MDBase newMo = modifyFolder(selNode);
			if (newMo == null)
				return;
			selNode.mo = newMo;
			GuiUtil.updateTreeNode(jTree, selNode);
		} else if (selNode.mo instanceof DCoreQueue) {
			OnBtnSetPoolSize();
		} else if (selNode.mo instanceof DCQueueGroup) {
			// Empty input or the unchanged name aborts; the name is set on a clone, so the node's
			// object changes only when the server update returns.
			String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name"), selNode.mo.getName());
			if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName, selNode.mo.getName()) == 0)
				return;
			DCQueueGroup newMo = (DCQueueGroup) selNode.mo.clone();
			newMo.setName(sNewName);
			newMo = (DCQueueGroup) dfcutil.getDfcIntf().updateMo(newMo);
			selNode.mo = newMo;
			GuiUtil.updateTreeNode(jTree, selNode);
		} else
			return;
	}

	/**
	 * Returns null when the user cancels or keeps the same name, otherwise the server's updated
	 * copy; the node's own object is not changed here, the caller assigns the result.
	 */
	public MDBase modifyFolder(CoreTreeNode selNode) throws RemoteException, McException, Exception {
		TmpFlowFolder folder = (TmpFlowFolder) selNode.mo;
		String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name") + " : ", folder
				.getName());
		if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.isStringEqual(sNewName, folder.getName()))
			return null;

		TmpFlowFolder newFolder = (TmpFlowFolder) folder.clone();
		newFolder.setName(sNewName);
		newFolder = (TmpFlowFolder) dfcutil.getDfcIntf().updateMo(newFolder);
		return newFolder;
	}

	/**
	 * Queue, statistic virtual node and non-fixed flow have no children
	 */
	protected boolean isNodeLeaf(CoreTreeNode selNode) {
		if (selNode == null || selNode.mo == null)
			return false;

		if (selNode.mo instanceof DCoreQueue) {
			return true;
		}
		else if (selNode.mo instanceof DCoreStasticVirtualMo) {
			return true;
		}
		else if (selNode.mo instanceof DCoreRoot && !((DCoreRoot) selNode.mo).isFixedFlow()) {
			return true;
		}

		return false;
	}

	/**
	 * Deletes every selected node after one confirmation. Each node is handled independently:
	 * failures are collected into one MultipleException and shown at the end, so one error does
	 * not stop the rest. System fixed flows are skipped and stay in the tree.
	 */
	public void OnBtnDelete() {
		// Delete mos
		List<CoreTreeNode> selNodes = getSelectedNodes();

		if (selNodes == null || selNodes.isEmpty())
			return;

		if (0 != JOptionPane.showConfirmDialog(this, dfcutil
				.getString("Are you sure want to delete all these MOs and their children?"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;

		CoreTreeNode node;
		MultipleException multiException = null;

		for (int i = 0; i < selNodes.size(); i++) {
			node = selNodes.get(i);
			// The parent is captured before removal so the model can be told which node's children
			// changed.
			TreeNode parent = node.getParent();
			try {
				if (node.mo instanceof DCoreRoot) {
					DCoreRoot flow = (DCoreRoot) node.mo;
					if (flow.isTempFlow()) {
						dfcutil.getDfcIntf().deleteTmpFlow(node.mo.getRDN());
					} else if (flow.isUserFixedFlow()
							|| flow.isScheduledFlow()) {
						OnBtnDeleteFlow(flow);
					} else if (flow.isSystemFixedFlow()) {
						continue;
					}
				} else if (node.mo instanceof DCoreQueue) {
					OnBtnDeleteQueue((DCoreQueue) node.mo);
				} else if (node.mo instanceof TmpFlowFolder) {
					dfcutil.getDfcIntf().deleteMo(node.mo.getRDN());
				} else if (node.mo instanceof DCQueueGroup) {
					dfcutil.getDfcIntf().deleteMo(node.mo.getRDN());
					CoreTreeNode flowNode = findParentFlowNode(node);
					// After a queue group is deleted, the owning flow's subtree is reloaded, since
					// the server may have moved or changed its queues.
					reloadData(flowNode, true);
				}

				node.removeFromParent();
				GuiUtil.updateTreeNode(jTree, parent);

			} catch (Throwable exp) {
				if (multiException == null)
					multiException = new MultipleException(dfcutil
							.getString("Failed to delete something"));
				multiException.addException(exp);
			}
		}
		if (multiException != null) {
			DetailErrorMsg.showError(multiException);
		}
	}

	public void OnDoubleClickTreeNode() {
		try {
			OnBtnModify();
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	/**
	 * Runs _doDeleteQueue under a progress dialog; the method is named by string, so a rename must
	 * update this call.
	 */
	public void OnBtnDeleteQueue(DCoreQueue queue) throws Exception {
		ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Delete queue and reset core nodes") + " : "
				+ queue.getQueueName(), this, "_doDeleteQueue", new Object[] {
				queue
		});
	}

	/**
	 * Server deletion reports progress through a remote handle that is polled until done; the
	 * DQUEUE_CUD event is fired only after polling finishes.
	 */
	public void _doDeleteQueue(ProgressControllerFEImpl prog, DCoreQueue queue) throws Exception {
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().deleteDQueue(queue);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);

		dfcutil.fireAsyncGuiEvent(AllGuiEvents.DQUEUE_CUD, queue);
	}

	/**
	 * Toggles the active flag of every selected fixed flow, skipping any other node. Tree icons
	 * and the toggle button catch up on the next timer poll.
	 */
	public void OnBtnSuspend() throws Exception {
		List<CoreTreeNode> selNodes = getSelectedNodes();
		for(CoreTreeNode selNode: selNodes){
			if (selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreRoot))
				continue;
			DCoreRoot coreRoot = (DCoreRoot) selNode.mo;
			if (!coreRoot.isFixedFlow())
				continue;

			dfcutil.getDfcIntf().setDCoreFlowActive(coreRoot, !coreRoot.isActive());
		}
	}

	/**
	 * For flows, parses the input with -1 as the fallback so non-numeric text fails the range
	 * check; for example a maximum of 8 and input 12 throws an exception naming the range 0 - 8,
	 * which actionPerformed shows. Queues use their own dialog, and a DQUEUE_CUD event fires only
	 * when the name changed.
	 */
	public void OnBtnSetPoolSize() throws Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null)
			return;
		if (selNode.mo instanceof DCoreRoot) {
			DCoreRoot selFlow = (DCoreRoot) selNode.mo;
			String s = JOptionPane.showInputDialog(this, dfcutil.getString("Input pool size") + " : ",
					selFlow.getMaxPoolSize());
			if (ToolUtilities.isStringEmpty(s))
				return;

			int poolSize = ToolUtilities.getInteger(s, -1);
			int iSize = smGuiUtil.getMaxPoolSize(selFlow);
			if (poolSize < 0 || poolSize > iSize)
				throw new Exception(
						dfcutil.getString("Please input an integer between") + " : 0 - "
								+ iSize);

			DCoreRoot newRoot = dfcutil.getDfcIntf().setFlowPoolSize(selFlow.getRDN(), poolSize);
			selNode.mo = newRoot;
		} else if (selNode.mo instanceof DCoreQueue) {
			DCoreQueue queue = (DCoreQueue) selNode.mo;
			DCoreQueue newQueue = DCQueuePanel.showDialog(this, queue);
			if (newQueue == null)
				return;
			newQueue = dfcutil.getDfcIntf().updateQueue(queue.getRDN(), newQueue.getQueueName(), newQueue
					.getMaxRunSize());
			selNode.mo = newQueue;
			if (!ToolUtilities.isStringEqual(queue.getQueueName(), newQueue.getQueueName())) {
				dfcutil.fireAsyncGuiEvent(AllGuiEvents.DQUEUE_CUD, queue);
			}
		}

		GuiUtil.updateTreeNode(jTree, selNode);
	}

	/**
	 * A fixed flow is run after choosing an operation time in a modal dialog, starting from its
	 * current one; cancelling does nothing. Any other flow kind is executed immediately as a temp
	 * flow.
	 */
	public void OnBtnStart() throws RemoteException, TimeoutException, McException, Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null)
			return;
		if (selNode.mo instanceof DCoreRoot) {
			DCoreRoot coreJob = (DCoreRoot) selNode.mo;
			if (coreJob.isFixedFlow()) {
				JOpTimePanel opTimePanel = new JOpTimePanel();
				opTimePanel.setOpTime(coreJob.getOpTimeMill());
				GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, this, dfcutil
						.getInstance(), true);
				dlg.setModal(true);
				dlg.pack();
				dlg.show();
				if (dlg.isOK())
					dfcutil.getDfcIntf().activeDCoreFlowAndRun(
							opTimePanel.getOpTime(), coreJob);
			} else {
				dfcutil.getDfcIntf().executeTmpFlow(coreJob);
			}
		}
	}

	/**
	 * Passing false means resume. The returned queue replaces the node object, and re-applying the
	 * selection triggers a status poll that swaps the pause/resume buttons.
	 */
	public void OnBtnStartQueue() throws RemoteException, TimeoutException, McException, Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null)
			return;
		if (selNode.mo instanceof DCoreQueue) {
			DCoreQueue queue = (DCoreQueue) selNode.mo;
			selNode.mo = dfcutil.getDfcIntf().setQueuePauseOrResume(queue.getRDN(), false);
			updateSelectNodes();//先保持选中状态
			GuiUtil.updateTreeNode(jTree, selNode);
		}
	}

	/**
	 * Fixed and scheduled flows stop through the flow call with true as the second argument; other
	 * flows use the temp-flow stop.
	 */
	public void OnBtnStop() throws RemoteException, Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null)
			return;
		if (selNode.mo instanceof DCoreRoot) {
			DCoreRoot coreJob = (DCoreRoot) selNode.mo;
			if (coreJob.isFixedFlow() || coreJob.isScheduledFlow()) {
				dfcutil.getDfcIntf().stopRunOneFlow(coreJob.getRDN(), true);
			} else {
				dfcutil.getDfcIntf().stopRunOneTmpFlow((DCoreRoot) selNode.mo);
			}
		}
	}

	/**
	 * Passing true pauses the queue; the remaining steps match OnBtnStartQueue.
	 */
	public void OnBtnStopQueue() throws RemoteException, Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null)
			return;
		if (selNode.mo instanceof DCoreQueue) {
			DCoreQueue queue = (DCoreQueue) selNode.mo;
			selNode.mo = dfcutil.getDfcIntf().setQueuePauseOrResume(queue.getRDN(), true);
			updateSelectNodes();//先保持选中状态
			GuiUtil.updateTreeNode(jTree, selNode);
		}		
	}

	/**
	 * Last chosen export folder, set by showFileSelect and shared across instances.
	 */
	static File _exportFolder = null;

	public void OnMenuImport() throws Exception {
		importOrRemoveRelation(false);
	}

	public void OnMenuRemoveRelation() throws Exception {
		importOrRemoveRelation(true);
	}

	/**
	 * Requires a fixed flow that is not running and is suspended, checked in that order through
	 * two remote statistics calls. The chosen files are processed on a new thread; it shows
	 * errors, always fires a main editor refresh and stops the progress, and that stop is what
	 * ends the progress dialog.
	 */
	public void importOrRemoveRelation(final boolean blRemove) throws TimeoutException, Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreRoot))
			return;

		DCoreRoot coreJob = (DCoreRoot) selNode.mo;
		if (!coreJob.isFixedFlow())
			return;

		if (dfcutil.getDfcIntf().getDCoreStastic(coreJob).isRunning()) {
			DetailErrorMsg.showError(this, dfcutil.getString("Flow is running. Please terminate first."), "");
			return;
		}
		if (!dfcutil.getDfcIntf().getDCoreStastic(coreJob).getFlowMo().isSuspend()) {
			DetailErrorMsg.showError(this, dfcutil.getString("Data flow must be suspend"), "");
			return;
		}

		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;
		File[] selFiles = flChsr.getSelectedFiles();

		if (selFiles == null || selFiles.length <= 0)
			return;

		GuiUtil.setLastFolder(selFiles[0].getAbsoluteFile());

		// Values reach the worker through the USRunnable parameter array, read back by index in
		// the same order.
		final List<File> lstFiles = Arrays.asList(selFiles);
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance()
				.createProgress(this, blRemove ? dfcutil.getString("Remove Core Relation") : dfcutil.getString("Import Core Relation"),
						true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		new Thread(
				new ToolUtilities.USRunnable(new Object[] {
						progCtrl, coreJob, lstFiles, blRemove
				}) {

					@Override
					public void run() {
						ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
						DCoreRoot coreJob = (DCoreRoot) getParam(1);
						List<File> lstFiles = (List<File>) getParam(2);
						boolean blRemove = getBoolean(3);
						try {
							try {
								DataUtil.importDCoreRelation(progCtrl,
										coreJob.getPeriodic(), lstFiles,
										blRemove, false, dfcutil.getDfcIntf());
							} catch (Exception exp) {
								DetailErrorMsg.showError(
										DCoreJobTreeView.this, exp);
							}
						} finally {
							dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR);							
							try {
								progCtrl.sendStopProcess();
							} catch (RemoteException exp) {
								exp.printStackTrace();
							}
						}
					}
				}).start();
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * Exporting only needs the fixed flow to be idle, not suspended; the work runs asynchronously
	 * by method name while the progress dialog is shown.
	 */
	public void OnExportCoreRelation() throws TimeoutException, Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreRoot))
			return;

		DCoreRoot coreJob = (DCoreRoot) selNode.mo;
		if (!coreJob.isFixedFlow())
			return;

		if (dfcutil.getDfcIntf().getDCoreStastic(coreJob).isRunning()) {
			DetailErrorMsg.showError(this, dfcutil.getString("Flow is running. Please terminate first."), "");
			return;
		}

		File exportFile = showFileSelect();
		if (exportFile == null)
			return;

		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance()
				.createProgress(this, dfcutil.getString("Export Core Relation"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());

		ToolUtilities.asynCallFunction(this, "doExportRelations", new Object[] {
				progCtrl, coreJob, exportFile
		});
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * Directory-only chooser starting at the last used folder; a missing folder is created.
	 * Returns null on cancel and remembers the choice in both _exportFolder and GuiUtil's last
	 * folder.
	 */
	public File showFileSelect() throws IOException {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return null;
		_exportFolder = flChsr.getSelectedFile();
		if (!_exportFolder.exists())
			ToolUtilities.createFolder(_exportFolder.getPath());
		GuiUtil.setLastFolder(_exportFolder);
		return _exportFolder;
	}

	/**
	 * Runs on a background thread; errors are shown in a dialog and progress is always stopped so
	 * the dialog does not stay open.
	 */
	public void doExportRelations(ProgressControllerFEIntf progCtrl, DCoreRoot coreroot, File selFolder) {
		try {
			try {
				DataUtil.exportDCoreRelations(progCtrl, coreroot, selFolder, dfcutil.getDfcIntf());
			} catch (Throwable err) {
				DetailErrorMsg.showError(this, err);
			}
		} finally {
			try {
				progCtrl.sendStopProcess();
			} catch (RemoteException exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Unlike relation export, no running check is made before exporting queues.
	 */
	public void OnExportDQueue() throws TimeoutException, Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreRoot))
			return;

		DCoreRoot coreJob = (DCoreRoot) selNode.mo;
		if (!coreJob.isFixedFlow())
			return;

		File exportFile = showFileSelect();
		if (exportFile == null)
			return;

		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance()
				.createProgress(this, dfcutil.getString("Export Core Relation"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());

		ToolUtilities.asynCallFunction(this, "doExportQueues", new Object[] {
				progCtrl, coreJob, exportFile
		});
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * Background export of the flow's queues; same error and stop handling as doExportRelations.
	 */
	public void doExportQueues(ProgressControllerFEIntf progCtrl, DCoreRoot coreroot, File selFolder) {
		try {
			try {
				DataUtil.exportDCoreQueues(progCtrl, coreroot, selFolder, dfcutil.getDfcIntf());
			} catch (Throwable err) {
				DetailErrorMsg.showError(this, err);
			}
		} finally {
			try {
				progCtrl.sendStopProcess();
			} catch (RemoteException exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Same running and suspended preconditions as relation import, but with a single file. The
	 * flow's subtree is reloaded once setVisible on the progress dialog returns.
	 */
	public void OnImportDQueue() throws RemoteException, TimeoutException, Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreRoot))
			return;

		DCoreRoot coreJob = (DCoreRoot) selNode.mo;
		if (!coreJob.isFixedFlow())
			return;

		if (dfcutil.getDfcIntf().getDCoreStastic(coreJob).isRunning()) {
			DetailErrorMsg.showError(this, dfcutil.getString("Flow is running. Please terminate first."), "");
			return;
		}
		if (!dfcutil.getDfcIntf().getDCoreStastic(coreJob).getFlowMo().isSuspend()) {
			DetailErrorMsg.showError(this, dfcutil.getString("Data flow must be suspend"), "");
			return;
		}

		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;
		File selFile = flChsr.getSelectedFile();

		if (selFile == null)
			return;

		GuiUtil.setLastFolder(selFile.getParentFile());
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance()
				.createProgress(this, dfcutil.getString("Import Queue"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		new Thread(new ToolUtilities.USRunnable(new Object[] {
				progCtrl, coreJob, selFile
		}) {

			@Override
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
				DCoreRoot coreJob = (DCoreRoot) getParam(1);
				File selFile = (File) getParam(2);
				try {
					try {
						List lstFiles = new ArrayList();
						lstFiles.add(selFile);
						DataUtil.importDCoreQueues(progCtrl, lstFiles,
								false, dfcutil.getDfcIntf());
					} catch (Exception exp) {
						DetailErrorMsg.showError(DCoreJobTreeView.this, exp);
					}
				} finally {
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR);
					try {
						progCtrl.sendStopProcess();
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
				}
			}
		}).start();
		progCtrl.getProgressDialog().setVisible(true);
		reloadData(selNode, true);
	}

	/**
	 * Exports every selected node; the file chooser comes first, so cancelling starts no
	 * background work.
	 */
	public void OnExportTempFlow() throws RemoteException, McValidationException, McException, Exception {
		List<CoreTreeNode> selNodes = getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;
		
		File exportFolder = showFileSelect();
		if (exportFolder == null)
			return;

		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance()
				.createProgress(this, dfcutil.getString("Export Temp Flow"), true);

		ToolUtilities.asynCallFunction(this, "_doExportTempFlow", new Object[] {
				selNodes, progCtrl, exportFolder
		});
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * 
	 * @param selMo
	 *            所选择的MO（可以是Temp Flow， 也可以是Temp Flow Folder）
	 * @return 可以执行的、能导出的临时流程列表
	 */
	public List<SimpleTempFlow> getAllTmpFlowByNode(ProgressControllerFEIntf prog, ManagedData selMo) throws RemoteException, McValidationException, McException, Exception {
		try {
			List<SimpleTempFlow> tmpFlows = new ArrayList<SimpleTempFlow>();
			if (selMo == null)
				return tmpFlows;
	
			if (selMo instanceof DCoreRoot && ((DCoreRoot) selMo).isTempFlow()) {
				tmpFlows.add(dfcutil.getDfcIntf().getSimpleTmpFlow((DCoreRoot) selMo));
				return tmpFlows;
			}
	
			if (selMo instanceof TmpFlowFolder) {
				// Children are fetched from the server, not from the tree, so unexpanded folders
				// are still covered.
				List<ManagedData> lstMos = dfcutil.getDfcIntf().getChildMos(selMo.getRDN());
	
				int iPos = 0, iCnt = lstMos.size();
				for (ManagedData mo : lstMos) {
					ChildProgress childProg = new ChildProgress(iPos * 100
							/ iCnt, (iPos + 1) * 100 / iCnt, prog);
					iPos++;
					List<SimpleTempFlow> childMOs = getAllTmpFlowByNode(childProg, mo);
					if (!ToolUtilities.isObjectEmpty(childMOs))
						tmpFlows.addAll(childMOs);
				}
			}
			return tmpFlows;
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Loading fills the first half of the progress and exporting the second. Flows are keyed by
	 * full path and name in a TreeMap, so a flow reached both directly and through its folder is
	 * exported once and in sorted order. Errors are only printed.
	 */
	public void _doExportTempFlow(List<CoreTreeNode> selNodes,
			ProgressControllerFEImpl prog, File exportPath) throws RemoteException, Exception {
		try {
			// load
			ChildProgress progLoad = new ChildProgress(0, 50, prog);
			Map<String, SimpleTempFlow> tmpFlows = new TreeMap<String, SimpleTempFlow>();
			int iPos = 0, iCnt = selNodes.size();
			for (CoreTreeNode node : selNodes) {
				// Checks for cancellation before each selected node so the user can abort a long
				// load.
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(
						progLoad,
						iPos * 100 / iCnt,
						dfcutil.getString("Load temp flow") + " : "
								+ node.mo.getName(),
						true);
				ChildProgress childProg = new ChildProgress(
						iPos * 100 / iCnt,
						(iPos + 1) * 100 / iCnt,
						progLoad);
				iPos++;
				List<SimpleTempFlow> childTmpFlows = getAllTmpFlowByNode(childProg, node.mo);
				if (!ToolUtilities.isObjectEmpty(childTmpFlows)) {
					for (SimpleTempFlow oneFlow : childTmpFlows)
						tmpFlows.put(oneFlow.getFullPathAndName(), oneFlow);
				}
			}

			DataUtil.exportTmpFlow(
					new ArrayList<SimpleTempFlow>(tmpFlows.values()),
					new ChildProgress(50, 100, prog),
					exportPath,
					true);
		} catch (Throwable err) {
			err.printStackTrace();
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Multi-file chooser; the work runs asynchronously by method name while the progress dialog is
	 * shown.
	 */
	public void OnImportTempFlow() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;

		File[] files = flChsr.getSelectedFiles();
		if (ToolUtilities.isObjectEmpty(files))
			return;

		GuiUtil.setLastFolder(files[0].getParentFile());

		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance()
				.createProgress(this, dfcutil.getString("Import Temp Flow"), true);

		ToolUtilities.asynCallFunction(this, "_doImportTempFlow", new Object[] {
				progCtrl, files
		});
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * Progress advances per file as pos*100/count, e.g. 4 files report 0, 25, 50 and 75. The loop
	 * sits inside one try, so the first failing file stops the rest. The temp root is always
	 * reloaded on the Swing thread afterwards.
	 */
	public void _doImportTempFlow(ProgressControllerFEIntf prog, File[] files) throws Exception {
		try {
			int iPos = 0, iCnt = files.length;
			for (File file : files) {
				ProgressCtrlUtil.sendProcess(
						prog,
						iPos++ * 100 / iCnt,
						dfcutil.getString("Import Temp Flow") + " : "
								+ file.getName(),
						true);
				DataUtil.importTmpFlow(file, dfcutil.getDfcIntf());
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
			GuiUtil.invokeLater(this, "reloadData", new Object[] {
				findNodeByMoId(null, getTmpFlowRoot().getRDN())
			});
		}
	}

	// 过滤临时流程
	public void OnBtnFilterTempFlow() throws Exception {
		CoreTreeNode coreNode = findNodeByMoId(null, getTmpFlowRoot().getRDN());
		reloadData(coreNode, true);

		selectMoNode(getTmpFlowRoot().getRDN());
		GuiUtil.invokeLater(jTree, "grabFocus", null);
	}

	/**
	 * Always reloads children, unlike the two-argument form which can refresh just the node's own
	 * object.
	 */
	public void reloadData(CoreTreeNode rootNode) throws Exception {
		reloadData(rootNode, true);
	}

	/**
	 * 获取选择的一个节点
	 */
	public CoreTreeNode getSelectedNode() {
		try {
			return jTree.getSelectionPath() == null ? null : (CoreTreeNode) jTree
					.getSelectionPath().getLastPathComponent();
		} catch (Throwable exp) {
			return null;
		}
	}

	/**
	 * 获取选择的一个或多个节点
	 */
	public List<CoreTreeNode> getSelectedNodes() {
		try {
			List lstReturn = new ArrayList();
			TreePath[] paths = jTree.getSelectionPaths();
			for (int i = 0; i < paths.length; i++) {
				lstReturn.add((CoreTreeNode) (paths[i].getLastPathComponent()));
			}
			return lstReturn;
		} catch (Throwable exp) {
			return null;
		}
	}

	/**
	 * 可以保持被选中节点状态
	 */
	public void updateSelectNodes() {
		List<CoreTreeNode> lstSelNodes = getSelectedNodes();
		jTree.setSelectionPath(null);
		if(lstSelNodes == null || lstSelNodes.isEmpty())
			return;
		
		jTree.setSelectionPath(null);
		TreePath[] paths = new TreePath[lstSelNodes.size()];
		for(int i=0; i<lstSelNodes.size(); i++){
			TreePath path = new TreePath(lstSelNodes.get(i).getPath());
			paths[i] = path;
		}
		jTree.setSelectionPaths(paths);
	}

	/**
	 * With blReloadChild the node's children are dropped and refetched; without it only the node's
	 * own object is refetched, and the node leaves the tree when the server no longer returns it.
	 * Nothing is fetched before connection info exists. The model is always notified and one level
	 * expanded afterwards.
	 */
	public void reloadData(CoreTreeNode rootNode, boolean blReloadChild) throws Exception {
		if (rootNode == null)
			rootNode = _root;
		try {
			if (blReloadChild) {
				rootNode.removeAllChildren();
				String sRootMoId = null;
				if (rootNode.mo != null && rootNode.mo.getRDN() != null)
					sRootMoId = rootNode.mo.getRDN();
				if (!dfcutil.isInitConnectInfo())
					return;

				// Each fetched object is inserted with a placeholder child when it is not a leaf,
				// so deeper levels load on demand.
				List lstMos = getChlidList(rootNode.mo);

				if (lstMos != null) {
					Iterator it = lstMos.iterator();
					while (it.hasNext()) {
						MDBase mo = (MDBase) it.next();
						insertNode(rootNode, mo);
					}
				}
			} else if (dfcutil.isInitConnectInfo()){
				if(rootNode.mo != null){
					rootNode.mo = (MDBase)dfcutil.getDfcIntf().getMo(rootNode.mo.getRDN());
					if(rootNode.mo == null)
						rootNode.removeFromParent();
				}
			}
		} finally {
			GuiUtil.updateTreeNode(jTree, rootNode);
			GuiUtil.expandTree(jTree, rootNode, 1);
		}
	}

	/**
	 * Reloads the node's children on the Swing thread using the wait cursor.
	 */
	public void loadChildNode(DCoreJobTreeView.CoreTreeNode root) {
		loadChildNode(root, 0);
	}

	public void loadChildNode(DCoreJobTreeView.CoreTreeNode root, int iStartPos) {
		if (root == null)
			root = _root;

		SwingUtilities.invokeLater(new ToolUtilities.USRunnable(
				new Object[] {
					root
				}) {

			public void run() {
				DCoreJobTreeView.CoreTreeNode root = (DCoreJobTreeView.CoreTreeNode) getParam(0);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					// Children are removed one at a time through GuiUtil so each removal goes
					// through the tree model.
					while (root.getChildCount() > 0) {
						GuiUtil.removeTreeNode(jTree, root, 0);
					}

					updateSelectNodes();

					List<MDBase> lstChild = getChlidList(root.mo);

					if (lstChild != null) {
						Iterator<MDBase> it = lstChild.iterator();
						while (it.hasNext()) {
							MDBase child = it.next();
							insertNode(root, child);
						}
					}
					// Expands without triggering treeExpanded, whose lazy-load logic would
					// otherwise react to the newly inserted placeholders.
					expandQuietly(root);
				} catch (Throwable exp) {
					exp.printStackTrace();
				} finally {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});
	}

	/**
	 * Wraps a flow's statistics as a tree object carrying that flow's RDN and ID. The constructor
	 * reads the flow from the statistics, so it needs a non-null value. It never has children.
	 */
	public static class DCoreStasticVirtualMo extends NamedMO {
		DCoreStastic _stastic = null;

		public DCoreStasticVirtualMo(DCoreStastic stastic) throws McValidationException {
			super(stastic.getFlowMo().getRDN());
			setID(stastic.getFlowMo().getID());
			_stastic = stastic;
		}

		public DCoreRoot getDCoreRoot() {
			return _stastic == null ? null : _stastic.getFlowMo();
		}

		public DCoreStastic getStastic() {
			return _stastic;
		}
	}

	/**
	 * Returns the children to show for an object. Flows and queue groups list groups before
	 * queues; the temp root lists either its children or, with filter text present, temp flows
	 * matched by name.
	 */
	public List getChlidList(ManagedData pMo) throws RemoteException, McValidationException, McException, Exception {
		List lst = new ArrayList();
		// No object or an empty RDN means the hidden root; the cached root instances are returned
		// so identity checks elsewhere match.
		if (pMo == null || ToolUtilities.isStringEmpty(pMo.getRDN())) {
			// add the root nodes
			lst.add(getFixFlowRoot());
			lst.add(dfcutil.getDfcIntf().getScheduledFlowRoot());
			lst.add(getTmpFlowRoot());
			return lst;
		}

		if (DCoreJobTreeView.getFixFlowRoot().getRDN().equals(pMo.getRDN())) {
			return dfcutil.getDfcIntf().getAllFixedFlow();
		}
		// Any flow kind reaches this branch, but scheduled and temp flows are leaves in
		// isNodeLeaf, so only fixed flows are ever expanded to list queues.
		if (pMo instanceof DCoreRoot || pMo instanceof DCQueueGroup) {

			List lstChildGroup = dfcutil.getDfcIntf().getChildQGroup(pMo.getRDN());
			if (!ToolUtilities.isObjectEmpty(lstChildGroup))
				lst.addAll(lstChildGroup);
			List lstChildQueue = dfcutil.getDfcIntf().getChildQueueOfParent(pMo);
			if (!ToolUtilities.isObjectEmpty(lstChildQueue))
				lst.addAll(lstChildQueue);

			return lst;
		}
		if (pMo instanceof ScheduledFlowRoot) {
			return dfcutil.getDfcIntf().getChildFlowOrFolder(pMo);
		}
		else if (pMo instanceof FlowFolder) {
			return dfcutil.getDfcIntf().getChildFlowOrFolder(pMo);
		}
		else if (pMo instanceof DCoreStasticVirtualMo) {
			return lst;
		}
		else if (DCoreJobTreeView.getTmpFlowRoot().getRDN().equals(pMo.getRDN())) {
			if (ToolUtilities.isStringEmpty(jTxt_FilterTempFlow.getText()))
				return dfcutil.getDfcIntf().getChildTmpFlowMos(pMo.getRDN());
			else
				return dfcutil.getDfcIntf().getTmpFlowsByName(jTxt_FilterTempFlow.getText());
		}
		else {
			return dfcutil.getDfcIntf().getChildMos(pMo.getRDN());
		}
	}

	/**
	 * Placeholder child that gives an unloaded node its expand handle; treeExpanded treats a
	 * VirtualNode as first child as the sign that children are not yet loaded.
	 */
	public static class VirtualNode extends CoreTreeNode {
		public VirtualNode(MDBase mo) {
			super(mo);
		}
	}

	/**
	 * Finds the parent node by PDN; when the parent is not loaded it is fetched from the server
	 * and inserted recursively, expanding each level. Recursion stops at an object with an empty
	 * PDN or a parent already in the tree.
	 */
	public CoreTreeNode insertMO(MDBase mo) throws Exception {
		CoreTreeNode pNode = null;
		if (mo.getPDN() == null || mo.getPDN().trim().equals(""))
			pNode = _root;
		else {
			pNode = findNodeByMoId(null, mo.getPDN());
		}

		if (pNode == null) {
			MDBase pMo = (MDBase) dfcutil.getDfcIntf().getMo(mo.getPDN());
			pNode = insertMO(pMo);
			this.jTree.expandPath(new TreePath(pNode.getPath()));
		}

		return insertNode(pNode, mo);
	}

	/**
	 * Returns the existing node when the RDN is already present under root, so repeated inserts
	 * add no duplicates. A null root means the hidden root.
	 */
	public CoreTreeNode insertNode(DCoreJobTreeView.CoreTreeNode root, MDBase mo) {
		CoreTreeNode existNode = findNodeByMoId(root, mo.getRDN());
		if (existNode != null)
			return existNode;

		if (root == null)
			root = _root;
		CoreTreeNode treeNode = new CoreTreeNode(mo);

		GuiUtil.insertTreeNode(jTree, root, treeNode);

		if (!isNodeLeaf(treeNode)) {
			VirtualNode vNode = new VirtualNode(null);
			GuiUtil.insertTreeNode(jTree, treeNode, vNode);
		}
		return treeNode;
	}
	
	/**
	 * Set on every selection change and consumed by the next doRefreshStatus2Gui, so scrolling
	 * waits until toolbar and panel changes have settled.
	 */
	protected boolean _requireScrollSelectNode = false;

	synchronized protected void requireScrollAfterSelectNode() {
		this._requireScrollSelectNode = true;
	}

	/**
	 * Only acts when a scroll was requested; the scroll is posted to the Swing thread and the
	 * request cleared, so later polls do not scroll again.
	 */
	synchronized public void answerScrollAfterSelectNode() {
		if (!this._requireScrollSelectNode)
			return;
		CoreTreeNode selNode = this.getSelectedNode();
		if (selNode != null) {
			GuiUtil.invokeLater(jTree, "scrollPathToVisible", new Object[] {
				new TreePath(selNode.getPath())
			});
		}

		this._requireScrollSelectNode = false;
	}

	/**
	 * A new selection triggers a status poll for the selected object and asks for a scroll once
	 * that poll reaches the GUI.
	 */
	public void OnTreeSelChange() {
		OnTimerRefreshStatus();
		requireScrollAfterSelectNode();
	}

	/**
	 * Depth-first search from root, or the hidden root when null, returning the first node whose
	 * object's RDN equals sMoID; nodes with a null object are skipped but their children are still
	 * searched. Cost grows with the number of loaded nodes.
	 */
	public CoreTreeNode findNodeByMoId(TreeNode root, String sMoID) {
		if (root == null)
			root = _root;

		if (root instanceof CoreTreeNode
				&& ((CoreTreeNode) root).mo != null
				&& ToolUtilities.compareString(((CoreTreeNode) root).mo.getRDN(), sMoID) == 0)
			return (CoreTreeNode) root;

		int iSize = root.getChildCount();
		for (int i = 0; i < iSize; i++) {
			TreeNode node = root.getChildAt(i);
			if (node != null && node instanceof CoreTreeNode) {
				CoreTreeNode moNode = findNodeByMoId(node, sMoID);
				if (moNode != null)
					return moNode;
			}
		}
		return null;
	}

	/**
	 * Prefers the loaded node; otherwise loads the object and its missing ancestors from the
	 * server. Returns null when the server has no such object or a call fails.
	 */
	public CoreTreeNode findNodeFromServer(TreeNode root, String sMoID) {

		CoreTreeNode existNode = findNodeByMoId(root, sMoID);
		if (existNode != null)
			return existNode;

		try {
			MDBase mo = (MDBase) dfcutil.getDfcIntf().getMo(sMoID);
			if (mo == null)
				return existNode;
			CoreTreeNode newNode = insertMO(mo);
			return newNode;
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return null;
	}


	/**
	 * Central handler for toolbar buttons and menu items, matched by source identity. A wait
	 * cursor is shown during the call, any Throwable is shown in an error dialog, and the cursor
	 * is restored in finally.
	 */
	public void actionPerformed(ActionEvent e) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			if (e.getSource() == jMItem_Refresh) {
				OnRefresh();
			} else if (e.getSource() == jMItem_CreateFolder) {
				OnBtnCreateFolder();
			} else if (e.getSource() == jMItem_CreateFixFlow) {
				OnBtnCreateFixFlow();
			} else if (e.getSource() == jMItem_CreateJob) {
				OnBtnCreateJob();
			}
			else if (e.getSource() == jMItem_CreateScheduledFlow) {
				OnBtnCreateScheduledFlow();
			}
			else if (e.getSource() == jMItem_CreateScheduledFolder) {
				OnBtnCreateIntFolder();
			} else if (e.getSource() == jMItem_Delete) {
				OnBtnDelete();
			} else if (e.getSource() == jMItem_Modify) {
				OnBtnModify();
			} else if (e.getSource() == jChk_Suspend){
				OnBtnSuspend();
			}else if (e.getSource() == jBtn_ConfPoolSize) {
				OnBtnSetPoolSize();
			} else if (e.getSource() == jBtn_Start) {
				OnBtnStart();
			} else if (e.getSource() == jBtn_Stop) {
				OnBtnStop();
			} else if (e.getSource() == jBtn_StartQueue) {
				OnBtnStartQueue();
			} else if (e.getSource() == jBtn_StopQueue) {
				OnBtnStopQueue();
			} else if (e.getSource() == jBtnClearRunStatus) {
				OnBtnResetRunStatus();
			} else if (e.getSource() == jMenu_ClearAllErrorRunStatus) {
				OnMenuResetAllErrorNodes(false);
			} else if (e.getSource() == jMenu_ClearAllRunStatus) {
				OnMenuResetAllErrorNodes(true);
			} else if (e.getSource() == jMItem_ExportRelation) {
				OnExportCoreRelation();
			} else if (e.getSource() == jMItem_ExportTmpFlow) {
				OnExportTempFlow();
			} else if (e.getSource() == jMItem_ImportTmpFlow) {
				OnImportTempFlow();
			} else if (e.getSource() == jMItem_ImportRelation) {
				OnMenuImport();
			} else if (e.getSource() == jMItem_RemoveRelation) {
				OnMenuRemoveRelation();
			} else if (e.getSource() == jMItem_CreateQueue) {
				OnMenuCreateQueue();
			} else if (e.getSource() == jMItem_CreateQueueGroup) {
				OnMenuCreateQueueGroup();
			} else if (e.getSource() == jMItem_Move2Group) {
				OnMenuMove2Group();
			} else if (e.getSource() == jMItem_ExportQueue) {
				OnExportDQueue();
			} else if (e.getSource() == jMItem_ImportQueue) {
				OnImportDQueue();
			} else if (e.getSource() == jMItem_ExportStatus) {
				OnExportStatus();
			} else if (e.getSource() == jMItem_ImportStatus) {
				OnImportStatus();
			} else if (e.getSource() == jMItem_ForceChangeOptime) {
				OnForceChangeOptime();
			}
			else if (e.getSource() == jMItem_MoveFlow2Folder) {
				OnMenuMoveFlow2Folder();
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * The flag makes treeExpanded ignore expansions caused here; resetting it in finally keeps
	 * lazy loading working after an error.
	 */
	protected void expandQuietly(CoreTreeNode node) {
		blIgnorExpandEvent = true;
		try {
			GuiUtil.expandTree(jTree, node, 0);
		} finally {
			blIgnorExpandEvent = false;
		}
	}

	private boolean blIgnorExpandEvent = false;

	/**
	 * Lazy loading: acts only when the expanded node's first child is a placeholder. The
	 * placeholder is removed, the child load is queued on the Swing thread, and the path is
	 * expanded again because removing the only child can collapse it. The cursor resets before the
	 * queued load runs.
	 */
	public void treeExpanded(TreeExpansionEvent event) {
		if (blIgnorExpandEvent)
			return;

		TreePath path = event.getPath();
		if (path == null)
			return;
		Object obj = path.getLastPathComponent();
		if (obj == null || !(obj instanceof CoreTreeNode))
			return;

		CoreTreeNode node = (CoreTreeNode) obj;
		MDBase mo = node.mo;
		if (node.getChildCount() < 1
				|| !(node.getChildAt(0) instanceof VirtualNode))
			return;

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			VirtualNode vNode = (VirtualNode) node.getChildAt(0);
			GuiUtil.removeTreeNode(jTree, vNode);
			loadChildNode(node);
			jTree.expandPath(new TreePath(node.getPath()));
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public void treeCollapsed(TreeExpansionEvent event) {
	}

	/**
	 * Shows the two reset options just below the button.
	 */
	public void OnBtnResetRunStatus() {
		JPopupMenu jPop = new JPopupMenu();
		jPop.add(jMenu_ClearAllErrorRunStatus);
		jPop.add(jMenu_ClearAllRunStatus);
		jPop.show(jBtnClearRunStatus, 0, 25);
	}

	/**
	 * Fixed flows reset through a separate thread; other flows call resetTmpFlowErrorNodes on the
	 * remote interface by name behind a wait dialog.
	 */
	public void OnMenuResetAllErrorNodes(final boolean blResetSuccessFinished) throws RemoteException,
			McValidationException, MultipleException, McException, Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreRoot))
			return;

		DCoreRoot coreRoot = (DCoreRoot) selNode.mo;
		if (coreRoot.isFixedFlow())
			resetAllErrorNodes(coreRoot, blResetSuccessFinished);
		else
			JWaitDialog.showWaitDialog("", this, dfcutil.getDfcIntf(), "resetTmpFlowErrorNodes",
					new Object[] {
							coreRoot, blResetSuccessFinished
					});
	}

	/**
	 * Runs on a new thread. Only resetting succeeded runs as well asks for confirmation; a choice
	 * other than the first option cancels. Errors are shown in a dialog.
	 */
	public void resetAllErrorNodes(final DCoreRoot coreRoot, final boolean blResetSuccessFinished) {
		new Thread(new ToolUtilities.USRunnable(new Object[] {
				blResetSuccessFinished, coreRoot
		}) {

			public void run() {
				boolean blResetSuccessFinished = getBoolean(0);
				DCoreRoot coreRoot = (DCoreRoot) getParam(1);
				if (blResetSuccessFinished
						&& 0 != JOptionPane.showConfirmDialog(DCoreJobTreeView.this,
								dfcutil.getString("Do you want to reset all run status")
										+ "?\n"
										+ (blResetSuccessFinished ? dfcutil
												.getString("Even if it is run finished")
												+ "?"
												: ""),
								dfcutil.getString("Warning"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE))
					return;
				try {
					dfcutil.getDfcIntf().resetAllErrorNodes(coreRoot, blResetSuccessFinished);
				} catch (Throwable err) {
					DetailErrorMsg.showError(DCoreJobTreeView.this, err);
				}
			}

		}).start();
	}

	/**
	 * Walks up from the parent, so a flow node passed in is not returned itself. Returns the
	 * nearest ancestor holding a DCoreRoot, or null on reaching the model root.
	 */
	public CoreTreeNode findParentFlowNode(CoreTreeNode thisNode) {
		CoreTreeNode pNode = (CoreTreeNode) thisNode.getParent();
		while (true) {
			if (pNode == null || pNode == jTree.getModel().getRoot())
				return null;

			if (pNode.mo != null && pNode.mo instanceof DCoreRoot) {
				return pNode;
			}
			pNode = (CoreTreeNode) pNode.getParent();
		}
	}

	/**
	 * A queue can be created under a flow or a queue group; for a group the owning flow is found
	 * by walking up. Only fixed flows accept queues. The selected subtree is reloaded before the
	 * DQUEUE_CUD event fires.
	 */
	public void OnMenuCreateQueue() throws Exception {
		DCoreRoot coreRoot = null;
		DCQueueGroup queueGroup = null;
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null)
			return;

		if (selNode.mo instanceof DCoreRoot)
			coreRoot = (DCoreRoot) selNode.mo;
		else if (selNode.mo instanceof DCQueueGroup) {
			queueGroup = (DCQueueGroup) selNode.mo;
			coreRoot = (DCoreRoot) findParentFlowNode(selNode).mo;
		}

		if (coreRoot == null || !coreRoot.isFixedFlow())
			return;

		DCoreQueue newQueue = DCQueuePanel.showCreateDialog(this, 1);
		if (newQueue == null)
			return;

		newQueue = dfcutil.getDfcIntf().createDQueue(
				coreRoot.getRDN(),
				newQueue.getQueueName(),
				ToolUtilities.getInteger(newQueue.getMaxRunSize(), 0),
				queueGroup);
		reloadData(selNode, true);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.DQUEUE_CUD, newQueue);
	}

	/**
	 * Creates a queue group under the selected flow or group and inserts the server's returned
	 * object directly without a reload.
	 */
	public void OnMenuCreateQueueGroup() throws Exception {
		MDBase pMo = null;
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null
				|| !(selNode.mo instanceof DCoreRoot || selNode.mo instanceof DCQueueGroup))
			return;

		String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name") + " : ");
		if (ToolUtilities.isStringEmpty(sNewName))
			return;

		DCQueueGroup group = new DCQueueGroup();
		group.setName(sNewName);

		group.setPDN(selNode.mo.getRDN());
		group = (DCQueueGroup) dfcutil.getDfcIntf().createMo(group);
		GuiUtil.insertTreeNode(jTree, selNode, new CoreTreeNode(group));
		GuiUtil.expandTree(jTree, selNode, 1);
	}

	/**
	 * The target is picked in a dialog at the mouse position; picking the flow itself means a null
	 * group, the flow's top level. The whole flow subtree is reloaded and expanded fully, with -1
	 * as depth.
	 */
	public void OnMenuMove2Group() throws Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreQueue))
			return;
		CoreTreeNode flowNode = findParentFlowNode(selNode);
		if (flowNode == null)
			return;
		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();
		List<ManagedData> dstGroups = DCQueueTreePanel.showSelectDialog(mousePt, (DCoreRoot) flowNode.mo, 0);
		if (ToolUtilities.isObjectEmpty(dstGroups))
			return;
		DCQueueGroup dstGroup = null;
		ManagedData mo = dstGroups.get(0);
		if (mo instanceof DCoreRoot)
			dstGroup = null;
		else if (mo instanceof DCQueueGroup)
			dstGroup = (DCQueueGroup) mo;
		else
			return;

		dfcutil.getDfcIntf().move2Group((DCoreQueue) selNode.mo, dstGroup);
		reloadData(flowNode, true);
		GuiUtil.expandTreeLater(jTree, flowNode, -1);
	}
	/**
	 * Picking the scheduled root is passed to the server as a null folder, meaning the top level.
	 */
	public void OnMenuMoveFlow2Folder() throws Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreRoot))
			return;
		
		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();
		ManagedData dstFolder = FlowFolderTreePanel.showSelectDialog(mousePt, dfcutil.getDfcIntf().getScheduledFlowRoot(), null);
		if(dstFolder == null)
			return;

		if(dstFolder instanceof ScheduledFlowRoot)
			dstFolder = null;
		
		dfcutil.getDfcIntf().moveFlow2Folder(selNode.mo.getRDN(), (FlowFolder)dstFolder);
	}

	/**
	 * Removes this component's earlier listeners first so repeated calls do not register
	 * duplicates. Registers handlers for temp-flow focus changes and full refreshes, plus a server
	 * notification that calls OnEventDCQueueChanged by name.
	 */
	@Override
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this);
		dfcutil.addListener(AllGuiEvents.CHANGE_TEMP_FLOW_FOCUS, new GuiEventListener() {
			public Component getBindComponent() {
				return DCoreJobTreeView.this;
			}

			public boolean handleEvent(GuiEvent evt) {
				DCoreRoot tmpFlow = (DCoreRoot) evt.getParam(0);
				if (tmpFlow == null)
					return false;
				// Selecting through selectMoNode loads the flow's ancestors from the server when
				// they are not in the tree yet.
				selectMoNode(tmpFlow.getRDN());
				return false;
			}
		});
		dfcutil.addListener(AllGuiEvents.REFRESH_CORE_JOB_TREE_VIEW, new GuiEventListener() {

			@Override
			public boolean handleEvent(GuiEvent event) {
				try {
					OnRefreshAll();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				return false;
			}

			@Override
			public Component getBindComponent() {
				return DCoreJobTreeView.this;
			}
		});

		EvtNotifyReceiver.getInstance().addServerNotifyListener(
				AllSrvEvents.DC_QUEUE_CHANGED, this, "OnEventDCQueueChanged");

	}

	/**
	 * Refreshes only the changed queue's own object; queues whose nodes are not loaded are
	 * ignored.
	 */
	public void OnEventDCQueueChanged(GuiEvent evt) {
		String queueRdn = evt.getString(0);
		CoreTreeNode queueNode = findNodeByMoId(null, queueRdn);
		if (queueNode == null)
			return;
		try {
			reloadData(queueNode, false);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Any flow kind can export its status; the work runs through _doExportStatus under a progress
	 * dialog.
	 */
	public void OnExportStatus() throws Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (ToolUtilities.isObjectEmpty(selNode)
				|| selNode.mo == null
				|| !(selNode.mo instanceof DCoreRoot))
			return;

		DCoreRoot flow = (DCoreRoot) selNode.mo;
		File exportFolder = showFileSelect();
		if (exportFolder == null)
			return;

		ProgressCtrlUtil.startProgressDialog(
				this,
				dfcutil.getString("Export Core Status") + " : "
						+ flow.getName(),
				this,
				"_doExportStatus",
				new Object[] {
				      selNode,
				      exportFolder
				});
	}

	/**
	 * The server builds the status content behind a polled progress handle; it is saved as an XML
	 * file in the chosen folder, named from a localized prefix and the flow's name.
	 */
	public void _doExportStatus(ProgressControllerFEImpl prog, CoreTreeNode selNode, File exportPath) throws RemoteException, Exception {
		try {
			SrvProgressIntf<byte[]> svrProg = dfcutil.getDfcIntf().exportOneFlowStatus(selNode.mo.getRDN());
			byte[] fileContent = (byte[]) ProgressCtrlUtil.startPollingServerProgress(svrProg, prog);
			ToolUtilities.saveFile(exportPath.getAbsolutePath() + "/" 
					+ dfcutil.getString("Flow_Core_Status")
					+ "_" + selNode.mo.getName() + ".xml", fileContent, false);
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Same fixed, not-running and suspended preconditions as the other imports. The whole file is
	 * read into memory before the progress dialog starts.
	 */
	public void OnImportStatus() throws Exception {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof DCoreRoot))
			return;

		DCoreRoot coreJob = (DCoreRoot) selNode.mo;
		if (!coreJob.isFixedFlow())
			return;

		if (dfcutil.getDfcIntf().getDCoreStastic(coreJob).isRunning()) {
			DetailErrorMsg.showError(this, dfcutil.getString("Flow is running. Please terminate first."), "");
			return;
		}
		if (!dfcutil.getDfcIntf().getDCoreStastic(coreJob).getFlowMo().isSuspend()) {
			DetailErrorMsg.showError(this, dfcutil.getString("Data flow must be suspend"), "");
			return;
		}

		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;
		File selFile = flChsr.getSelectedFile();

		if (selFile == null)
			return;

		GuiUtil.setLastFolder(selFile.getParentFile());
		byte[] fileContent = ToolUtilities.readFile(selFile.getAbsolutePath());
		ProgressCtrlUtil.startProgressDialog(
				this,
				dfcutil.getString("Import Core Status") + " : "
						+ selFile.getName(),
				this,
				"_doImportFlowStatus",
				new Object[] {
				      coreJob,
				      fileContent
				});
	}

	/**
	 * The server applies the imported status to limitDstFlow; this call only waits for its
	 * progress.
	 */
	public void _doImportFlowStatus(ProgressControllerFEImpl prog, DCoreRoot limitDstFlow, byte[] fileContent) throws Exception {
		SrvProgressIntf svrProg = dfcutil.getDfcIntf().importOneFlowStatus(limitDstFlow, fileContent);
		ProgressCtrlUtil.startPollingServerProgress(svrProg, prog);
	}

	public void OnBtnDeleteFlow(DCoreRoot flow) throws Exception {
		dfcutil.getDfcIntf().deleteFlow(flow.getRDN());
	}
	
	/**
	 * 强制修改调度任务的条件时间
	 */
	public void OnForceChangeOptime() {
		CoreTreeNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof ScheduledFlow))
			return;
		ScheduledFlow flow = (ScheduledFlow) selNode.mo;
		
		JOpTimePanel opTimePanel = new JOpTimePanel(true);
		opTimePanel.setOpTime(flow.getOpTimeMill());
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, this, dfcutil
				.getInstance(), true);
		dlg.setModal(true);
		dlg.pack();
		dlg.show();
		if (!dlg.isOK())
			return;

		try {
			ProgressCtrlUtil.startProgressDialog(this,
					dfcutil.getString("Force Change OPTIME"),
					this,
					"_doForceChangeOptimeg",
					new Object[] {
							flow.getRDN(),
							opTimePanel.getOpTime()
					});
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}
	
	/**
	 * After the server finishes, only the flow node's own object is refetched. When the node is
	 * not loaded, reloadData falls back to the hidden root, whose null object means nothing is
	 * refetched.
	 */
	public void _doForceChangeOptimeg(ProgressControllerFEImpl prog, String flowRDN, long newOptime) throws Throwable {
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().forceChangeOptime(flowRDN, newOptime);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
		
		CoreTreeNode node = findNodeByMoId(null, flowRDN);
		reloadData(node, false);
	}
}
