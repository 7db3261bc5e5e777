/*
 * Shows the nodes of one flow as a paged, sortable table and lets the user act on the selected
 * rows from a right-click menu. A refresh re-reads the queue, PIM and agent filter lists from the
 * server and then asks the paging panel to reload, which calls loadPage on a worker thread and
 * hands the page back to showMos to fill the table model. Every row keeps its node object in
 * column 0, so each menu action gets its targets from the current selection through
 * getSelectNodes. Actions that change nodes run on background or progress threads, named by
 * string, and finish by calling OnBtnRefresh so the table shows the server's new state. The
 * current flow is held in _flowMo, which setFlowMo and server name-change events replace.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.client.util.CNClientUtil;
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
import com.telrito.dfc.SubjectView.gui.MainEditor.EFlowOpener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.coreJob.AgentRunLogTableView;
import com.telrito.dfc.gui.coreJob.BusinessAnalysPanel;
import com.telrito.dfc.gui.coreJob.JAgentSelectPanel;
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
import java.util.HashSet;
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
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.mvel2.OpTime;

public class EFlowTableView extends DFCBaseDockView {

	/**
	 * Column titles in display order; each entry is passed through dfcutil.getString when jbInit
	 * adds the columns, and its position must match the _i index constants below and the order of
	 * values in the rows that showMos adds.
	 */
	static String[] _header = new String[] { "Name", "Queue", "Priority", "Status", "Msg", "Start Time", "End Time", "Job Exe Time", "Total Time", "Agent", "Resource(Interval)" };
	static final int _iNode = 0;
	static final int _iQueue = 1;
	static final int _iPriority = 2;
	static final int _iStatus = 3;
	static final int _iMsg = 4;
	static final int _iStartTime = 5;
	static final int _iStopTime = 6;
	static final int _iJobExeTime = 7;
	static final int _iTotalTime = 8;
	static final int _iAgent = 9;
	static final int _iRes = 10;

	/**
	 * Header columns that jTbl_sort offers for sorting; each needs a name in getColumnDBName, or
	 * getOrderBy sends no ORDER BY for it.
	 */
	final static int[] _sortable_col = new int[] { _iNode, _iQueue, _iPriority, _iAgent, _iStartTime, _iStopTime, _iJobExeTime };

	/**
	 * Flow whose nodes are shown; volatile because worker threads started by showData, the menu
	 * actions and the progress dialogs read it while setFlowMo and OnFlowNameChanged replace it.
	 */
	protected volatile EFlowMo _flowMo = null;
	protected JTextField_Search jTxt_Filter = new JTextField_Search();

	protected JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"));
	protected JButton jBtn_ExportAll = GuiUtil.createToolButton("dfc/exportExcel.png", dfcutil.getString("Export PSM Excel"));
	protected JComboBox jCmb_QueryCondition = new JComboBox();
	/**
	 * Queue filter: items are keyed by queue RDN, with an empty key standing for the default
	 * queue, and the selected keys go into the advanced filter through getSelectQueue.
	 */
	protected JCheckComboBox jCmb_QueueFilter = new JCheckComboBox() {

		@Override
		public String getText_SelectAll() {
			return dfcutil.getString("All Queues");
		}

		public String getText_SelectNone() {
			return dfcutil.getString("Please select queue");
		};

	};
	/**
	 * PIM filter keyed by table-name prefixes; the same text is shown whether every item or none
	 * is selected.
	 */
	JCheckComboBox jCmb_PIMFilter = new JCheckComboBox() {

		public int getPopupWidth() {
			return 300;
		}

		@Override
		public String getText_SelectAll() {
			return dfcutil.getString("All PIM");
		}

		public String getText_SelectNone() {
			return dfcutil.getString("All PIM");
		};

	};
	/**
	 * Agent filter keyed by agent ID; loadPage skips the agent condition when its text equals the
	 * select-all text.
	 */
	JCheckComboBox jCmb_AgentFilter = new JCheckComboBox() {

		@Override
		public String getText_SelectAll() {
			return dfcutil.getString("All Agent");
		}

		public String getText_SelectNone() {
			return dfcutil.getString("Please select agent");
		};

	};

	JMenuItem jMItem_DeleteCoreNode = new JMenuItem(dfcutil.getString("Delete Core Node"), GuiResource.getIcon("remove.png"));
	JMenuItem jMItem_AnalysisBusinessAffecting = new JMenuItem(dfcutil.getString("Analysis Business Affecting"), GuiResource.getIcon("dfc/tree_16.png"));


	/**
	 * Adds an item that opens the PSM the node depends on; that PSM's RDN rides in the action
	 * command so the listener needs no captured node.
	 */
	public void createRMenu_EditPSM(JPopupMenu jPop, DCoreCacheNode selNode) {
		try {
			JMenuItem JMenu_EditPSM = new JMenuItem(dfcutil.getString("Edit PSM"), GuiResource.getIcon("modify.png"));
			JMenu_EditPSM.setActionCommand(selNode.getDependenceRDN());
			JMenu_EditPSM.addActionListener(new ActionListener() {
				@Override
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

	public void createRMenu_OpenDFP(JPopupMenu jPop, DCoreCacheNode selNode) {
		try {
			// Asks the server at menu-build time for the DFP the node's PSM came from; when there
			// is none the item is not added at all.
			String dfpRdn = dfcutil.getDfcIntf().getSourceDfpOfPsm(selNode.getDependenceRDN());
			if (ToolUtilities.isStringEmpty(dfpRdn))
				return;

			JMenuItem JMenu_OpenDFP = new JMenuItem(dfcutil.getString("Open DFP"), GuiResource.getIcon("dfp/gotoDFP.png"));
			JMenu_OpenDFP.setActionCommand(dfpRdn);
			JMenu_OpenDFP.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					String dfpRdn = e.getActionCommand();
					try {
						if (dfpRdn != null)
							DFPatternOpener.openDfpEditor((DFP) dfcutil.getDfcIntf().getMo(dfpRdn), _flowMo);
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
	 * ***********************************************************************************************************
	 * 在这里编辑PSM
	 * ***********************************************************************************************************
	 * @param sPsmRDN
	 */
	public void OnEditPSM(String sPsmRDN) {
		try {
			SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(sPsmRDN));
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public JMenuItem createRMenu_IgnoreNodes() {
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Ignore Nodes"), GuiResource.getIcon("dfc/ignoreError_16.png"));
		jMenu_ResetStatus.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes))
					return;

				// A reason is required: a cancelled dialog (null) or an empty entry stops here
				// without touching any node.
				String sIgnoreMsg = JOptionPane.showInputDialog(EFlowTableView.this, "", dfcutil.getString("Please input reason of ignoring") + " : ", JOptionPane.WARNING_MESSAGE);
				if (ToolUtilities.isStringEmpty(sIgnoreMsg))
					return;

				MultipleException exp = new MultipleException(dfcutil.getString("Failed to ignore some nodes error"));
				// Each node is ignored on its own, so one failure does not stop the rest; failures
				// are gathered and shown together before the table is refreshed.
				for (DCoreCacheNode node : selNodes) {
					try {
						// The stored message is the user's reason followed by the ignoring user's
						// name in parentheses.
						dfcutil.getDfcIntf().ignoreEFlowNode(_flowMo.getRDN(), node.getRDN(), sIgnoreMsg + "(" + dfcutil.getString("Ignored by user") + " : " + dfcutil.getUser() + ")");
					} catch (Exception err) {
						exp.addException(err);
					}
				}

				if (exp.hasChildException())
					DetailErrorMsg.showError(EFlowTableView.this, exp);

				OnBtnRefresh();
			}
		});
		return jMenu_ResetStatus;
	}

	public JMenuItem createRMenu_ResetRunStatus() {
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Reset Run Status"), GuiResource.getIcon("dfc/clear_16.png"));
		jMenu_ResetStatus.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<String> lstRdn = new ArrayList<String>();
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes))
					return;
				for (DCoreCacheNode node : selNodes)
					lstRdn.add(node.getRDN());

				// The reset runs off the event thread: doResetBatchNodes is found by this name
				// string, so the string and the method name must stay in step.
				ToolUtilities.asynCallFunction(EFlowTableView.this, "doResetBatchNodes", new Object[] { lstRdn });
			}
		});
		return jMenu_ResetStatus;
	}

	/**
	 * Resets all given nodes in one server call; the refresh in finally runs whether the call
	 * succeeds or fails, even after the early return.
	 */
	public void doResetBatchNodes(List<String> lstRdn) {
		try {
			dfcutil.getDfcIntf().resetEFlowNodes(_flowMo.getRDN(), lstRdn, dfcutil.getString("Reset nodes by user") + " : " + dfcutil.getUser());
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		} finally {
			OnBtnRefresh();
		}
	}

	public void createRMenu_StopRunNode(JPopupMenu pop) {
		JMenuItem jMenu_StopRun = new JMenuItem(dfcutil.getString("Stop Run Node"), GuiResource.getIcon("stop_16.png"));
		jMenu_StopRun.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<DCoreCacheNode> lstRdn = new ArrayList<DCoreCacheNode>();
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes))
					return;

				// Any answer other than Yes (option 0), including closing the dialog, cancels the
				// stop.
				if (0 != JOptionPane.showConfirmDialog(EFlowTableView.this, dfcutil.getString("Are you sure want to stop all selected nodes") + "?", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE))
					return;
				try {
					// Runs doTerminateNodes with a progress dialog; the refresh in finally runs
					// once that call returns or fails.
					ProgressCtrlUtil.startProgressDialog(EFlowTableView.this, "", EFlowTableView.this, "doTerminateNodes", new Object[] { selNodes });
				} catch (Exception exp) {
					DetailErrorMsg.showError(EFlowTableView.this, exp);
					return;
				} finally {
					OnBtnRefresh();
				}
			}
		});
		pop.add(jMenu_StopRun);
	}

	/**
	 * Terminates nodes one at a time so the dialog can show each one and honour cancel between
	 * them; the progress value is i*100/size, so with 3 nodes it goes 0, 33, 66.
	 */
	public void doTerminateNodes(ProgressControllerFEImpl prog, List<DCoreCacheNode> selNodes) throws Exception {
		try {
			for (int i = 0; i < selNodes.size(); i++) {
				ProgressCtrlUtil.assertCancel(prog);
				DCoreCacheNode node = selNodes.get(i);
				try {
					ProgressCtrlUtil.sendProcess(prog, i * 100 / selNodes.size(), dfcutil.getString("Terminate node") + " : " + node.getName() + " ...... ", true);
					// Each terminate call covers a single node and passes 10*1000 = 10000
					// milliseconds as its time argument.
					dfcutil.getDfcIntf().terminateEFlowNodes(_flowMo.getRDN(), ToolUtilities.newArrayList(node.getRDN()), 10 * 1000L);
					ProgressCtrlUtil.sendProcess(prog, i * 100 / selNodes.size(), "OK", false);
				} catch (Throwable err) {
					dfcutil.printlnConsoleError(dfcutil.getString("Failed to terminate node") + " : " + node.getName());
					dfcutil.printlnConsoleError(err);
					// The first failure is logged and rethrown, which ends the loop; nodes after
					// it are not terminated.
					throw new RuntimeException(err);
				}
			}
		} finally {
			// Stop is sent in finally so the progress dialog closes after cancel, failure or
			// success alike.
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	public void createRMenu_ShowDirectDependView(JPopupMenu jPop) {
		JMenuItem jMenu_ShowDirDepend = new JMenuItem(dfcutil.getString("Data Direct Depend"), GuiResource.getIcon("dfc/flow_direct_depend_16.png"));
		jMenu_ShowDirDepend.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				DCoreCacheNode selNode = getSelectNode();
				if (selNode == null)
					return;
				try {
					// The full data-dependence view is shown synchronously first, so it exists
					// before the asynchronous event that loads it with the selected node.
					dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, "ACT_CMD_VIEW_FULL_DATA_DEPENDENCE");
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_FULL_DATA_DEPEND_VIEW_WITH_POOL, selNode.getRDN());
				} catch (Exception exp) {
					DetailErrorMsg.showError(EFlowTableView.this, exp);
				}
			}
		});
		jPop.add(jMenu_ShowDirDepend);
	}

	public JMenuItem createRMenu_QueryHistory() {
		JMenuItem jMenu_QueryHistory = new JMenuItem(dfcutil.getString("Query History"), GuiResource.getIcon("dfc/history_16.png"));
		jMenu_QueryHistory.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				DCoreCacheNode selNode = getSelectNode();
				if (selNode == null)
					return;
				try {
					// History is keyed by flow RDN and node RDN; prepareRightMenu offers this item
					// only for one selected node and only when the flow is not an EFlowBranchMo.
					ENodeHistoryTableView.showDialog(EFlowTableView.this, _flowMo.getRDN(), selNode.getRDN());
				} catch (Exception exp) {
					DetailErrorMsg.showError(EFlowTableView.this, exp);
				}
			}
		});
		return jMenu_QueryHistory;
	}

	/**
	 * Flow operation time from the server; a failure is rethrown as a runtime exception, so
	 * callers such as updateTitle must catch it.
	 */
	public long getOptime() {
		try {
			return dfcutil.getDfcIntf().getEFlowOptime(_flowMo.getRDN());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return -1;
		}
	}

	public long getAppOptime() {
		try {
			return dfcutil.getDfcIntf().getEFlowAppOptime(_flowMo.getRDN());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return -1;
		}
	}

	public JMenuItem createRMenu_SuspendActive() {
		JMenuItem jMenu_Suspend = new JMenuItem(dfcutil.getString("Suspend node"), GuiResource.getIcon("dfc/pause_16.png"));
		jMenu_Suspend.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes))
					return;

				try {
					// A set of RDNs, so a node selected twice is sent once.
					Set<String> nodes = new HashSet<String>();
					for (DCoreCacheNode node : selNodes) {
						nodes.add(node.getRDN());
					}
					// Suspend is one server call for all nodes; the refresh in finally runs after
					// success and after the error is shown.
					dfcutil.getDfcIntf().suspendEFlowNodes(_flowMo.getRDN(), nodes, dfcutil.getString("Suspend nodes by user") + " : " + dfcutil.getUser());
				} catch (Exception exp) {
					DetailErrorMsg.showError(EFlowTableView.this, exp);
					return;
				} finally {
					OnBtnRefresh();
				}
			}
		});
		return jMenu_Suspend;
	}

	/**
	 * 结点的优先级控制
	 * @param jPop
	 * @throws Exception
	 */
	public void createRMenu_ChangePriority(JPopupMenu jPop) throws Exception {
		// Without the privilege no priority menu is added at all.
		if (!smGuiUtil.hasPrivilege("SET_PRIORITY_OF_NODE"))
			return;
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}

		// Preset priorities 100, 75, 50, 25 and 1, each with its number in the label; the number
		// is kept as the item's user object.
		Pair[] prios = new Pair[] { new Pair(100, dfcutil.getString("MAX_PRIORITY") + " (" + 100 + ")"), new Pair(75, dfcutil.getString("HIGH_PRIORITY") + " (" + 75 + ")"), new Pair(50, dfcutil.getString("NORM_PRIORITY") + " (" + 50 + ")"), new Pair(25, dfcutil.getString("LOW_PRIORITY") + " (" + 25 + ")"), new Pair(1, dfcutil.getString("MIN_PRIORITY") + " (" + 1 + ")") };

		String menuText = dfcutil.getString("Set Priority");
		// With exactly one node selected its current priority is shown, e.g. "Set
		// Priority(Current=50)"; with more there is no single value to show.
		if (selNodes.size() == 1) {
			int iCurrValue = selNodes.get(0).getPriority();
			menuText += "(" + dfcutil.getString("Current") + "=" + iCurrValue + ")";

		}
		JMenu menuChild = new JMenu(menuText);

		for (Pair pair : prios) {
			int iPriority = (Integer) pair.left;
			String desc = (String) pair.right;
			GuiUtil.JUserMenuItem jMenu_ChoseQueue = new GuiUtil.JUserMenuItem(desc);
			jMenu_ChoseQueue.setUserObject(iPriority);
			jMenu_ChoseQueue.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					GuiUtil.JUserMenuItem uItem = (GuiUtil.JUserMenuItem) e.getSource();
					// The priority is read back from the clicked item, so one listener class
					// serves every preset.
					int iPriority = (Integer) uItem.getUserObject();

					changePriority(iPriority);

				}
			});
			menuChild.add(jMenu_ChoseQueue);
		}

		// 自定义
		JMenuItem jMItem = new JMenuItem(dfcutil.getString("Customized"));
		jMItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The prompt names the 1-100 range, but the value is not checked here.
				String s = JOptionPane.showInputDialog(EFlowTableView.this, dfcutil.getString("Please input priority") + " (" + 1 + "-" + 100 + ") : ");
				if (ToolUtilities.isStringEmpty(s))
					return;
				// Text that is not a number becomes -1, which changePriority still sends on.
				int iPriority = ToolUtilities.getInteger(s, -1);
				changePriority(iPriority);
			}
		});
		menuChild.addSeparator();
		menuChild.add(jMItem);
		jPop.add(menuChild);

	}

	public void createRMenu_ChangeAgent(JPopupMenu jPop) throws Exception {
		if (!smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE"))
			return;
		// Final so the listener could use it; the nodes are also stored as the item's user object.
		final List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;

		GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(dfcutil.getString("Allocate Agent"), GuiResource.getIcon("dfc/deamon.png"));
		item.setUserObject(selNodes);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Agent choices depend on the flow type; a null result means the user
					// cancelled and nothing changes.
					List<String> agts = JAgentSelectPanel.showPop(EFlowTableView.this, _flowMo.getFlowType(), null);
					if (agts == null)
						return;
					try {
						// changeAgent is run by name under a wait dialog, with the chosen agent
						// list as its only argument.
						JWaitDialog.showWaitDialog(dfcutil.getString("Allocate Agent"), EFlowTableView.this, EFlowTableView.this, "changeAgent", new Object[] { agts });
					} catch (Exception exp) {
						DetailErrorMsg.showError(EFlowTableView.this, exp);
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(EFlowTableView.this, exp);
				}
			}
		});
		jPop.add(item);
	}

	/**
	 * Reads the selection again when it runs, not when the menu was built; every node gets the
	 * same agent list, failures are collected, and a refresh plus cursor reset happen in finally.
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
					dfcutil.getDfcIntf().changeENodeAgent(node.getRDN(), agentNames);
				} catch (Throwable err) {
					exp.addException(err);
				}
			}

			// Throwing the collected exception sends it to the catch below, which shows all
			// failures in one dialog.
			if (exp.hasChildException())
				throw exp;

		} catch (Exception exp2) {
			DetailErrorMsg.showError(this, exp2);
			return;
		} finally {
			OnBtnRefresh();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public void createRMenu_DeleteUnnecessary(JPopupMenu pop) {
		// Needs the right to create or delete flow node relations; otherwise the item is not
		// offered.
		if (!smGuiUtil.canCreateDeleteFlowNodeRelation())
			return;

		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;
		JMenuItem jMenu_DeleteUnnecessary = new JMenuItem(dfcutil.getString("Delete Unnecessary Link"), GuiResource.getIcon("dfc/medical_16.png"));
		jMenu_DeleteUnnecessary.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes))
					return;

				if (0 != JOptionPane.showConfirmDialog(EFlowTableView.this, dfcutil.getString("Are you sure want to delete all unnecessary relation of these nodes") + "?", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE))
					return;
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				try {
					for (DCoreCacheNode node : selNodes) {
						// Nodes are handled in selection order; the first failing call leaves the
						// loop, so later nodes are not processed. The GUID comes from the node's
						// pool name, and the dependence is the node's job.
						dfcutil.getDfcIntf().deleteUnnecessaryDependence(_flowMo, PIMBase.getGuidByPoolName(node.getName()), node.getDependJob(), false);
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(EFlowTableView.this, exp);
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
	 * Starts _doChangePriority, found by name, under a progress dialog; the refresh in finally
	 * runs once that call returns or fails.
	 */
	public void changePriority(int iPriority) {
		try {
			ProgressCtrlUtil.getInstance();
			ProgressCtrlUtil.startProgressDialog(this, "", this, "_doChangePriority", new Object[] { iPriority });
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		} finally {
			OnBtnRefresh();
		}
	}

	/** 服务器端处理 */
	public void _doChangePriority(ProgressControllerFEImpl prog, int iPriority) throws Exception {
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}
		// TreeSet drops duplicate RDNs and keeps them sorted for the batch call.
		Set<String> setRdns = new TreeSet<String>();
		for (DCoreCacheNode node : selNodes) {
			setRdns.add(node.getRDN());
		}
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().updateEFlowPriorityBatch(_flowMo.getRDN(), setRdns, iPriority, false);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
	}

	public void createRMenu_ChangeQueue(JPopupMenu jPop) throws Exception {
		//权限控制
		if (!smGuiUtil.hasPrivilege("CHANGE_QUEUE_OF_NODE"))
			return;
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes) || _flowMo == null)
			return;
		// Queues come from the server each time the menu is built; with none the whole submenu is
		// left out.
		List<DCoreQueue> lstQueue = dfcutil.getDfcIntf().getAllChildQueue(_flowMo.getRDN());
		if (!ToolUtilities.isObjectEmpty(lstQueue)) {
			JMenu menuChild = new JMenu(dfcutil.getString("Change Queue"));

			//默认
			GuiUtil.JUserMenuItem jMenu_ChoseQueue_Default = new GuiUtil.JUserMenuItem(DCoreQueue.DEFAULT_QUEUE_NAME);
			// A null user object marks the default queue; ChangeQueueAction passes that null as
			// the queue RDN.
			jMenu_ChoseQueue_Default.setUserObject(null);
			jMenu_ChoseQueue_Default.addActionListener(new ChangeQueueAction(selNodes));
			menuChild.add(jMenu_ChoseQueue_Default);

			//用户的
			for (DCoreQueue queue : lstQueue) {
				GuiUtil.JUserMenuItem jMenu_ChoseQueue = new GuiUtil.JUserMenuItem(queue.getQueueName());
				jMenu_ChoseQueue.setUserObject(queue.getRDN());
				jMenu_ChoseQueue.addActionListener(new ChangeQueueAction(selNodes));
				menuChild.add(jMenu_ChoseQueue);
			}
			jPop.add(menuChild);
		}
	}

	public void createRMenu_ChangeResource(JPopupMenu jPop) throws Exception {
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes) || _flowMo == null)
			return;
		{
			JMenuItem menuRes = new JMenuItem(dfcutil.getString("Allocate Resource"), GuiResource.getIcon("dfc/stat_info.png"));
			menuRes.addActionListener(new ChangeResAction());
			jPop.add(menuRes);
		}
	}

	/**
	 * Holds the nodes selected when the menu was built, so each queue item acts on those nodes
	 * even if the selection changes before the click.
	 */
	class ChangeQueueAction implements ActionListener {
		List<DCoreCacheNode> _selNodes;

		public ChangeQueueAction(List<DCoreCacheNode> selNodes) {
			_selNodes = selNodes;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			GuiUtil.JUserMenuItem uItem = (GuiUtil.JUserMenuItem) e.getSource();
			// The clicked item's user object is the target queue RDN, or null for the default
			// queue.
			String sQueueRdn = (String) uItem.getUserObject();

			try {
				ProgressCtrlUtil.getInstance();
				ProgressCtrlUtil.startProgressDialog(EFlowTableView.this, "", EFlowTableView.this, "_doChangeQueueNew", new Object[] { _selNodes, sQueueRdn });
			} catch (Exception exp) {
				DetailErrorMsg.showError(EFlowTableView.this, exp);
				return;
			} finally {
				OnBtnRefresh();
			}
		}
	}

	/** 服务器端处理 */
	public void _doChangeQueueNew(ProgressControllerFEImpl prog, List<DCoreCacheNode> selNodes, String sQueueRdn) throws Exception {
		Set<String> setRdns = new TreeSet<String>();
		for (DCoreCacheNode node : selNodes) {
			setRdns.add(node.getRDN());
		}
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().updateEFlowQueueBatch(_flowMo.getRDN(), setRdns, sQueueRdn, false);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
	}

	/** 服务器端处理 */
	public void _doChangeQueue(ProgressControllerFEImpl prog, List<DCoreCacheNode> selNodes, String sQueueRdn) throws MultipleException {
		try {
			MultipleException exp = new MultipleException(dfcutil.getString("Some nodes failed to change queue"));
			int iSize = selNodes.size();
			int iPos = 0;

			for (DCoreCacheNode node : selNodes) {
				ProgressCtrlUtil.assertCancel(prog);

				// Percent before this node, counted from zero: with 4 nodes the values are 0, 25,
				// 50, 75.
				int iPer = ((iPos++) * 100) / iSize;

				ProgressCtrlUtil.sendProcess(prog, iPer, node.getName() + " ... ... ", true);
				try {
					dfcutil.getDfcIntf().changeQueueOfNode(node.getRDN(), sQueueRdn);
					ProgressCtrlUtil.sendProcess(prog, iPer, "OK", false);
				} catch (Throwable err) {
					exp.addException(err);
					ProgressCtrlUtil.sendProcess(prog, iPer, "FAIL", false);
				}
			}

			if (exp.hasChildException())
				throw exp;
		} finally {
			// Finish is sent in finally so the dialog ends after cancel or failure too.
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}

	/**
	 * Opens the resource panel for the current selection and, if the dialog is confirmed, starts
	 * _doChangeResource with the chosen resources and interval.
	 */
	class ChangeResAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			List<DCoreCacheNode> selNodes = getSelectNodes();
			if (ToolUtilities.isObjectEmpty(selNodes))
				return;

			JResourceSelectPanel panel = new JResourceSelectPanel();
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
			dlg.pack();
			if (!dlg.showModel(true)) {
				return;
			}

			Map<String, Integer> mapRes = panel.getSelectResMap();
			int pendSec = panel.getInterval();
			// An empty resource map clears the allocation, so it needs an extra Yes; with
			// resources chosen no question is asked.
			if (ToolUtilities.isObjectEmpty(mapRes) && 0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Are you sure to clear resource allocation") + "?", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
				return;

			try {
				ProgressCtrlUtil.getInstance();
				ProgressCtrlUtil.startProgressDialog(EFlowTableView.this, "", EFlowTableView.this, "_doChangeResource", new Object[] { selNodes, mapRes, pendSec });
			} catch (Exception exp) {
				DetailErrorMsg.showError(exp);
				return;
			} finally {
				OnBtnRefresh();
			}
		}

	}

	/**
	 * Sends the resource map and interval for all nodes in one server batch and polls its progress
	 * into the local dialog.
	 */
	public void _doChangeResource(ProgressControllerFEImpl prog, List<DCoreCacheNode> selNodes, Map<String, Integer> mapRes, int pendSec) throws Exception {
		Set<String> setRdns = new TreeSet<String>();
		for (DCoreCacheNode node : selNodes) {
			setRdns.add(node.getRDN());
		}
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().updateEFlowResourceBatch(_flowMo.getRDN(), setRdns, mapRes, pendSec, false);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
	}

	public void createRMenu_RenameJob(JPopupMenu jPop) {
		// Offered only in debug mode.
		if (!ToolUtilities.isDebug())
			return;

		JMenuItem jMenu_RenameJob = new JMenuItem(dfcutil.getString("Rename Job"), GuiResource.getIcon("rename_16.png"));
		jMenu_RenameJob.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				List<DCoreCacheNode> lstRdn = new ArrayList<DCoreCacheNode>();
				try {
					ProgressCtrlUtil.startProgressDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Rename Job"), EFlowTableView.this, "doRenameJobs", null);
					OnBtnRefresh();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});
		jPop.add(jMenu_RenameJob);
	}

	/**
	 * Runs inside the progress dialog: asks for one new job name (defaulting to the first node's
	 * job) and applies it to every selected node's PSM.
	 */
	public void doRenameJobs(ProgressControllerFEImpl progCtrl) {
		try {
			MultipleException exp = new MultipleException(dfcutil.getString("Failed to rename some nodes"));
			List<DCoreCacheNode> selNodes = getSelectNodes();
			if (ToolUtilities.isObjectEmpty(selNodes))
				return;

			// The progress dialog is the parent so the prompt shows above it; a cancelled or empty
			// answer ends the run, and finally still sends finish.
			String sNewName = JOptionPane.showInputDialog(progCtrl.getProgressDialog(), dfcutil.getString("Please input new job name") + " : ", selNodes.get(0).getDependJob());
			if (ToolUtilities.isStringEmpty(sNewName))
				return;

			int iCnt = selNodes.size();

			for (int i = 0; i < iCnt; i++) {
				DCoreCacheNode coreNode = selNodes.get(i);
				try {
					dfcutil.getDfcIntf().updatePsm2RenameJob(coreNode.getDependenceRDN(), coreNode.getDependJob(), sNewName);
					// Progress is sent only after a node's rename succeeds; failures are collected
					// and shown after the loop.
					ProgressCtrlUtil.sendProcess(progCtrl, (i * 100) / iCnt, dfcutil.getString("Rename Job") + " \"" + coreNode.getName() + "\" : " + coreNode.getDependJob() + " -->> " + sNewName, true);
				} catch (Exception err) {
					exp.addException(err);
				}
			}

			if (exp.hasChildException())
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		} finally {
			ProgressCtrlUtil.sendFinishProcess(progCtrl);
		}
	}

	/**
	 * ***********************************************************************************************************
	 *  TABLE VIEW
	 * ***********************************************************************************************************
	 */
	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the message column can be edited, which lets MsgEditor show its button there.
			if (column == _iMsg) {
				return true;
			} else {
				return false;
			}
		}
	};

	JTableSorter jTbl_sort = new JTableSorter() {
		// Clicking a sortable header does not sort the rows locally; it reloads the current page,
		// and getOrderBy then reads the chosen column and state so the server sorts.
		public void sortColumn(int columnIndex, int state) {
			EFlowTableView.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				OnBtnRefresh();
			} finally {
				EFlowTableView.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	};
	;

	JTable jTbl_Pool = new JTable(_model);
	JWaitingPanel jWaitPanel = null;

	/**
	 * Edits the message cell by showing a button; the node is taken from column 0 of the same row,
	 * not from the cell value.
	 */
	class MsgEditor extends DefaultCellEditor {

		JButton jbtn_ShowMessage = new JButton(dfcutil.getString("Show information"), GuiResource.getIcon("dfc/warning_16.png"));

		public MsgEditor() {
			super(new JCheckBox());
			jbtn_ShowMessage.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Editing is cancelled first, so the cell goes back to its text before the
					// detail dialog opens.
					cancelCellEditing();
					if (_value == null)
						return;

					// The current flow operation time is passed so the dialog can work out the
					// status against it.
					long optime = getOptime();
					try {
						EFlowStatusDetailPanel.showStatusDetailDialog(EFlowTableView.this, _value, optime);
					} catch (Exception exp) {
						DetailErrorMsg.showError(EFlowTableView.this, exp);
					}
				}
			});
		}

		DCoreCacheNode _value = null;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// No editor for an empty cell or a row without a node.
			if (value == null)
				return null;

			DCoreCacheNode node = (DCoreCacheNode) _model.getValueAt(row, _iNode);
			if (node == null)
				return null;
			_value = node;

			return jbtn_ShowMessage;
		}

		@Override
		public Object getCellEditorValue() {
			return _value;
		}
	}

	/**
	 * Shared drawing for MyRender: column 0 shows the node name (plus its RDN in debug mode),
	 * column 3 turns the status code into its text and a background colour, and other node objects
	 * show their name.
	 */
	public void renderTable(MyRender renderer, JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (column == _iNode) {
			DCoreCacheNode node = (DCoreCacheNode) value;
			renderer.setText(node.getName() + (ToolUtilities.isDebug() ? (node.getRDN()) : ""));
		} else if (value != null && column == _iStatus) {
			// A value that cannot be read as a number is treated as status 1, which falls into the
			// gray default case.
			int iStatus = ToolUtilities.getInteger(value, 1);
			String sStatus = dfcutil.getString(EFlowNodeMo.getStatusDesc(iStatus));
			renderer.setText(sStatus);
			Color suspendColor = new Color(200, 200, 255);
			Color waitingColor = new Color(230, 200, 180);
			Color terminateColor = new Color(255, 150, 220);
			switch (iStatus) {
			case 2:
				renderer.setBackground(suspendColor);
				break;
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
			case 9:
				renderer.setBackground(waitingColor);
				break;
			case 10:
				renderer.setBackground(Color.pink);
				break;
			default:
				renderer.setBackground(Color.gray);
				break;
			}
		} else if (value instanceof EFlowNodeMo) {
			renderer.setText(((EFlowNodeMo) value).getName());
		}
	}

	/**
	 * Lets the base renderer set up selection colours and text, then renderTable overrides text
	 * and background; jbInit installs it only on columns 0 and 3.
	 */
	class MyRender extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			renderTable(this, table, value, isSelected, hasFocus, row, column);
			return this;
		}

	}

	/**
	 * Paging panel wired to this view: it calls loadPage to fetch a page, showMos to draw it, and
	 * switches the wait panel on and off around loading.
	 */
	JMultiPagePanel jMultiPagePanel = new JMultiPagePanel(dfcutil.getInstance(), 1) {
		// startPos and iPageSize come from the paging panel and are passed straight to the server
		// query.
		protected MultiPageResult CallBack_LoadPage(int startPos, int iPageSize) throws Exception {
			return EFlowTableView.this.loadPage(startPos, iPageSize);
		}

		public void showData(List lstData) {

		}

		public void showData(MultiPageResult mpResult) {
			try {
				EFlowTableView.this.showMos(mpResult);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}

		public void showError(Throwable err) {
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to load data from server") + "\n" + ToolUtilities.getExceptionMessage(err, true), err);

		}

		protected void OnBeginLoadData() {
			EFlowTableView.this.jWaitPanel.showWaitPanel();
		}

		protected void OnStopLoadData() {
			EFlowTableView.this.jWaitPanel.showMainPanel();
		}

	};

	public EFlowTableView() {
		jbInit();
	}

	/**
	 * Builds the table and toolbar and hooks up listeners; it must run before any data is shown
	 * because showData and the paging callbacks use jWaitPanel, which is created here.
	 */
	public void jbInit() {
		for (int i = 0; i < _header.length; i++)
			_model.addColumn(dfcutil.getString(_header[i]));

		jTbl_Pool.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jTbl_Pool.getColumnModel().getColumn(0).setCellRenderer(new MyRender());
		jTbl_Pool.getColumnModel().getColumn(3).setCellRenderer(new MyRender());
		jTbl_Pool.getColumnModel().getColumn(_iMsg).setCellEditor(new MsgEditor());
		jTbl_Pool.getTableHeader().setReorderingAllowed(false);
		// Only the columns in _sortable_col get sort buttons in the header.
		jTbl_sort.setHeader(jTbl_Pool, _sortable_col);

		jTbl_Pool.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A left double-click opens the node; a right click builds the popup with a wait
				// cursor, since building it calls the server.
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (e.getClickCount() >= 2) {
						OnDBClickTable();
					}
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					GuiUtil.setWaitCursor(EFlowTableView.this);
					try {
						OnRightClickTable(e.getPoint());
					} finally {
						GuiUtil.setDefaultCursor(EFlowTableView.this);
					}
				}
			}
		});

		jMItem_DeleteCoreNode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnDeleteCoreNodes();
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		jMItem_AnalysisBusinessAffecting.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnAnalysisBusinessAffecting();
			}
		});

		// Status choices in menu order, each keyed by its status code; loadPage and
		// prepareRightMenu read the selected code back.
		jCmb_QueryCondition.addItem(new KeyValuePair(1, dfcutil.getString(EFlowNodeMo.getStatusDesc(1))));
		jCmb_QueryCondition.addItem(new KeyValuePair(3, dfcutil.getString(EFlowNodeMo.getStatusDesc(3))));
		jCmb_QueryCondition.addItem(new KeyValuePair(10, dfcutil.getString(EFlowNodeMo.getStatusDesc(10))));
		jCmb_QueryCondition.addItem(new KeyValuePair(4, dfcutil.getString(EFlowNodeMo.getStatusDesc(4))));
		jCmb_QueryCondition.addItem(new KeyValuePair(2, dfcutil.getString(EFlowNodeMo.getStatusDesc(2))));
		jCmb_QueryCondition.addItem(new KeyValuePair(5, dfcutil.getString(EFlowNodeMo.getStatusDesc(5))));
		jCmb_QueryCondition.addItem(new KeyValuePair(6, dfcutil.getString(EFlowNodeMo.getStatusDesc(6))));
		jCmb_QueryCondition.addItem(new KeyValuePair(7, dfcutil.getString(EFlowNodeMo.getStatusDesc(7))));
		jCmb_QueryCondition.addItem(new KeyValuePair(8, dfcutil.getString(EFlowNodeMo.getStatusDesc(8))));
		jCmb_QueryCondition.addItem(new KeyValuePair(9, dfcutil.getString(EFlowNodeMo.getStatusDesc(9))));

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
		jTxt_Filter.setToolTipText(dfcutil.getString("Please input filter and press 'ENTER'. Support * as wildcard"));

		jTxt_Filter.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Only Enter starts a query, so typing does not hit the server on each key.
				if (e.getKeyChar() == '\n') {
					OnBtnRefresh();
				}
			}
		});
		jBtn_Refresh.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnRefresh();
			}
		});

		jBtn_ExportAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnExportAll2Excel();
				} catch (Exception exp) {
					DetailErrorMsg.showError(EFlowTableView.this, exp);
				}
			}
		});

	}

	/**
	 * Toolbar order: refresh, separator, status choice, queue, PIM and agent filters, then the
	 * text filter.
	 */
	public JToolBar createToolBar() {
		return MBox.createToolBar(22, jBtn_Refresh, MBox.HSeperator(), jCmb_QueryCondition, jCmb_QueueFilter, jCmb_PIMFilter, jCmb_AgentFilter, MBox.HStrut(2), jTxt_Filter);
	}


	/**
	 * ***********************************************************************************************************
	 *  show on table
	 * ***********************************************************************************************************
	 */
	protected void showMos(MultiPageResult mpResult) throws Exception {
		// Any open cell editor is cancelled first so it does not hold a row that is about to be
		// removed.
		GuiUtil.cancelTableEditor(jTbl_Pool, true);
		while (_model.getRowCount() > 0)
			_model.removeRow(0);

		if (mpResult == null)
			return;

		List<DCoreCacheNode> coreMos = mpResult.getListData();
		if (ToolUtilities.isCollectionEmpty(coreMos))
			return;

		long optime = getOptime();

		// loadPage stores a UserResult as the page's user object; its queue-name map turns queue
		// RDNs into names here.
		UserResult u = (UserResult) mpResult.getUserObject();

		List<SshAgentStatus> allAgents = u.allAgents;

		Map<String, String> mapQueueName = u.mapQueueName;

		for (DCoreCacheNode core : coreMos) {

			int iStatus = DCorePeriodic.calculateCombinStatus(core, optime);
			String sStartTime = "";
			// Start time is shown only for statuses 4, 5 and 6, and end time only for statuses 5,
			// 6, 7, 8 and 10.
			if (iStatus == 5 || iStatus == 6 || iStatus == 4) {
				sStartTime = ToolUtilities.time2String(core.getLastRunStartTime(), false);
			}

			String sMsg = core.getStatusMsg(optime);

			String sEndTime = "";
			if (iStatus == 5 || iStatus == 6 || iStatus == 8 || iStatus == 10 || iStatus == 7) {
				sEndTime = ToolUtilities.time2String(core.getLastRunFinishTime());
			}

			String sTotalSpendTime = "";
			String sJobExeTime = "";
			// Durations only for statuses 5 and 6; a total of zero or less stays blank, e.g. start
			// 1000 and finish 4500 gives 3500 ms, formatted by formatCostTime.
			if (iStatus == 5 || iStatus == 6) {
				long totalTime = core.getLastRunFinishTime() - core.getLastRunStartTime();
				if (totalTime > 0) {
					sTotalSpendTime = formatCostTime(totalTime);
				}
				long jobExtTime = core.getJobExeTime();
				if (jobExtTime > 0) {
					sJobExeTime = formatCostTime(jobExtTime);
				}
			}

			// For statuses 6, 7 and 8 a non-empty last error replaces the status message, with its
			// line breaks turned into " | ".
			if (!ToolUtilities.isStringEmpty(core.getLastErrorMsg()) && (iStatus == 6 || iStatus == 8 || iStatus == 7)) {
				sMsg = ToolUtilities.replaceAll(core.getLastErrorMsg(), "\n", " | ");
			}

			int iPos = -1;
			// Whatever message is left is cut at its first line break so each row stays one line
			// high.
			if (sMsg != null && ((iPos = sMsg.indexOf("\n")) >= 0))
				sMsg = sMsg.substring(0, iPos);

			//Queue 名字
			String sQueueName = null;
			if (!ToolUtilities.isStringEmpty(core.getQueueRDN()))
				sQueueName = mapQueueName.get(core.getQueueRDN());
			// A node with no queue, or a queue RDN missing from the map, shows the default queue
			// name.
			if (ToolUtilities.isStringEmpty(sQueueName))
				sQueueName = DCoreQueue.DEFAULT_QUEUE_NAME;

			//Agent 名字
			String sAgentDesc = core.getAgentText();

			//资源
			String sRes = "";
			if (!ToolUtilities.isStringEmpty(core.getResourceNameInfo())) {
				// Resource column reads as the resource names followed by the interval in seconds,
				// e.g. "cpu - (30s)".
				sRes = core.getResourceNameInfo() + " - (" + core.getResourceInterval() + "s)";
			}

			// Values follow _header order; column 0 holds the node itself, which getSelectNodes,
			// MsgEditor and the renderer read back.
			_model.addRow(new Object[] { core, sQueueName, core.getPriority(), iStatus, sMsg, sStartTime, sEndTime, sJobExeTime, sTotalSpendTime, sAgentDesc, sRes });
		}

		GuiUtil.adjustTableColumnWidth(jTbl_Pool);

	}

	//========================================================================================================
	public String formatCostTime(long time) {
		int hour = (int) time / 1000 / 60 / 60;// 时
		int min = ((int) time / 1000 / 60) % 60;// 分
		int sec = ((int) time / 1000) % 60;// 秒
		int millSec = ((int) time) % 1000;// 毫秒

		return String.format("%s%s%s%s", (hour == 0 ? "" : hour + dfcutil.getString("Hour")), (min == 0 ? "" : min + dfcutil.getString("Minute")), (sec == 0 ? "" : sec + dfcutil.getString("Second")), (millSec == 0 ? "" : millSec + dfcutil.getString("MilliSecond")));
	}

	//========================================================================================================
	public void setSpendTimeVisible(boolean visible) {
		if (!visible)
			GuiUtil.setColumnHide(jTbl_Pool, _iJobExeTime);
		else
			GuiUtil.setColumnVisible(jTbl_Pool, _iJobExeTime, 150);
	}

	public void OnDBClickTable() {
		DCoreCacheNode selNode = getSelectNode();
		if (selNode == null)
			return;
		try {
			// The editor is opened on this flow and focused on the double-clicked node, with a
			// forced refresh so it shows current data.
			EFlowOpener oper = new EFlowOpener(_flowMo, selNode.getRDN());
			oper.setForceRefresh(true);
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, oper);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Adds the delete item only when both the relation right and the pool-delete right are held;
	 * the separator is added whenever the first two checks pass.
	 */
	public void createRMenu_Delete(JPopupMenu jPop, List<DCoreCacheNode> lstSelNodes) {
		if (lstSelNodes.isEmpty())
			return;
		if (!smGuiUtil.canCreateDeleteFlowNodeRelation())
			return;
		if (smGuiUtil.isAllowDeleteDCorePool())
			jPop.add(jMItem_DeleteCoreNode);

		jPop.addSeparator();
	}

	public void createRMenu_QueryAgentLog(JPopupMenu pop) {
		JMenuItem jMenu_QueryAgentLog = new JMenuItem(dfcutil.getString("Query Agent Run Log"), GuiResource.getIcon("dfc/deamon_mate.png"));
		jMenu_QueryAgentLog.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				List<DCoreCacheNode> selNodes = getSelectNodes();
				if (ToolUtilities.isObjectEmpty(selNodes))
					return;
				try {
					AgentRunLogTableView.showDialog(CNClientUtil.getTopoWindow(), _flowMo, selNodes);
				} catch (Exception exp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
				}
			}
		});
		pop.add(jMenu_QueryAgentLog);
	}

	/**
	 * Builds the popup from the current selection; with nothing selected it stays empty. Which
	 * items appear depends on selection size, flow type, rights and the status chosen in the
	 * status box.
	 */
	public JPopupMenu prepareRightMenu() {
		JPopupMenu jPop = new JPopupMenu();

		List<DCoreCacheNode> lstSelNodes = getSelectNodes();
		if (!lstSelNodes.isEmpty()) {
			if (lstSelNodes.size() == 1) {
				// Edit PSM and Open DFP need a single node, since each works on one PSM.
				createRMenu_EditPSM(jPop, lstSelNodes.get(0));
				createRMenu_OpenDFP(jPop, lstSelNodes.get(0));
			}
			createRMenu_Delete(jPop, lstSelNodes);

			if (lstSelNodes.size() == 1 && !(_flowMo instanceof EFlowBranchMo))
				jPop.add(createRMenu_QueryHistory());

			int iCurrStatus = (Integer) GuiUtil.getComboValue(jCmb_QueryCondition);
			jPop.add(createRMenu_SuspendActive());
			// Ignore is offered unless the chosen status is 3, 4 or 10; Stop only when it is 4;
			// Reset under the same rule as Ignore. For statuses 3 and 10 none of the three is
			// added.
			if (iCurrStatus != 10 && iCurrStatus != 3 && iCurrStatus != 4) {
				jPop.add(createRMenu_IgnoreNodes());

			} else if (iCurrStatus == 4) {
				createRMenu_StopRunNode(jPop);
			}
			if (iCurrStatus != 3 && iCurrStatus != 4 && iCurrStatus != 10) {
				jPop.add(createRMenu_ResetRunStatus());
			}
			// Queue, priority and resource items call the server; a failure there is only logged,
			// so the rest of the menu is still built.
			try {
				createRMenu_ChangeQueue(jPop);

				createRMenu_ChangePriority(jPop);

				if (SvGuiUtil.supportResMgr()) {
					createRMenu_ChangeResource(jPop);

				}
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
	 * First selected row's node, or null when nothing is selected.
	 */
	public DCoreCacheNode getSelectNode() {
		int iRow = jTbl_Pool.getSelectedRow();
		if (iRow < 0)
			return null;

		DCoreCacheNode node = (DCoreCacheNode) _model.getValueAt(iRow, _iNode);
		return node;
	}

	/**
	 * Never returns null: an empty list when nothing is selected, otherwise the nodes in the order
	 * of the selected row indexes.
	 */
	public List<DCoreCacheNode> getSelectNodes() {
		List<DCoreCacheNode> lstRet = new ArrayList<DCoreCacheNode>();

		int[] iRows = jTbl_Pool.getSelectedRows();
		if (iRows == null || iRows.length <= 0)
			return lstRet;
		for (int idx = 0; idx < iRows.length; idx++)
			lstRet.add((DCoreCacheNode) _model.getValueAt(iRows[idx], _iNode));
		return lstRet;
	}

	public void showData(EFlowMo flowMo, int iCmbStatus) throws Exception {
		showData(flowMo, iCmbStatus, null);
	}

	/**
	 * Docking title is the flow name plus its operation and application times; if reading the
	 * times fails, only the name is used. A dialog holding this view gets the same title.
	 */
	public void updateTitle() {
		//下面增加optime和apptime
		String timeS = "";
		try {
			long optime = getOptime();
			long appOptime = getAppOptime();
			timeS = timeS + " : " + dfcutil.getString("OpTime") + "(" + new OpTime(optime).toDateTime(true) + "), " + dfcutil.getString("AppOptime") + "(" + new OpTime(appOptime).toDateTime(true) + ")";
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		getDockKey().setName(_flowMo.getNameText() + timeS);

		Component wnd = GuiUtil.getWindowForComponent(this);
		if (wnd instanceof JDialog)
			((JDialog) wnd).setTitle(getDockName());
	}

	/**
	 * Replacing the flow also refreshes the title, which reads the times for the new flow from the
	 * server.
	 */
	public void setFlowMo(EFlowMo flowRoot) {
		_flowMo = flowRoot;
		updateTitle();
	}

	//===================================================================
	public void showData(EFlowMo flowMo, int iCmbStatus, Collection<String> queueRdns) throws Exception {
		jWaitPanel.showWaitPanel();
		ToolUtilities.asynCallFunction(this, "_showData", new Object[] { flowMo, iCmbStatus, queueRdns });
	}

	/**
	 * Runs off the event thread: sets the flow, rebuilds all three filters with everything
	 * selected, then narrows the queue filter if queues were given, chooses the status and reloads
	 * from the first page.
	 */
	public void _showData(EFlowMo flowMo, int iCmbStatus, Collection<String> queueRdns) throws Exception {
		setFlowMo(flowMo);
		refreshQueueFilter(true);
		refreshPIMFilter(true);
		refreshAgentFilter(true);
		if (!ToolUtilities.isObjectEmpty(queueRdns)) {
			jCmb_QueueFilter.clearSelected();
			for (String queueRdn : queueRdns) {
				// Items are matched by pair equality; the value is set to the RDN too, so only the
				// key is expected to matter.
				jCmb_QueueFilter.setItemSelected(new KeyValuePair(queueRdn, queueRdn), true);
			}
		}
		GuiUtil.setComboSelValue(jCmb_QueryCondition, iCmbStatus);
		// The queue column is held at 100 pixels for an EFlow and shrunk to zero width, so hidden,
		// for any other flow.
		if (_flowMo != null && _flowMo.isEFlow()) {
			jTbl_Pool.getColumnModel().getColumn(this._iQueue).setMinWidth(100);
			jTbl_Pool.getColumnModel().getColumn(this._iQueue).setMaxWidth(100);
		} else {
			jTbl_Pool.getColumnModel().getColumn(this._iQueue).setMinWidth(0);
			jTbl_Pool.getColumnModel().getColumn(this._iQueue).setMaxWidth(0);
		}
		jMultiPagePanel.reloadData();

	}

	/**
	 * Refreshes title and filters while keeping each filter's current choices, then reloads the
	 * page already shown; each filter failure is only logged so the others and the reload still
	 * run.
	 */
	public void OnBtnRefresh() {
		updateTitle();
		try {
			refreshQueueFilter(false);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {
			refreshPIMFilter(false);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {
			refreshAgentFilter(false);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		jMultiPagePanel.refreshCurrentPage();
	}

	/**
	 * Returns the selected queue keys (RDNs, with an empty string for the default queue), not
	 * display names.
	 */
	public Set<String> getSelectQueue() {
		Set<String> queueNames = new TreeSet<String>();
		Vector sel = jCmb_QueueFilter.getSelectedItems();
		for (Object pair : sel) {
			queueNames.add((String) ((KeyValuePair) pair).getKey());
		}
		return queueNames;
	}

	/**
	 * Returns the selected PIM RDN prefixes, such as a table name followed by "=".
	 */
	public Set<String> getSelectPimFilter() {
		Set<String> pimFilters = new TreeSet<String>();
		Vector sel = jCmb_PIMFilter.getSelectedItems();
		for (Object pair : sel) {
			pimFilters.add((String) ((KeyValuePair) pair).getKey());
		}
		return pimFilters;
	}

	/**
	 * Rebuilds the queue list; with isSelectAll every item is checked, otherwise an item stays
	 * checked when the previous selection holds an equal pair. Combo changes run through
	 * invokeAndWait so they happen on the event thread.
	 */
	public void refreshQueueFilter(final boolean isSelectAll) throws Exception {
		// The old selection is read before the items are removed, since removal clears it.
		final List oldSelect = jCmb_QueueFilter.getSelectedItems();
		GuiUtil.invokeAndWait(jCmb_QueueFilter, "removeAllItems");
		// With no flow there are no queues to list, so the filter is hidden.
		if (_flowMo == null) {
			jCmb_QueueFilter.setVisible(false);
			return;
		}
		jCmb_QueueFilter.setVisible(true);

		final List<KeyValuePair> lstQueues = new ArrayList<KeyValuePair>();

		List<DCoreQueue> lstQueue = dfcutil.getDfcIntf().getAllChildQueue(_flowMo.getRDN());
		if (!ToolUtilities.isObjectEmpty(lstQueue)) {
			for (DCoreQueue queue : lstQueue) {
				KeyValuePair queueItem = new KeyValuePair(queue.getRDN(), queue.getQueueName());
				lstQueues.add(queueItem);
			}
		}

		// Sorted first, then the default queue (empty key) is put at the top so it always comes
		// first.
		Collections.sort(lstQueues);

		//增加一个默认队列
		KeyValuePair dftQueue = new KeyValuePair("", DCoreQueue.DEFAULT_QUEUE_NAME);
		lstQueues.add(0, dftQueue);

		GuiUtil.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				for (KeyValuePair pair : lstQueues) {
					jCmb_QueueFilter.addItem(pair, isSelectAll || oldSelect.contains(pair));
				}
				jCmb_QueueFilter.updateText();
			}
		});
	}

	/**
	 * Rebuilds the PIM list from every model in the PIM package plus the DFP and PSM mirror
	 * models, keeping old choices the same way as refreshQueueFilter.
	 */
	public void refreshPIMFilter(final boolean isSelectAll) throws Exception {
		final List oldSelect = jCmb_PIMFilter.getSelectedItems();
		GuiUtil.invokeAndWait(jCmb_PIMFilter, "removeAllItems");
		if (_flowMo == null) {
			jCmb_PIMFilter.setVisible(false);
			return;
		}
		jCmb_PIMFilter.setVisible(true);

		final String pimBase = dfcutil.getDfcIntf().getPIMRootModel().getRDN();
		Map<String, Model> allModels = dfcutil.getDfcIntf().getAllModelsOfPackage("com.telrito.dfc.mda", pimBase);
		//增加dfp和软件的控制
		Model dfpModel = dfcutil.getDfcIntf().getDfpRefModel();
		// Extra models are stored under their names, so one already in the map under the same name
		// is replaced.
		allModels.put(dfpModel.getName(), dfpModel);
		Model psmMirrorModel = dfcutil.getDfcIntf().getPsmMirrorModel();
		allModels.put(psmMirrorModel.getName(), psmMirrorModel);

		final List<KeyValuePair> lstModels = new ArrayList<KeyValuePair>();

		if (!ToolUtilities.isObjectEmpty(allModels)) {
			for (Model pimModel : allModels.values()) {
				String rdnPrefix = pimModel.getTableName() + "=";
				String label = pimModel.getName();
				// Label is the model name, followed by its label in parentheses when that label is
				// set and differs from the name.
				if (!ToolUtilities.isStringEmpty(pimModel.getLable()) && !ToolUtilities.isStringEqual(pimModel.getName(), pimModel.getLable())) {
					label += " (" + pimModel.getLable() + ")";
				}
				KeyValuePair pimItem = new KeyValuePair(rdnPrefix, label);
				lstModels.add(pimItem);
			}
		}
		// Sorted by the shown text, not by the RDN prefix.
		Collections.sort(lstModels, new Comparator<KeyValuePair>() {
			@Override
			public int compare(KeyValuePair o1, KeyValuePair o2) {
				String s1 = "" + o1.getValue();
				String s2 = "" + o2.getValue();
				return ToolUtilities.compareString(s1, s2);
			}
		});

		GuiUtil.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				for (KeyValuePair pair : lstModels) {
					jCmb_PIMFilter.addItem(pair, isSelectAll || oldSelect.contains(pair));
				}
				jCmb_PIMFilter.updateText();
			}
		});
	}

	/**
	 * Maps the choices to filter values: the unassigned item (empty key) becomes an empty string,
	 * and any other item becomes the agent name, since the server condition matches on names.
	 */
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
	 * Rebuilds the agent list from all SSH agents except server-internal processes; unlike the
	 * other filters it does not depend on a flow and is never hidden.
	 */
	public void refreshAgentFilter(final boolean isSelectAll) throws Exception {
		final List oldSelect = jCmb_AgentFilter.getSelectedItems();
		GuiUtil.invokeAndWait(jCmb_AgentFilter, "removeAllItems");

		final List<KeyValuePair> lstAgents = new ArrayList<KeyValuePair>();

		List<SshAgentMO> lstAgent = dfcutil.getDfcIntf().getAllSshAgents();
		if (!ToolUtilities.isObjectEmpty(lstAgent)) {
			for (SshAgentMO agent : lstAgent) {
				if (!AgentRuntimeInfo.isServerInternalProcess(agent.getName())) {
					KeyValuePair agentItem = new KeyValuePair(agent.getID(), agent.getName());
					lstAgents.add(agentItem);
				}
			}
		}

		Collections.sort(lstAgents);
		//增加一个未指派代理的选项
		KeyValuePair dftAgent = new KeyValuePair("", "未指派代理");
		lstAgents.add(0, dftAgent);

		GuiUtil.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				for (KeyValuePair pair : lstAgents) {
					jCmb_AgentFilter.addItem(pair, isSelectAll || oldSelect.contains(pair));
				}
				jCmb_AgentFilter.updateText();
			}
		});
	}

	/**
	 * Extra data carried with each page from loadPage to showMos: all agent statuses and the
	 * flow's queue RDN to name map.
	 */
	class UserResult {
		List<SshAgentStatus> allAgents;
		Map<String, String> mapQueueName;
	}

	@SuppressWarnings("all")
	protected MultiPageResult<DCoreCacheNode> loadPage(int startPos, int iPageSize) throws Exception {
		if (_flowMo == null)
			return null;
		int iCmbStatus = ToolUtilities.getInteger(GuiUtil.getComboValue(jCmb_QueryCondition), 1);

		Set<String> agentFilter = getSelectAgentFilter();

		NameValuePair nvQuery = null;
		// 构建的AgentInfo的条件如：((Agent like '%隔离仓库推送测试1%') or (Agent like '%隔离仓库推送测试2%') or (Agent is null))
		if (!(jCmb_AgentFilter.getText().equals(jCmb_AgentFilter.getText_SelectAll()))) {
			// With nothing chosen and text not equal to select-all, nvQuery stays null and no
			// agent condition is sent.
			if (agentFilter.size() > 0) {
				// 是否包含未选择
				if (!agentFilter.contains("")) {
					List<NameValuePair> orList = new ArrayList<NameValuePair>();
					for (String agentName : agentFilter) {
						orList.add(new LikeNameValuePair("Agent", "%" + agentName + "%"));
					}
					nvQuery = new OrOPNameValue(orList);
				}
				// 选择了未指派的
				else {
					NameValuePair nvQuery1 = new NameValuePair("Agent", null);
					// The empty marker is removed so it does not become a LIKE '%%' term.
					agentFilter.remove("");
					if (!agentFilter.isEmpty()) {
						List<NameValuePair> orList = new ArrayList<NameValuePair>();
						for (String agentName : agentFilter) {
							orList.add(new LikeNameValuePair("Agent", "%" + agentName + "%"));
						}
						orList.add(nvQuery1);
						nvQuery = new OrOPNameValue(orList);
					} else {
						nvQuery = nvQuery1;
					}
				}
			}
		}
		//过滤后添加资源字段,以及查询的分页,在这个里面进行
		MultiPageResult muPg = queryDataFromServer(iCmbStatus, nvQuery, startPos, iPageSize);
		UserResult u = new UserResult();
		u.allAgents = dfcutil.getDfcIntf().getAllSshAgentStatus();
		u.mapQueueName = dfcutil.getDfcIntf().getChildQueueNames(_flowMo.getRDN());

		muPg.setUserObject(u);

		return muPg;
	}

	/**
	 * Sends the flow, status code, trimmed filter text, agent condition, queue and PIM filter,
	 * sort order and page range in one call.
	 */
	public MultiPageResult<DCoreCacheNode> queryDataFromServer(int iCmbStatus, NameValuePair nvQuery, int startPos, int iPageSize) throws Exception {
		return dfcutil.getDfcIntf().queryEFlowNodeData(_flowMo, iCmbStatus, jTxt_Filter.getText().trim(), nvQuery, getAdvanceFilter(), getOrderBy(), startPos, iPageSize);
	}

	/**
	 * Maps a table column index to the server's sort field name; the message (4) and total time
	 * (8) columns return null, so sorting on them sends no order.
	 */
	public String getColumnDBName(int index) {
		switch (index) {
		case 0:
			return "name";// 节点名称
		case 1:
			return "QueueName";
		case 2:
			return "Priority";
		case 3:
			return "CSTATUS";
		case 5:
			return "CORG_TIME";
		case 6:
			return "CTIME";
		case 7:
			return "CEXE_TIME";
		case 9:
			return "Agent";// 指定代理
		case 10:
			return "resRdns";// 分配资源
		default:
			return null;
		}
	}

	/**
	 * Combines the selected queue keys and PIM prefixes into one advanced filter.
	 */
	public DCoreAdvFilter getAdvanceFilter() {
		Set<String> selV = getSelectQueue();
		Set<String> selPim = getSelectPimFilter();
		DCoreAdvFilter filter = new DCoreAdvFilter(selV);
		filter.setPimRdnPrefix(selPim);
		return filter;
	}

	/**
	 * Returns null when no column is sorted or the column has no field name; sort state 2 becomes
	 * order value 0, and any other state becomes 1.
	 */
	public OrderByPair getOrderBy() {
		OrderByPair order = null;
		Pair<Integer, Integer> sort = jTbl_sort.getSortColumnIndex();
		if (sort != null) {
			String sortColumn = getColumnDBName(sort.left);
			int sortState = sort.right;
			if (!ToolUtilities.isStringEmpty(sortColumn))
				order = new OrderByPair(sortColumn, sortState == 2 ? 0 : 1);
		}
		return order;
	}

	public void OnBtnAnalysisBusinessAffecting() {
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isCollectionEmpty(selNodes))
			return;

		// 这里显示界面
		BusinessAnalysPanel.showModel(this, selNodes, false);
	}

	/*** 删除节点 **/
	public void OnBtnDeleteCoreNodes() throws Exception {
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isCollectionEmpty(selNodes))
			return;

		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure want to delete all selected items") + "?", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE))
			return;
		// The progress controller is created before the thread so the worker and the dialog share
		// it.
		ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(this, dfcutil.getString("Delete Core Node"), true);
		ToolUtilities.AnsyncCallThread thread = ToolUtilities.asynCallFunction(this, "doDeleteCoreNodes", new Object[] { progCtrl, selNodes });

		//show dialog
		progCtrl.getProgressDialog().setModal(true);
		progCtrl.getProgressDialog().setVisible(true);

		//on finish
		if (thread.getResult() != null && thread.getResult() instanceof Throwable) {
			DetailErrorMsg.showError(this, thread.getException());
		}

		jMultiPagePanel.reloadData();
	}

	public void OnBtnExportAll2Excel() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Any answer other than approve (0) cancels the export.
		if (0 != flChsr.showSaveDialog(this)) {
			return;
		}

		File exportFolder = flChsr.getSelectedFile();
		// The chosen folder is remembered as the next starting folder and created when it does not
		// exist.
		GuiUtil.setLastFolder(exportFolder);
		if (!exportFolder.exists())
			ToolUtilities.createFolder(exportFolder.getAbsolutePath());

		JWaitDialog.showWaitDialog(dfcutil.getString("Preparing data") + " ... ", this, this, "doExportAll2Excel", new Object[] { exportFolder });
	}

	public void doExportAll2Excel(File exportFolder) throws Exception {
	}

	/**
	 * Exports the given data to Excel files in the folder; stop is sent in finally so the progress
	 * dialog closes even on failure.
	 */
	public void doExportPSM2Excel(ProgressControllerFEImpl progCtrl, Map data, File exportFolder) throws Exception {
		try {
			DataUtil.exportPSM2Excel(progCtrl, data, exportFolder, dfcutil.getDfcIntf());
		} finally {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}

	/**
	 * Deletes nodes one server call at a time, sending progress by index against a maximum of the
	 * list size; a failed node is marked and skipped, and all failures are thrown together at the
	 * end.
	 */
	public void doDeleteCoreNodes(ProgressControllerFEIntf progCtrl, List<DCoreCacheNode> lstNodes) throws RemoteException, MultipleException {
		progCtrl.setMaximum(lstNodes.size());
		MultipleException multiExp = new MultipleException(dfcutil.getString("Failed to delete a part of nodes"));
		try {

			for (int i = 0; i < lstNodes.size(); i++) {
				DCoreCacheNode node = lstNodes.get(i);

				// Cancel or terminate ends the loop at once; nodes already deleted stay deleted,
				// and finally still sends stop.
				if (progCtrl.isCanceled() || progCtrl.isTerminated())
					return;

				try {
					progCtrl.sendProcess(i, dfcutil.getString("Deleting") + " \"" + node.getName() + "\"  ...  ", true);
					dfcutil.getDfcIntf().deleteEFlowNodes(_flowMo.getRDN(), ToolUtilities.newArrayList(node.getRDN()));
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

	@Override
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this);
		//事件，加载流程
		dfcutil.addListener(AllGuiEvents.SHOW_EFLOW_NODE_TABLE_WITH_STATUS, new GuiEventListener() {

			public boolean handleEvent(GuiEvent evt) {
				// Parameters: the flow to show and the status code for the status box.
				EFlowMo coreRoot = (EFlowMo) evt.getParam(0);
				int iCmbStatus = evt.getInt(1);
				try {
					showData(coreRoot, iCmbStatus);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				return false;
			}

			public Component getBindComponent() {
				return EFlowTableView.this;
			}

		});

		dfcutil.addListener(AllGuiEvents.DQUEUE_CUD, new GuiEventListener() {

			public boolean handleEvent(GuiEvent evt) {
				DCoreQueue queue = (DCoreQueue) evt.getParam(0);
				// Reacts only when the changed queue's parent RDN is the shown flow; queue changes
				// in other flows are ignored.
				if (_flowMo == null || !ToolUtilities.isStringEqual(_flowMo.getRDN(), DNParser.getRDN(queue.getPDN()))) {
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
				return EFlowTableView.this;
			}

		});

		// The server's flow-rename notice calls OnFlowNameChanged by name, so the string and the
		// method name must stay in step.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_NAME_CHANGED, this, "OnFlowNameChanged");
	}

	/**
	 * Takes the renamed flow only when it has the same RDN as the shown one, so the title shows
	 * the new name; notices for other flows are ignored.
	 */
	public void OnFlowNameChanged(GuiEvent evt) {
		EFlowMo newFlow = (EFlowMo) evt.getParam(0);
		if (_flowMo != null && ToolUtilities.isStringEqual(_flowMo.getRDN(), newFlow.getRDN())) {
			_flowMo = newFlow;
			setFlowMo(newFlow);
		}
	}

}
