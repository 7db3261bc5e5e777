/*
 * Shows the data core nodes of one flow as a paged, server-sorted table, one combo-selected run
 * status at a time, and runs node actions from a right-click menu. showData sets the wait panel
 * and calls _showData in the background. _showData stores the view and the flow root, rebuilds the
 * queue, PIM and agent filter combos, picks the status, and asks jMultiPagePanel to reload. The
 * panel then calls loadPage, which queries the server with the status, text, agent, queue/PIM and
 * sort filters, and passes the result to showMos, which fills _model. Each menu action reads the
 * selected rows back from column 0 of _model, calls the remote dfc interface, and then calls
 * OnBtnRefresh to rebuild the filters and reload the current page. _cView and _coreRoot are shared
 * by these steps and must be set before any page is loaded.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFPatternOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.StreamFlowOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.TmpFlowOpener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.DataCoreLayer.DCoreStatusDetailPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCoreAdvFilter;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.sshAgent.SshAgentStatus;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckComboBox;
import com.project.gui.common.JMultiPagePanel;
import com.project.gui.common.JTableSorter;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.JWaitingPanel;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Color;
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
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.customizePsmView.CView;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

/** 数据核心表格窗口，按状态分页显示流程下的节点 */
public class DCoreTableView extends DFCBaseDockView {

	/** PSM显示列 */
	static String _header[] = new String[] { "Name", "Queue", "Priority", "Status", "Msg", "Start Time", "End Time",
			"OpTime", "AppOptime", "Agent" };
	/**
	 * Column positions in _model; they follow the order of _header and the row arrays built in
	 * showMos, so all three must change together.
	 */
	static final int _iNode = 0, _iQueue = 1, _iPriority = 2, _iStatus = 3, _iMsg = 4, _iStartTime = 5,
			_iStopTime = 6, _iOptime = 7, _iAppOptime = 8, _iAgent = 9;
	/**
	 * Only these headers react to sort clicks; the Status and Msg columns never start a server
	 * sort.
	 */
	static final int[] _sortable_col = new int[] { _iNode, _iQueue, _iPriority, _iStartTime, _iStopTime, _iOptime,
			_iAppOptime, _iAgent };

	/**
	 * Written by the background _showData and by the flow-rename server callback and read on the
	 * Swing thread; volatile makes each write visible to the other threads without locking.
	 */
	protected volatile CView _cView = null;
	protected volatile DCoreRoot _coreRoot = null;

	/**
	 * Pressing Enter here refreshes the table; the trimmed text is sent to the server as the name
	 * filter.
	 */
	JTextField_Search jTxt_Filter = new JTextField_Search();
	JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"));
	JButton jBtn_ExportAll = GuiUtil.createToolButton("dfc/exportExcel.png", dfcutil.getString("Export PSM Excel"));

	/**
	 * Status selector. jbInit fills it with KeyValuePair items keyed by status code, and its
	 * selected key drives the server query, the export and which right-click items appear.
	 */
	JComboBox jCmb_QueryCondition = new JComboBox();
	/**
	 * Queue filter. Item keys are queue RDNs, and the empty key stands for nodes with no queue,
	 * which getAdvanceFilter passes to DCoreAdvFilter.
	 */
	JCheckComboBox jCmb_QueueFilter = new JCheckComboBox() {
		public String getText_SelectAll() {
			return dfcutil.getString("All Queues");
		}

		public String getText_SelectNone() {
			return dfcutil.getString("Please select queue");
		}
	};
	/**
	 * PIM model filter. Keys are "<table name>=" RDN prefixes; "all" and "none" show the same
	 * text.
	 */
	JCheckComboBox jCmb_PIMFilter = new JCheckComboBox() {
		public int getPopupWidth() {
			return 300;
		}

		public String getText_SelectAll() {
			return dfcutil.getString("All PIM");
		}

		public String getText_SelectNone() {
			return dfcutil.getString("All PIM");
		}
	};
	/**
	 * Agent filter. Keys are agent IDs, except the empty key for nodes without an agent;
	 * getSelectAgentFilter turns items back into names.
	 */
	JCheckComboBox jCmb_AgentFilter = new JCheckComboBox() {
		public String getText_SelectAll() {
			return dfcutil.getString("All Agent");
		}

		public String getText_SelectNone() {
			return dfcutil.getString("Please select agent");
		}
	};

	/**
	 * Built once and reused in each popup; createRMenu_Delete adds it only for fixed or scheduled
	 * flows when deletion is allowed.
	 */
	JMenuItem jMItem_DeleteCoreNode = new JMenuItem(dfcutil.getString("Delete Core Node"),
			GuiResource.getIcon("remove.png"));
	JMenuItem jMItem_AnalysisBusinessAffecting = new JMenuItem(dfcutil.getString("Analysis Business Affecting"),
			GuiResource.getIcon("dfc/tree_16.png"));

