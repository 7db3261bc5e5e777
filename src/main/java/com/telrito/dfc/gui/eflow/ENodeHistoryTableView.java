/*
 * Shows the paged execution history of one flow within one pool as a read-only table, with a
 * button in each row that opens that row's message detail. showData stores the flow and pool
 * identifiers and asks the paging panel to reload. The panel calls loadPage to fetch a page from
 * the server, then showMos to refill the table model, and swaps in a waiting display around each
 * load. Column 0 holds the HistoryRow object itself. The renderer shows it as its op time, and the
 * message editor reads it back to build the detail dialog. showDialog wraps the view in a modal
 * dialog.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.EFlow.HistoryRow;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JMultiPagePanel;
import com.project.gui.common.JWaitingPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.datacore.DCoreBase;

public class ENodeHistoryTableView extends DFCBaseDockView{

	/**
	 * Column titles are translated through dfcutil.getString when the columns are added; their
	 * order must match the _i* indices below and the array built in showMos.
	 */
	static String[] _header = new String[] { "optime", "AppOptime", "Status", "Msg", "Start Time", "End Time", "In Base Time" };
	/**
	 * Column 0 holds the whole HistoryRow, not a time value; the renderer turns it into text and
	 * the message editor reads it back.
	 */
	static int _iNode = 0;
	static int _iAppOptime = 1;
	static int _iStatus = 2;
	static int _iMsg = 3;
	static int _iStartTime = 4;
	static int _iStopTime = 5;
	static int _iCreateTime = 6;

	/**
	 * Only the message column is editable, so only that column ever starts MsgEditor; clicking any
	 * other cell does not open the detail dialog.
	 */
	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
		public boolean isCellEditable(int row, int column) {
			if (column == _iMsg)
				return true;
			else
				return false;
		};
	};
	JTable jTbl_Pool = new JTable(_model);

	/**
	 * While editing, the message cell is replaced by a button; the JCheckBox passed to the
	 * superclass is never shown, because getTableCellEditorComponent returns the button instead.
	 */
	class MsgEditor extends DefaultCellEditor {

		JButton jbtn_ShowMessage = new JButton(dfcutil.getString("Show information"), GuiResource.getIcon("dfc/warning_16.png"));

		public MsgEditor() {
			super(new JCheckBox());
			jbtn_ShowMessage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Editing ends first, so the cell goes back to its renderer before the detail
					// dialog opens.
					cancelCellEditing();
					if (_value == null) {
						return;
					}
					int iCmbStatus = _value.getStatus();
					String sStatusMsg = _value.getMsg();
					if (ToolUtilities.isStringEmpty(sStatusMsg) == false) {
						int iReturnCt = 8;
						int fromIndex = -1;
						for (int i = 0; i < iReturnCt; i++) {
							fromIndex = sStatusMsg.indexOf("\n", fromIndex + 1);
							if (fromIndex == -1)
								break;
						}
						if (fromIndex != -1) {
							sStatusMsg = sStatusMsg.substring(0, fromIndex);
							sStatusMsg += ("\n......");
						}
					}
					sStatusMsg = ToolUtilities.textToHtml(sStatusMsg);
					String sError = null, sTrace = null;
					// For status 5 (labelled "Execution Succeed" in showMos), a non-empty error
					// detail is appended as a runtime log after the HTML conversion.
					if (iCmbStatus == 5 && ToolUtilities.isStringEmpty(_value.getErrorDetail()) == false) {// 结束状态时显示流程实例运行日志
						sStatusMsg = sStatusMsg + "\n\n==== " + dfcutil.getString("Runtime Log") + " ====\n" + _value.getErrorDetail();
					}

					// Statuses 6, 7 and 8 with a message pass the error detail, the translated
					// message and the trace to the dialog; statuses 5 and 10 pass only the trace;
					// other statuses pass neither.
					if (ToolUtilities.isStringEmpty(_value.getMsg()) == false && (iCmbStatus == 6 || iCmbStatus == 8 || iCmbStatus == 7)) {
						sError = _value.getErrorDetail();
						sStatusMsg += ("\n" + dfcutil.getString(_value.getMsg()));
						sTrace = _value.getTrace();
					} else if (iCmbStatus == 5 || iCmbStatus == 10) {
						sTrace = _value.getTrace();
					}
					EFlowStatusDetailPanel.showStatusDetailDialog(sStatusMsg, sError, sTrace, null);
				}
			});
		};

		HistoryRow _value = null;

		/**
		 * Reads the HistoryRow from column 0 instead of using the cell value and remembers it for
		 * the button handler and getCellEditorValue; returns null when that cell is empty.
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			HistoryRow node = (HistoryRow) _model.getValueAt(row, _iNode);
			if (node == null) {
				return null;
			}
			this._value = node;
			return jbtn_ShowMessage;
		}

		@Override
		public Object getCellEditorValue() {
			return _value;
		}

	}

	/**
	 * jbInit gives each column its own instance, so backgrounds set for status cells are never
	 * carried into the op-time column's renderer.
	 */
	class MyRender extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (column == _iNode) {
				// Assumes column 0 holds a non-null HistoryRow, as showMos puts there.
				HistoryRow node = (HistoryRow) value;
				setText(ToolUtilities.time2String(node.getOpTime()));
			} else if (value != null && value instanceof Integer) {
				// The status text is EFlowNodeMo's translated description. The colour is set after
				// the superclass call, so it also replaces the selection colour. Status values not
				// listed below fall back to gray.
				int iStatus = ToolUtilities.getInteger(value, 1);
				String sStatus = dfcutil.getString(EFlowNodeMo.getStatusDesc(iStatus));
				setText(sStatus);
				Color suspendColor = new Color(200, 200, 255);
				Color waitingColor = new Color(230, 200, 180);
				Color terminateColor = new Color(255, 150, 220);

				switch (iStatus) {
				case 2:
					setBackground(suspendColor);
					break;
				case 3:
					setBackground(Color.blue);
					break;
				case 4:
					setBackground(Color.yellow);
					break;
				case 5:
					setBackground(Color.green);
					break;
				case 6:
					setBackground(Color.red);
					break;
				case 7:
					setBackground(Color.orange);
					break;
				case 8:
					setBackground(terminateColor);
					break;
				case 9:
					setBackground(waitingColor);
					break;
				case 10:
					setBackground(Color.pink);
					break;
				default:
					setBackground(Color.gray);
					break;
				}
			} else if (value instanceof DCoreBase) {
				setText(((DCoreBase) value).getName());
			}
			return this;
		}
	}

	JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			OnBtnRefresh();
		}
	});

	/**
	 * Each page is loaded through loadPage and shown through showMos; the waiting display appears
	 * while loading and the table returns when loading stops; load failures are reported with the
	 * exception's message.
	 */
	JMultiPagePanel jMultiPagePanel = new JMultiPagePanel(dfcutil.getInstance(), 1) {
		@Override
		protected MultiPageResult<HistoryRow> CallBack_LoadPage(int startPos, int iPageSize) throws Exception {
			return loadPage(startPos, iPageSize);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void showData(List lstData) {
			showMos(lstData);
		}

		@Override
		public void showError(Throwable err) {
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to load data from server") + "\n" + ToolUtilities.getExceptionMessage(err, true), err);
		}

		@Override
		protected void OnBeginLoadData() {
			jWaitPanel.showWaitPanel();
		}

		@Override
		protected void OnStopLoadData() {
			jWaitPanel.showMainPanel();
		}

	};

	public ENodeHistoryTableView() {
		jbInit();
	}

	// 界面
	JWaitingPanel jWaitPanel = null;

	/**
	 * Columns are added from _header before renderers and the editor are set, because
	 * getColumn(index) needs them to exist. Auto-resize is off, so widths come from
	 * adjustTableColumnWidth after each fill.
	 */
	public void jbInit() {
		for (int i = 0; i < _header.length; i++) {
			_model.addColumn(dfcutil.getString(_header[i]));
		}
		jTbl_Pool.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		jTbl_Pool.getColumnModel().getColumn(_iNode).setCellRenderer(new MyRender());
		jTbl_Pool.getColumnModel().getColumn(_iStatus).setCellRenderer(new MyRender());
		jTbl_Pool.getColumnModel().getColumn(_iMsg).setCellEditor(new MsgEditor());
		jTbl_Pool.setRowHeight(22);
		try {
			// If the sortable headers cannot be installed, the stack trace is only printed and the
			// table is still built.
			SortButtonRenderer.setHeader(jTbl_Pool);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		Box mainBox = Box.createVerticalBox();

		// The table's scroll pane sits inside the waiting panel, which the paging callbacks switch
		// to a wait display during loads.
		jWaitPanel = new JWaitingPanel(new JScrollPane(jTbl_Pool));
		mainBox.add(MBox.VStrut(1));
		mainBox.add(jWaitPanel);

		// A 22-pixel bottom bar holds the refresh button and the paging control.
		mainBox.add(MBox.createHBar(22, new Component[] { jBtn_Refresh, jMultiPagePanel }));
		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	@Override
	public void initGuiEventLsnr() {
		
	}

	/**
	 * Replaces the whole table content with one page of rows; a null or empty list leaves the
	 * table empty.
	 */
	protected void showMos(List<HistoryRow> rows) {
		// Removing row 0 until none remain clears the model one row at a time.
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		if (ToolUtilities.isCollectionEmpty(rows))
			return;
		for (HistoryRow row : rows) {
			String msg = row.getMsg();
			// Rows without a message get a status label from SrvRes; a status outside the listed
			// values keeps its empty message.
			if (ToolUtilities.isStringEmpty(msg)) {
				if (row.getStatus() == 9)
					msg = SrvRes.getString("Is Waiting");
				if (row.getStatus() == 2) {
					msg = SrvRes.getString("Is Suspend");
				} else if (row.getStatus() == 3)
					msg = SrvRes.getString("Is Pooling");
				else if (row.getStatus() == 10)
					msg = SrvRes.getString("Pending");
				else if (row.getStatus() == 4)
					msg = SrvRes.getString("Is Running");
				else if (row.getStatus() == 5)
					msg = SrvRes.getString("Execution Succeed");
				else if (row.getStatus() == 6)
					msg = SrvRes.getString("Execution Error");
				else if (row.getStatus() == 7)
					msg = SrvRes.getString("Ignore Nodes");
				else if (row.getStatus() == 8)
					msg = SrvRes.getString("Is terminated accidentally");
			}
			// Start time is filled only for statuses 5 and 6, from the row's org time; other rows
			// show an empty cell.
			String startTime = "";
			if (row.getStatus() == 5 || row.getStatus() == 6) {
				startTime = ToolUtilities.time2String(row.getOrgTime(), false);
			}

			// Values must follow _header order: the row object, app op time, the raw status
			// integer (rendered as coloured text), message, start, end and insert times.
			this._model.addRow(new Object[] { row, ToolUtilities.time2String(row.getAppOptime()), row.getStatus(), msg, startTime, ToolUtilities.time2String(row.getTime(), false), ToolUtilities.time2String(row.getInsertTime(), false) });
		}
		GuiUtil.adjustTableColumnWidth(jTbl_Pool);
	}

	String _corePoolRdn = null;
	String _flowRdn = null;

	/**
	 * The identifiers must be stored before reloadData, because loadPage reads them for every
	 * page, including later refreshes and page changes. The finally block restores the default
	 * cursor even when loading throws.
	 */
	public void showData(String flowRdn, String poolRdn) throws Exception {
		this._flowRdn = flowRdn;
		this._corePoolRdn = poolRdn;
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			jMultiPagePanel.reloadData();
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Reloads the page currently shown, using the stored flow and pool identifiers.
	 */
	public void OnBtnRefresh() {
		jMultiPagePanel.refreshCurrentPage();
	}

	/**
	 * 加载一页数据
	 */
	protected MultiPageResult<HistoryRow> loadPage(int startPos, int iPageSize) throws Exception {
		// Queries the server for the stored flow's history, limited to a one-element list holding
		// the pool identifier, starting at startPos and returning up to iPageSize rows.
		MultiPageResult<HistoryRow> muPg = dfcutil.getDfcIntf().queryEFlowHistory(_flowRdn, ToolUtilities.newArrayList(new Object[] { _corePoolRdn }), startPos, iPageSize);
		return muPg;
	}

	// 弹出查看界面
	public static void showDialog(Component parent, String flowRdn, String poolRdn) throws Exception {
		// Loading starts before the dialog is created. The OK button is hidden, so the dialog is
		// only for viewing.
		ENodeHistoryTableView tableView = new ENodeHistoryTableView();
		tableView.showData(flowRdn, poolRdn);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(tableView, parent, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Query History"));
		dlg.setPreferredSize(new Dimension(900, 400));
		dlg.getOkButton().setVisible(false);
		dlg.pack();
		dlg.showModel(false);
	}

}
