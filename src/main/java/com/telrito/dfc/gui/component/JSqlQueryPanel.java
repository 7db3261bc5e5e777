/*
 * Swing panel with an SQL editor above a result table in a vertical split, where F5 or the execute
 * button runs the text as a query and F9 or the script button passes a script flag instead.
 * OnBtnExcute hands the method named "_doExcute" to a modeless wait dialog and shows any exception
 * it ends with. _doExcute clears the table, fetches column metadata and string rows through
 * dfcutil's interface, capped by the max-rows combo, and gives each column a HeaderRenderer whose
 * header value is a JdbcMetaInfo. _doExcuteLocal does the same over a connection built from the
 * data source, and there the script flag runs the text as a command. The label map, keyed by
 * upper-case column name, adds a second line to a header when its label differs from the name.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.sql.JSqlEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class JSqlQueryPanel extends JPanel implements ActionListener {

	public JSqlEditor jTxt_Sql = new JSqlEditor();
	public JButton jBtn_Excute = new JButton(GuiResource.getIcon("db/execute_16.png"));
	public JButton jBtn_ExcuteScript = new JButton(GuiResource.getIcon("db/execute_s_16.png"));
	
	public JButton jBtn_Terminate = new JButton(GuiResource.getIcon("stop_16.png"));
	public JComboBox jCmb_MaxRows = new JComboBox(new String[] { "100", "500", "1000", "10000" });

	/**
	 * Looked up by getColumnLabel with the column name upper-cased, so keys must be upper case; a
	 * null map means no labels.
	 */
	HashMap<String, String> labelMap = new HashMap<String, String>();
	/**
	 * Returns null instead of throwing for a row or column out of range, and reports every cell as
	 * editable.
	 */
	DefaultTableModel model = new DefaultTableModel() {
		public Object getValueAt(int row, int column) {
			try {
				Object rowVector = dataVector.elementAt(row);
				if (rowVector == null) {
					return null;
				}
				return ((Vector) rowVector).elementAt(column);
			} catch (Exception exp) {
			}
			return null;
		}

		public boolean isCellEditable(int row, int column) {
			return true;
		}

		// The class comes from the first row's value, so once String rows are added each column
		// reports String; with no rows or a null first value it falls back to the superclass
		// result.
		public Class getColumnClass(int col) {
			try {
				Vector v = dataVector.elementAt(0);
				return v.elementAt(col).getClass();
			} catch (Exception exp) {
			}
			return super.getColumnClass(col);
		}
	};
	protected JTable jTbl_Result = new JTable(model);
	protected JSplitPane jSpl_UpDown = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	protected DBDataSourceIntf ds = null;

	public void setTitleOfWindow(String sTitle) {
		Window wnd = GuiUtil.getWindowForComponent(this);
		if (wnd == null) {
			return;
		}
		if (wnd instanceof Frame) {
			((Frame) wnd).setTitle(sTitle);
		} else if (wnd instanceof Dialog) {
			((Dialog) wnd).setTitle(sTitle);
		}
	}

	public JSqlQueryPanel(DBDataSourceIntf ds) {
		this.ds = ds;
		jbInit();
		this.setPreferredSize(new Dimension(860, 640));
		// Runs after jbInit, so this 350 replaces the 150 set there.
		jSpl_UpDown.setDividerLocation(350);
	}

	public DBDataSourceIntf getDs() {
		return ds;
	}

	public void setDs(DBDataSourceIntf ds) {
		this.ds = ds;
	}

	public IConnectDB getConnection() throws Exception {
		return IConnectDB.connectDB(ds);
	}

	/**
	 * Draws a JdbcMetaInfo header as two centred lines, the column name and its label; the label
	 * line is hidden when the label is empty or equal to the name, and any other header value is
	 * drawn by the default renderer.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {
		Box main = Box.createVerticalBox();
		JLabel jLab1 = new JLabel("");
		JLabel jLab2 = new JLabel("");
		Box box1 = MBox.createHBar(22, new Component[] { MBox.HGlue(), jLab1, MBox.HGlue() });
		Box box2 = MBox.createHBar(22, new Component[] { MBox.HGlue(), jLab2, MBox.HGlue() });

		public HeaderRenderer() {
			main.add(box1);
			main.add(box2);
			main.setBorder(BorderFactory.createLineBorder(new Color(200, 200, 200)));
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (value == null) {
				return this;
			}
			if (value instanceof JdbcMetaInfo == false) {
				return this;
			}
			JdbcMetaInfo meta = (JdbcMetaInfo) value;
			String name = meta.getName();
			jLab1.setText(name);
			String lab = getColumnLabel(name);
			jLab2.setText(lab);
			if (ToolUtilities.isStringEmpty(lab) == false && ToolUtilities.isStringEqual(lab, name) == false) {
				box2.setVisible(true);
			} else {
				box2.setVisible(false);
			}
			return main;
		}
	}

	public void jbInit() {
		// clicking a column header pops up the column's metadata details
		jTbl_Result.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (GuiUtil.isSingleClickLeft(e) == false) {
					return;
				}
				JTableHeader header = ((JTableHeader) e.getSource());
				int colSel = header.columnAtPoint(e.getPoint());
				// columnAtPoint gives -1 for a click outside every column.
				if (colSel < 0) {
					return;
				}
				Object hValue = jTbl_Result.getColumnModel().getColumn(colSel).getHeaderValue();
				if (hValue == null) {
					return;
				}
				if (hValue instanceof JdbcMetaInfo == false) {
					return;
				}

				JPopupMenu pop = new JPopupMenu();
				JTextArea txt = new JTextArea(((JdbcMetaInfo) hValue).getDetail());
				txt.setBackground(new Color(255, 255, 200));
				pop.add(txt);
				pop.show(header, e.getX(), header.getHeight());
			}
		});

		jTbl_Result.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jTxt_Sql.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				try {
					if (e.getKeyCode() == KeyEvent.VK_F5) {
						OnBtnExcute(false);
					} else if (e.getKeyCode() == KeyEvent.VK_F9) {
						OnBtnExcute(true);
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(JSqlQueryPanel.this, exp);
				}
			}
		});

		Box vBoxMain = Box.createVerticalBox();

		// Editable only in debug mode; index 1 selects "500" as the default limit.
		jCmb_MaxRows.setEditable(ToolUtilities.isDebug());
		jCmb_MaxRows.setSelectedIndex(1);
		jCmb_MaxRows.setToolTipText("Set limited row number");

		JScrollPane scrText = new JScrollPane(MBox.createHBar(new Component[] { jTxt_Sql }));
		GuiUtil.setTextPaneTabSize(jTxt_Sql, 2);

		JScrollPane scrTable = new JScrollPane(jTbl_Result);
		jSpl_UpDown.setLeftComponent(scrText);
		jSpl_UpDown.setRightComponent(scrTable);
		jSpl_UpDown.setDividerLocation(150);

		Box hBox_UpDown = Box.createHorizontalBox();
		hBox_UpDown.add(jSpl_UpDown);

		Box hBoxButtonList = initButtonBox();

		vBoxMain.add(hBoxButtonList);
		vBoxMain.add(hBox_UpDown);
		this.setLayout(new GridLayout(1, 1));
		this.add(vBoxMain);
	}

	public Box initButtonBox() {
		Box hBoxButtonList = Box.createHorizontalBox();
		hBoxButtonList.add(jBtn_Excute);

		if (ToolUtilities.isDebug()) {
			hBoxButtonList.add(jBtn_ExcuteScript);
		}
		// Hidden in every mode even where it is added, so F9 in the editor is the route to
		// OnBtnExcute(true).
		jBtn_ExcuteScript.setVisible(false);

		hBoxButtonList.add(jBtn_Terminate);
		hBoxButtonList.add(Box.createHorizontalStrut(5));
		hBoxButtonList.add(jCmb_MaxRows);

		hBoxButtonList.add(Box.createHorizontalGlue());

		jBtn_Excute.addActionListener(this);
		jBtn_ExcuteScript.addActionListener(this);
		jBtn_Terminate.addActionListener(this);

		jBtn_Excute.setToolTipText("Query Data(F5)");
		jBtn_ExcuteScript.setToolTipText("Excute as Command or Script(F9)");

		return hBoxButtonList;
	}

	/**
	 * Gives -1, meaning no limit, for an item starting with "NOT" in any case or one that does not
	 * parse; for example "1000" gives 1000 and "abc", typed in while the combo is editable, gives
	 * -1.
	 */
	public int getMaxRows() {
		String sItem = (String) jCmb_MaxRows.getSelectedItem();
		if (sItem.toUpperCase().startsWith("NOT")) {
			return -1;
		}
		try {
			return Integer.parseInt(sItem);
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Shows this panel in a simple dialog with its OK button hidden, sized 800x700 and then kept
	 * inside the screen and centred.
	 */
	public void showDialog(Component parent) {
		Window p = null;
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(this, parent, null, false);
		dlg.getOkButton().setVisible(false);
		dlg.pack();
		dlg.setSize(new Dimension(800, 700));
		GuiUtil.adjustWindowInsideScreen(dlg);
		GuiUtil.centerWindow(dlg);
		dlg.show(true);
	}

	public void executeLater() {
		// Queues OnBtnExcute(false) by method name through GuiUtil.invokeLater.
		GuiUtil.invokeLater(this, "OnBtnExcute", new Object[] { false });
	}

	public void OnBtnExcute(boolean blScript) {
		JWaitDialog.showWaitDialogModeless(new ToolUtilities.AsynCallbackHandler() {
			public void afterFinished(ToolUtilities.AnsyncCallThread thread) {
				// On success nothing is shown because _doExcute has already filled the table; only
				// an exception is reported.
				if (thread.isResultException() == false) {
					// nothing;
				} else {
					DetailErrorMsg.showError(JSqlQueryPanel.this, thread.getException());
				}
			}
		}, dfcutil.getString("Execute Query") + " ... ... ", this, this, "_doExcute", new Object[] { blScript });
	}

	public void _doExcuteLocal(boolean blScript) throws Exception {
		// Rows are cleared first and then the table's columns, so an empty SQL text below leaves a
		// blank table.
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}

		while (jTbl_Result.getColumnCount() > 0) {
			jTbl_Result.removeColumn(jTbl_Result.getColumnModel().getColumn(0));
		}

		ResultSet rs;
		String sSql = jTxt_Sql.getText().trim();
		if (sSql.trim().equals("")) {
			return;
		}
		IConnectDB conn = null;
		Statement stat = null;
		rs = null;
		Cursor txtCursor = jTxt_Sql.getCursor();
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));

			jTxt_Sql.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			conn = getConnection();

			if (blScript) {
				String sWarning = "";
				try {
					conn.executeSQL(sSql);
				} catch (SQLWarning exp) {
					sWarning = "\n\n-------------- Warning -------------\n" + exp.getMessage();
				}
				JOptionPane.showMessageDialog(this, "Excute SQL OK" + sWarning);
			} else {
				rs = conn.query(sSql);
				ResultSetMetaData meta = rs.getMetaData();
				try {
					// Best effort only: a driver that rejects the fetch size is ignored.
					rs.setFetchSize(100);
				} catch (Exception exp) {
				}

				int iColumns = meta.getColumnCount();
				model.setColumnCount(meta.getColumnCount());
				for (int i = 0; i < meta.getColumnCount(); i++) {
					JdbcMetaInfo metaInfo = new JdbcMetaInfo();
					// JDBC metadata columns are 1-based, while the table's column model is
					// 0-based.
					metaInfo.setData(meta, i + 1);

					jTbl_Result.getColumnModel().getColumn(i).setHeaderRenderer(new HeaderRenderer());
					jTbl_Result.getColumnModel().getColumn(i).setHeaderValue(metaInfo);
				}
				jTbl_Result.getTableHeader().updateUI();

				int iMaxRow = getMaxRows();
				boolean blLimitRows = (iMaxRow > 0);
				// rs.next() is tested before the count, and when no limit applies the
				// short-circuit skips the decrement; with iMaxRow 2, rows one and two pass (2>0,
				// 1>0) and the third fails (0>0), so two rows are added.
				while (rs.next() && (blLimitRows == false || iMaxRow-- > 0)) {
					String[] sOneRow = new String[iColumns];
					for (int icol = 0; icol < iColumns; icol++) {
						sOneRow[icol] = rs.getString(icol + 1);
					}
					model.addRow(sOneRow);
				}
				GuiUtil.adjustTableColumnWidth(jTbl_Result);
			}
		} catch (SQLWarning warning) {
			DetailErrorMsg.showError(this, warning);
			return;
		} finally {
			// The panel's cursor is reset to default, while the editor's saved cursor is restored,
			// and the connection is released whether or not the query failed.
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			jTxt_Sql.setCursor(txtCursor);
			if (conn != null) {
				conn.release();
			}
		}
	}

	public void _doExcute(boolean blScript) throws Exception {
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}

		while (jTbl_Result.getColumnCount() > 0) {
			jTbl_Result.removeColumn(jTbl_Result.getColumnModel().getColumn(0));
		}

		String sSql = jTxt_Sql.getText().trim();
		if (sSql.trim().equals("")) {
			return;
		}
		Cursor txtCursor = jTxt_Sql.getCursor();
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			jTxt_Sql.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// A negative limit becomes Integer.MAX_VALUE, so queryDbData always receives a
			// positive cap.
			int iMaxRow = getMaxRows() < 0 ? Integer.MAX_VALUE : getMaxRows();

			Pair<List<JdbcMetaInfo>, List<List<String>>> p = dfcutil.getDfcIntf().queryDbData(getDs(), sSql, iMaxRow);

			List<JdbcMetaInfo> header = p.left;
			List<List<String>> rows = p.right;

			int iColumns = header.size();
			// setColumnCount makes the JTable rebuild its column model, so getColumn(i) below
			// finds the columns removed earlier.
			model.setColumnCount(iColumns);

			for (int i = 0; i < iColumns; i++) {
				jTbl_Result.getColumnModel().getColumn(i).setHeaderRenderer(new HeaderRenderer());
				jTbl_Result.getColumnModel().getColumn(i).setHeaderValue(header.get(i));
			}
			// Refreshes the header so the new renderers and header values are drawn.
			jTbl_Result.getTableHeader().updateUI();

			for (List<String> row : rows) {
				// Each returned row needs at least as many values as there are header entries;
				// extra values are dropped.
				String[] sOneRow = new String[iColumns];
				for (int icol = 0; icol < iColumns; icol++) {
					sOneRow[icol] = row.get(icol);
				}
				model.addRow(sOneRow);
			}
			GuiUtil.adjustTableColumnWidth(jTbl_Result);
		} catch (SQLWarning warning) {
			DetailErrorMsg.showError(this, warning);
			return;
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			jTxt_Sql.setCursor(txtCursor);
		}
	}

	public void OnBtnTerminate() throws Exception {

	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Excute) {
				OnBtnExcute(false);
			} else if (e.getSource() == jBtn_ExcuteScript) {
				OnBtnExcute(true);
			} else if (e.getSource() == jBtn_Terminate) {
				OnBtnTerminate();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Clears the text and the rows but keeps the current columns and headers.
	 */
	public void cleanGUI() {
		jTxt_Sql.setText("");
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}
	}

	public HashMap<String, String> getNameMap() {
		return labelMap;
	}

	public void setLabelMap(HashMap<String, String> labelMap) {
		this.labelMap = labelMap;
	}

	public String getColumnLabel(String colName) {
		// The name is upper-cased before lookup, so "id" finds the entry under "ID"; a null map
		// gives null.
		return labelMap == null ? null : labelMap.get(colName.toUpperCase());
	}

	public String getColumnText(String colName) {
		String label = getColumnLabel(colName);
		// With name "ID" and label "Identifier" this returns textToHtml("ID\nIdentifier"); with no
		// label, or one equal to the name, it returns the name alone.
		if (ToolUtilities.isStringEmpty(label) == false && ToolUtilities.isStringEqual(colName, label) == false) {
			return ToolUtilities.textToHtml(colName + "\n" + label);
		} else {
			return colName;
		}
	}
}