	/**
	 * The PSM RDN of the node is stored as the item's action command, so the click opens that PSM
	 * even if the table selection changes before the click.
	 */
	public void createRMenu_EditPSM(JPopupMenu jPop, DCoreCacheNode selNode) {
		try {
			JMenuItem JMenu_EditPSM = new JMenuItem(dfcutil.getString("Edit PSM"),
					GuiResource.getIcon("modify.png"));
			JMenu_EditPSM.setActionCommand(selNode.getDependenceRDN());
			JMenu_EditPSM.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String sPsmRDN = e.getActionCommand();
					OnEditPSM(sPsmRDN);
				}
			});
			jPop.add(JMenu_EditPSM);
		} catch (Exception exp1) {
			exp1.printStackTrace();
		}
	}

	/**
	 * Makes a remote lookup of the DFP the PSM came from each time the popup is built; with no
	 * source DFP the item is left out. The DFP editor opens with the current flow root.
	 */
	public void createRMenu_OpenDFP(JPopupMenu jPop, DCoreCacheNode selNode) {
		try {
			String dfpRdn = dfcutil.getDfcIntf().getSourceDfpOfPsm(selNode.getDependenceRDN());
			if (ToolUtilities.isStringEmpty(dfpRdn)) {
				return;
			}
			JMenuItem JMenu_OpenDFP = new JMenuItem(dfcutil.getString("Open DFP"),
					GuiResource.getIcon("dfp/gotoDFP.png"));
			JMenu_OpenDFP.setActionCommand(dfpRdn);
			JMenu_OpenDFP.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String dfpRdn = e.getActionCommand();
					try {
						if (dfpRdn != null) {
							DFPatternOpener.openDfpEditor((DFP) dfcutil.getDfcIntf().getMo(dfpRdn), _coreRoot);
						}
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
			});
			jPop.add(JMenu_OpenDFP);
		} catch (Exception exp1) {
			exp1.printStackTrace();
		}
	}

	/**
	 * Fetches the PSM object by RDN from the server and opens it; any failure is shown in an error
	 * dialog.
	 */
	public void OnEditPSM(String sPsmRDN) {
		try {
			SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(sPsmRDN));
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/** 忽略选中节点中运行失败的节点 */
	public JMenuItem createRMenu_IgnoreErrorNodes() {
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Ignore Failed Nodes"),
				GuiResource.getIcon("dfc/ignoreError_16.png"));
		jMenu_ResetStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes)) {
					return;
				}
				String sIgnoreMsg = JOptionPane.showInputDialog(DCoreTableView.this, "",
						dfcutil.getString("Please input reason of ignoring error") + " : ",
						JOptionPane.WARNING_MESSAGE);
				if (ToolUtilities.isStringEmpty(sIgnoreMsg)) {
					return;
				}
				MultipleException exp = new MultipleException(dfcutil.getString("Failed to ignore some nodes error"));
				for (DCoreCacheNode node : selNodes) {
					if (!node.isLastRunFailed()) {
						continue;
					}
					try {
						dfcutil.getDfcIntf().ignoreFailedCoreNode(node,
								dfcutil.getString("Ignore Reason") + " : " + sIgnoreMsg);
					} catch (Exception err) {
						exp.addException(err);
					}
				}
				if (exp.hasChildException()) {
					DetailErrorMsg.showError(DCoreTableView.this, exp);
				}
				OnBtnRefresh();
			}
		});
		return jMenu_ResetStatus;
	}

	/** 重置选中节点的运行状态 */
	public JMenuItem createRMenu_ResetRunStatus() {
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Reset Run Status"),
				GuiResource.getIcon("dfc/clear_16.png"));
		jMenu_ResetStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<String> lstRdn = new ArrayList<String>();
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes)) {
					return;
				}
				for (DCoreCacheNode node : selNodes) {
					lstRdn.add(node.getRDN());
				}
				ToolUtilities.asynCallFunction(DCoreTableView.this, "doResetBatchNodes", new Object[] { lstRdn });
			}
		});
		return jMenu_ResetStatus;
	}

	/**
	 * Resets all collected nodes in one batch call; the finally block refreshes the table whether
	 * or not the call failed.
	 */
	public void doResetBatchNodes(List<String> lstRdn) {
		try {
			dfcutil.getDfcIntf().resetRunStatus(_coreRoot, lstRdn);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		} finally {
			OnBtnRefresh();
		}
	}

	/** 终止选中的节点 */
	public void createRMenu_StopRunNode(JPopupMenu pop) {
		JMenuItem jMenu_StopRun = new JMenuItem(dfcutil.getString("Stop Run Node"),
				GuiResource.getIcon("stop_16.png"));
		jMenu_StopRun.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 获取选中节点，并弹窗提醒
				List<DCoreCacheNode> lstRdn = new ArrayList<DCoreCacheNode>();
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes)) {
					return;
				}
				if (0 != JOptionPane.showConfirmDialog(DCoreTableView.this,
						dfcutil.getString("Are you sure want to stop all selected nodes") + "?",
						dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE))
					return;
				try {
					// The progress dialog calls doStopNodes by name with its controller and the
					// selected list; the table is refreshed in the finally block after the dialog
					// call returns or fails.
					ProgressCtrlUtil.startProgressDialog(DCoreTableView.this, "", DCoreTableView.this, "doStopNodes",
							new Object[] { selNodes });
				} catch (Exception exp) {
					DetailErrorMsg.showError(DCoreTableView.this, exp);
					return;
				} finally {
					OnBtnRefresh();
				}
			}
		});
		pop.add(jMenu_StopRun);
	}

	/**
	 * Stops the nodes one at a time, checking for cancel before each. Progress is i*100/size, so
	 * three nodes report 0, 33 and 66. The first node that fails is logged to the console and
	 * rethrown, which leaves the remaining nodes untouched; the progress dialog is stopped in
	 * every case.
	 */
	public void doStopNodes(ProgressControllerFEImpl prog, List<DCoreCacheNode> selNodes) {
		try {
			for (int i = 0; i < selNodes.size(); i++) {
				ProgressCtrlUtil.assertCancel(prog);
				DCoreCacheNode node = selNodes.get(i);
				try {
					ProgressCtrlUtil.sendProcess(prog, i * 100 / selNodes.size(),
							dfcutil.getString("Terminate node") + " : " + node.getName() + " ...... ", true);
					dfcutil.getDfcIntf().stopOneNode(node.getRDN(), 10000L);
					ProgressCtrlUtil.sendProcess(prog, i * 100 / selNodes.size(), "OK", false);
				} catch (Throwable err) {
					dfcutil.printlnConsoleError(dfcutil.getString("Failed to terminate node") + " : " + node.getName());
					dfcutil.printlnConsoleError(err);
					throw new RuntimeException(err);
				}
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/** 创建【查看直接依赖关系】右键菜单项 */
	public void createRMenu_ShowDirectDependView(JPopupMenu jPop) {
		JMenuItem jMenu_ShowDirDepend = new JMenuItem(dfcutil.getString("Data Direct Depend"),
				GuiResource.getIcon("dfc/flow_direct_depend_16.png"));
		jMenu_ShowDirDepend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DCoreCacheNode selNode = getSelectNode();
				if (selNode == null)
					return;
				try {
					// The show-view event is fired synchronously so the full dependence view is
					// shown before the asynchronous event hands it the pool RDN.
					dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, "ACT_CMD_VIEW_FULL_DATA_DEPENDENCE");
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_FULL_DATA_DEPEND_VIEW_WITH_POOL, selNode.getRDN());
				} catch (Exception exp) {
					DetailErrorMsg.showError(DCoreTableView.this, exp);
				}
			}
		});
		jPop.add(jMenu_ShowDirDepend);
	}

	/**
	 * Opens the run history dialog for the single selected node's RDN; nothing happens when no row
	 * is selected.
	 */
	public JMenuItem createRMenu_QueryHistory() {
		JMenuItem jMenu_QueryHistory = new JMenuItem(dfcutil.getString("Query History"),
				GuiResource.getIcon("dfc/history_16.png"));
		jMenu_QueryHistory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DCoreCacheNode selNode = getSelectNode();
				if (selNode == null)
					return;
				try {
					DcHistoryTableView.showDialog(DCoreTableView.this, selNode.getRDN());
				} catch (Exception exp) {
					DetailErrorMsg.showError(DCoreTableView.this, exp);
				}
			}
		});
		return jMenu_QueryHistory;
	}

	/**
	 * Toggles suspension by each node's combined status at the flow's op time: status 2 calls
	 * setNodeSuspend(false), status 9 calls setNodeSuspend(true), any other status is skipped. The
	 * first server error stops the loop, and the table is refreshed in all cases.
	 */
	public JMenuItem createRMenu_SuspendActive() {

		JMenuItem jMenu_SuspendActive = new JMenuItem(dfcutil.getString("Activate/Suspend node"),
				GuiResource.getIcon("dfc/pause_16.png"));
		jMenu_SuspendActive.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 状态为2的节点激活，状态为9的节点挂起
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes)) {
					return;
				}
				try {
					for (DCoreCacheNode node : selNodes) {
						int iStatus = DCorePeriodic.calculateCombinStatus(node, _coreRoot.getOpTimeMill());
						if (2 == iStatus) {
							dfcutil.getDfcIntf().setNodeSuspend(node, false);// 激活
						} else if (9 == iStatus) {
							dfcutil.getDfcIntf().setNodeSuspend(node, true);
						}
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(DCoreTableView.this, exp);
					return;
				} finally {
					OnBtnRefresh();
				}
			}
		});
		return jMenu_SuspendActive;
	}

	/** 更改选中的pool优先级 */
	public void createRMenu_ChangePriority(JPopupMenu jPop) throws Exception {
		if (!smGuiUtil.hasPrivilege("SET_PRIORITY_OF_NODE")) {
			return;
		}
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}
		// 优先级列表
		Pair[] prios = new Pair[] {
				new Pair(100, dfcutil.getString("MAX_PRIORITY") + " (" + 100 + ")"),
				new Pair(75, dfcutil.getString("HIGH_PRIORITY") + " (" + 75 + ")"),
				new Pair(50, dfcutil.getString("NORM_PRIORITY") + " (" + 50 + ")"),
				new Pair(25, dfcutil.getString("LOW_PRIORITY") + " (" + 25 + ")"),
				new Pair(1, dfcutil.getString("MIN_PRIORITY") + " (" + 1 + ")") };
		String menuText = dfcutil.getString("Set Priority");
		if (selNodes.size() == 1) {
			int iCurrValue = selNodes.get(0).getPriority();
			menuText += ("(" + dfcutil.getString("Current") + "=" + iCurrValue + ")");
		}
		JMenu menuChild = new JMenu(menuText);
		for (Pair pair : prios) {
			// Each preset item carries its number as user object; the listener reads it back from
			// the event source, so one listener body serves every preset.
			int iPriority = (Integer) pair.left;
			String desc = (String) pair.right;
			GuiUtil.JUserMenuItem jMenu_ChoseQueue = new GuiUtil.JUserMenuItem(desc);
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

		JMenuItem jMItem = new JMenuItem(dfcutil.getString("Customized"));
		jMItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String s = JOptionPane
						.showInputDialog(DCoreTableView.this,
								dfcutil.getString("Please input priority") + " (" + 1 + "-"
										+ 100 + ") : ");
				if (ToolUtilities.isStringEmpty(s)) {
					return;
				}
				// Input that is not a number becomes -1 and is still passed on; _doChangePriority
				// checks the value with CmnRunnable.verifyPriority before any server call.
				int iPriority = ToolUtilities.getInteger(s, -1);
				changePriority(iPriority);
			}
		});
		menuChild.addSeparator();
		menuChild.add(jMItem);
		jPop.add(menuChild);
	}

	/**
	 * Needs the SET_AGENT_OF_NODE privilege and a selection. The agent chooser is offered agents
	 * for the flow's type; a null result means the user cancelled and nothing changes.
	 */
	public void createRMenu_ChangeAgent(JPopupMenu jPop) throws Exception {
		if (!smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE")) {
			return;
		}

		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}

		GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(dfcutil.getString("Allocate Agent"),
				GuiResource.getIcon("dfc/deamon.png"));
		item.setUserObject(selNodes);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					List<String> agts = JAgentSelectPanel.showPop(DCoreTableView.this, _coreRoot.getFlowType(), null);
					if (agts == null)
						return;
					try {
						JWaitDialog.showWaitDialog(dfcutil.getString("Allocate Agent"), DCoreTableView.this,
								DCoreTableView.this, "changeAgent", new Object[] { agts });
					} catch (Exception exp) {
						DetailErrorMsg.showError(DCoreTableView.this, exp);
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(DCoreTableView.this, exp);
				}
			}
		});
		jPop.add(item);
	}

	/**
	 * Runs inside the wait dialog and reads the table selection again at that moment. Each node is
	 * sent the full agent list; failures are gathered so one bad node does not stop the others,
	 * then shown together. Refresh and cursor reset happen in finally.
	 */
	public void changeAgent(List<String> agentNames) {
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}
		MultipleException exp = new MultipleException(dfcutil.getString("Some nodes failed to set priority"));
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			for (DCoreCacheNode node : selNodes) {
				try {
					dfcutil.getDfcIntf().changePoolAgent(node.getRDN(), agentNames);
				} catch (Throwable err) {
					exp.addException(err);
				}
			}
			if (exp.hasChildException()) {
				throw exp;
			}
		} catch (Exception exp2) {
			DetailErrorMsg.showError(this, exp2);
			return;
		} finally {
			OnBtnRefresh();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/** 清理无用关系 */
	public void createRMenu_DeleteUnnecessary(JPopupMenu pop) {
		if (!smGuiUtil.canCreateDeleteFlowNodeRelation())
			return;

		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;

		JMenuItem jMenu_DeleteUnnecessary = new JMenuItem(dfcutil.getString("Delete Unnecessary Link"),
				GuiResource.getIcon("dfc/medical_16.png"));
		jMenu_DeleteUnnecessary.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 获取选中节点，并弹窗提醒
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes)) {
					return;
				}
				if (0 != JOptionPane.showConfirmDialog(DCoreTableView.this,
						dfcutil.getString("Are you sure want to delete all unnecessary relation of these nodes") + "?",
						dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE))
					return;
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				try {
					for (DCoreCacheNode node : selNodes) {
						// The PIM GUID is derived from the node's pool name and passed with the
						// node's dependent job; the first server error ends the loop and later
						// nodes are not processed.
						dfcutil.getDfcIntf().deleteUnnecessaryDependence(_coreRoot, PIMBase.getGuidByPoolName(node.getName()),
								node.getDependJob(), false);
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(DCoreTableView.this, exp);
					return;
				} finally {
					OnBtnRefresh();
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});
		pop.add(jMenu_DeleteUnnecessary);
	}

	/**
	 * Runs _doChangePriority by name inside a wait dialog; errors it throws, including the
	 * gathered MultipleException, are shown here.
	 */
	public void changePriority(int iPriority) {
		try {
			JWaitDialog.showWaitDialog("", this, this, "_doChangePriority", new Object[] { iPriority });
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/** 修改选中节点的优先级 */
	public void _doChangePriority(int iPriority) throws MultipleException {
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}
		MultipleException exp = new MultipleException(dfcutil.getString("Some nodes failed to set priority"));
		try {
			CmnRunnable.verifyPriority(iPriority);
			for (DCoreCacheNode node : selNodes) {
				try {
					dfcutil.getDfcIntf().changePoolPriority(node.getRDN(), iPriority);
					node.setPriority(iPriority);
				} catch (Throwable err) {
					exp.addException(err);
				}
			}
			if (exp.hasChildException()) {
				throw exp;
			}
		} finally {
			OnBtnRefresh();
		}
	}

	/**
	 * Needs the CHANGE_QUEUE_OF_NODE privilege, a selection, a flow root and at least one child
	 * queue. The default-queue item carries a null user object, so choosing it sends a null queue
	 * RDN to the server.
	 */
	public void createRMenu_ChangeQueue(JPopupMenu jPop) throws Exception {
		if (!smGuiUtil.hasPrivilege("CHANGE_QUEUE_OF_NODE")) {
			return;
		}
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes) || this._coreRoot == null) {
			return;
		}
		List<DCoreQueue> lstQueue = dfcutil.getDfcIntf().getAllChildQueue(_coreRoot.getRDN());
		if (ToolUtilities.isObjectEmpty(lstQueue)) {
			return;
		}
		JMenu menuChild = new JMenu(dfcutil.getString("Change Queue"));
		GuiUtil.JUserMenuItem jMenu_ChoseQueue_Default = new GuiUtil.JUserMenuItem(DCoreQueue.DEFAULT_QUEUE_NAME);
		jMenu_ChoseQueue_Default.setUserObject(null);
		jMenu_ChoseQueue_Default.addActionListener(new ChangeQueueAction(selNodes));
		menuChild.add(jMenu_ChoseQueue_Default);

		for (DCoreQueue queue : lstQueue) {
			GuiUtil.JUserMenuItem jMenu_ChoseQueue = new GuiUtil.JUserMenuItem(queue.getQueueName());
			jMenu_ChoseQueue.setUserObject(queue.getRDN());// 所指向队列
			jMenu_ChoseQueue.addActionListener(new ChangeQueueAction(selNodes));
			menuChild.add(jMenu_ChoseQueue);
		}
		jPop.add(menuChild);
	}

	/**
	 * Holds the node list taken when the popup was built, so the change applies to those nodes
	 * even if the selection changes before the click.
	 */
	class ChangeQueueAction implements ActionListener {
		List<DCoreCacheNode> _selNodes;

		public ChangeQueueAction(List<DCoreCacheNode> selNodes) {
			_selNodes = selNodes;
		}

		public void actionPerformed(ActionEvent e) {
			GuiUtil.JUserMenuItem uItem = (GuiUtil.JUserMenuItem) e.getSource();
			String sQueueRdn = (String) uItem.getUserObject();
			try {
				// The progress dialog runs _doChangeQueueNew by name with the stored nodes and the
				// chosen queue RDN; the table is refreshed afterwards even on failure.
				ProgressCtrlUtil.getInstance().startProgressDialog(DCoreTableView.this, "", DCoreTableView.this,
						"_doChangeQueueNew", new Object[] { _selNodes, sQueueRdn });
			} catch (Exception exp) {
				DetailErrorMsg.showError(DCoreTableView.this, exp);
				return;
			} finally {
				OnBtnRefresh();
			}
		}
	};
		
		/**
		 * The TreeSet drops duplicate RDNs and sorts them before the batch request. Both branches
		 * start a server-side batch and mirror its progress into the local dialog by polling;
		 * EFlowMo roots use the e-flow batch call and every other root uses changeQueueOfNodes.
		 */
		public void _doChangeQueueNew(ProgressControllerFEImpl prog, List<DCoreCacheNode> selNodes,String sQueueRdn ) throws Exception {
			Set<String> setRdns = new TreeSet<>();
			for (DCoreCacheNode node : selNodes) {
				setRdns.add(node.getRDN());
			}
			if (_coreRoot instanceof EFlowMo) {
				// e流程采用服务端异步批量变更队列，并轮询远程进度汇报执行结果
				SrvProgressIntf srvProg=dfcutil.getDfcIntf().updateEFlowQueueBatch(_coreRoot.getRDN(), setRdns, sQueueRdn,false);
				ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
			}else {
				SrvProgressIntf srvProg = dfcutil.getDfcIntf().changeQueueOfNodes(_coreRoot.getRDN(), setRdns, sQueueRdn);
				ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
			}
		}
		/**
		 * Moves the nodes one per server call, with progress (iPos++)*100/iSize, e.g. 0, 25, 50,
		 * 75 for four nodes. Each node reports OK or FAIL, failures are gathered and thrown after
		 * the loop, and the finish signal is sent in finally.
		 */
		public void _doChangeQueue(ProgressControllerFEImpl prog, List<DCoreCacheNode> selNodes,String sQueueRdn) throws MultipleException {
			try {
				MultipleException exp = new MultipleException(dfcutil.getString("Some nodes failed to change queue"));
				int iSize = selNodes.size(), iPos = 0;
				for (DCoreCacheNode node : selNodes) {
					ProgressCtrlUtil.assertCancel(prog);
					int iPer = (iPos++) * 100 / iSize;
					ProgressCtrlUtil.sendProcess(prog, iPer, node.getName() + " ... ... ", true);
					try {
						dfcutil.getDfcIntf().changeQueueOfNode(node.getRDN(), sQueueRdn);
						ProgressCtrlUtil.sendProcess(prog, iPer, "OK", false);
					} catch (Throwable err) {
						exp.addException(err);
						ProgressCtrlUtil.sendProcess(prog, iPer, "FAIL", false);
					}
				}
				if (exp.hasChildException()) {
					throw exp;
				}
			} finally {
				ProgressCtrlUtil.sendFinishProcess(prog);
			}
		} 
	
	/** 重命名作业 */
	public void createRMenu_RenameJob(JPopupMenu jPop) {
		if (!ToolUtilities.isDebug())
			return;
		JMenuItem jMenu_RenameJob = new JMenuItem(dfcutil.getString("Rename Job"), GuiResource.getIcon("rename_16.png"));
		jMenu_RenameJob.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<DCoreCacheNode> selNodes = new ArrayList<DCoreCacheNode>();
				try {
					ProgressCtrlUtil.getInstance().startProgressDialog(CNClientUtil.getTopoWindow(),
							dfcutil.getString("Rename Job"), DCoreTableView.this, "doRenameJobs", null);
					OnBtnRefresh();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});
		jPop.add(jMenu_RenameJob);
	}

	/** 重命名选中节点所依赖的作业 */
	public void doRenameJobs(ProgressControllerFEImpl progCtrl) {
		try {
			MultipleException exp = new MultipleException(dfcutil.getString("Failed to rename some nodes"));
			// 获取选中的节点
			List<DCoreCacheNode> selNodes = getSelectNodes();
			if (ToolUtilities.isObjectEmpty(selNodes)) {
				return;
			}
			// 根据选中节点，获取作业名字段，并获取用户输入到新作业名，为空时结束
			String sNewName = JOptionPane.showInputDialog(progCtrl.getProgressDialog(),
					dfcutil.getString("Please input new job name") + " : ", selNodes.get(0).getDependJob());
			if (ToolUtilities.isStringEmpty(sNewName)) {
				return;
			}
			// 循环调用服务端方法，完成重命名操作
			int iCnt = selNodes.size();
			for (int i = 0; i < iCnt; i++) {
				DCoreCacheNode coreNode = selNodes.get(i);
				try {
					dfcutil.getDfcIntf().updatePsm2RenameJob(coreNode.getDependenceRDN(), coreNode.getDependJob(),
							sNewName);
					ProgressCtrlUtil.sendProcess(progCtrl, i * 100 / iCnt, dfcutil.getString("Rename Job") + " \""
							+ coreNode.getName() + "\" : " + coreNode.getDependJob() + " -->> " + sNewName, true);
				} catch (Exception err) {
					exp.addException(err);
				}
			}
			if (exp.hasChildException()) {
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
			}
		} finally {
			ProgressCtrlUtil.sendFinishProcess(progCtrl);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------

	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
		public boolean isCellEditable(int row, int column) {
			if (column == _iMsg)
				return true;
			return false;
		}

	};
	/**
	 * sortColumn is overridden so a header click reloads from the server instead of sorting the
	 * rows in memory; getOrderBy later reads the chosen column and state from this sorter.
	 */
	JTableSorter jTbl_sort = new JTableSorter() {
		public void sortColumn(int columnIndex, int state) {
			DCoreTableView.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				DCoreTableView.this.OnBtnRefresh();
			} finally {
				DCoreTableView.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	};
	/**
	 * Rows come from _model; column 0 holds the DCoreCacheNode itself, which the selection helpers
	 * read back.
	 */
	JTable jTbl_Pool = new JTable(_model);

	/**
	 * Wraps the table's scroll pane and is created in jbInit; jMultiPagePanel and showData switch
	 * it between the waiting and main views.
	 */
	JWaitingPanel jWaitPanel = null;

	/**
	 * Uses a button as the Msg cell editor. Clicking cancels editing first, then fetches a fresh
	 * copy of the node from the server by RDN; a null reply means the node is gone and is reported
	 * as an error instead of opening the detail dialog.
	 */
	class MsgEditor extends DefaultCellEditor {

		JButton jbtn_ShowMessage = new JButton(dfcutil.getString("Show information"),
				GuiResource.getIcon("dfc/warning_16.png"));

		public MsgEditor() {
			super(new JCheckBox());
			jbtn_ShowMessage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelCellEditing();
					if (_value == null)
						return;
					try {
						DCoreCacheNode newNode = dfcutil.getDfcIntf().getDCoreCacheNode(_value.getRDN());
						if (newNode == null) {
							throw new RuntimeException(dfcutil.getString("Node is invalid or deleted"));// 节点已无效或被删除
						}
						DCoreStatusDetailPanel.showStatusDetailDialog(newNode, _coreRoot.getOpTimeMill());
					} catch (Exception exp) {
						DetailErrorMsg.showError(DCoreTableView.this, exp);
					}
				}
			});
		}

		DCoreCacheNode _value = null;

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			if (value == null)
				return null;
			// The node is taken from column 0 of the edited row, not from the Msg cell value,
			// which is only the message text.
			DCoreCacheNode node = (DCoreCacheNode) _model.getValueAt(row, 0);
			if (node == null)
				return null;
			_value = node;
			return jbtn_ShowMessage;
		}

		/**
		 * Returns the node of the last edited row; the button cancels editing, so this value is
		 * not written back into the model.
		 */
		public Object getCellEditorValue() {
			return _value;
		}
	}

	/**
	 * The Node column shows the node's name. The Status column turns its code into a localized
	 * description and a background colour. Any other cell holding a DCoreBase shows that object's
	 * name.
	 */
	public void renderTable(MyRender renderer, JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (column == _iNode) {
			DCoreCacheNode node = (DCoreCacheNode) value;
			renderer.setText(node.getName());
		} else if (value != null && column == _iStatus) {
			// A value that cannot be read as an integer is treated as status 1.
			int iStatus = ToolUtilities.getInteger(value, 1);
			String sStatus = dfcutil.getString(DCoreBase.getStatusDesc(iStatus));
			renderer.setText(sStatus);
			Color suspendColor = new Color(200, 200, 255), waitingColor = new Color(230, 200, 180),
					terminateColor = new Color(255, 150, 220);
			// Each listed code gets its own colour, e.g. 5 green and 6 red; codes not listed, such
			// as 1, fall to gray.
			switch (iStatus) {
			case 3:
				renderer.setBackground(Color.blue);
				break;
			case 4:
				renderer.setBackground(Color.yellow);
				break;
			case 5:
				renderer.setBackground(Color.green);
				break;
			case 6:
				renderer.setBackground(Color.red);
				break;
			case 7:
				renderer.setBackground(Color.orange);
				break;
			case 8:
				renderer.setBackground(terminateColor);
				break;
			case 10:
				renderer.setBackground(Color.pink);
				break;
			case 2:
				renderer.setBackground(suspendColor);
				break;
			case 9:
				renderer.setBackground(waitingColor);
				break;
			default:
				renderer.setBackground(Color.gray);
				break;
			}
		} else if (value instanceof DCoreBase) {
			renderer.setText(((DCoreBase) value).getName());
		}
	}

	/**
	 * The default renderer sets up text and selection colours first; renderTable then overrides
	 * text and, for status cells, the background, so the status colour shows even on selected
	 * rows.
	 */
	class MyRender extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			renderTable(this, table, value, isSelected, hasFocus, row, column);
			return this;
		}
	}

	/**
	 * Page loading is delegated to loadPage and display to showMos. Results arrive through the
	 * MultiPageResult overload, so the List overload does nothing. The load callbacks switch
	 * jWaitPanel between its waiting and main views.
	 */
	JMultiPagePanel jMultiPagePanel = new JMultiPagePanel(dfcutil.getInstance(), 1) {
		protected MultiPageResult CallBack_LoadPage(int startPos, int iPageSize) throws Exception {
			return DCoreTableView.this.loadPage(startPos, iPageSize);
		}

		public void showData(List lstData) {
		}

		public void showData(MultiPageResult mpResult) {
			try {
				DCoreTableView.this.showMos(mpResult);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}

		public void showError(Throwable err) {
			DetailErrorMsg.showError(this,
					dfcutil.getString("Failed to load data from server") + "\n"
							+ ToolUtilities.getExceptionMessage(err, true),
					err);
		}

		protected void OnBeginLoadData() {
			jWaitPanel.showWaitPanel();
		}

		protected void OnStopLoadData() {
			jWaitPanel.showMainPanel();
		}
	};

	public DCoreTableView() {
		jbInit();
	}

	/**
	 * Builds the columns, renderers, Msg editor and sort header, wires mouse, key and button
	 * listeners, and fills the status combo. It runs once from the constructor.
	 */
	public void jbInit() {
		for (int i = 0; i < _header.length; i++) {
			_model.addColumn(dfcutil.getString(_header[i]));
		}
		jTbl_Pool.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jTbl_Pool.getColumnModel().getColumn(_iNode).setCellRenderer(new MyRender());
		jTbl_Pool.getColumnModel().getColumn(_iStatus).setCellRenderer(new MyRender());
		jTbl_Pool.getColumnModel().getColumn(_iMsg).setCellEditor(new MsgEditor());
		// With column reordering off, view column indexes stay equal to the model indexes that
		// renderTable and the column constants rely on.
		jTbl_Pool.getTableHeader().setReorderingAllowed(false);
		jTbl_sort.setHeader(jTbl_Pool, _sortable_col);
		jTbl_Pool.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Button 1 double-click opens the node; button 3 builds the popup under a wait
				// cursor, because building it makes remote calls.
				if (e.getButton() == 1 && e.getClickCount() >= 2) {// 左键双击
					OnDBClickTable();
				} else if (e.getButton() == 3) { // 右键
					GuiUtil.setWaitCursor(DCoreTableView.this);
					try {
						OnRightClickTable(e.getPoint());
					} finally {
						GuiUtil.setDefaultCursor(DCoreTableView.this);
					}
				}
			}
		});

		// -----------------------------
		jMItem_DeleteCoreNode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnDeleteCoreNodes();
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		jMItem_AnalysisBusinessAffecting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnAnalysisBusinessAffecting();
			}
		});

		// ---------------------------------------------

		jCmb_QueryCondition.addItem(new KeyValuePair(1,
				dfcutil.getString(DCoreBase.getStatusDesc(1))));
		jCmb_QueryCondition.addItem(new KeyValuePair(3,
				dfcutil.getString(DCoreBase.getStatusDesc(3))));
		jCmb_QueryCondition.addItem(new KeyValuePair(10,
				dfcutil.getString(DCoreBase.getStatusDesc(10))));
		jCmb_QueryCondition.addItem(new KeyValuePair(4,
				dfcutil.getString(DCoreBase.getStatusDesc(4))));
		jCmb_QueryCondition.addItem(new KeyValuePair(2,
				dfcutil.getString(DCoreBase.getStatusDesc(2))));
		jCmb_QueryCondition.addItem(new KeyValuePair(5,
				dfcutil.getString(DCoreBase.getStatusDesc(5))));
		jCmb_QueryCondition.addItem(new KeyValuePair(6,
				dfcutil.getString(DCoreBase.getStatusDesc(6))));
		jCmb_QueryCondition.addItem(new KeyValuePair(7,
				dfcutil.getString(DCoreBase.getStatusDesc(7))));
		jCmb_QueryCondition.addItem(new KeyValuePair(8,
				dfcutil.getString(DCoreBase.getStatusDesc(8))));
		jCmb_QueryCondition.addItem(new KeyValuePair(9,
				dfcutil.getString(DCoreBase.getStatusDesc(9))));

		Box mainBox = Box.createVerticalBox();
		mainBox.add(createToolBar());

		jCmb_QueueFilter.setPreferredSize(new Dimension(120, 22));
		jCmb_PIMFilter.setPreferredSize(new Dimension(120, 22));
		jCmb_AgentFilter.setPreferredSize(new Dimension(120, 22));

		jWaitPanel = new JWaitingPanel(new JScrollPane(jTbl_Pool));
		mainBox.add(MBox.VStrut(1));
		mainBox.add(jWaitPanel);

		mainBox.add(jMultiPagePanel);
		setLayout(new GridLayout(1, 1));
		add(mainBox);

		jTxt_Filter.setHintText(dfcutil.getString("Please input filter and press 'ENTER'. Support * as wildcard"));
		jTxt_Filter
				.setToolTipText(dfcutil.getString("Please input filter and press 'ENTER'. Support * as wildcard"));

		// keyTyped delivers Enter as the '\n' character, so only Enter starts a refresh; other
		// keys only edit the text.
		jTxt_Filter.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n')
					OnBtnRefresh();
			}
		});

		jBtn_Refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnRefresh();
			}
		});
		jBtn_ExportAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnExportAll2Excel();
				} catch (Exception exp) {
					DetailErrorMsg.showError(DCoreTableView.this, exp);
				}
			}
		});

	}

	/**
	 * The toolbar order is refresh, the four filter combos, the search field and export.
	 */
	public JToolBar createToolBar() {
		return MBox.createToolBar(22, new Component[] { jBtn_Refresh, MBox.HSeperator(), jCmb_QueryCondition,
				jCmb_QueueFilter, jCmb_PIMFilter, jCmb_AgentFilter, MBox.HStrut(2), jTxt_Filter, MBox.HStrut(5),
				jBtn_ExportAll });
	}

	/**
	 * An open Msg editor is cancelled before the rows are removed, so it cannot be left pointing
	 * at a deleted row. A null or empty page leaves the table empty. The UserResult attached by
	 * loadPage supplies the queue-name map used for each row.
	 */
	protected void showMos(MultiPageResult mpResult) throws Exception {
		GuiUtil.cancelTableEditor(jTbl_Pool, true);
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		if (mpResult == null) {
			return;
		}
		List<DCoreCacheNode> coreMos = mpResult.getListData();
		if (ToolUtilities.isCollectionEmpty(coreMos)) {
			return;
		}
		UserResult u = (UserResult) mpResult.getUserObject();
		List<SshAgentStatus> allAgents = u.allAgents;
		Map<String, String> mapQueueName = u.mapQueueName;
		for (DCoreCacheNode core : coreMos) {
			int iStatus = DCorePeriodic.calculateCombinStatus(core, _coreRoot.getOpTimeMill());
			String sStartTime = "";
			// Start time depends on the combined status: 3 shows the last status-change time, 1
			// and 9 show nothing, any other status shows the last run start.
			if (iStatus == 3) {
				sStartTime = ToolUtilities.time2String(core.getLastRunStatusChangeTime());
			} else if (iStatus == 1 || iStatus == 9) {
				sStartTime = "";
			} else {
				sStartTime = ToolUtilities.time2String(core.getLastRunStartTime());
			}
			String sMsg = core.getStatusMsg(_coreRoot.getOpTimeMill());

			String sEndTime = "";
			// An end time is shown only for statuses 5, 6, 7, 8 and 10.
			if (iStatus == 5 || iStatus == 6 || iStatus == 8 || iStatus == 10 || iStatus == 7) {
				sEndTime = ToolUtilities.time2String(core.getLastRunFinishTime());
			}
			// For statuses 6 and 8 with an error text, its newlines become " | " so the whole
			// error fits on one line. Any other message is cut at its first newline, e.g. "a\nb"
			// becomes "a".
			if(!ToolUtilities.isStringEmpty(core.getLastErrorMsg()) && (iStatus == 6 || iStatus == 8)){
				sMsg=ToolUtilities.replaceAll(core.getLastErrorMsg(), "\n", " | ");
			}
			int iPos = -1;
			if (sMsg != null && (iPos = sMsg.indexOf("\n")) >= 0) {
				sMsg = sMsg.substring(0, iPos);
			}
			String sQueueName = null;
			// The queue name is looked up by the node's queue RDN; a node with no RDN or an
			// unknown RDN shows the default queue name.
			if (!ToolUtilities.isStringEmpty(core.getQueueRDN())) {
				sQueueName = mapQueueName.get(core.getQueueRDN());
			}
			if (ToolUtilities.isStringEmpty(sQueueName))
				sQueueName = DCoreQueue.DEFAULT_QUEUE_NAME;
			String sAgentDesc = core.getAgentText();
			// Values follow the column constants; the node object itself goes in column 0 so
			// selection code and MsgEditor can recover it.
			_model.addRow(new Object[] { core, sQueueName, Integer.valueOf(core.getPriority()), Integer.valueOf(iStatus),
					sMsg, sStartTime, sEndTime, core.getOpTimeText(), core.getAppOptimeText(), sAgentDesc });
		}
		GuiUtil.adjustTableColumnWidth(jTbl_Pool);
	}

	/**
	 * Temporary flows look up the temp flow behind the pool and open it only if found; stream
	 * flows open the current flow's editor; all other flows show the dependence view focused on
	 * the pool. Errors are only printed.
	 */
	public void OnDBClickTable() {
		DCoreCacheNode selNode = getSelectNode();
		if (selNode == null)
			return;
		try {
			if (_coreRoot.isTempFlow()) { // 判断当前是否是临时流程
				DCoreRoot tmpFlow = dfcutil.getDfcIntf().getTmpFlowByPoolRDN(selNode.getRDN());
				if (tmpFlow != null) {
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new TmpFlowOpener(tmpFlow.getRDN()));
				}
			} else if (_coreRoot.isStreamFlow()) {
				dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new StreamFlowOpener(_coreRoot.getRDN()));
			} else {
				dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, "ACT_CMD_VIEW_DATA_DEPENDENCE");
				dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_DATA_DEPEND_VIEW_WITH_POOL, selNode.getRDN());
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/** 右键-删除 */
	public void createRMenu_Delete(JPopupMenu jPop, List<DCoreCacheNode> lstSelNodes) {
		if (lstSelNodes.isEmpty()) {
			return;
		}
		if (!smGuiUtil.canCreateDeleteFlowNodeRelation()) {
			return;
		}
		boolean isFixFlow = _coreRoot != null
				&& (_coreRoot.isFixedFlow() || _coreRoot.isScheduledFlow());
		if (smGuiUtil.isAllowDeleteDCorePool() && isFixFlow) {
			jPop.add(jMItem_DeleteCoreNode);
		}
		jPop.addSeparator();

	}

	/**
	 * Opens the agent run-log dialog for the current flow and all selected nodes.
	 */
	public void createRMenu_QueryAgentLog(JPopupMenu pop) {
		JMenuItem jMenu_QueryAgentLog = new JMenuItem(dfcutil.getString("Query Agent Run Log"),
				GuiResource.getIcon("dfc/deamon_mate.png"));
		jMenu_QueryAgentLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 获取选中节点
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes)) {
					return;
				}
				try {
					AgentRunLogTableView.showDialog(CNClientUtil.getTopoWindow(), _coreRoot, selNodes);
				} catch (Exception exp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
				}
			}
		});
		pop.add(jMenu_QueryAgentLog);
	}

	/**
	 * The popup depends on selection size, flow type and the status combo. Example: two nodes
	 * selected in a fixed flow with status 6 give Delete (if allowed), Ignore Failed Nodes, Reset
	 * Run Status, the rename item (debug mode, non-SV flow), the cleanup item, Change Queue,
	 * priority, agent and agent log.
	 */
	public JPopupMenu prepareRightMenu() {
		JPopupMenu jPop = new JPopupMenu();
		boolean isFixFlow = _coreRoot != null && _coreRoot.isFixedFlow();
		boolean isIntFlow = _coreRoot != null && _coreRoot.isScheduledFlow();
		boolean isStrFlow = _coreRoot != null && _coreRoot.isStreamFlow();
		List<DCoreCacheNode> lstSelNodes = getSelectNodes();
		int iCurrStatus;
		if (!lstSelNodes.isEmpty()) {
			if (lstSelNodes.size() == 1) {
				createRMenu_EditPSM(jPop, lstSelNodes.get(0));
				createRMenu_OpenDFP(jPop, lstSelNodes.get(0));
			}
			createRMenu_Delete(jPop, lstSelNodes);
			if (lstSelNodes.size() == 1 && (isFixFlow||isIntFlow)) {
				jPop.add(createRMenu_QueryHistory());
				createRMenu_ShowDirectDependView(jPop);
			}
			// 重置运行状态
			iCurrStatus = (Integer) GuiUtil.getComboValue(jCmb_QueryCondition);
			if (iCurrStatus == 6) {
				jPop.add(createRMenu_IgnoreErrorNodes());
			} else if (iCurrStatus == 9 || iCurrStatus == 2
					|| iCurrStatus == 1) {
				jPop.add(createRMenu_SuspendActive());
			} else if (iCurrStatus == 4) {
				createRMenu_StopRunNode(jPop);
			}
			// Reset is offered for every status except 3, 4 and 10.
			if (!(iCurrStatus == 3 || iCurrStatus == 4 || iCurrStatus == 10)) {
				jPop.add(createRMenu_ResetRunStatus());
			}

			// 重命名
			if (_coreRoot!=null && !_coreRoot.isSvFlow()) {
				createRMenu_RenameJob(jPop);
			}
			jPop.addSeparator();
			createRMenu_DeleteUnnecessary(jPop);
			// 流程队列关联
			try {
				// Change Queue is only offered for fixed, scheduled and stream flows; if building
				// it throws, the priority submenu in the same try is skipped too.
				if(isFixFlow ||isIntFlow || isStrFlow)
				createRMenu_ChangeQueue(jPop);
				createRMenu_ChangePriority(jPop);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			try {
				createRMenu_ChangeAgent(jPop);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			createRMenu_QueryAgentLog(jPop);
		}
		return jPop;
	}

	public void OnRightClickTable(Point pt) {
		JPopupMenu jPop = prepareRightMenu();
		jPop.show(jTbl_Pool, pt.x, pt.y);
	}

	/**
	 * getSelectedRow returns -1 when nothing is selected, giving null; with several rows selected
	 * the first one is used.
	 */
	public DCoreCacheNode getSelectNode() {
		int iRow = jTbl_Pool.getSelectedRow();
		if (iRow < 0) {
			return null;
		}
		DCoreCacheNode node = (DCoreCacheNode) _model.getValueAt(iRow, _iNode);
		return node;
	}

	/**
	 * Never returns null; with no selection the list is empty, which the menu builders test before
	 * adding items.
	 */
	public List<DCoreCacheNode> getSelectNodes() {
		List<DCoreCacheNode> lstRet = new ArrayList<DCoreCacheNode>();
		int[] iRows = jTbl_Pool.getSelectedRows();
		if (iRows == null || iRows.length <= 0) {
			return lstRet;
		}
		for (int idx = 0; idx < iRows.length; idx++) {
			lstRet.add((DCoreCacheNode) _model.getValueAt(iRows[idx], _iNode));
		}
		return lstRet;
	}

	public void showData(CView view, DCoreRoot coreRoot, int iCmbStatus) throws Exception {
		showData(view, coreRoot, iCmbStatus, null);
	}

	/**
	 * A non-system custom view titles the dock as its name plus the flow periodic; otherwise the
	 * flow's name text, or a localized default when there is no flow.
	 */
	public void updateTitle() {
		String sTitle = "";
		if (this._cView != null && !this._cView.isSystem()) {
			sTitle = this._cView.getName();
			if (this._coreRoot != null) {
				sTitle += (" (" + dfcutil.getString("Periodic") + ":" + this._coreRoot.getPeriodic() + ")");
			}
		} else if (_coreRoot != null) {
			sTitle = this._coreRoot.getNameText();
		} else {
			sTitle = dfcutil.getString("ACT_CMD_VIEW_DCORE_TABLE_VIEW");
		}
		this.getDockKey().setName(sTitle);
	}

	/**
	 * Every change of flow root goes through here so the dock title stays in step.
	 */
	public void setDCoreRoot(DCoreRoot flowRoot) {
		this._coreRoot = flowRoot;
		updateTitle();
	}

	/**
	 * The wait panel is shown at once on the caller's thread; the filter and load work runs in
	 * _showData on a background thread, called by name.
	 */
	public void showData(CView view, DCoreRoot coreRoot, int iCmbStatus, Collection<String> queueRdns)
			throws Exception {
		jWaitPanel.showWaitPanel();
		ToolUtilities.asynCallFunction(this, "_showData", new Object[] { view, coreRoot, iCmbStatus, queueRdns });
	}

	/**
	 * Order matters: the root must be stored before the filters are rebuilt, because the rebuilds
	 * read _coreRoot, and the status combo must be set before reloadData, because loadPage reads
	 * it. The filters start with every item selected, then the queue selection is narrowed to
	 * queueRdns when any are given.
	 */
	public void _showData(CView view, DCoreRoot coreRoot, int iCmbStatus, Collection<String> queueRdns)
			throws Exception {
		this._cView = view;
		setDCoreRoot(coreRoot);
		refreshQueueFilter(true);
		refreshPIMFilter(true);
		refreshAgentFilter(true);
		if (!ToolUtilities.isObjectEmpty(queueRdns)) {
			jCmb_QueueFilter.clearSelected();
			for (String queueRdn : queueRdns) {
				jCmb_QueueFilter.setItemSelected(new KeyValuePair(queueRdn, queueRdn), true);
			}
		}
		GuiUtil.setComboSelValue(jCmb_QueryCondition, iCmbStatus);
		// The Queue column is fixed at 100 pixels for fixed and scheduled flows and collapsed to
		// zero width for all others.
		if (_coreRoot != null && (_coreRoot.isFixedFlow() || _coreRoot.isScheduledFlow())) {
			jTbl_Pool.getColumnModel().getColumn(_iQueue).setMinWidth(100);
			jTbl_Pool.getColumnModel().getColumn(_iQueue).setMaxWidth(100);
		} else {
			jTbl_Pool.getColumnModel().getColumn(_iQueue).setMinWidth(0);
			jTbl_Pool.getColumnModel().getColumn(_iQueue).setMaxWidth(0);
		}
		jMultiPagePanel.reloadData();
	}

	/**
	 * Each filter rebuild keeps the user's current choices (false) and runs in its own try, so one
	 * failed rebuild does not block the others or the reload of the current page.
	 */
	public void OnBtnRefresh() {
		try {
			this.refreshQueueFilter(false);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {
			this.refreshPIMFilter(false);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {
			this.refreshAgentFilter(false);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		jMultiPagePanel.refreshCurrentPage();
	}

	/**  获取选中队列的key集合 */
	public Set<String> getSelectQueue() {
		Set<String> queueNames = new TreeSet<String>();
		Vector sel = jCmb_QueueFilter.getSelectedItems();
		for (Object pair : sel) {
			queueNames.add((String) ((KeyValuePair) pair).getKey());
		}
		return queueNames;
	}

	/**  获取当前以选中pim模型字典集合 */
	public Set<String> getSelectPimFilter() {
		Set<String> pimFilters = new TreeSet<String>();
		Vector sel = jCmb_PIMFilter.getSelectedItems();
		for (Object pair : sel) {
			pimFilters.add((String) ((KeyValuePair) pair).getKey());
		}
		return pimFilters;
	}

	/**
	 * 获取当前所有队列的集合，刷新队列下拉复选框
	 */
	public void refreshQueueFilter(final boolean isSelectAll) throws Exception {
		final List oldSelect = jCmb_QueueFilter.getSelectedItems();
		// 清空列表
		GuiUtil.invokeAndWait(jCmb_QueueFilter, "removeAllItems", new Object[] {});
		if (_coreRoot == null || _coreRoot instanceof SVDCoreRoot) {// 检出流程不需要显示队列过滤
			jCmb_QueueFilter.setVisible(false);
			return;
		}
		jCmb_QueueFilter.setVisible(true);
		final List<KeyValuePair> lstQueues = new ArrayList<KeyValuePair>();
		// 获取子队列
		List<DCoreQueue> lstQueue = dfcutil.getDfcIntf().getAllChildQueue(_coreRoot.getRDN());
		if (!ToolUtilities.isObjectEmpty(lstQueue)) {
			for (DCoreQueue queue : lstQueue) {
				KeyValuePair queueItem = new KeyValuePair(queue.getRDN(), queue.getQueueName());
				lstQueues.add(queueItem);
			}
		}
		Collections.sort(lstQueues);
		// 加入空的队列(未指派队列)
		KeyValuePair dftQueue = new KeyValuePair("", DCoreQueue.DEFAULT_QUEUE_NAME);
		lstQueues.add(0, dftQueue);
		// Items are added and the combo text updated on the Swing thread, and the caller waits so
		// the selection is complete before any page load reads it.
		GuiUtil.invokeAndWait(new Runnable() {
			public void run() {
				for (KeyValuePair pair : lstQueues) {
					jCmb_QueueFilter.addItem(pair, isSelectAll || oldSelect.contains(pair));
				}
				jCmb_QueueFilter.updateText();
			}
		});
	}

	/**
	 * 获取所有pim模型，刷新pim筛选
	 */
	public void refreshPIMFilter(final boolean isSelectAll) throws Exception {
		final List oldSelect = jCmb_PIMFilter.getSelectedItems();
		// 清空列表
		GuiUtil.invokeAndWait(jCmb_PIMFilter, "removeAllItems", new Object[] {});
		if (_coreRoot == null || _coreRoot instanceof SVDCoreRoot) {// 检出流程不需要显示pim字典
			jCmb_PIMFilter.setVisible(false);
			return;
		}
		jCmb_PIMFilter.setVisible(true);
		// 获取所有pim模型
		String pimBase = dfcutil.getDfcIntf().getPIMRootModel().getRDN();
		Map<String, Model> allModels = dfcutil.getDfcIntf().getAllModelsOfPackage("com.telrito.dfc.mda", pimBase);
		Model dfpModel = dfcutil.getDfcIntf().getDfpRefModel();
		allModels.put(dfpModel.getName(), dfpModel);
		
		//重定向之后的虚拟模型
		Model psmMirrorModel = dfcutil.getDfcIntf().getPsmMirrorModel();
		allModels.put(psmMirrorModel.getName(), psmMirrorModel);
		
		final List<KeyValuePair> lstModels = new ArrayList<KeyValuePair>();
		if (!ToolUtilities.isObjectEmpty(allModels)) {
			for (Model pimModel : allModels.values()) {
				String rdnPrefix = pimModel.getTableName() + "=";
				String label = pimModel.getName();
				if (!ToolUtilities.isStringEmpty(pimModel.getLable())
						&& !ToolUtilities.isStringEqual(pimModel.getName(), pimModel.getLable())) {
					label += (" (" + pimModel.getLable() + ")");
				}
				KeyValuePair pimItem = new KeyValuePair(rdnPrefix, label);
				lstModels.add(pimItem);
			}
		}
		Collections.sort(lstModels, new Comparator<KeyValuePair>() {
			public int compare(KeyValuePair o1, KeyValuePair o2) {
				String s1 = "" + o1.getValue(), s2 = "" + o2.getValue();
				return ToolUtilities.compareString(s1, s2);
			}
		});
		GuiUtil.invokeAndWait(new Runnable() {
			public void run() {
				for (KeyValuePair pair : lstModels) {
					jCmb_PIMFilter.addItem(pair, isSelectAll || oldSelect.contains(pair));
				}
				jCmb_PIMFilter.updateText();
			}
		});
	}

	/**  获取当前选中agent名字集合 */
	public Set<String> getSelectAgentFilter() {
		Set<String> agentFilters = new TreeSet<String>();
		Vector sel = jCmb_AgentFilter.getSelectedItems();
		for (Object pair : sel) {
			if (((KeyValuePair) pair).getKey().equals("")) {
				agentFilters.add("");
			} else {
				agentFilters.add((String) ((KeyValuePair) pair).getValue());
			}
		}
		return agentFilters;
	}

	/**
	 * 获取所有Agent的集合，刷新Agent下拉复选框
	 */
	public void refreshAgentFilter(final boolean isSelectAll) throws Exception {
		final List oldSelect = jCmb_AgentFilter.getSelectedItems();
		// 清空列表
		GuiUtil.invokeAndWait(jCmb_AgentFilter, "removeAllItems", new Object[] {});
		final List<KeyValuePair> lstAgents = new ArrayList<KeyValuePair>();
		// 获取Agent
		List<SshAgentMO> lstAgent = dfcutil.getDfcIntf().getAllSshAgents();
		if (!ToolUtilities.isObjectEmpty(lstAgent)) {
			for (SshAgentMO agent : lstAgent) {
				if (!AgentRuntimeInfo.isServerInternalProcess(agent.getName())) {
					KeyValuePair agentItem = new KeyValuePair(Long.valueOf(agent.getID()), agent.getName());
					lstAgents.add(agentItem);
				}
			}
		}
		Collections.sort(lstAgents);
		// 加入未指派代理项
		KeyValuePair dftAgent = new KeyValuePair("", "\u672a\u6307\u6d3e\u4ee3\u7406");
		lstAgents.add(0, dftAgent);
		GuiUtil.invokeAndWait(new Runnable() {
			public void run() {
				for (KeyValuePair pair : lstAgents) {
					jCmb_AgentFilter.addItem(pair, isSelectAll || oldSelect.contains(pair));
				}
				jCmb_AgentFilter.updateText();
			}
		});

	}

	/**
	 * Travels with each page in the MultiPageResult user object, carrying lookups fetched
	 * alongside the page so showMos does not need further server calls.
	 */
	class UserResult {
		List<SshAgentStatus> allAgents;
		Map<String, String> mapQueueName;
	}

	/**
	 * With no flow root there is no page, and showMos then clears the table. The status falls back
	 * to 1 when the combo has no value. After the page query two more remote calls fetch agent
	 * status and the flow's queue-name map into UserResult.
	 */
	protected MultiPageResult loadPage(final int startPos, final int iPageSize) throws Exception {
		if (_coreRoot == null) {
			return null;
		}
		final int iCmbStatus = ToolUtilities.getInteger(GuiUtil.getComboValue(jCmb_QueryCondition), 1);
		// Unless every agent is selected, a node must run on one of the selected agents; the
		// unassigned entry (empty key) matches nodes with no agent.
		NameValuePair nvAgent = null;
		Set<String> agentFilter = getSelectAgentFilter();
		if (!jCmb_AgentFilter.getText().equals(jCmb_AgentFilter.getText_SelectAll()) && agentFilter.size() > 0) {
			List<NameValuePair> orList = new ArrayList<NameValuePair>();
			for (String agentName : agentFilter) {
				// For a selection of the unassigned item and "agA" the filter becomes Agent is
				// null OR Agent like "%agA%".
				orList.add(agentName.equals("") ? new NameValuePair("Agent", null) : new LikeNameValuePair("Agent", "%" + agentName + "%"));
			}
			nvAgent = new OrOPNameValue(orList);
		}
		MultiPageResult muPg = dfcutil.getDfcIntf().queryViewCoreData(_cView, _coreRoot, _coreRoot.getOpTimeMill(),
				iCmbStatus, jTxt_Filter.getText().trim(), nvAgent, getAdvanceFilter(), getOrderBy(), startPos, iPageSize);
		UserResult u = new UserResult();
		u.allAgents = dfcutil.getDfcIntf().getAllSshAgentStatus();
		u.mapQueueName = dfcutil.getDfcIntf().getChildQueueNames(_coreRoot.getRDN());
		muPg.setUserObject(u);
		return muPg;
	}

	/**
	 * Maps a column to the server field used for ordering; columns with no field get null, and
	 * getOrderBy then sends no ordering.
	 */
	public String getColumnDBName(int index) {
		switch (index) {
		case _iNode:
			return "name";
		case _iQueue:
			return "QueueName";
		case _iPriority:
			return "Priority";
		case _iStatus:
			return "RunStatus";
		case _iStartTime:
			return "LastRunStartTime";
		case _iStopTime:
			return "LastRunFinishTime";
		case _iAgent:
			return "Agent";
		}
		return null;
	}

	/**
	 * SV flow roots get no advanced filter; any other root gets the chosen queue keys and PIM
	 * prefixes.
	 */
	public DCoreAdvFilter getAdvanceFilter() {
		if (this._coreRoot instanceof SVDCoreRoot)// 如果是检出流程
			return null;
		Set<String> selV = getSelectQueue();
		Set<String> selPim = getSelectPimFilter();
		DCoreAdvFilter filter = new DCoreAdvFilter(selV);
		filter.setPimRdnPrefix(selPim);
		return filter;
	}

	public OrderByPair getOrderBy() {// 根据排序列生成排序规则
		OrderByPair order = null;
		Pair<Integer, Integer> sort = this.jTbl_sort.getSortColumnIndex();
		if (sort != null) {
			String sortColumn = this.getColumnDBName(sort.left);// 左为列序号
			int sortState = sort.right;
			if (!ToolUtilities.isStringEmpty(sortColumn)) {
				// Sort state 2 becomes direction 0 and any other state becomes 1.
				order = new OrderByPair(sortColumn, sortState == 2 ? 0 : 1);
			}
		}
		return order;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void OnBtnAnalysisBusinessAffecting() {
		List<DCoreCacheNode> lstNodes = getSelectNodes();
		if (ToolUtilities.isCollectionEmpty(lstNodes)) {
			return;
		}
		BusinessAnalysPanel.showModel(this, lstNodes, false);
	}

	/**
	 * Needs a Yes to the confirmation. Deletion starts on a background thread before the modal
	 * progress dialog is shown, and setVisible blocks until that dialog closes. Only then is the
	 * thread's result checked for a Throwable and the data reloaded.
	 */
	public void OnBtnDeleteCoreNodes() throws Exception {
		List<DCoreCacheNode> lstNodes = getSelectNodes();
		if (ToolUtilities.isCollectionEmpty(lstNodes)) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(this,
				dfcutil.getString("Are you sure want to delete all selected items") + "?", dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE))
			return;
		ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(this,
				dfcutil.getString("Delete Core Node"), true);
		ToolUtilities.AnsyncCallThread thread = ToolUtilities.asynCallFunction(this, "doDeleteCoreNodes",
				new Object[] { progCtrl, lstNodes });
		progCtrl.getProgressDialog().setModal(true);
		progCtrl.getProgressDialog().setVisible(true);
		if (thread.getResult() != null && thread.getResult() instanceof Throwable) {
			DetailErrorMsg.showError(this, thread.getException());
		}
		jMultiPagePanel.reloadData();
	}

	/**
	 * Asks for a folder, starting from the last one used, remembers the choice and creates the
	 * folder if missing; cancel stops. The export itself runs in doExportAll2Excel inside a wait
	 * dialog.
	 */
	public void OnBtnExportAll2Excel() throws Exception {
		// 让用户选择一个文件夹
		javax.swing.JFileChooser flChsr = new javax.swing.JFileChooser();
		if (GuiUtil.getLastFolder() != null) {
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (JFileChooser.APPROVE_OPTION != flChsr.showSaveDialog(this)) {
			return;
		}
		File exportFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(exportFolder);
		if (!exportFolder.exists()) {
			ToolUtilities.createFolder(exportFolder.getAbsolutePath());
		}

		JWaitDialog.showWaitDialog(dfcutil.getString("Preparing data") + " ... ", this, this, "doExportAll2Excel",
				new Object[] { exportFolder });
	}

	/** PSM表格查看导出数据到excel */
	public void doExportAll2Excel(File exportFolder) throws Exception {
		int iCmbStatus = ToolUtilities.getInteger(GuiUtil.getComboValue(jCmb_QueryCondition), 1);
		Map<String,Collection<String>> pimPsmMap = dfcutil.getDfcIntf().queryViewCoreIndex(_cView, _coreRoot,
				_coreRoot.getOpTimeMill(), iCmbStatus, jTxt_Filter.getText().trim(), getAdvanceFilter());
		if (ToolUtilities.isMapEmpty(pimPsmMap)) {
			return;
		}
		ProgressControllerFEImpl prgCtrl = ProgressCtrlUtil.getInstance()
				.createProgress(this, dfcutil.getString("Exporting data") + " ... ");
		// Runs doExportPSM2Excel by name in a progress dialog and waits until it finishes.
		prgCtrl.getProgressDialog().startWorkAndWait(this, "doExportPSM2Excel",
				new Object[] { prgCtrl, pimPsmMap, exportFolder });
	}

	/**
	 * Writes the grouped PSM data into the chosen folder; the progress dialog is stopped even if
	 * the export throws.
	 */
	public void doExportPSM2Excel(ProgressControllerFEImpl progCtrl, Map data, File exportFolder)
			throws Exception {
		try {
			DataUtil.exportPSM2Excel(progCtrl, data, exportFolder, dfcutil.getDfcIntf());
		} finally {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}

	/**
	 * The maximum is the node count and progress is the raw index i, not a percentage. A cancel or
	 * terminate request returns early, and the finally block still stops the dialog. Each failure
	 * is marked on the dialog and gathered, then thrown after all nodes are tried.
	 */
	public void doDeleteCoreNodes(ProgressControllerFEIntf progCtrl, List<DCoreCacheNode> lstNodes)
			throws RemoteException, MultipleException {
		progCtrl.setMaximum(lstNodes.size());
		MultipleException multiExp = new MultipleException(dfcutil.getString("Failed to delete a part of nodes"));
		try {
			for (int i = 0; i < lstNodes.size(); i++) {
				DCoreCacheNode node = lstNodes.get(i);
				if (progCtrl.isCanceled() || progCtrl.isTerminated()) {
					return;
				}
				try {
					progCtrl.sendProcess(i, dfcutil.getString("Deleting") + " \"" + node.getName() + "\"  ...  ", true);
					dfcutil.getDfcIntf().deleteDCoreMo(node.getRDN());
					progCtrl.sendProcess(i, dfcutil.getString("Succeed"), false);
				} catch (Exception exp) {
					progCtrl.sendProcess(i, dfcutil.getString("Failed"), false);
					multiExp.addException(exp);
				}
			}
			if (multiExp.hasChildException())
				throw multiExp;
		} finally {
			progCtrl.sendStopProcess();
		}
	}

	/**
	 * All listeners bound to this component are removed first, so calling this again does not
	 * register duplicates. The three listeners load a status view on request, refresh when queues
	 * change, and track flow renames from the server.
	 */
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this);
		dfcutil.addListener(AllGuiEvents.SHOW_CVIEW_DCORE_TABLE_WITH_STATUS, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				CView view = (CView) evt.getParam(0);
				DCoreRoot coreRoot = (DCoreRoot) evt.getParam(1);
				int iCmbStatus = evt.getInt(2);
				try {
					showData(view, coreRoot, iCmbStatus);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				// Returns false, leaving the event available to other listeners.
				return false;
			}

			public Component getBindComponent() {
				return DCoreTableView.this;
			}
		});

		// 监听队列变化事件，刷新筛选队列列表
		dfcutil.addListener(AllGuiEvents.DQUEUE_CUD, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				DCoreQueue queue = (DCoreQueue) evt.getParam(0);
				// Only queue events whose parent DN's RDN matches the current flow cause a
				// refresh.
				if (_coreRoot == null || !ToolUtilities.isStringEqual(_coreRoot.getRDN(), DNParser.getRDN(queue.getPDN()))) {// 不是当前监听的队列则不处理
					return false;
				}
				try {
					OnBtnRefresh();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				return false;
			}

			public Component getBindComponent() {
				return DCoreTableView.this;
			}
		});
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_NAME_CHANGED, this, "OnFlowNameChanged");
	}

	/**
	 * Swaps in the renamed flow only when its RDN matches the one shown, and setDCoreRoot then
	 * updates the title.
	 */
	public void OnFlowNameChanged(GuiEvent evt) {//calling from event server
		DCoreRoot newFlow = (DCoreRoot) evt.getParam(0);
		if (_coreRoot != null && ToolUtilities.isStringEqual(_coreRoot.getRDN(), newFlow.getRDN())) {
			_coreRoot = newFlow;
			this.setDCoreRoot(newFlow);
		}
	}
}
