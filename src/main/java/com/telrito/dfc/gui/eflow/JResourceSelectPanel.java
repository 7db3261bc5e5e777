/*
 * Lets the user pick resource pools and enter a count for each, along with one interval value
 * typed into a toolbar field. The table matches JResourceMgrPanel's name and usage columns and
 * adds a third, editable count column. Callers read the result through getSelectResMap, which maps
 * RDN to count for each row whose count is above 0, and through getInterval. reload refetches the
 * pools and then puts back the counts and the selection by RDN, and the refresher skips reloading
 * while a cell is being edited so a reload cannot wipe out input in progress.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.res.ResPoolInfo;
import com.project.gui.common.AutoRefresher;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Integer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class JResourceSelectPanel extends JPanel implements ActionListener {
	public static final String[] _header = new String[] { "Resource Pool", "Status", "Apply Count" };
	static final int _obj = 0;
	static final int _status = 1;
	static final int _cnt = 2;

	/**
	 * Only the count column accepts edits; name and status are read-only.
	 */
	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
		@Override
		public boolean isCellEditable(int row, int column) {
			return column == _cnt;
		}
	};

	JTable jTbl_Main = new JTable(_model);

	/**
	 * Integer editor for the count column. After a delay it grabs focus and then selects all of
	 * the text, in that order, so the first keystroke replaces the old count instead of adding to
	 * it.
	 */
	class CE_Integer extends DefaultCellEditor {
		public CE_Integer() {
			super(new JTextField_Integer());
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			super.getTableCellEditorComponent(table, value, isSelected, row, column);
			GuiUtil.invokeLaterAfterSleep(100, getComponent(), "grabFocus", new Object[0]);
			GuiUtil.invokeLaterAfterSleep(150, getComponent(), "selectAll", new Object[0]);
			return getComponent();
		}
	}

	public JButton jBtn_Refresh = GuiUtil.createButton(dfcutil.getString("Refresh"), "refresh.png", this);

	/**
	 * Starts at 60 and is read through getInterval; this field is separate from the per-row
	 * counts.
	 */
	JTextField_Integer jTxt_Cnt = new JTextField_Integer("60");

	public static class NameRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null && value instanceof ResPoolInfo) {
				setText(((ResPoolInfo) value).getName());
			}
			return this;
		}
	}

	/**
	 * Same usage bar as in JResourceMgrPanel: size 0 paints a full gray bar, and otherwise the
	 * ratio picks the colour at 0.6, 0.8 and 0.95.
	 */
	public static class StatusBar extends DefaultTableCellRenderer {
		final Color c1 = new Color(130, 150, 255);
		final Color c2 = new Color(250, 220, 90);
		final Color c3 = new Color(255, 180, 120);
		final Color c4 = new Color(255, 40, 40);

		public StatusBar() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.CENTER);
		}

		long _used = 0;
		long _max = -1;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);

			// Reset for every cell because one renderer is shared by all rows; a missing or
			// non-Integer Pair shows as 0 / 0.
			_used = 0;
			_max = 0;

			if (column == _status && value != null && value instanceof Pair)
				try {
					_used = ((Integer) ((Pair) value).left).intValue();
					_max = ((Integer) ((Pair) value).right).intValue();
				} catch (Throwable e) {
				}
			return this;
		}

		@Override
		protected void paintComponent(Graphics g) {
			try {
				int iHeight = getHeight() - 3;
				int iWidth = getWidth() - 3;

				double barPos = 0.0D;
				if (_max == 0) {
					barPos = 1.0D;
				} else {
					barPos = (double) _used / (double) _max;
				}
				if (_max == 0) {
					g.setColor(Color.gray);
				} else if (barPos < .6f) {
					g.setColor(c1);
				} else if (barPos < .8f) {
					g.setColor(c2);
				} else if (barPos < .95f) {
					g.setColor(c3);
				} else {
					g.setColor(c4);
				}
				g.fillRect(1, 1, (int) (barPos * iWidth), iHeight);
				g.drawRect(1, 1, iWidth, iHeight);
				setText(_used + " / " + _max);
			} catch (Throwable err) {
				setText(dfcutil.getString("Unknown"));
			}
			super.paintComponent(g);
		}
	}

	public JResourceSelectPanel() {
		jbInit();
		try {
			reload();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		new AutoRefresher(this, 2) {
			@Override
			public void doRefresh() {
				// Skipping reload during an edit keeps the edit alive, since reload clears and
				// rebuilds every row.
				if (jTbl_Main.isEditing())
					return;
				GuiUtil.invokeLater(JResourceSelectPanel.this, "reload", new Object[0]);
			}
		};
	}

	public void jbInit() {
		Box mainBox = Box.createVerticalBox();

		for (String h : _header)
			_model.addColumn(dfcutil.getString(h));

		jTbl_Main.getColumnModel().getColumn(_obj).setCellRenderer(new NameRenderer());
		jTbl_Main.getColumnModel().getColumn(_status).setCellRenderer(new StatusBar());
		jTbl_Main.getColumnModel().getColumn(_cnt).setCellEditor(new CE_Integer());

		// a single left click on the count column starts editing immediately
		jTbl_Main.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Only a single primary-button press counts. A press below the last row gives row
				// -1, and editCellAt returns false for it without starting an edit.
				if (e.getClickCount() <= 1 && e.getButton() == MouseEvent.BUTTON1) {
					int col = jTbl_Main.columnAtPoint(e.getPoint());
					if (col != _cnt)
						return;

					final int row = jTbl_Main.rowAtPoint(e.getPoint());
					jTbl_Main.editCellAt(row, col);

				} else
					return;
			}
		});

		mainBox.add(MBox.createToolBar(22, new Component[] {
				MBox.HStrut(2), new JLabel(dfcutil.getString("Input Pending Interval") + " : "), MBox.HStrut(2), jTxt_Cnt,

				MBox.HGlue() }));

		mainBox.add(MBox.VStrut(3));
		mainBox.add(new JScrollPane(jTbl_Main));
		GuiUtil.setGridLayout(this, mainBox);
	}

	public List<ResPoolInfo> getSelectRes() {
		List<ResPoolInfo> lstRet = new ArrayList<ResPoolInfo>();
		int[] rows = jTbl_Main.getSelectedRows();
		if (rows == null)
			return lstRet;
		for (int row : rows) {
			lstRet.add((ResPoolInfo) _model.getValueAt(row, _obj));
		}
		return lstRet;
	}

	public Map<String, Integer> getSelectResMap() {
		// Any active cell edit is ended first, so the model holds the latest typed value before it
		// is read.
		GuiUtil.stopTableEditor(jTbl_Main, true);
		Map<String, Integer> mapRet = new HashMap<String, Integer>();
		int[] rows = jTbl_Main.getSelectedRows();
		if (rows == null)
			return mapRet;

		// Despite the name and the rows check, every row is scanned and selection plays no part;
		// only counts above 0 are kept, and values that cannot be read fall back to 0. Example:
		// counts 0, 3 and empty give a map with one entry for the second pool's RDN mapped to 3.
		for (int i = 0; i < _model.getRowCount(); i++) {
			int cnt = ToolUtilities.getInteger(_model.getValueAt(i, _cnt), 0);
			if (cnt > 0) {
				ResPoolInfo res = (ResPoolInfo) _model.getValueAt(i, _obj);
				mapRet.put(res.getRdn(), cnt);
			}
		}
		return mapRet;
	}

	public int getInterval() {
		return jTxt_Cnt.getValueInteger();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Refresh) {
				reload();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	/**
	 * The selection and the counts above 0 survive a reload; both are matched back by RDN after
	 * addRow rebuilds each row.
	 */
	public void reload() throws RemoteException, Exception {
		List<ResPoolInfo> lstSel = getSelectRes();
		// The counts must be read before clearTableRows, because addRow resets every count to 0.
		Map<String, Integer> mapCnt = getSelectResMap();
		List<ResPoolInfo> lstInfo = dfcutil.getDfcIntf().queryAllResourcePool();
		GuiUtil.clearTableRows(_model);

		for (ResPoolInfo info : lstInfo)
			addRow(info);
		for (int i = 0; i < _model.getRowCount(); i++) {
			// Pools that disappeared from the query simply lose their counts, and new pools start
			// at 0.
			Integer cnt = mapCnt.get(((ResPoolInfo) _model.getValueAt(i, _obj)).getRdn());
			if (cnt != null)
				_model.setValueAt(cnt, i, _cnt);
		}
		setSelectRow(lstSel);
	}

	public void setSelectRow(List<ResPoolInfo> lstRes) {
		jTbl_Main.clearSelection();
		for (ResPoolInfo info : lstRes) {
			for (int i = 0; i < _model.getRowCount(); i++) {
				ResPoolInfo rowInfo = (ResPoolInfo) _model.getValueAt(i, _obj);
				if (ToolUtilities.isStringEqual(rowInfo.getRdn(), info.getRdn())) {
					jTbl_Main.addRowSelectionInterval(i, i);
				}
			}
		}
	}

	/**
	 * A null collection leaves the table with no selection.
	 */
	public void setSelectRow(Collection<String> lstRdn) {
		jTbl_Main.clearSelection();
		if (lstRdn == null)
			return;
		for (String infoRdn : lstRdn) {
			for (int i = 0; i < _model.getRowCount(); i++) {
				ResPoolInfo rowInfo = (ResPoolInfo) _model.getValueAt(i, _obj);
				if (ToolUtilities.isStringEqual(rowInfo.getRdn(), infoRdn)) {
					jTbl_Main.addRowSelectionInterval(i, i);
				}
			}
		}
	}

	public void addRow(ResPoolInfo info) {
		// The count starts at 0, and reload overwrites it afterwards from the saved map.
		_model.addRow(new Object[] { info, new Pair(info.getUsed(), info.getSize()), 0 });
	}
}
