/*
 * Shows one CmpField record as a two-column name/value table built from a CmpMeta's headers, and
 * reads the edited values back into a new CmpField. showData fills the rows, with the CmpHeader
 * object in the name column and the string value in the value column, and adds a UUID row first in
 * debug mode. getDataFromGui stops any open edit and copies every non-UUID row by header id. The
 * value column's editor picks a combo box, a SQL editor or a text field by header id, and a single
 * left click opens it. isValueEditable, isRowVisible and isShowLabel are hooks for subclasses that
 * default to true.
 */
package com.telrito.dfc.gui.component;

import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpFieldCell;
import com.telrito.dfc.mgr.component.CmpHeader;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.sqlComponent.SqlScanner;
import com.project.gui.common.GuiUtil;
import com.project.gui.sql.JSqlEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

public class SCmpFieldEditor extends JPanel {
	static final int		col_name	= 0;
	static final int		col_value	= 1;
	/**
	 * Only the value column can be edited, and never on the UUID row. Other rows defer to
	 * isValueEditable, so the name column, which holds the CmpHeader objects, stays read-only.
	 */
	SortButtonRenderer.SortableModel	model		= new SortButtonRenderer.SortableModel() {
											@Override
											public boolean isCellEditable(int row, int column) {
												if (column == col_value) {
													CmpHeader h = getHeaderByRow(row);
													if (h.equals(_uuidHeader)) {
														return false;
													}
													return isValueEditable(h);
												} else {
													return false;
												}
											}
										};

	public boolean isValueEditable(CmpHeader header) {
		return true;
	}

	JTable					jTbl		= new JTable(model);

