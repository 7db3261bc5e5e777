/*
 * Shows every SSH agent as a row in a sortable Swing table, with buttons and popup menus that send
 * remote commands for the selected rows. Refresh has two steps: _doRefreshData fetches all agent
 * statuses off the event thread, and showDatas rebuilds the table on the event thread. Table
 * column 0 holds the SshAgentStatus object itself, and every selection helper reads it back from
 * there. Most commands confirm first, skip the server process row and refresh the table
 * afterwards. While the panel is shown, a background thread repeats the fetch every two seconds.
 */
package com.telrito.dfc.gui.sshAgent;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.javaDev.JavaGuiDebugger;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.model.exception.McValidationException;
import com.telrito.sshAgent.SshAgentStatus;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.component.JTextField_Search;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.dfc.physical.ServerProcessAgentMO;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class SshAgentMgrPanel extends DFCBaseDockView
		implements ActionListener {
	JButton jBtn_Refresh = GuiUtil.createToolButton(
			"refresh.png", dfcutil.getString("Refresh"), this);
	JButton jBtn_Create = GuiUtil.createToolButton("add.gif",
			dfcutil.getString("Create"), this);
	JButton jBtn_Duplicate = GuiUtil.createToolButton(
			"dfc/copy.png", dfcutil.getString("Duplicate"), this);
	JButton jBtn_Rebuild = GuiUtil.createToolButton(
			"dfc/rebuild.png", dfcutil.getString("Rebuild Agent"), this);
	JButton jBtn_Delete = GuiUtil.createToolButton(
			"remove.png", dfcutil.getString("Delete"), this);
	JButton jBtn_ResetDebugMode = GuiUtil.createToolButton(
			"dfc/resetDebug.png", dfcutil.getString("Reset Debug Mode"), this);
	JButton jBtn_FlowCenterConfig = GuiUtil.createToolButton(
			"dfc/flow_center.png", dfcutil.getString("FLow Center Config"), this);

	JButton jBtn_Online = GuiUtil.createToolButton(
			"dfc/auto_run.png", dfcutil.getString("Set Online"), this);
	JButton jBtn_Offline = GuiUtil.createToolButton(
			"dfc/terminate_16.png", dfcutil.getString("Set Offline"), this);
	JButton jBtn_Enable = GuiUtil.createToolButton(
			"OK_16.png", dfcutil.getString("Enable Agent"), this);
	JButton jBtn_Disable = GuiUtil.createToolButton(
			"illegal_16.png", dfcutil.getString("Disable Agent"), this);

	JButton jBtn_Restart = GuiUtil.createToolButton(
			"dfc/reboot.png", dfcutil.getString("Reboot Agent"), this);
	JButton jBtn_Shutdown = GuiUtil.createToolButton(
			"dfc/shutdown.png", dfcutil.getString("Shutdown Agent"), this);
	JButton jBtn_AppType = GuiUtil.createToolButton(
			"dfc/setup.png", dfcutil.getString("Change Application Type"), this);

	JButton jBtn_ReadWorkerOutput = GuiUtil.createToolButton(
			"dfc/command_16.png", dfcutil.getString("Read Last Output"), this);
	protected JButton jBtn_BindingDomain = new JButton("");
	JTextField_Search jTxt_Filter = new JTextField_Search();

	/**
	 * Column titles are translated through dfcutil.getString when jbInit adds them, so these keys
	 * also serve as lookup keys.
	 */
	String[] _header = { "Agent", "Status",
			"IP", "Port", "Online", "Loading", "Startup Time",
			"PID", "Thread Count", "Memory", "CPU", "Detail"
			};
	/**
	 * Column indexes into _header. They must stay in step with the order of the row array built in
	 * addRow.
	 */
	final static int _agentStatus = 0;
	final static int _status = 1;
	final static int _ip = 2;
	final static int _Port = 3;
	final static int _online = 4;
	final static int _Loading = 5;
	final static int _StartTime = 6;
	final static int _PID = 7;
	final static int _ThreadCount = 8;
	final static int _Mem = 9;
	final static int _Cpu = 10;
	final static int _Detail = 11;

	/**
	 * Keeps the server process row first and orders the other agents by display name. Cells that
	 * are not SshAgentStatus objects fall back to the model's default comparison.
	 */
	protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
		@Override
		public int compareValue(Object objLeft, Object objRight)
				throws Exception {
			if (objLeft == null || !(objLeft instanceof SshAgentStatus)
					|| objRight == null || !(objRight instanceof SshAgentStatus)) {
				return super.compareValue(objLeft, objRight);
			}
			SshAgentStatus agtLeft = (SshAgentStatus) objLeft;
			SshAgentStatus agtRight = (SshAgentStatus) objRight;
			// the server process always stays on top, whatever the sort direction
			int ii = getSortState() == 2 ? 1 : -1;
			if (agtLeft.getAgent().isServerProcess())
				return -1 * ii;
			if (agtRight.getAgent().isServerProcess())
				return 1 * ii;
			return ToolUtilities.compareString(agtLeft.getAgent().getNameText(),
					agtRight.getAgent().getNameText());
		}
	};
	JTable jTbl_Agent = new JTable(_model);

	/**
	 * Draws the Memory cell as a filled bar whose colour depends on the used/max ratio, and writes
	 * "used / max" over it.
	 */
	public static class MemBar extends DefaultTableCellRenderer {
		final Color c1 = new Color(130, 150, 255);
		final Color c2 = new Color(250, 220, 90);
		final Color c3 = new Color(255, 130, 80);
		final Color c4 = new Color(255, 40, 40);
		/**
		 * These values are overwritten on every render call, so one shared renderer never carries
		 * one row's numbers into the next row.
		 */
		long _used = 0;
		long _max = -1;

		public MemBar() {
			setHorizontalTextPosition(SwingConstants.CENTER);
		}

		/**
		 * Passes false for isSelected, so this cell does not take the selection colours. Column 9
		 * is hard-coded here and matches _Mem. A Pair that does not hold Longs is ignored, leaving
		 * both values at 0.
		 */
		@Override
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(
					table, value, false, hasFocus, row, column);
			_used = 0;
			_max = 0;
			if (column == 9 && (value != null) && (value instanceof Pair)) {
				try {
					_used = (Long) ((Pair) value).left;
					_max = (Long) ((Pair) value).right;
				} catch (Throwable e) {
				}
			}
			return this;
		}

		/**
		 * Worked example: used 850 and max 1000 gives 85%, which is not below 85, so the bar is
		 * orange (c3). Width 100 gives iWidth 97 and a bar 850*97/1000 = 82 pixels wide. With a
		 * null cell both values are 0: the ratio is NaN, so every test fails and red is picked,
		 * then the long division by zero in fillRect throws and the text becomes "Unknown".
		 */
		@Override
		protected void paintComponent(Graphics g) {
			try {
				int iHeight = getHeight() - 3;
				int iWidth = getWidth() - 3;
				if (((double) _used * 100) / _max < 80) {
					g.setColor(c1);
				} else if (((double) _used * 100) / _max < 85) {
					g.setColor(c2);
				} else if (((double) _used * 100) / _max < 89) {
					g.setColor(c3);
				} else {
					g.setColor(c4);
				}
				g.fillRect(1, 1, (int) (_used * iWidth / _max), iHeight);
				g.drawRect(1, 1, iWidth, iHeight);
				// The text is set during painting, just before super.paintComponent draws it over
				// the bar.
				setText(ToolUtilities.memSize2String(_used) + " / "
						+ ToolUtilities.memSize2String(_max));
			} catch (Throwable err) {
				setText(dfcutil.getString("Unknown"));
			}
			super.paintComponent(g);
		}
	}

	/**
	 * Renders the agent name together with small status icons. It returns a horizontal Box that
	 * contains this label plus the HTTP, debug and monitor icons, not the label alone.
	 */
	class MainRender extends DefaultTableCellRenderer {
		Box myBox = Box.createHorizontalBox();
		JLabel jLabMonitor = new JLabel(
				GuiResource.getIcon("dfc/monitor.png"));
		JLabel jLabDebug = new JLabel(
				GuiResource.getIcon("dfc/debug_16.png"));
		JLabel jLabMsHttp = new JLabel(
				GuiResource.getIcon("dfc/internet.png"));

		/**
		 * The renderer adds itself as the first child of the box, so its text and icon appear to
		 * the left of the glue, and the extra icons sit at the right edge.
		 */
		public MainRender() {
			jLabMsHttp.setToolTipText(dfcutil.getString("HTTP Service Enable"));
			myBox.add(this);
			myBox.add(MBox.HGlue());
			myBox.add(jLabMsHttp);
			myBox.add(MBox.HStrut(1));
			myBox.add(jLabDebug);
			myBox.add(MBox.HStrut(1));
			myBox.add(jLabMonitor);
			myBox.add(MBox.HStrut(1));

			jLabMsHttp.setVisible(false);
			jLabDebug.setVisible(false);
			myBox.setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			super.getTableCellRendererComponent(
					table, value, isSelected, hasFocus, row, column);
			// The HTTP and debug icons are hidden on every call and shown again only when the
			// current row needs them, because one renderer instance paints every row.
			jLabMsHttp.setVisible(false);
			jLabDebug.setVisible(false);

			if (value != null && (value instanceof SshAgentStatus)) {
				SshAgentStatus ss = (SshAgentStatus) value;
				// In debug mode the RDN is appended in parentheses, for example "agentA(rdn)".
				setText(ss.getAgent()
						.getNameText()
						+ (ToolUtilities.isDebug() ? "(" + ss.getAgent().getRDN() + ")"
								: ""));
				this.setForeground(Color.black);
				jLabMonitor.setVisible(true);
				if (ss.getAgent().isAutoRestartRebuild()) {
					jLabMonitor.setIcon(GuiResource.getIcon("dfc/monitor.png"));
				} else {
					jLabMonitor.setIcon(
							GuiResource.getIcon("dfc/monitorDisable.png"));
				}
				// The server process row shows no monitor icon. A disabled agent shows the illegal
				// icon in gray. Otherwise the icon follows the application type, and debug agents
				// are also drawn in gray.
				if (ss.getAgent().isServerProcess()) {
					jLabMonitor.setVisible(false);
					setIcon(GuiResource.getIcon("dfc/deamon_mate.png"));
				} else if (ss.getAgent().isDisabled()) {
					jLabMonitor.setVisible(false);
					setIcon(GuiResource.getIcon("illegal_16.png"));
					this.setForeground(Color.gray);
				} else {
					if (ss.getAgent().isAppStreaming()) {
						setIcon(GuiResource.getIcon("dfc/stream_flow.png"));
					} else if (ss.getAgent().isAppFlowCenter()) {
						setIcon(GuiResource.getIcon("dfc/flow_center.png"));
					} else {
						setIcon(GuiResource.getIcon("dfc/deamon.png"));
					}
					if (ss.getAgent().isEnableHttpService()) {
						jLabMsHttp.setVisible(true);
					}
					if (ss.getAgent().isDebug()) {
						jLabDebug.setVisible(true);
						this.setForeground(Color.gray);
					}
				}
			}
			// The box copies the background the superclass chose, so the selection highlight
			// covers the whole cell and not only the label part.
			myBox.setBackground(getBackground());
			return myBox;
		}

	}

	/**
	 * Paints the connection flag as a green "Connected" or red "Disconnected" cell.
	 */
	class ConnRender extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			super.getTableCellRendererComponent(
					table, value, isSelected, hasFocus, row, column);

			// The colour is set after the superclass call, so it also replaces the selection
			// colour on selected rows.
			if (value != null && (value instanceof Boolean)) {
				if (((Boolean) value).booleanValue()) {
					Color colorGreen = new Color(170, 255, 80);
					setBackground(colorGreen);
					setText(dfcutil.getString("Connected"));
				} else {
					Color colorRed = new Color(255, 80, 100);
					setBackground(colorRed);
					setText(dfcutil.getString("Disconnected"));
				}
			}
			return this;
		}
	}

	/**
	 * Replaces the Online column's Boolean with a translated word and a matching icon.
	 */
	class OnlineRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			super.getTableCellRendererComponent(
					table, value, isSelected, hasFocus, row, column);

			if (value != null && (value instanceof Boolean)) {
				if (((Boolean) value).booleanValue()) {
					setText(dfcutil.getString("Online"));
					setIcon(GuiResource.getIcon("dfc/auto_run.png"));
				} else {
					setText(dfcutil.getString("Offline"));
					setIcon(GuiResource.getIcon("dfc/terminate_16.png"));
				}
			}
			return this;
		}
	}

	/**
	 * Every field initializer has run before jbInit, including the menu items, editor cache and
	 * lock that are declared further down, so jbInit can use all of them.
	 */
	public SshAgentMgrPanel() {
		jbInit();
	}

	public String[] getHeader() {
		return _header;
	}

	/**
	 * Builds the columns, renderers, mouse handling and toolbar. Columns are added before
	 * setHeader and before the initial sort on column 0 with sort state 2, so the sort has columns
	 * to act on.
	 */
	public void jbInit() {
		Box mainBox = Box.createVerticalBox();
		String[] header = getHeader();
		for (int i = 0; i < header.length; i++) {
			_model.addColumn(dfcutil.getString(header[i]));
		}
		try {
			SortButtonRenderer.setHeader(jTbl_Agent);
			_model.sortColumn(_agentStatus, 2);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		jTbl_Agent.setRowHeight(23);
		// Renderers are attached by column index, so they rely on the _header order.
		jTbl_Agent.getColumnModel().getColumn(_agentStatus)
				.setCellRenderer(new MainRender());
		jTbl_Agent.getColumnModel().getColumn(_status).
				setCellRenderer(new ConnRender());
		jTbl_Agent.getColumnModel().getColumn(_online)
				.setCellRenderer(new OnlineRenderer());
		jTbl_Agent.getColumnModel().getColumn(_Mem).
				setCellRenderer(new MemBar());
		jTbl_Agent.getColumnModel().getColumn(_online).
				setMaxWidth(80);
		// A left double-click shows the agent's stored error. A single right-click opens the
		// debugger menu.
		jTbl_Agent.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
					OnDBClickTable();
				} else if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) {
					OnRightClickTable(e);
				}
			}
		});
		// Hidden toolbar entries, such as the binding-domain button, still keep their place in the
		// bar.
		GuiUtil.setFixSize(jTxt_Filter, 180, 22);
		jBtn_BindingDomain.setVisible(false);
		mainBox.add(MBox.createHBar(22,
				new Component[] {
						jBtn_Refresh,
						MBox.HStrut(5),
						jBtn_Create,
						MBox.HSeperator(),
						jBtn_Duplicate,
						jBtn_Rebuild,
						jBtn_Delete,
						MBox.HSeperator(),
						jBtn_Online,
						jBtn_Offline, MBox.HStrut(2), jBtn_ResetDebugMode,
						MBox.HSeperator(),
						jBtn_Enable,
						jBtn_Disable, jBtn_AppType,
						jBtn_Restart,
						jBtn_Shutdown,
						jBtn_FlowCenterConfig,
						MBox.HSeperator(),
						jBtn_ReadWorkerOutput,
						jBtn_BindingDomain,
						MBox.HSeperator(), jTxt_Filter, MBox.HStrut(1),
						MBox.HGlue()
				}));
		mainBox.add(new JScrollPane(jTbl_Agent));
		// The application-type button is shown only in debug mode. OnEvtSwitchDebugMode updates it
		// when the mode changes.
		jBtn_AppType.setVisible(ToolUtilities.isDebug());
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		jTxt_Filter.setHintText(dfcutil.getString("Filter by name ip port"));
		jTxt_Filter.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Only Enter applies the filter, by starting a full refresh. Other keys just edit
				// the text.
				if (e.getKeyChar() != '\n') {
					return;
				}
				try {
					OnBtnRefresh();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs _doRefreshData on a background thread. The method is named as a string, so renaming it
	 * means updating this literal too.
	 */
	public void OnBtnRefresh() throws RemoteException, Exception {
		ToolUtilities.asynCallFunction(this, "_doRefreshData", new Object[0]);
	}

	/**
	 * Uses the first selected row and returns null when nothing is selected. Column 0 is cast
	 * straight to SshAgentStatus.
	 */
	public SshAgentMO getSelectAgent() {
		int selRow = jTbl_Agent.getSelectedRow();
		if (selRow < 0) {
			return null;
		}
		SshAgentStatus as = (SshAgentStatus) _model.getValueAt(selRow, 0);
		return as.getAgent();
	}

	public SshAgentStatus getSelectAgentStatus() {
		int selRow = jTbl_Agent.getSelectedRow();
		if (selRow < 0) {
			return null;
		}
		SshAgentStatus as = (SshAgentStatus) _model.getValueAt(selRow, 0);
		return as;
	}

	/**
	 * Returns the RDNs of all selected rows in a sorted set with no duplicates. An empty selection
	 * gives an empty set, never null.
	 */
	public Set<String> getSelectAgents() {
		Set<String> selAgent = new TreeSet<String>();
		int[] selRows = jTbl_Agent.getSelectedRows();
		if (ToolUtilities.isObjectEmpty(selRows)) {
			return selAgent;
		}
		for (int rowIdx : selRows) {
			SshAgentStatus ss = (SshAgentStatus) _model.getValueAt(rowIdx, 0);
			selAgent.add(ss.getAgent().getRDN());
		}
		return selAgent;
	}

	/**
	 * Selects again every row whose RDN is in the set. RDNs that are no longer in the table are
	 * ignored.
	 */
	public void selectAgents(Set<String> agtRdns) {
		jTbl_Agent.clearSelection();
		for (int i = 0; i < _model.getRowCount(); i++) {
			SshAgentStatus ss = (SshAgentStatus) _model.getValueAt(i, 0);
			if (agtRdns.contains(ss.getAgent().getRDN())) {
				jTbl_Agent.getSelectionModel().addSelectionInterval(i, i);
			}
		}
	}

	/**
	 * Runs off the event thread. The remote list is handed to showDatas through
	 * GuiUtil.invokeLater. On failure the stack trace is printed and the table stays as it was.
	 */
	public void _doRefreshData() {
		try {
			List<SshAgentStatus> lstAgents = dfcutil.getDfcIntf()
					.getAllSshAgentStatus();
			GuiUtil.invokeLater(this, "showDatas", new Object[] { lstAgents });
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	public void showData() throws Exception {
		OnBtnRefresh();
	}

	/**
	 * Rebuilds the whole table from the fetched list. The sort column, sort state and selected
	 * RDNs are saved before the rows are cleared and restored afterwards, so a refresh every two
	 * seconds does not reset the user's view.
	 */
	public void showDatas(List<SshAgentStatus> lstAgents) {
		int orgSortColumn = _model.getSortColumn();
		int orgSortStatus = _model.getSortState();
		Set<String> setSelect = getSelectAgents();
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		String sFilter = jTxt_Filter.getText().trim();
		if (!ToolUtilities.isObjectEmpty(lstAgents)) {
			for (SshAgentStatus worker : lstAgents) {
				if (!ToolUtilities.isStringEmpty(sFilter)
						&& worker.getAgent().getNameText().indexOf(sFilter) < 0
						&& worker.getAgent().getIPAddr().indexOf(sFilter) < 0
						&& (worker.getAgent().getRmiPort() + "")
								.indexOf(sFilter) < 0) {
					continue;
				}
				this.addRow(worker);
			}
		}
		try {
			// The previous sort is applied again only if a column was sorted (index 0 or more) and
			// the state is above 0.
			if (orgSortColumn >= 0 && orgSortStatus > 0) {
				_model.sortColumn(orgSortColumn, orgSortStatus);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		GuiUtil.adjustTableColumnWidth(jTbl_Agent, 840);
		jTbl_Agent.getColumnModel().getColumn(0).setMinWidth(180);
		// Selection is restored last, after sorting and column sizing, so it lands on the rows'
		// final positions.
		selectAgents(setSelect);
	}

	/**
	 * Asks for confirmation before it checks the selection, then edits debug settings in a modal
	 * dialog. It sends the RDN, debug flag, debug port and a 10000 value to resetAgentDebug while
	 * a wait dialog is shown.
	 */
	public void OnBtnResetDebugMode() throws Exception {
		if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_before_force_restart_worker"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		SshAgentMO agt = this.getSelectAgent();
		if (agt == null) {
			return;
		}
		SshAgentDebugSetPanel panel = new SshAgentDebugSetPanel();
		panel.showData(agt);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel,
				this, dfcutil.getInstance(), true);
		dlg.pack();
		if (!dlg.showModel()) {
			return;
		}
		JWaitDialog.showWaitDialog(
				dfcutil.getString("Reset debug mode and restart")
						+ " ... ",
				this, dfcutil.getDfcIntf(), "resetAgentDebug",
				new Object[] {
						agt.getRDN(),
						panel.getIsDebug(),
						panel.getDebugPort(),
						10000 });

		OnBtnRefresh();
	}

	/**
	 * Applies to flow-center agents only. A restart confirmation is asked for only when the
	 * database, or its min or max connection counts, changed.
	 */
	public void OnBtnUpdateFlowCenterConfig() throws Exception {
		SshAgentMO agt = this.getSelectAgent();
		if (agt == null || !agt.isAppFlowCenter()) {
			return;
		}
		FlowCenterConfigPanel panel = new FlowCenterConfigPanel();
		panel.showData(agt);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel,
				this, dfcutil.getInstance(), true);
		dlg.pack();
		if (!dlg.showModel()) {
			return;
		}
		// The original datasource is read first, and the panel writes into a clone, so orgDs still
		// holds the old settings for the comparison below.
		DBDatasource orgDs = agt.getFlowCenterDB();
		agt = (SshAgentMO) panel.getDataFromGui((SshAgentMO) agt.clone());
		DBDatasource newDs = agt.getFlowCenterDB();
		if (!newDs.isSameDB(orgDs)
				|| newDs.getMaxConns() != orgDs.getMaxConns()
				|| newDs.getMinConns() != orgDs.getMinConns()) {
			// For the server process the change is still sent, with only a warning. For other
			// agents, saying No here cancels the update.
			if (dfcutil.getDfcIntf().isServerProcess(agt.getRDN())) {
				// 服务进程需手动重启才能生效
				JOptionPane.showMessageDialog(CNClientUtil.getTopoWindow(),
						dfcutil.getString("Warn_need_restart_server_to_apply_change"),
						dfcutil.getString("Warning"),
						JOptionPane.WARNING_MESSAGE);
			} else {
				// 需要重启流转中心
				if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
						dfcutil.getString("Warn_before_force_restart_worker"),
						dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE)) {
					return;
				}
			}
		}
		JWaitDialog.showWaitDialog(
				dfcutil.getString("Update flow center config and restart")
						+ " ... ",
				this, dfcutil.getDfcIntf(), "updateSshFlowCenterConfig",
				new Object[] { agt });
		OnBtnRefresh();
	}

	/**
	 * With one selected agent, the editable rebuild dialog opens. With several, one confirmation
	 * leads to a background _doRebuildQuietly call per agent, and the server process is skipped
	 * there. With none, nothing happens.
	 */
	public void OnBtnRebuild() throws Exception {
		Set<String> selAgts = getSelectAgents();
		int iCnt = ToolUtilities.getObjectSize(selAgts);
		if (iCnt == 1) {
			SshAgentMO agt = getSelectAgent();
			if (agt == null || agt.isServerProcess()) {
				return;
			}
			showRebuildDialog(agt);
		} else if (iCnt > 1) {
			if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
					dfcutil.getString("Warn_before_rebuild_agent"),
					dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE)) {
				return;
			}
			// Each agent is fetched fresh by RDN, so the rebuild uses the server's current object
			// and not the row's copy.
			for (String sAgt : selAgts) {
				SshAgentMO agtMo = (SshAgentMO) dfcutil.getDfcIntf().getMo(sAgt);
				ToolUtilities.asynCallFunction(this,
						"_doRebuildQuietly", new Object[] { agtMo });
			}
			OnBtnRefresh();
		}
	}

	/**
	 * Opens the agent editor. After OK and a second confirmation, it calls rebuildSshAgentMO with
	 * a 20000 timeout in a modeless wait dialog. If the call fails, the error is shown and the
	 * dialog opens again with the edited values, and this repeats until the call succeeds or the
	 * user cancels.
	 */
	public void showRebuildDialog(SshAgentMO agt) throws Exception {
		SshAgentEditorPanel editor = new SshAgentEditorPanel();
		editor.showData(agt);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor,
				this, dfcutil.getInstance(), true);
		String title = dfcutil.getString("Rebuilding Agent") + " : "
				+ agt.getName() + " ......";
		dlg.setTitle(title);
		long lTimeOut = 20000;
		if (!dlg.showModel(true)) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_before_rebuild_agent"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		// Final, so the callback can pass the same edited object back into the reopened dialog.
		final SshAgentMO newAgent = (SshAgentMO) editor.getDataFromGui();
		ToolUtilities.AsynCallbackHandler callBack = new ToolUtilities.AsynCallbackHandler() {
			public void afterFinished(ToolUtilities.AnsyncCallThread thread) {
				try {
					if (thread.isResultException()) {
						// 弹出再创建窗口
						DetailErrorMsg.showError(SshAgentMgrPanel.this, thread.getException());
						showRebuildDialog(newAgent);
					} else {
						OnBtnRefresh();
					}
				} catch (Exception exp) {
					exp.printStackTrace();
					DetailErrorMsg.showError(exp);
				}
			}
		};
		JWaitDialog.showWaitDialogModeless(callBack, title,
				this, dfcutil.getDfcIntf(), "rebuildSshAgentMO", new Object[] {
						newAgent,
						lTimeOut });
	}

	/**
	 * Called in the background for each agent in a multi-agent rebuild. A failure is written to
	 * the console and does not stop the other agents.
	 */
	public void _doRebuildQuietly(SshAgentMO agt) throws Exception {
		if (agt.isServerProcess()) {
			return;
		}
		try {
			dfcutil.getDfcIntf().rebuildSshAgentMO(agt,
					20000L);
		} catch (Throwable err) {
			dfcutil.printlnConsoleError("Failed to rebuild agent : " + agt.getNameText());
			dfcutil.printlnConsoleError(err);
		}
	}

	/**
	 * Asks for two confirmations, then runs _doDelete under a wait dialog.
	 */
	public void OnBtnDelete() throws Exception {
		if (0 != JOptionPane.showConfirmDialog(
				CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_before_delete_agent_worker"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(
				CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_confirm_import_operation"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		JWaitDialog.showWaitDialog(dfcutil.getString("Stop and Delete agent"),
				this, this, "_doDelete", new Object[0]);
	}

	/**
	 * Walks the selection from the last row to the first and skips the server process. The finally
	 * block refreshes the table even when a delete fails partway, so the rows already deleted
	 * disappear.
	 */
	public void _doDelete() throws Exception {
		int[] selRows = jTbl_Agent.getSelectedRows();
		if (selRows == null || selRows.length <= 0) {
			return;
		}
		try {
			for (int iRow = selRows.length - 1; iRow >= 0; iRow--) {
				SshAgentStatus ss = (SshAgentStatus) _model.getValueAt(
						selRows[iRow], 0);
				if (!ss.getAgent().isServerProcess()) {
					dfcutil.getDfcIntf().deleteSshAgentMO(
							ss.getAgent().getRDN());
				}
			}
		} finally {
			OnBtnRefresh();
		}
	}

	/**
	 * Asks for two confirmations. One agent is restarted in a modeless wait dialog whose callback
	 * refreshes the table. Several agents each get a background _doRebuildRestart call, with no
	 * refresh here.
	 */
	public void OnBtnRestart() throws Exception {
		Set<String> selAgts = getSelectAgents();
		int iCnt = ToolUtilities.getObjectSize(selAgts);
		if (iCnt <= 0) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(
				CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_before_force_restart_worker"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(
				CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_confirm_import_operation"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		// iCnt counts unique RDNs, and getSelectAgent below uses the first selected row.
		if (iCnt == 1) {
			SshAgentMO selAgent = getSelectAgent();
			if (selAgent == null || selAgent.isServerProcess()) {
				return;
			}
			long timeout = 20000;

			JWaitDialog.showWaitDialogModeless(new ToolUtilities.AsynCallbackHandler() {
				public void afterFinished(ToolUtilities.AnsyncCallThread thread) {
					try {
						OnBtnRefresh();
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
			}, dfcutil.getString("Restarting agent") + " : " + selAgent.getName(),
					this, dfcutil.getDfcIntf(), "restartSshAgent", new Object[] {
							selAgent.getRDN(),
							timeout });
		} else if (iCnt > 1) {
			for (String sAgt : selAgts) {
				SshAgentMO agtMo = (SshAgentMO) dfcutil.getDfcIntf().getMo(sAgt);
				ToolUtilities.asynCallFunction(this,
						"_doRebuildRestart", new Object[] { agtMo });
			}
		}
	}

	/**
	 * Acts on the first selected row only, never on the server process, and refreshes when the
	 * remote shutdown call returns.
	 */
	public void OnBtnShutdown() throws Exception {
		SshAgentMO selAgent = getSelectAgent();
		if (selAgent == null || selAgent.isServerProcess()) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(
				CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_confirm_import_operation"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		long timeout = 20000;
		JWaitDialog.showWaitDialogModeless(new ToolUtilities.AsynCallbackHandler() {
			public void afterFinished(ToolUtilities.AnsyncCallThread thread) {
				try {
					OnBtnRefresh();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}, dfcutil.getString("Shutdown agent") + " : " + selAgent.getName(),
				this, dfcutil.getDfcIntf(), "shutdownSshAgent", new Object[] {
						selAgent.getRDN(),
						timeout });
	}

	/**
	 * Runs in the background for each agent in a multi-agent restart. A failure is logged to the
	 * console and does not affect the other agents.
	 */
	public void _doRebuildRestart(SshAgentMO agt) {
		if (agt.isServerProcess()) {
			return;
		}
		try {
			dfcutil.getDfcIntf().restartSshAgent(agt.getRDN(), 20000L);
		} catch (Throwable err) {
			dfcutil.printlnConsoleError("Failed to restart agent : " + agt.getNameText());
			dfcutil.printlnConsoleError(err);
		}
	}

	/**
	 * Entries of the application-type popup. actionPerformed maps each one to a type string for
	 * OnSetAppType.
	 */
	JMenuItem jItem_Traditional = GuiUtil.createMenuItem(
			"dfc/deamon.png", dfcutil.getString("Traditional Agent"), this);
	JMenuItem jItem_Stream = GuiUtil.createMenuItem(
			"dfc/wave_16.png", dfcutil.getString("Streaming Agent"), this);
	JMenuItem jItem_FlowCenter = GuiUtil.createMenuItem(
			"dfc/flow_horizontal.png", dfcutil.getString("Flow Center"), this);

	/**
	 * Sends a change only for non-server agents whose disabled flag differs from the requested
	 * value, so agents already in that state get no remote call. The finally block refreshes even
	 * after a failure.
	 */
	public void OnBtnSetAgentDisable(boolean disable) throws Exception {
		int[] selRows = jTbl_Agent.getSelectedRows();
		if (selRows == null || selRows.length <= 0) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(
				CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_confirm_import_operation"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		try {
			for (int iRow = selRows.length - 1; iRow >= 0; iRow--) {
				SshAgentStatus ss = (SshAgentStatus) _model.getValueAt(
						selRows[iRow], 0);
				if (!ss.getAgent().isServerProcess()
						&& ss.getAgent().isDisabled() != disable) {
					dfcutil.getDfcIntf().setSshAgentDisable(
							ss.getAgent().getRDN(), disable);
				}
			}
		} finally {
			OnBtnRefresh();
		}
	}

	/**
	 * Same pattern as OnBtnSetAgentDisable: only agents whose online flag differs are changed, and
	 * the server process is skipped.
	 */
	public void OnBtnSetAgentOnline(boolean online) throws Exception {
		int[] selRows = jTbl_Agent.getSelectedRows();
		if (selRows == null || selRows.length <= 0) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(
				CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_confirm_import_operation"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		try {
			for (int iRow = selRows.length - 1; iRow >= 0; iRow--) {
				SshAgentStatus ss = (SshAgentStatus) _model.getValueAt(
						selRows[iRow], 0);
				if (!ss.getAgent().isServerProcess()
						&& ss.getAgent().isOnline() != online) {
					dfcutil.getDfcIntf().setSshAgentOnline(
							ss.getAgent().getRDN(), online);
				}
			}
		} finally {
			OnBtnRefresh();
		}
	}

	/**
	 * Only opens the type menu just below the button. The change itself happens when a menu item
	 * fires OnSetAppType.
	 */
	public void OnBtnSetAppType() {
		int[] selRows = jTbl_Agent.getSelectedRows();
		if (selRows == null || selRows.length <= 0) {
			return;
		}
		JPopupMenu pop = new JPopupMenu();
		pop.add(jItem_Traditional);
		pop.add(jItem_Stream);
		pop.add(jItem_FlowCenter);
		pop.show(jBtn_AppType, 0, jBtn_AppType.getHeight() + 1);
	}

	/**
	 * Sends the type string to every selected agent except the server process, whether or not the
	 * type actually changes.
	 */
	public void OnSetAppType(String type) throws Exception {
		int[] selRows = jTbl_Agent.getSelectedRows();
		if (selRows == null || selRows.length <= 0) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(
				CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_confirm_import_operation"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		try {
			for (int iRow = selRows.length - 1; iRow >= 0; iRow--) {
				SshAgentStatus ss = (SshAgentStatus) _model.getValueAt(
						selRows[iRow], 0);
				if (!ss.getAgent().isServerProcess()) {
					dfcutil.getDfcIntf().setSshAgentType(
							ss.getAgent().getRDN(), type);
				}
			}
		} finally {
			OnBtnRefresh();
		}
	}

	/**
	 * Created on the first Create and reused afterwards, so values typed into a cancelled or
	 * failed dialog are still there next time.
	 */
	SshAgentEditorPanel _cachedCreateEditor = null;

	/**
	 * The dialog reopens after every failed create, with the error shown, and the loop ends on
	 * success or when the user cancels.
	 */
	public void OnBtnCreate() throws Exception {
		if (_cachedCreateEditor == null) {
			_cachedCreateEditor = new SshAgentEditorPanel();
			SshAgentMO agt = createNewMo();
			agt.setEnableLocalDB(false);
			_cachedCreateEditor.showData(agt);
		}
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(
				_cachedCreateEditor, this, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Create Agent"));
		while (dlg.showModel(true)) {
			try {
				dfcutil.getDfcIntf().createSshAgentMO(
						(SshAgentMO) _cachedCreateEditor.getDataFromGui());
				OnBtnRefresh();
				break;
			} catch (Throwable err) {
				DetailErrorMsg.showError(this, err);
			}
		}
	}

	/**
	 * Separate method so the new agent object can be produced elsewhere.
	 */
	public SshAgentMO createNewMo() throws McValidationException {
		return new SshAgentMO();
	}

	/**
	 * Copies the selected agent into a new editor and creates it as a new agent. The same retry
	 * loop as OnBtnCreate applies.
	 */
	public void OnBtnDuplicate() throws Exception {
		SshAgentMO selAgt = getSelectAgent();
		if (selAgt == null || selAgt.isServerProcess()) {
			return;
		}
		selAgt = (SshAgentMO) selAgt.clone();
		// The copy's ID is set to -1L before creation, so it does not keep the source agent's ID.
		selAgt.setID(-1L);
		SshAgentEditorPanel editor = new SshAgentEditorPanel();
		editor.showData(selAgt);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor,
				this, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Duplicate Agent"));
		while (dlg.showModel(true)) {
			try {
				dfcutil.getDfcIntf().createSshAgentMO((SshAgentMO) editor.getDataFromGui());
				OnBtnRefresh();
				break;
			} catch (Throwable err) {
				DetailErrorMsg.showError(this, err);
			}
		}
	}

	/**
	 * Dispatches on the source component's identity. Any exception from a handler is shown in an
	 * error dialog.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Refresh) {
				OnBtnRefresh();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();
			} else if (e.getSource() == jBtn_Rebuild) {
				OnBtnRebuild();
			} else if (e.getSource() == jBtn_Create) {
				OnBtnCreate();
			} else if (e.getSource() == jBtn_Duplicate) {
				OnBtnDuplicate();
			} else if (e.getSource() == jBtn_Restart) {
				OnBtnRestart();
			} else if (e.getSource() == jBtn_Shutdown) {
				OnBtnShutdown();
			} else if (e.getSource() == jBtn_Online) {
				OnBtnSetAgentOnline(true);
			} else if (e.getSource() == jBtn_Offline) {
				OnBtnSetAgentOnline(false);
			} else if (e.getSource() == jBtn_Disable) {
				OnBtnSetAgentDisable(true);
			} else if (e.getSource() == jBtn_Enable) {
				OnBtnSetAgentDisable(false);
			} else if (e.getSource() == jBtn_AppType) {
				OnBtnSetAppType();
			} else if (e.getSource() == jBtn_ResetDebugMode) {
				OnBtnResetDebugMode();
			} else if (e.getSource() == jBtn_FlowCenterConfig) {
				OnBtnUpdateFlowCenterConfig();
			} else if (e.getSource() == jBtn_ReadWorkerOutput) {
				OnBtnReadConsole();
			} else if (e.getSource() == jItem_Stream) {
				OnSetAppType("Streaming");
			} else if (e.getSource() == jItem_FlowCenter) {
				OnSetAppType("FlowCenter");
			} else if (e.getSource() == jItem_Traditional) {
				OnSetAppType("Traditional");
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Returns null for an index outside the table.
	 */
	public SshAgentMO getRow(int iRow) {
		if (iRow >= 0 && iRow < _model.getRowCount()) {
			SshAgentStatus ws = (SshAgentStatus) _model.getValueAt(iRow, 0);
			return ws.getAgent();
		}
		return null;
	}

	/**
	 * Builds one table row from a status. For a disconnected agent, Detail holds the message plus
	 * the error cause. For a connected agent with system info, it holds the plugin time, deploy
	 * time and work path. Server process rows are inserted at the top.
	 */
	public void addRow(SshAgentStatus agent) {
		String sDetail = "";
		// Example: message "timeout" and an error give "timeout(Cause : ...)". No message gives
		// "Cause : ..." alone.
		if (!agent.isConnected()) {
			if (!ToolUtilities.isStringEmpty(agent.getMsg())) {
				sDetail = agent.getMsg();
			}
			if (agent.getError() != null) {
				if (ToolUtilities.isStringEmpty(sDetail)) {
					sDetail = dfcutil.getString("Cause") + " : "
							+ ToolUtilities.getExceptionMessage(agent.getError(),
									false);
				} else {
					sDetail += "(" + dfcutil.getString("Cause") + " : "
							+ ToolUtilities.getExceptionMessage(agent.getError(),
									false)
							+ ")";
				}
			}
		} else if (agent.getAgentSysInfo() != null) {
			// The plugin version string is read as a long and shown as a time. A value that does
			// not parse becomes -1L.
			String pVer = agent.getAgentSysInfo().getPluginVersion();
			if (!ToolUtilities.isStringEmpty(pVer)) {
				sDetail = dfcutil.getString("Plugin") + " : "
						+ ToolUtilities.time2String(ToolUtilities.getLong(pVer, -1L))
						+ "; ";
			}
			long dplTime = agent.getAgentSysInfo().getDeployTime();
			sDetail += dfcutil.getString("Deploy") + " : "
					+ ToolUtilities.time2String(dplTime) + "; ";

			sDetail = sDetail
					+ dfcutil.getString("Work Path") + " : "
					+ agent.getAgentSysInfo().getWorkPath();
		}
		// A start time of zero or less leaves the cell empty.
		String sStartTime = agent.getAgentStartTime() <= 0 ? ""
				: ToolUtilities.timeTick2String(agent.getAgentStartTime(), false);
		long loading = agent.getLoading();
		String sLoading = loading + "";
		// For a flow center, the largest of the four loads is shown. Example: loading 3, allocate
		// 5, persistent 7, history 2 gives "7 (Persistent Loading)". Ties go to plain loading
		// first, then allocate, then persistent.
		if (agent.getAgent().isAppFlowCenter() && agent.getAgentSysInfo() != null) {
			long exeCnt = agent.getAgentSysInfo().getCenterExeCount();
			long dbCnt = agent.getAgentSysInfo().getCenterDbLoading();
			long hisCnt = agent.getAgentSysInfo().getCenterHisLoading();
			if (loading >= exeCnt && loading >= dbCnt && loading >= hisCnt) {
				sLoading = loading + "";
			} else if (exeCnt >= dbCnt && exeCnt >= hisCnt) {
				sLoading = exeCnt + " (" + dfcutil.getString("Allocate Loading") + ")";
			} else if (dbCnt >= exeCnt && dbCnt >= hisCnt) {
				sLoading = dbCnt + " (" + dfcutil.getString("Persistent Loading") + ")";
			} else if (hisCnt >= exeCnt && hisCnt >= dbCnt) {
				sLoading = hisCnt + " (" + dfcutil.getString("History Loading") + ")";
			}
		}
		// When microservices are enabled and provided, this replaces any flow-center text with
		// "loading | msLoading".
		if (agent.getAgentSysInfo() != null
				&& agent.getAgent().isEnableMicroService()
				&& agent.getAgent().isProvideService()) {
			long msLoading = agent.getAgentSysInfo().getMsSysLoading();
			sLoading = loading + " | " + msLoading;
		}
		// Example: RMI 2100 with NIO 2101 shows "2100 | 2101". An NIO port of 0 or less shows the
		// RMI port alone.
		String sPort = agent.getAgent().getRmiPort() + "";
		if (agent.getAgent().getNioPort() > 0) {
			sPort = sPort + " | " + agent.getAgent().getNioPort();
		}
		// Without system info, the PID and thread cells get "" and the memory and CPU cells get
		// null. CPU fractions are shown as whole percents, so 0.125 becomes 12%.
		Object[] row = {
				agent,
				agent.isConnected(),
				agent.getAgent().getIPAddr(),
				sPort,
				agent.getAgent().isOnline(),
				sLoading,
				sStartTime,
				(agent.getAgentSysInfo() == null) ? ""
						: agent.getAgentSysInfo().getProcID(),
				(agent.getAgentSysInfo() == null) ? ""
						: Integer.valueOf(agent.getAgentSysInfo().getThreadCount()),
				(agent.getAgentSysInfo() == null) ? null
						: new Pair(Long.valueOf(agent.getAgentSysInfo()
								.getMemoryUsed()),
								Long.valueOf(agent.getAgentSysInfo()
										.getMemoryMax())),
				(agent.getAgentSysInfo() == null) ? null
						: " " + (int) (agent.getAgentSysInfo().getProcCpu() * 100)
								+ "%  /  "
								+ (int) (agent.getAgentSysInfo().getSysCpu() * 100)
								+ "%",

				sDetail };
		if (agent.getAgent() instanceof ServerProcessAgentMO) {
			_model.insertRow(0, row);
		} else {
			_model.addRow(row);
		}
	}

	/**
	 * Out-of-range rows are ignored because getRow returns null for them.
	 */
	public void removeRow(int iRow) {
		SshAgentMO mo = getRow(iRow);
		if (mo == null) {
			return;
		}
		_model.removeRow(iRow);
	}

	/**
	 * Fetches status every two seconds until it is interrupted or the panel stays hidden.
	 */
	class AutoRefreshThread extends Thread {
		int iCloseTryTime = 3;

		@Override
		public void run() {
			while (true) {
				// The counter drops only while the panel is hidden and is never reset. Starting
				// from 3, the fifth hidden check (counter already -1) ends the thread.
				if (!GuiUtil.isComponentVisible(SshAgentMgrPanel.this)
						&& iCloseTryTime-- < 0) {
					System.out.println("Quit 'Auto refresh agent status' thread");
					return;
				}
				_doRefreshData();
				// An interrupt from startAutoRefresh that arrives during _doRefreshData leaves the
				// flag set, so this sleep throws at once and the thread still exits.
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
	 * Guards _threadAutoRfs so concurrent calls cannot leave two refresh threads running.
	 */
	ReentrantLock _lockThread = new ReentrantLock();

	/**
	 * Replaces any running refresh thread with a new one. The old thread is interrupted and ends
	 * at its next sleep.
	 */
	public void startAutoRefresh() {
		_lockThread.lock();
		try {
			if (_threadAutoRfs != null) {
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
	 * Each time the view is shown, auto-refresh starts again and the button rights are checked
	 * again.
	 */
	@Override
	public void OnShowThis(DockableState newState) {
		super.OnShowThis(newState);
		startAutoRefresh();
		refreshButtonPrivilege();
	}

	/**
	 * Both buttons are shown again first, so a user who gains the right sees them on the next
	 * show.
	 */
	public void refreshButtonPrivilege() {
		jBtn_Create.setVisible(true); // Agent 创建删除权限
		jBtn_Delete.setVisible(true); // Agent 创建删除权限
		if (!smGuiUtil.hasPrivilege("AGENT_CREATE_DELETE")) {
			jBtn_Create.setVisible(false); // Agent 创建删除权限
			jBtn_Delete.setVisible(false); // Agent 创建删除权限
		}
	}

	/**
	 * Shows the agent's recent output in a dark text dialog, then starts a thread that reloads it
	 * every second while the text area is visible. Nothing opens if the first read returns null.
	 */
	public void OnBtnReadConsole() throws Exception {
		SshAgentMO agent = this.getSelectAgent();
		if (agent == null) {
			return;
		}
		JTextArea jTxt = new JTextArea();
		jTxt.setLineWrap(true);
		jTxt.setFont(new Font("Dialog", Font.PLAIN, 13));
		jTxt.setBackground(Color.black);
		jTxt.setForeground(Color.white);
		MultiPageResult<String> lstLines = dfcutil.getDfcIntf()
				.readAgentLastOutput(agent.getRDN(),
						-1, 200);
		if (lstLines == null) {
			return;
		}
		jTxt.setText(ToolUtilities.listToString(lstLines.getListData()));
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(
				new JScrollPane(jTxt), this,
				dfcutil.getInstance(), true);
		dlg.setTitle(agent.getNameText());
		dlg.getButtonBar().setVisible(false);
		dlg.setPreferredSize(new Dimension(840, 480));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// The false argument is used here so that the polling thread below starts after the dialog
		// is shown.
		dlg.showModel(false);
		// The thread ends when the text area is no longer visible or when a read returns null. A
		// read that throws is printed, and polling goes on.
		new Thread("Auto refresh worker output") {
			@Override
			public void run() {
				do {
					ToolUtilities.sleep(1000L);
					try {
						// keep the text still while the user has a selection
						if (!ToolUtilities.isStringEmpty(jTxt.getSelectedText())) {
							// In a do-while, continue jumps to the visibility check, so the loop
							// still ends once the dialog closes.
							continue;
						}
						MultiPageResult<String> lstLines = dfcutil.getDfcIntf()
								.readAgentLastOutput(agent.getRDN(),
										-1, 200);
						if (lstLines != null) {
							jTxt.setText(ToolUtilities.listToString(lstLines
									.getListData()));
						} else {
							break;
						}
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				} while (GuiUtil.isComponentVisible(jTxt));

			}
		}.start();
	}

	/**
	 * Shows the selected agent's stored error. A row without an error does nothing.
	 */
	public void OnDBClickTable() {
		SshAgentStatus as = this.getSelectAgentStatus();
		if (as == null)
			return;
		if (as.getError() != null) {
			DetailErrorMsg.showError(this, as.getError());
		}
	}

	/**
	 * Offers "Connect Debugger" only when global debug mode is on or the agent itself is in debug
	 * mode, and not when CNClientUtil.isJavaDebug() is true.
	 */
	public void OnRightClickTable(MouseEvent e) {
		if (CNClientUtil.isJavaDebug()) {
			return;
		}
		SshAgentMO agtMo = getSelectAgent();
		if (agtMo == null) {
			return;
		}
		if (!ToolUtilities.isDebug() && (!agtMo.isDebug())) {
			return;
		}
		JPopupMenu pop = new JPopupMenu();
		GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(dfcutil.getString("Connect Debugger"),
				GuiResource.getIcon("dfc/debug_at.png"));
		// The agent is stored on the menu item, and the listener reads it back from the event
		// source.
		item.setUserObject(agtMo);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SshAgentMO agtMo = (SshAgentMO) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
				try {
					OnClickRmtDebug(agtMo);
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});
		pop.add(item);
		pop.show(jTbl_Agent, e.getX(), e.getY());
	}

	/**
	 * Normally uses the agent's own IP and debug port. For the server process it needs debug mode,
	 * asks for a port and uses the back-end host. The connection is then made under a wait dialog
	 * through OnRmtDebug.
	 */
	public void OnClickRmtDebug(SshAgentMO agtMo) throws Exception {
		String dbgIP = agtMo.getIPAddr();
		int dbgPort = agtMo.getDebugPort();
		if (agtMo.isServerProcess()) {
			if (!ToolUtilities.isDebug()) {
				return;
			}
			// A cancelled prompt returns null, which goes straight to getInteger.
			String sPort = JOptionPane.showInputDialog("Input Debug Port : ",
					"44444");
			dbgPort = ToolUtilities.getInteger(sPort);
			dbgIP = CNClientUtil.getBEHost(); // 流转中心的IP地址
		}

		JWaitDialog.showWaitDialog(dfcutil.getString("Starting Remote Debug") + " ... ... ",
				CNClientUtil.getTopoWindow(), this, "OnRmtDebug",
				new Object[] { agtMo, dbgIP,
						dbgPort });
	}

	/**
	 * Errors are shown in a dialog here and are not passed back to the wait dialog.
	 */
	public void OnRmtDebug(SshAgentMO agentMo, String ip, int debugPort) {
		try {
			JavaGuiDebugger.getInstance().startDebugAgent(agentMo, ip, debugPort);
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	/**
	 * Existing listeners on this panel are removed first, so calling this again does not register
	 * the handler twice.
	 */
	@Override
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this);
		dfcutil.addListener("SWITCH_ENGINEER_MODE", this, "OnEvtSwitchDebugMode");

	}

	// 全局事件：切换工程模式
	public void OnEvtSwitchDebugMode(GuiEvent evt) {
		// Follows the global switch, so the application-type button appears only in engineer or
		// debug mode.
		jBtn_AppType.setVisible(ToolUtilities.isDebug());
	}
}
