/*
 * Edits an ordered list of PIMTableHeader name/label pairs in a three-column table whose first
 * column only shows a row number. showData fills the model from a list. The toolbar buttons reach
 * the add, delete and move handlers through actionPerformed. getData reads the rows back in table
 * order and passes them to PIMBase.verifyHeader. showEditorDlg wraps the panel in an undecorated
 * modal dialog and reopens it until getData succeeds or the dialog is dismissed, while setEditable
 * and isCellEditable share one flag for locking.
 */
package com.telrito.dfc.gui.model;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.pimTable.PIMTableHeader;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class JPimTableHeaderEditor extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1940972852080830967L;
	JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("Add Row"), this);
	JButton jBtn_Del = GuiUtil.createToolButton("remove.png", dfcutil.getString("Remove Row"), this);
	public JButton jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"), this);
	public JButton jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"), this);
	/**
	 * The index column is never editable; name and label cells are editable only while
	 * isEditable() is true, so setEditable(false) locks the cells as well as the buttons.
	 */
	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
		private static final long serialVersionUID = 1933063962147885293L;

		@Override
		public boolean isCellEditable(int row, int column) {
			if (!isEditable()) {
				return false;
			}
			if (column == _col_Index) {
				return false;
			}
			return true;
		}
	};
	JTable jTbl_Header = new JTable(_model);

	final int _col_Index = 0;
	final int _col_Name = 1;
	final int _col_Label = 2;

	static final String[] _header = { dfcutil.getString(""),
			dfcutil.getString("Column Name"),
			dfcutil.getString("Label"),
	};

	public JPimTableHeaderEditor() {
		jbInit();
	}

	public void jbInit() {
		for (String header : _header) {
			_model.addColumn(header);
		}
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createToolBar(
				22,
				new Component[] {
				jBtn_Add,
						jBtn_Del,
						MBox.HSeperator(),
						jBtn_Up,
						jBtn_Down,
						MBox.HGlue() }
		));
		mainBox.add(new JScrollPane(jTbl_Header));

		setLayout(new GridLayout(1, 1));
		add(mainBox);

	}

	/**
	 * Replaces rather than merges: rows are removed from index 0 until the model is empty, then
	 * one row per list element is appended in list order, with an empty placeholder in the index
	 * column.
	 */
	public void showData(List<PIMTableHeader> lst) {
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		for (PIMTableHeader headr : lst) {
			_model.addRow(new Object[] {
					"",
					headr.getName(),
					headr.getLabel(),
			});
		}

		// These column settings are reapplied on every call; with reordering off, the column index
		// the renderer receives stays equal to the model position _col_Index.
		jTbl_Header.getTableHeader().setReorderingAllowed(false);
		jTbl_Header.getColumnModel().setColumnSelectionAllowed(false);
		jTbl_Header.getColumnModel().getColumn(_col_Index).setMaxWidth(40);
		jTbl_Header.getColumnModel().getColumn(_col_Index).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = -3412917455028892546L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (column == _col_Index) {
					// Shows the 1-based position, e.g. row 0 is formatted with parameter 1; the
					// stored empty string is not displayed.
					setText(dfcutil.getStringWithParam("Column_Index", (row + 1)));
					setForeground(Color.gray);
					setBackground(Color.white);
				}
				return this;
			}
		});
	}

	/**
	 * Rows are read in their current table order, so Up/Down moves change the list order; an
	 * exception from verifyHeader reaches the caller, which showEditorDlg uses to keep the dialog
	 * open.
	 */
	public List<PIMTableHeader> getData() {
		GuiUtil.stopTableEditor(jTbl_Header);
		List<PIMTableHeader> lst = new ArrayList<PIMTableHeader>();
		for (int i = 0; i < _model.getRowCount(); i++) {
			String sName = (String) _model.getValueAt(i, this._col_Name);
			String sLabel = (String) _model.getValueAt(i, this._col_Label);
			lst.add(new PIMTableHeader(sName, sLabel));
		}
		PIMBase.verifyHeader(lst);
		return lst;
	}

	boolean _isEditable = true;

	public void setEditable(boolean isEditable) {
		this._isEditable = isEditable;
		jBtn_Add.setEnabled(isEditable);
		jBtn_Del.setEnabled(isEditable);
		jBtn_Up.setEnabled(isEditable);
		jBtn_Down.setEnabled(isEditable);
	}

	public boolean isEditable() {
		return _isEditable;
	}

	/**
	 * Width is raised to at least 250 (an iWidth of 180 gives 250) and height is fixed at 130; the
	 * dialog sits at the parent's x, 2 pixels below its bottom edge. Returns the verified list, or
	 * null once showModel returns false; if getData throws, the error is shown and the dialog
	 * reopens with the user's edits intact.
	 */
	public static List<PIMTableHeader> showEditorDlg(
			Component parent,
			int iWidth,
			List<PIMTableHeader> lstHeader) {
		int iW = Math.max(250, iWidth);
		JPimTableHeaderEditor editor = new JPimTableHeaderEditor();
		editor.showData(lstHeader);
		editor.setPreferredSize(new Dimension(iW, 130));
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor,
				parent,
				parent.getX(),
				parent.getY() + parent.getHeight() + 2,
				dfcutil.getInstance(), true);
		GuiUtil.setDialogUndecorated(dlg, true);
		((JComponent) dlg.getContentPane()).setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		while (dlg.showModel(true)) {
			try {
				return editor.getData();
			} catch (Throwable err) {
				DetailErrorMsg.showError(dlg, err);
			}
		}
		return null;
	}

	public void OnBtnAdd() {
		GuiUtil.stopTableEditor(jTbl_Header);

		_model.addRow(new Object[] {
				"", // index
				"",// Name
		});
		// The new row is the last one; it is scrolled into view and selected so Up/Down act on it
		// next.
		int iRowid = _model.getRowCount() - 1;
		jTbl_Header.scrollRectToVisible(jTbl_Header.getCellRect(iRowid, 0, false));
		jTbl_Header.getSelectionModel().setSelectionInterval(iRowid, iRowid);

	}

	public void OnBtnDelete() {
		GuiUtil.stopTableEditor(jTbl_Header);
		int[] rows = jTbl_Header.getSelectedRows();
		if (rows == null) {
			return;
		}
		// Deletes from the highest index down because JTable returns selected rows in ascending
		// order: with rows {1, 3} selected, removing 1 first would shift the old row 3 to index 2.
		for (int i = rows.length - 1; i >= 0; i--) {
			_model.removeRow(rows[i]);
		}
	}

	public void OnBtnUp() {
		GuiUtil.stopTableEditor(jTbl_Header);
		int iRow = jTbl_Header.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		// At row 0 the target clamps to 0 and nothing moves; otherwise the selection follows the
		// moved row.
		int iNewRow = Math.max(0, iRow - 1);
		if (iNewRow == iRow) {
			return;
		}
		_model.moveRow(iRow, iRow, iNewRow);
		jTbl_Header.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public void OnBtnDown() {
		GuiUtil.stopTableEditor(jTbl_Header);
		int iRow = jTbl_Header.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		int iMax = _model.getRowCount() - 1;
		int iNewRow = Math.min(iMax, iRow + 1);
		if (iNewRow == iRow) {
			return;
		}
		_model.moveRow(iRow, iRow, iNewRow);
		jTbl_Header.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Any Throwable from a handler is shown as an error dialog over this panel instead of
		// escaping into the event thread.
		try {
			if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Del) {
				OnBtnDelete();
			} else if (e.getSource() == jBtn_Up) {
				OnBtnUp();
			} else if (e.getSource() == jBtn_Down) {
				OnBtnDown();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}

	}

}