	public SCmpFieldEditor() {
		model.addColumn(dfcutil.getString("Name"));
		model.addColumn(dfcutil.getString("Value"));
		jTbl.getColumnModel().getColumn(col_name).setCellRenderer(new CR_Name());
		jTbl.getColumnModel().getColumn(col_value).setCellRenderer(new CR_Value());
		jTbl.getColumnModel().getColumn(col_value).setCellEditor(new CE_Value());
		// Starts editing on a single left press instead of JTable's usual double click, then moves
		// focus into the editor so typing goes straight to it. A press while an editor is already
		// open is ignored so the open edit is not restarted.
		jTbl.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (jTbl.isEditing())
						return;
					int iRow = jTbl.rowAtPoint(e.getPoint());
					int iCol = jTbl.columnAtPoint(e.getPoint());
					if (iRow < 0)
						return;
					// editCellAt does nothing on a cell that cannot be edited, such as a name
					// cell. getEditorComponent is then null and no focus moves.
					jTbl.editCellAt(iRow, iCol);
					Component cmp = jTbl.getEditorComponent();
					if (cmp != null && cmp instanceof JComponent) {
						((JComponent) cmp).grabFocus();
					}
				}
			}
		});

		GuiUtil.setGridLayout(this, new JScrollPane(jTbl));
	}

	/**
	 * Headers show their display name on a grey background with no border; the TRAILING text
	 * position and grey apply only in the name column.
	 */
	class CR_Name extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof CmpHeader) {
				setText(((CmpHeader) value).getNameText());
			} else if (value instanceof CmpFieldCell) {
				setText(((CmpFieldCell) value).getValue());
			}
			if (column == col_name) {
				setHorizontalTextPosition(SwingConstants.TRAILING);
				setBackground(new Color(230, 230, 230));
				setBorder(null);
			}
			return this;
		}

	}

	/**
	 * A single JSqlEditor serves every value cell and is refilled on each paint. Values that are
	 * neither headers nor cells go through ToolUtilities.getString with a null fallback.
	 */
	class CR_Value extends DefaultTableCellRenderer {
		JSqlEditor	jTxt;

		public CR_Value() {
			jTxt = new JSqlEditor(isShowLabel());
			jTxt.disableCurrentLineHighlight();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value instanceof CmpHeader) {
				jTxt.setText(((CmpHeader) value).getNameText());
			} else if (value instanceof CmpFieldCell) {
				jTxt.setText(((CmpFieldCell) value).getValue());
			} else {
				jTxt.setText(ToolUtilities.getString(value, null));
			}
			if (column == col_name) {
				jTxt.setBackground(new Color(230, 230, 230));
			}
			return jTxt;
		}

	}

	/**
	 * The cast relies on every row's name column holding a CmpHeader, as the rows added by
	 * showData do.
	 */
	public CmpHeader getHeaderByRow(int row) {
		return (CmpHeader) model.getValueAt(row, col_name);
	}

	public boolean isRowVisible(CmpHeader header) {
		return true;
	}

	/**
	 * A fresh component is built for each edit and kept in realCmp. getCellEditorValue reads that
	 * component, not the JTextField passed to the superclass.
	 */
	class CE_Value extends DefaultCellEditor {
		public CE_Value() {
			super(new JTextField());
		}

		@Override
		public Object getCellEditorValue() {
			// A combo box yields a Boolean and a text editor yields a String; getDataFromGui turns
			// either one into a string.
			if (realCmp instanceof JComboBox) {
				return ((JComboBox) realCmp).getSelectedItem();
			}
			if (realCmp instanceof JTextComponent) {
				return ((JTextComponent) realCmp).getText();
			}
			return null;
		}

		JComponent realCmp = null;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			boolean needScrollBar = false;
			// Ids 5 and 6 differ in option order and in the fallback passed to getBoolean. Id 5
			// lists false first and falls back to false, while id 6 lists true first and falls
			// back to true.
			CmpHeader header = getHeaderByRow(row);
			// boolean fields are edited with a combo box
			if (header.getId() == 5) {
				realCmp = new JComboBox(new Boolean[] { false, true });
				((JComboBox) realCmp).setSelectedItem(ToolUtilities.getBoolean(value, false));
				return realCmp;
			}
			if (header.getId() == 6) {
				realCmp = new JComboBox(new Boolean[] { true, false });
				((JComboBox) realCmp).setSelectedItem(ToolUtilities.getBoolean(value, true));
				return realCmp;
			}

			// Id 4 gets a JSqlEditor wired to the current SqlScanner and wrapped in a scroll pane,
			// and showData makes its row 200 px tall. Ids 7 to 9 get a plain JSqlEditor, and every
			// other id a JTextField. A missing value becomes empty text, and the caret goes to the
			// start so long text shows its beginning.
			switch (header.getId()) {
				case 4:
					needScrollBar = true;
					realCmp = new JSqlEditor(isShowLabel());
					((JSqlEditor) realCmp).setCompiler(getSqlConvertor());
					break;
				case 7:
				case 8:
				case 9:
					realCmp = new JSqlEditor();
					break;
				default:
					realCmp = new JTextField();
					break;
			}
			((JTextComponent) realCmp).setText(ToolUtilities.getString(value, ""));
			((JTextComponent) realCmp).setCaretPosition(0);
			// The table hosts the scroll pane, but realCmp keeps the inner editor so its text can
			// still be read.
			if (needScrollBar) {
				return new JScrollPane(realCmp);
			} else {
				return realCmp;
			}
		}

	}

	/**
	 * Rows start 26 px tall. The name column's maximum width is the widest header name in pixels,
	 * at least 50, plus 20. For example, a widest name of 80 px gives 100, and names all under 50
	 * px give 70.
	 */
	public void showData(CmpMeta etable, CmpField row) {
		int maxLable = 50;
		jTbl.setRowHeight(26);
		// The UUID row goes first. isCellEditable and getDataFromGui recognise it by equality with
		// _uuidHeader.
		if (ToolUtilities.isDebug()) {
			model.addRow(new Object[] { _uuidHeader, row.getUuid() });
		}
		for (CmpHeader header : etable.getHeaders()) {
			if (!isRowVisible(header))
				continue;
			int len = GuiUtil.getTextWidth(header.getNameText(), false);
			maxLable = Math.max(len, maxLable);
			model.addRow(new Object[] { header, row.getString(header.getId(), null) });
			if (header.getId() == 4) {
				// getRowCount() - 1 is the row just added.
				jTbl.setRowHeight(model.getRowCount() - 1, 200);
			}
		}
		jTbl.getColumnModel().getColumn(col_name).setMaxWidth(maxLable + 20);
	}

	/**
	 * Marker header for the debug UUID row, which is matched with equals wherever it must be
	 * skipped.
	 */
	public static final CmpHeader _uuidHeader = new CmpHeader(Integer.MAX_VALUE, "UUID", dfcutil.getString("UUID"));

	public CmpField getDataFromGui() {
		// The open edit is committed first so the text being typed reaches the model before it is
		// read.
		GuiUtil.stopTableEditor(jTbl);
		CmpField row = new CmpField();

		for (int i = 0; i < model.getRowCount(); i++) {
			CmpHeader h = getHeaderByRow(i);
			if (h.equals(_uuidHeader)) {
				continue;
			}
			// Hidden headers have no row and so are never set on the new CmpField; a null cell
			// stays null.
			String v = ToolUtilities.getString(model.getValueAt(i, col_value), null);
			row.setValue(h.getId(), v);
		}

		return row;
	}

	/**
	 * Being volatile, a scanner set from any thread is seen by the next id-4 editor. Only editors
	 * built after the change use it.
	 */
	volatile SqlScanner	_sqlConvertor	= null;

	public SqlScanner getSqlConvertor() {
		return _sqlConvertor;
	}

	public void setSqlConvertor(SqlScanner sqlConvertor) {
		this._sqlConvertor = sqlConvertor;
	}

	public boolean isShowLabel() {
		return true;
	}
}
