/*
 * Shows agents and their workers as a two-level tree table and lets the user create, delete,
 * restart, upgrade and inspect them. A background refresh collects each agent's status and worker
 * list off the Swing thread, then hands the result to showDatas on the event thread. showDatas
 * rebuilds the tree, restores the previous selection by RDN and calls OnSelectChanged, which sets
 * which toolbar buttons are usable. Every action reads the selection through column 0, where each
 * node returns its own status object. Several methods are called by name as strings
 * (_doRefreshData, showDatas, _doCreateWorker, _doDelete), so renaming one also means changing the
 * matching string.
 */
package com.telrito.dfc.gui.physical;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.gardian.mgr.AgentStatus;
import com.telrito.gardian.mgr.WorkerStatus;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.BaseTreeTableModel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.JXTreeTable;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.AgentWorker;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;

/**
 * 显示代理监管状态, 并可以创建和删除Agent节点
 */
public class AgentMgrPanel2 extends DFCBaseDockView implements ActionListener {
	/**
	 * Each toolbar button registers this panel as its listener, and actionPerformed tells them
	 * apart by object identity. The two menu items get their listeners in jbInit instead.
	 */
	JButton jBtn_Create = GuiUtil.createToolButton("add.gif", dfcutil.getString("Create"), this);
	JMenuItem jMItem_CreateAgent = new JMenuItem(dfcutil.getString("Create Agent"), GuiResource.getIcon("dfc/deamon.png"));
	JMenuItem jMItem_CreateWorker = new JMenuItem(dfcutil.getString("Create Worker"), GuiResource.getIcon("dfc/command_16.png"));
	JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);
	JButton jBtn_Restart = GuiUtil.createToolButton("dfc/exit.png", dfcutil.getString("Reboot Mate Agent"), this);
	JButton jBtn_ForceRestart = GuiUtil.createToolButton("exit_16.png", dfcutil.getString("Force Reboot Agent"), this);
	JButton jBtn_ForceUpgrade = GuiUtil.createToolButton("dfc/upgrade_16.png", dfcutil.getString("force_upgrade_all_worker"), this);
	JButton jBtn_ReadWorkerOutput = GuiUtil.createToolButton("dfc/command_16.png", dfcutil.getString("Read Last Output"), this);

	/**
	 * Column titles in display order. The index constants below must stay in step with this array,
	 * because both MyNode.getValueAt and the renderers look up columns by those numbers.
	 */
	public static final String[] _header = {
			dfcutil.getString("Agent"),
			"IP : " + dfcutil.getString("Port"),
			dfcutil.getString("Status"),
			dfcutil.getString("Loading"),
			dfcutil.getString("Startup Time"),
			dfcutil.getString("PID"),
			dfcutil.getString("Thread Count"),
			dfcutil.getString("Memory"),
			dfcutil.getString("Detail")
	};

	/**
	 * Column indexes into _header. They are also used as column-model indexes in jbInit, which
	 * matches only because column reordering is turned off there.
	 */
	final static int _mo = 0, _Addr = 1, _Connect = 2, _Loading = 3,
			_StartTime = 4, _PID = 5, _ThreadCount = 6, _MemUsed = 7,
			_DetailInfo = 8;

	JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);

	/**
	 * Holds agent nodes as children, each with its worker nodes below it. showDatas clears and
	 * refills it on every refresh.
	 */
	MyNode _root = new MyNode("root node");
	/**
	 * Takes the column count and titles straight from _header, so adding a column only needs a new
	 * title and a matching case in MyNode.getValueAt.
	 */
	BaseTreeTableModel _model = new BaseTreeTableModel(_root) {
		public int getColumnCount() {
			return _header.length;
		}

		public String getColumnName(int col) {
			return _header[col];
		}
	};

	/**
	 * A tree-table node whose user object is an AgentStatus, a WorkerStatus or, for the root, a
	 * plain string.
	 */
	class MyNode extends DefaultMutableTreeTableNode {
		public MyNode(Object usrObj) {
			super(usrObj);
		}
		public int getColumnCount() { return _header.length; }

		/**
		 * Column 0 returns the status object itself, and the tree renderer, the selection helpers
		 * and all actions depend on that. For any other user object, or a column with no case, the
		 * superclass value is returned.
		 */
		public Object getValueAt(int column) {
			Object obj = this.getUserObject();
			if (obj != null && obj instanceof AgentStatus) {
				AgentStatus agt = (AgentStatus) obj;
				switch (column) {
				case _mo:
					return agt;
				case _Addr:
					// An agent shows "ip : port", but a worker row shows only its RMI port, since
					// it sits under its agent.
					return agt.getAgent().getIPAddr() + " : " + agt.getAgent().getRmiPort();
				case _Connect:
					return agt.isConnected();
				case _Loading:
					return agt.getLoading();
				case _StartTime:
					return agt.getGuardianInfo() == null ? "" : ToolUtilities.timeTick2String(agt.getGuardianInfo().getProcStartTime(), false);
				case _PID:
					return agt.getGuardianInfo() == null ? "" : agt.getGuardianInfo().getProcID();
				case _ThreadCount:
					return agt.getGuardianInfo() == null ? "" : agt.getGuardianInfo().getThreadCount();
				case _MemUsed:
					// Returns a (used, max) pair for MemBar to draw. When there is no guardian
					// info it returns null, and MemBar then shows "Unknown".
					return agt.getGuardianInfo() == null ? null : new Pair<Long, Long>(agt.getGuardianInfo().getMemoryUsed(), agt.getGuardianInfo().getMemoryMax());
				case _DetailInfo:
					// A disconnected node shows its error message, or an empty string if it has
					// none. A connected node shows its work path, or null if no info is loaded
					// yet.
					if (!agt.isConnected())
						return agt.getError() == null ? "" : ToolUtilities.getExceptionMessage(agt.getError(), false);
					else {
						if (agt.getGuardianInfo() != null) {
							return dfcutil.getString("Work Path") + " : " + agt.getGuardianInfo().getWorkPath();
						}
						return null;
					}
				default:
					break;
				}
			} else if (obj != null && obj instanceof WorkerStatus) {
				WorkerStatus ws = (WorkerStatus) obj;
				switch (column) {
				case _mo:
					return ws;
				case _Addr:
					return ws.getWorkerMO().getRmiPort();
				case _Connect:
					return ws.isConnected();
				case _Loading:
					return ws.getLoading();
				case _StartTime:
					return ws.getWorkerInfo() == null ? "" : ToolUtilities.timeTick2String(ws.getWorkerInfo().getProcStartTime(), false);
				case _PID:
					return ws.getWorkerInfo() == null ? "" : ws.getWorkerInfo().getProcID();
				case _ThreadCount:
					return ws.getWorkerInfo() == null ? "" : ws.getWorkerInfo().getThreadCount();
				case _MemUsed:
					return ws.getWorkerInfo() == null ? null : new Pair<Long, Long>(ws.getWorkerInfo().getMemoryUsed(), ws.getWorkerInfo().getMemoryMax());
				case _DetailInfo:
					if (!ws.isConnected())
						return ws.getError() == null ? "" : ToolUtilities.getExceptionMessage(ws.getError(), false);
					else {
						if (ws.getWorkerInfo() != null) {
							return dfcutil.getString("Work Path") + " : " + ws.getWorkerInfo().getWorkPath();
						}
						return null;
					}
				default:
					break;
				}
			}
			return super.getValueAt(column);
		}
	}
	JXTreeTable jTbl_Agent = new JXTreeTable(_model) {
	};
	/**
	 * 显示内存的Bar
	 */
	class MemBar extends DefaultTableCellRenderer {
		// Colors to use in this component
		final Color c1 = new Color(130, 150, 255);
		final Color c2 = new Color(250, 220, 90);
		final Color c3 = new Color(255, 130, 80);
		final Color c4 = new Color(255, 40, 40);

		/**
		 * Per-cell state that getTableCellRendererComponent sets just before paintComponent reads
		 * it.
		 */
		long _used = 0;
		long _max = -1;

		public MemBar() {
			this.setHorizontalTextPosition(DefaultTableCellRenderer.CENTER);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Passes false for isSelected, so selected rows do not take the selection colours in
			// this column.
			super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);
			// Both values are reset on every call so a cell without a Pair cannot inherit the
			// previous cell's numbers. A bad cast inside the try leaves them at 0.
			_used = 0;
			_max = 0;
			if (column == AgentMgrPanel2._MemUsed && value != null && value instanceof Pair<?, ?>) {
				try {
					_used = (Long) ((Pair<?, ?>) value).left;
					_max = (Long) ((Pair<?, ?>) value).right;
				} catch (Throwable e) {
				}
			}
			return this;
		}

		protected void paintComponent(Graphics g) {
			try {
				int iHeight = getHeight() - 3;
				int iWidth = getWidth() - 3;
				// Colour bands: below 80% uses c1, from 80 up to 85 uses c2, from 85 up to 89 uses
				// c3, and 89 or more uses c4. For example, 850 of 1000 gives exactly 85.0, which
				// fails the second test and is drawn with c3.
				if (_used * 100.0 / _max < 80.0) {
					g.setColor(c1);
				} else if (_used * 100.0 / _max < 85.0) {
					g.setColor(c2);
				} else if (_used * 100.0 / _max < 89.0) {
					g.setColor(c3);
				} else {
					g.setColor(c4);
				}
				// Width is computed in long arithmetic: 512 of 1024 with iWidth 197 fills 98
				// pixels. When _max is 0 this division throws, and the catch sets the text to
				// "Unknown".
				g.fillRect(1, 1, (int) (_used * iWidth / _max), iHeight);
				g.drawRect(1, 1, iWidth, iHeight);
				setText(ToolUtilities.memSize2String(_used) + " / " + ToolUtilities.memSize2String(_max));
			} catch (Throwable err) {
				setText(dfcutil.getString("Unknown"));
			}
			// Called last so the label text is painted over the bar drawn above.
			super.paintComponent(g);
		}

	}

	/**
	 * Colours the status column by its Boolean: green with "Connected" or red with "Disconnected".
	 * A new renderer is built on every call, so any other column or value gets a blank cell.
	 */
	class MyRenderer implements TableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			DefaultTableCellRenderer rend = new DefaultTableCellRenderer();

			// The literal 2 equals _Connect. It is the only column this renderer is installed on.
			if (column == 2) {
				Color colorGreen = new Color(170, 255, 80);
				Color colorRed = new Color(255, 80, 100);
				if (value != null && value instanceof Boolean) {
					boolean isConnect = (Boolean) value;
					if (isConnect) {
						rend.setText(dfcutil.getString("Connected"));
						rend.setBackground(colorGreen);
					} else {
						rend.setText(dfcutil.getString("Disconnected"));
						rend.setBackground(colorRed);
					}
				}
			}
			return rend;
		}
	}

	public AgentMgrPanel2() {
		jbInit();
	}

	/**
	 * Configures the table, renderers and listeners, lays out the toolbar above the scrolled
	 * table, and sets the initial button state through refreshButtonPrivilege.
	 */
	public void jbInit() {
		// 初始化表格
		jTbl_Agent.setCanSelectEmpty(true);
		jTbl_Agent.setRowHeight(24);
		jTbl_Agent.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTbl_Agent.getTableHeader().setReorderingAllowed(false);
		jTbl_Agent.getColumnModel().getColumn(AgentMgrPanel2._mo).setMaxWidth(160);
		jTbl_Agent.getColumnModel().getColumn(AgentMgrPanel2._Connect).setMaxWidth(100);
		jTbl_Agent.getColumnModel().getColumn(AgentMgrPanel2._Loading).setMaxWidth(50);
		jTbl_Agent.getColumnModel().getColumn(AgentMgrPanel2._ThreadCount).setMaxWidth(60);
		jTbl_Agent.getColumnModel().getColumn(AgentMgrPanel2._MemUsed).setMaxWidth(130);
		jTbl_Agent.setTreeCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				// The cast assumes every tree node is a MyNode, which holds because showDatas only
				// adds MyNode instances under the MyNode root.
				Object obj = ((MyNode) value).getUserObject();
				if (obj != null && obj instanceof AgentStatus) {
					AgentStatus agt = (AgentStatus) obj;
					// A native agent always shows the fixed name and its own icon. Other agents
					// show their name, with an icon chosen by connection state.
					if (agt.getAgent().isNativeAgent()) {
						setText(AgentMO.NATIVE_NAME_CH);
						setIcon(GuiResource.getIcon("dfc/deamon_mate.png"));
					} else {
						setText(agt.getAgent().getName());
						if (agt.isConnected()) {
							setIcon(GuiResource.getIcon("dfc/deamon.png"));
						} else {
							setIcon(GuiResource.getIcon("dfc/deamon_err.png"));
						}
					}
				} else if (obj != null && obj instanceof WorkerStatus) {
					WorkerStatus ws = (WorkerStatus) obj;
					setText(ws.getWorkerMO().getRmiPort() + "");
					setIcon(GuiResource.getIcon("dfc/command_16.png"));
				}
				return this;
			}
		});
		jTbl_Agent.getColumnModel().getColumn(_Connect).setCellRenderer(new MyRenderer());
		jTbl_Agent.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					// A double left-click shows the selected row's stored error, if it has one.
					OnDBClickTable();
				}
			}
		});
		jTbl_Agent.getColumnModel().getColumn(_MemUsed).setCellRenderer(new MemBar());
		// Every selection change recomputes which buttons are enabled and visible.
		jTbl_Agent.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				OnSelectChanged();
			}
		});

		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createHBar(22, jBtn_Refresh, MBox.HStrut(5), jBtn_Create, jBtn_Delete,
				MBox.HSeperator(),
				jBtn_ForceRestart, jBtn_ReadWorkerOutput,
				MBox.HSeperator(), jBtn_Restart, jBtn_ForceUpgrade,
				MBox.HGlue()));
		mainBox.add(MBox.VStrut(1));
		mainBox.add(new JScrollPane(jTbl_Agent));

		// Called after the buttons exist and before the panel is shown, so privilege hiding and
		// the selection-dependent state apply from the start.
		refreshButtonPrivilege();

		jMItem_CreateAgent.addActionListener(this);
		jMItem_CreateWorker.addActionListener(this);
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	/**
	 * 刷新权限
	 */
	public void refreshButtonPrivilege() {
		// Visibility is reset first so a privilege granted since the last check shows the buttons
		// again. OnSelectChanged only changes Delete's enabled state, so a hidden Delete stays
		// hidden.
		jBtn_Create.setVisible(true);
		jBtn_Delete.setVisible(true);
		if (!smGuiUtil.hasPrivilege("AGENT_CREATE_DELETE")) {
			jBtn_Create.setVisible(false);
			jBtn_Delete.setVisible(false);
		}
		OnSelectChanged();
	}

	/**
	 * Stand-alone launcher that puts the panel in an 800×600 frame for manual use.
	 */
	public static void main(String args[]) {
		JFrame frm = new JFrame();
		frm.getContentPane().add(new AgentMgrPanel2());
		GuiUtil.setFixSize(frm, 800, 600);
		frm.setVisible(true);
		frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/**
	 * 自动刷新代理服务状态
	 */
	class AutoRefreshThread extends Thread {
		/**
		 * Counts down on each check that finds the panel hidden and is never reset. With a start
		 * of 3, the thread returns on the fifth hidden check, so it still refreshes four times
		 * while hidden.
		 */
		int iCloseTryTime = 3;

		public void run() {
			while (true) {
				if (!GuiUtil.isComponentVisible(AgentMgrPanel2.this)) {
					if (iCloseTryTime-- < 0) {
						System.out.println("Quit 'Auto refresh agent status' thread");
						return;
					}
				}
				// Refreshes on every pass, including passes where the panel is hidden but the
				// countdown has not yet run out.
				_doRefreshData();
				try {
					sleep(2000);
				} catch (InterruptedException exp) {
					System.out.println("Quit 'Auto refresh agent status' thread");
					return;
				}
			}
		}
	}

	AutoRefreshThread _threadAutoRfs = null;
	/**
	 * Guards _threadAutoRfs so overlapping calls to startAutoRefresh cannot leave two refresh
	 * threads running.
	 */
	ReentrantLock _lockThread = new ReentrantLock();

	/**
	 * 启动自动刷新线程
	 */
	public void startAutoRefresh() {
		_lockThread.lock();
		try {
			if (_threadAutoRfs != null) {
				// Stops the old thread before starting a new one, so only the latest thread keeps
				// polling.
				_threadAutoRfs.interrupt();
				_threadAutoRfs = null;
			}
			_threadAutoRfs = new AutoRefreshThread();
			_threadAutoRfs.start();
		} finally {
			_lockThread.unlock();
		}
	}

	/**
	 * Each time the view is shown, a fresh refresh thread starts and the privileges are checked
	 * again.
	 */
	public void OnShowThis(DockableState newState) {
		super.OnShowThis(newState);
		startAutoRefresh();
		refreshButtonPrivilege();
	}

	public void OnBtnRefresh() {
		// Runs _doRefreshData off the calling thread, so the button does not block the Swing
		// thread during the remote calls.
		ToolUtilities.asynCallFunction(this, "_doRefreshData", new Object[] {});
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Refresh) {
				OnBtnRefresh();
			} else if (e.getSource() == jBtn_Create) {
				OnBtnCreate();
			} else if (e.getSource() == jMItem_CreateAgent) {
				OnBtnCreateAgent();
			} else if (e.getSource() == jMItem_CreateWorker) {
				OnBtnCreateWorker();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();
			} else if (e.getSource() == jBtn_Restart) {
				OnBtnRestartWorker();
			} else if (e.getSource() == jBtn_ReadWorkerOutput) {
				OnBtnReadWorkerOutput();
			} else if (e.getSource() == jBtn_ForceRestart) {
				OnBtnForceRestartWorker();
			} else if (e.getSource() == jBtn_ForceUpgrade) {
				OnBtnForceUpgrade();
			}
		} catch (Exception exp) {
			// Any exception from a handler ends up in the error dialog instead of reaching Swing.
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Makes one remote call for the agent list and one more per agent for its workers, then queues
	 * showDatas on the event thread. If any call fails, the trace is printed and the table keeps
	 * its old contents.
	 */
	public void _doRefreshData() {
		try {
			List<Pair<AgentStatus, List<WorkerStatus>>> lstDatas = new ArrayList<Pair<AgentStatus, List<WorkerStatus>>>();
			List<AgentStatus> lstAgents = dfcutil.getDfcIntf().getAllAgentStatus();
			if (!ToolUtilities.isObjectEmpty(lstAgents)) {
				for (AgentStatus agt : lstAgents) {
					List<WorkerStatus> wrk = dfcutil.getDfcIntf().getWorkerStatus(agt.getAgent().getRDN(), true);
					lstDatas.add(new Pair<AgentStatus, List<WorkerStatus>>(agt, wrk));
				}
			}
			GuiUtil.invokeLater(this, "showDatas", new Object[] { lstDatas });
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * 得到所选的RND
	 * 
	 * @return
	 */
	public Set<String> getSelectRDN() {
		// A TreeSet, so the RDNs come back sorted and without duplicates. With single selection it
		// holds at most one entry.
		Set<String> selMos = new TreeSet<String>();
		int[] selRows = jTbl_Agent.getSelectedRows();
		if (ToolUtilities.isObjectEmpty(selRows)) {
			return selMos;
		}
		for (int rowIdx : selRows) {
			// Column 0 yields the status object itself (see MyNode.getValueAt), so no lookup by
			// node is needed.
			Object agtData = jTbl_Agent.getValueAt(rowIdx, 0);
			if (agtData != null && agtData instanceof AgentStatus) {
				selMos.add(((AgentStatus) agtData).getAgent().getRDN());
			} else if (agtData != null && agtData instanceof WorkerStatus) {
				selMos.add(((WorkerStatus) agtData).getWorkerMO().getRDN());
			}
		}
		return selMos;
	}

	/**
	 * 得到所选的Mo
	 * 
	 * @return
	 */
	public List<ManagedData> getSelectMos() {
		List<ManagedData> selMos = new ArrayList<ManagedData>();
		int[] selRows = jTbl_Agent.getSelectedRows();
		if (ToolUtilities.isObjectEmpty(selRows)) {
			return selMos;
		}
		for (int rowIdx : selRows) {
			Object agtData = jTbl_Agent.getValueAt(rowIdx, 0);
			if (agtData != null && agtData instanceof AgentStatus) {
				selMos.add(((AgentStatus) agtData).getAgent());
			} else if (agtData != null && agtData instanceof WorkerStatus) {
				selMos.add(((WorkerStatus) agtData).getWorkerMO());
			}
		}
		return selMos;
	}

	/**
	 * 得到选择了的第一个节点状态
	 * 
	 * @return
	 */
	public Object getSelectStatus() {
		// getSelectedRow returns -1 when nothing is selected, and that is mapped to null here.
		int selRows = jTbl_Agent.getSelectedRow();
		if (selRows < 0) {
			return null;
		}
		return jTbl_Agent.getValueAt(selRows, 0);
	}

	/**
	 * Clears the selection, then reselects every row whose agent or worker RDN is in the given
	 * set. This keeps a selection across a full rebuild of the tree.
	 */
	public void selectRows(Set<String> agtRdns) {
		jTbl_Agent.clearSelection();
		for (int i = 0; i < jTbl_Agent.getRowCount(); i++) {
			Object agtData = jTbl_Agent.getValueAt(i, 0);
			String thisRDN = null;
			if (agtData != null && agtData instanceof AgentStatus) {
				thisRDN = ((AgentStatus) agtData).getAgent().getRDN();
			} else if (agtData != null && agtData instanceof WorkerStatus) {
				thisRDN = ((WorkerStatus) agtData).getWorkerMO().getRDN();
			}
			if (agtRdns.contains(thisRDN)) {
				jTbl_Agent.getSelectionModel().addSelectionInterval(i, i);
			}
		}
	}

	public void showDatas(List<Pair<AgentStatus, List<WorkerStatus>>> lstAgtStatus) {
		// The selection is captured before the nodes are removed, because removing them clears the
		// rows it refers to.
		Set<String> selRows = getSelectRDN();
		_model.removeChildNodes(_root);
		for (Pair<AgentStatus, List<WorkerStatus>> pair : lstAgtStatus) {
			AgentStatus agentS = pair.left;
			List<WorkerStatus> lstWrks = pair.right;
			long totalLoading = 0;
			if (!ToolUtilities.isObjectEmpty(lstWrks)) {
				for (WorkerStatus ws : lstWrks) {
					totalLoading += ws.getLoading();
				}
			}
			// Overwrites the agent's loading with the sum of its workers' loadings. Workers with
			// loadings 3 and 5 make the agent show 8, and an agent with no workers shows 0.
			agentS.setLoading(totalLoading);
			// Add Agent Node :
			MyNode agtNode = (MyNode) _model.addNode(_root, new MyNode(agentS));
			if (!ToolUtilities.isObjectEmpty(lstWrks)) {
				// Add Worker Nodes
				for (WorkerStatus ws : lstWrks) {
					_model.addNode(agtNode, new MyNode(ws));
				}
			}
		}
		// Every agent is expanded so worker rows exist before selectRows looks for them by row
		// index.
		jTbl_Agent.expandAll();
		GuiUtil.adjustTableColumnWidth(jTbl_Agent, 800);
		selectRows(selRows);
		// Updates the buttons for the restored selection, since reselecting during the rebuild may
		// not match the state before it.
		OnSelectChanged();
	}

	public void OnBtnCreate() throws Exception {
		JPopupMenu jPopCreate = new JPopupMenu();
		jPopCreate.add(jMItem_CreateAgent);
		jPopCreate.add(jMItem_CreateWorker);
		// Opens the create menu just below the button, 2 pixels under its bottom edge.
		jPopCreate.show(jBtn_Create, 0, jBtn_Create.getHeight() + 2);
	}

	public void OnBtnCreateAgent() throws Exception {
		AgentEditorPanel editor = new AgentEditorPanel();
		editor.showData(new AgentMO());
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, this, dfcutil.getInstance(), true);
		// Shows the dialog again after a failed create so the user can correct the input. The loop
		// ends on success or as soon as showModel returns false.
		while (dlg.showModel(true)) {
			try {
				dfcutil.getDfcIntf().createAgentMO((AgentMO)editor.getDataFromGui());
				OnBtnRefresh();
				break;
			} catch (Throwable err) {
				DetailErrorMsg.showError(this, err);
			}
		}
	}

	public void OnBtnCreateWorker() throws Exception {
		// 用户选择了某个Agent, 则添加Worker
		Object selObj = getSelectStatus();
		if (selObj == null) {
			return;
		}
		String agentRDN = null;
		// A selected worker adds a sibling under its own parent agent, whose RDN is taken from the
		// worker's PDN.
		if (selObj instanceof AgentStatus) {
			agentRDN = ((AgentStatus) selObj).getAgent().getRDN();
		} else if (selObj instanceof WorkerStatus) {
			agentRDN = DNParser.getRDN(((WorkerStatus) selObj).getWorkerMO().getPDN());
		}
		String sPort = javax.swing.JOptionPane.showInputDialog(this, dfcutil.getString("Input port for worker"));
		if (ToolUtilities.isStringEmpty(sPort))
			return;
		// The port is checked before anything is created, and a non-numeric or out-of-range entry
		// raises an exception that actionPerformed shows.
		ToolUtilities.verifyPortRange(ToolUtilities.getInteger(sPort));
		AgentWorker worker = new AgentWorker();
		worker.setPDN(agentRDN);
		worker.setRmiPort(ToolUtilities.getInteger(sPort));
		// Creation runs as _doCreateWorker behind a wait dialog, and the refresh is requested once
		// that call returns.
		JWaitDialog.showWaitDialog(dfcutil.getString("Creating and install worker"), this, this, "_doCreateWorker", new Object[] { worker });
		OnBtnRefresh();
	}

	public void _doCreateWorker(AgentWorker newWorker) throws Exception {
		dfcutil.getDfcIntf().createWorker(newWorker);
	}

	public void OnDBClickTable() {
		Object selObj = getSelectStatus();
		if (selObj == null)
			return;
		if (selObj instanceof AgentStatus) {
			if (((AgentStatus) selObj).getError() != null) {
				DetailErrorMsg.showError(this, ((AgentStatus) selObj).getError());
			}
		} else if (selObj instanceof WorkerStatus) {
			if (((WorkerStatus) selObj).getError() != null) {
				DetailErrorMsg.showError(this, ((WorkerStatus) selObj).getError());
			}
		}
	}

	/**
	 * Two confirmations are required, and each must return 0 (YES_OPTION) to go on. Closing or
	 * answering no at either one cancels the delete.
	 */
	public void OnBtnDelete() throws Exception {
		// 提示用户警告
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warn_before_delete_agent_worker"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warn_confirm_import_operation"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		JWaitDialog.showWaitDialog(dfcutil.getString("Deleting and uninstall"), this, this, "_doDelete", new Object[] {});
	}

	/**
	 * Deletes each selected object by its type. The refresh in the finally block runs even if a
	 * delete throws, so the table shows any partial result.
	 */
	public void _doDelete() throws Exception {
		List<ManagedData> selMos = getSelectMos();
		if (ToolUtilities.isObjectEmpty(selMos)) {
			return;
		}
		try {
			for (ManagedData mo : selMos) {
				if (mo instanceof AgentMO) {
					dfcutil.getDfcIntf().deleteAgentMO(mo.getRDN());
				} else if (mo instanceof AgentWorker) {
					dfcutil.getDfcIntf().deleteWorker((AgentWorker) mo);
				}
			}
		} finally {
			_doRefreshData();
		}

	}

	/**
	 * Hides or disables every action first, then turns on only those that fit the selected node
	 * type. With nothing selected, all of them stay off.
	 */
	public void OnSelectChanged() {
		jBtn_Delete.setEnabled(false);
		jBtn_Restart.setEnabled(false);
		jBtn_ForceRestart.setVisible(false);
		jBtn_ReadWorkerOutput.setVisible(false);
		jBtn_ForceUpgrade.setVisible(false);
		jBtn_Restart.setVisible(false);
		jMItem_CreateWorker.setEnabled(false);
		Object selObj = getSelectStatus();
		if (selObj != null) {
			if (selObj instanceof AgentStatus) {
				jBtn_Delete.setEnabled(true);
				jMItem_CreateWorker.setEnabled(true);
				jBtn_ForceUpgrade.setVisible(true);
			} else if (selObj instanceof WorkerStatus) {
				if(ToolUtilities.isDebug()) {
					// The plain restart button is shown only in debug mode, though it is enabled
					// for any selected worker.
					jBtn_Restart.setVisible(true);
				}
				jBtn_Delete.setEnabled(true);
				jMItem_CreateWorker.setEnabled(true);
				jBtn_Restart.setEnabled(true);
				jBtn_ForceRestart.setVisible(true);
				jBtn_ReadWorkerOutput.setVisible(true);
			}
		}
	}

	public void OnBtnRestartWorker() throws Exception {
		// 用户选择了Worker, 则重启这Worker
		Object selObj = getSelectStatus();
		if (selObj == null || !(selObj instanceof WorkerStatus))
			return;
		WorkerStatus ws = (WorkerStatus) selObj;
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warn_before_restart_worker"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		// Calls restartAgentWorker on the remote interface by name, with the worker MO and the two
		// numbers 5000 and 5000. The forced variant differs only in passing -1 as the second
		// number.
		JWaitDialog.showWaitDialog(dfcutil.getString("Restart agent worker"), this, dfcutil.getDfcIntf(),
				"restartAgentWorker", new Object[] { ws.getWorkerMO(), 5000, 5000 });
	}

	public void OnBtnReadWorkerOutput() throws Exception {
		Object selObj = getSelectStatus();
		if (selObj == null || !(selObj instanceof WorkerStatus))
			return;
		final WorkerStatus ws = (WorkerStatus) selObj;
		final JTextArea jTxt = new JTextArea();
		jTxt.setLineWrap(true);
		jTxt.setFont(new Font("Dialog", Font.PLAIN, 13));
		jTxt.setBackground(Color.black);
		jTxt.setForeground(Color.white);
		String sLabel = AgentMO.getAgentText(ws.getAgentName()) + " : " + ws.getWorkerMO().getRmiPort();
		// Fetches the worker's latest output once, with arguments -1 and 200, before the dialog
		// opens so the window is not empty.
		MultiPageResult<String> lstLines = dfcutil.getDfcIntf().readWorkerLastOutput(ws.getAgentName(), ws.getWorkerMO().getRmiPort(), -1, 200);
		jTxt.setText(ToolUtilities.listToString(lstLines.getListData()));
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(new JScrollPane(jTxt), this, dfcutil.getInstance(), true);
		dlg.setTitle(sLabel);
		dlg.getButtonBar().setVisible(false);
		dlg.setPreferredSize(new Dimension(840, 480));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// The dialog is opened non-modally (false), so this method goes on to start the polling
		// thread while the window is showing.
		dlg.showModel(false);
		// Re-reads the output every second and replaces the text. The visibility check comes after
		// each read, so one more read happens after the window closes before the thread ends.
		new Thread("Auto refresh worker output : " + sLabel) {
			public void run() {
				while (true) {
					ToolUtilities.sleep(1000);
					try {
						MultiPageResult<String> lstLines = dfcutil.getDfcIntf().readWorkerLastOutput(ws.getAgentName(), ws.getWorkerMO().getRmiPort(), -1, 200);
						jTxt.setText(ToolUtilities.listToString(lstLines.getListData()));
					} catch (Exception exp) {
						exp.printStackTrace();
					}
					// Check to stop the thread :
					if (!GuiUtil.isComponentVisible(jTxt)) {
						break;
					}
				}
			}
		}.start();
	}

	public void OnBtnForceRestartWorker() throws Exception {
		Object selObj = getSelectStatus();
		if (selObj == null || !(selObj instanceof WorkerStatus))
			return;
		WorkerStatus ws = (WorkerStatus) selObj;
		// Like OnBtnRestartWorker but with a second confirmation, and -1 instead of 5000 as the
		// second number passed to restartAgentWorker.
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warn_before_force_restart_worker"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warn_confirm_import_operation"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		JWaitDialog.showWaitDialog(dfcutil.getString("Restart agent worker"), this, dfcutil.getDfcIntf(),
				"restartAgentWorker", new Object[] { ws.getWorkerMO(), -1, 5000 });
	}

	public void OnBtnForceUpgrade() throws Exception {
		Object selObj = getSelectStatus();
		if (selObj == null || !(selObj instanceof AgentStatus))
			return;
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warn_before_force_upgrade_all_worker"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warn_confirm_import_operation"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		AgentStatus as = (AgentStatus) selObj;
		// The wait dialog returns the result of upgradeAgent, which is cast to the new version
		// string shown to the user.
		String sNewVersion = (String) JWaitDialog.showWaitDialog(dfcutil.getString("force_upgrade_all_worker"), this, dfcutil.getDfcIntf(),
				"upgradeAgent", new Object[] { as.getAgent(), true });
		JOptionPane.showMessageDialog(this, dfcutil.getString("Upgrade successfully!") + "\n" + dfcutil.getString("New Version") + " : " + sNewVersion);
	}
}
