/*
 * Swing panel that edits a grid of cells stored as one serialized string. showData parses the
 * string through PIMBase into rows keyed by column id and fills a sortable model whose column
 * objects carry PIMETableHeader keys; getData walks the model back into cells and serializes them.
 * Selecting a text cell opens a plugin-built editor in the lower half of a split pane, and
 * stopCurrentEditer must run before any structural change so that editor can save and be detached.
 * Toolbar buttons and keys drive row add, delete, move, search, export and import through
 * actionPerformed, while isShowData mutes callbacks during refills.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.pimTable.PIMETableCell;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.TableCE_CheckBox;
import com.project.gui.common.component.TableCE_TextArea;
import com.project.gui.common.component.TableCR_CheckBox;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * Acts as the single ActionListener for every toolbar button, dispatching on the event source.
 */
public class PIMETableEditor extends JPanel implements ActionListener {

	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("Add Row"), this);

	public JButton jBtn_Del = GuiUtil.createToolButton("remove.png", dfcutil.getString("Remove Row"), this);

	public JButton jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"), this);

	public JButton jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"), this);

	public JButton jBtn_Export = GuiUtil.createToolButton("dfc/exportExcel.png", dfcutil.getString("Export"), this);

	public JButton jBtn_Import = GuiUtil.createToolButton("dfc/importExcel.png", dfcutil.getString("Import"), this);

	public JButton jBtn_Find = GuiUtil.createToolButton("search_16.png", dfcutil.getString("Search") + " (F3)", this);

	JPanel jPanel_Bottom = new JPanel();

	/**
	 * Stays null until rebuildHeader runs, and nearly every method dereferences it, so
	 * rebuildHeader must be called before showData or any button action.
	 */
	public SortButtonRenderer.SortableModel _model = null;

	public JTable jTbl_Table = new JTable();

	public JScrollPane jScrTable = new JScrollPane(jTbl_Table);

	/**
	 * The top half holds the table's scroll pane and the bottom half holds jPanel_Bottom, where
	 * the editor for the selected text cell is placed.
	 */
	public JSplitPane jSpl_TableText = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	public PIMETableEditor() {
		Box mainBox = Box.createVerticalBox();
		{
			java.awt.Component cmp = createToolbar();
			mainBox.add(cmp);
		}
		{
			jSpl_TableText.setLeftComponent(jScrTable);
			jSpl_TableText.setRightComponent(jPanel_Bottom);
			jSpl_TableText.setDividerLocation(230);
			mainBox.add(MBox.createHBar(jSpl_TableText));
		}

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		jTbl_Table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Ignoring adjusting events keeps a mouse drag from opening and closing an editor
				// at every intermediate step.
				if (e.getValueIsAdjusting())
					return;
				// While showData removes and adds rows, selection events fire; skipping them
				// avoids opening editors on rows that are about to disappear.
				if (isShowData)
					return;
				int iRow = jTbl_Table.getSelectedRow();
				int iCol = jTbl_Table.getSelectedColumn();
				OnSelectCell(iRow, iCol);
			}

		});

		// F3 快捷键
		GuiUtil.setGlobalKeyAction(this, KeyEvent.VK_F3, 0, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OnKeyFind();
			}
		});
		
		GuiUtil.setKeyAction(jTbl_Table, KeyEvent.VK_SPACE, 0, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OnKeySpace();
			}
		});
	}

	public JToolBar createToolbar() {
		JToolBar toolbar = MBox.createToolBar(22,
				jBtn_Add, jBtn_Del
				, MBox.HSeperator(),
				jBtn_Up, jBtn_Down
				, MBox.HSeperator(),
				jBtn_Export, jBtn_Import
				, MBox.HSeperator(),
				jBtn_Find
				, MBox.HGlue()
		);
		return toolbar;

	}

	/**
	 * Only the buttons that change data are toggled, so Export and Find stay usable on a read-only
	 * table; the open cell editor gets the same flag.
	 */
	public void setEditable(boolean editable) {
		jBtn_Add.setEnabled(editable);
		jBtn_Del.setEnabled(editable);
		jBtn_Up.setEnabled(editable);
		jBtn_Down.setEnabled(editable);
		jBtn_Import.setEnabled(editable);
		if (jCurrEditor != null)
			jCurrEditor.setEditable(editable);
	}

	/**
	 * Each column object is a KeyValuePair whose key is the header, as set in rebuildHeader;
	 * column reordering is disabled, so the view index passed here matches the model index.
	 */
	public PIMETableHeader getHeader(int col) {
		KeyValuePair kv = (KeyValuePair) _model.getColumnObject(col);
		return (PIMETableHeader) kv.getKey();
	}

	/**
	 * Replaces the whole model, so any rows already shown are dropped; call it before showData
	 * whenever the column set changes.
	 */
	public void rebuildHeader(List<PIMETableHeader> lstHeaders) {
		_model = new SortButtonRenderer.SortableModel() {

			@Override
			public boolean isCellEditable(int row, int column) {
				PIMETableHeader header = getHeader(column);
				if (header.isBoolean() || header.isEnum())
					return true;// checkbox有自己的编辑方式
				return false;
			}
		};
		jTbl_Table.setModel(_model);

		jTbl_Table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jTbl_Table.setCellSelectionEnabled(true);
		jTbl_Table.getTableHeader().setReorderingAllowed(false);

		for (PIMETableHeader header : lstHeaders) {
			_model.addColumn(new KeyValuePair(header, header.toString()));
		}
		// Registered after the columns are added, so the column additions above do not reach
		// OnTableChanged.
		_model.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				if (isShowData)
					return;
				OnTableChanged();
			}
		});
		// Index i matches model column i because the columns were added in list order.
		for (int i = 0; i < lstHeaders.size(); i++) {
			PIMETableHeader header = lstHeaders.get(i);
			if (header.isBoolean()) {
				jTbl_Table.getColumnModel().getColumn(i).setCellEditor(new TableCE_CheckBox());
				jTbl_Table.getColumnModel().getColumn(i).setCellRenderer(new TableCR_CheckBox());
			} else if (header.isEnum()) {
				String eName = header.getEnumName();
				MDEnum mdEnum = null;
				// If the lookup fails, mdEnum stays null and the renderer and editor are still
				// installed with null.
				try {
					mdEnum = dfcutil.getDfcIntf().getEnumByName(eName);
				} catch (Exception exp) {
					exp.printStackTrace();
				}

				jTbl_Table.getColumnModel().getColumn(i).setCellRenderer(new CR_Enum(mdEnum));
				jTbl_Table.getColumnModel().getColumn(i).setCellEditor(new CE_Enum(mdEnum));

				if (mdEnum != null) {
					// The column is at least as wide as the widest item text plus 16 px of
					// padding, never below 50; for items 30 px and 70 px wide the minimum becomes
					// 86.
					int iMinW = 50;
					for (EnumItem item : mdEnum.getItemSet().getItems()) {
						iMinW = Math.max(iMinW, GuiUtil.getTextWidth(item.toDisplayText(), false) + 16);
					}
					jTbl_Table.getColumnModel().getColumn(i).setMinWidth(iMinW);
				}
			} else {
				jTbl_Table.getColumnModel().getColumn(i).setCellEditor(new TableCE_TextArea() {
					public int getPreferWidth(Rectangle cellRect) {
						return 450;
					}

					public int getPreferHeight(Rectangle cellRect) {
						return 200;
					}

				});
			}
		}

		// Moving to another column in the same row changes only the column selection, which the
		// row selection listener does not see, so this listener also refreshes the bottom editor.
		jTbl_Table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {

			@Override
			public void columnRemoved(TableColumnModelEvent e) {
			}

			@Override
			public void columnMoved(TableColumnModelEvent e) {
			}

			@Override
			public void columnMarginChanged(ChangeEvent e) {
			}

			@Override
			public void columnAdded(TableColumnModelEvent e) {
			}

			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting())
					return;
				int iRow = jTbl_Table.getSelectedRow();
				int iCol = jTbl_Table.getSelectedColumn();
				OnSelectCell(iRow, iCol);
			}
		});
	}

	/**
	 * Hook for subclasses, called on every model change made outside showData; it does nothing
	 * here.
	 */
	public void OnTableChanged() {
	}

	/**
	 * Stops in-table editing, then lets the bottom editor save through beforeCloseThis only if its
	 * row still exists, and detaches it; an editor on row 5 after deletions leave 5 rows skips the
	 * save because 5 is not less than 5.
	 */
	public void stopCurrentEditer() {
		GuiUtil.stopTableEditor(jTbl_Table);
		if (jCurrEditor != null) {
			if (jCurrEditor.getRow() < _model.getRowCount())// 防止删行后出现行号溢出的情况
				jCurrEditor.beforeCloseThis();
			jPanel_Bottom.remove(jCurrEditor);
			jCurrEditor = null;
		}
		updateUI();
	}

	public void OnSelectCell(int iRow, int iCol) {
		// The panel is emptied and relaid out before the old editor is closed, so a fresh editor
		// always lands in a single-cell grid.
		jPanel_Bottom.removeAll();
		jPanel_Bottom.setLayout(new GridLayout(1, 1));
		stopCurrentEditer();
		// A negative index means nothing is selected, for example after clearSelection during a
		// delete.
		if (iRow < 0 || iCol < 0)
			return;

		// 布尔的不显示
		if (!getHeader(iCol).isBoolean() && !getHeader(iCol).isEnum()) {
			jCurrEditor = createCellEditor(iRow, iCol);
			if (jCurrEditor != null) {
				jPanel_Bottom.add(jCurrEditor);
				// Text columns hold strings, so the cast assumes the selected column is neither
				// boolean nor enum, which the check above ensures.
				jCurrEditor.showValue((String) _model.getValueAt(iRow, iCol));
				jCurrEditor.grabFocus();
			}
		}

		GuiUtil.updateUILater(jPanel_Bottom);
	}

	public DefaultETableEditor jCurrEditor = null;

	/**
	 * The editor is built by a factory obtained from the plugin manager; any failure, including a
	 * missing plugin, is printed and yields null, leaving the bottom panel empty.
	 */
	public DefaultETableEditor createCellEditor(int iRow, int iCol) {
		try {
			if (iRow < 0 || iCol < 0)
				return null;
			ETableEditorFactory factory = GuiPluginMgr.newInstance(ETableEditorFactory.class);
			return factory.createEditor(this, iRow, iCol);
		} catch (Throwable exp) {
			exp.printStackTrace();
			return null;
		}
	}

	/**
	 * True only while showData is refilling the model, which silences the selection and
	 * model-change callbacks.
	 */
	boolean isShowData = false;

	public void showData(String data) {
		stopCurrentEditer();
		isShowData = true;
		try {
			// Rows are removed one at a time from the top until the model is empty.
			while (_model.getRowCount() > 0)
				_model.removeRow(0);
			List<Map<Integer, PIMETableCell>> rows = PIMBase.getETableRowMap(data);
			if (rows != null) {
				for (Map<Integer, PIMETableCell> oneRow : rows) {
					insertRow(oneRow);
				}
			}
			GuiUtil.adjustTableColumnWidth(jTbl_Table, 256);
		} finally {
			isShowData = false;
		}
	}

	/**
	 * Cells are matched to columns by header id; a column with no cell in the map stays null in
	 * the new row.
	 */
	public void insertRow(Map<Integer, PIMETableCell> oneRow) {
		Object[] row = new Object[_model.getColumnCount()];
		for (int c = 0; c < row.length; c++) {
			KeyValuePair kv = (KeyValuePair) _model.getColumnObject(c);
			PIMETableHeader header = (PIMETableHeader) kv.getKey();
			PIMETableCell cell = oneRow.get(header.getId());
			if (cell != null)
				row[c] = cell.getValue();
		}
		_model.addRow(row);
	}

	public String getData() {
		return PIMBase.convertETableRows(getDataRowMap());
	}

	/**
	 * Empty or null values are left out, so a blank row still appears as an empty list and keeps
	 * its position.
	 */
	public List<List<PIMETableCell>> getDataRowMap() {
		stopCurrentEditer();

		List<List<PIMETableCell>> rows = new ArrayList<List<PIMETableCell>>();
		for (int i = 0; i < _model.getRowCount(); i++) {
			List<PIMETableCell> oneRow = new ArrayList<PIMETableCell>();
			rows.add(oneRow);
			for (int c = 0; c < _model.getColumnCount(); c++) {
				KeyValuePair kv = (KeyValuePair) _model.getColumnObject(c);
				PIMETableHeader header = (PIMETableHeader) kv.getKey();
				String sCell = ToolUtilities.getString(_model.getValueAt(i, c), "");
				if (ToolUtilities.isStringEmpty(sCell))
					continue;
				PIMETableCell cell = new PIMETableCell();
				cell.setColumnId(header.getId());
				cell.setValue(sCell);
				oneRow.add(cell);
			}
		}
		return rows;
	}

	/**
	 * The first list holds the header names in column order; every cell follows as a string, with
	 * null written as an empty string, which is the layout export writes and import compares
	 * against.
	 */
	public List<List<String>> getDataRows() {
		stopCurrentEditer();

		List<List<String>> rows = new ArrayList<List<String>>();

		List<String> headerS = new ArrayList<String>();
		for (int i = 0; i < _model.getColumnCount(); i++) {
			KeyValuePair kv = (KeyValuePair) _model.getColumnObject(i);
			PIMETableHeader header = (PIMETableHeader) kv.getKey();
			headerS.add(header.getName());
		}
		rows.add(headerS);

		for (int i = 0; i < _model.getRowCount(); i++) {
			List<String> oneRow = new ArrayList<String>();
			for (int c = 0; c < _model.getColumnCount(); c++) {
				String sCell = ToolUtilities.getString(_model.getValueAt(i, c), "");
				oneRow.add(sCell);
			}
			rows.add(oneRow);
		}
		return rows;
	}

	// 按钮事件
	public void OnBtnAdd() {
		stopCurrentEditer();
		// The new row is appended at the end, scrolled into view via its first column and
		// selected, which fires the selection listener and opens its editor.
		_model.addRow(new Object[] { "", "" });
		int iRowid = _model.getRowCount() - 1;
		jTbl_Table.scrollRectToVisible(jTbl_Table.getCellRect(iRowid, 0, false));
		jTbl_Table.getSelectionModel().setSelectionInterval(iRowid, iRowid);
	}

	public void OnBtnDelete() {
		stopCurrentEditer();
		int[] rows = jTbl_Table.getSelectedRows();
		if (rows == null)
			return;
		// Clearing the selection first closes the editor before its row vanishes.
		jTbl_Table.clearSelection();
		// Rows are removed from the highest index down so that earlier removals do not shift
		// indexes still waiting to be removed.
		for (int i = rows.length - 1; i >= 0; i--) {
			_model.removeRow(rows[i]);
		}
	}

	public void OnBtnUp() {
		stopCurrentEditer();
		int iRow = jTbl_Table.getSelectedRow();
		if (iRow < 0)
			return;
		// Only the lead selected row moves; at row 0 nothing happens.
		int iNewRow = Math.max(0, iRow - 1);
		if (iNewRow == iRow)
			return;
		this._model.moveRow(iRow, iRow, iNewRow);

		jTbl_Table.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public void OnBtnDown() {
		stopCurrentEditer();
		int iRow = jTbl_Table.getSelectedRow();
		if (iRow < 0)
			return;
		// At the last row the new index equals the old one and the method returns without moving.
		int iMax = _model.getRowCount() - 1;
		int iNewRow = Math.min(iMax, iRow + 1);
		if (iNewRow == iRow)
			return;
		this._model.moveRow(iRow, iRow, iNewRow);

		jTbl_Table.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public void OnBtnExport() throws Exception {

		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileFilter(new MdaFileFilter(".xls"));
		flChsr.setSelectedFile(new File("Export_PSM_Table.xls"));
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		// 0 is JFileChooser.APPROVE_OPTION; cancel or an error returns without exporting.
		if (0 != flChsr.showSaveDialog(this))
			return;

		File exportFile = flChsr.getSelectedFile();
		{
			// The .xls suffix is added only when the chosen name has no extension at all.
			String sExt = ToolUtilities.getExtOfFile(exportFile.getName());
			if (ToolUtilities.isStringEmpty(sExt)) {
				exportFile = new File(exportFile.getAbsolutePath() + ".xls");
			}
		}
		GuiUtil.setLastFolder(exportFile);
		// An empty file is created at the target path before the export writes to it.
		ToolUtilities.createFile(exportFile.getAbsolutePath(), "");
		jTbl_Table.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			DataUtil.exportPIMTable(exportFile, getDataRows());
		} finally {
			jTbl_Table.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

	}

	public void OnBtnImport() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());

		flChsr.setFileFilter(new MdaFileFilter(".xls"));

		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);

		if (0 != flChsr.showOpenDialog(this))
			return;

		File file = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(file);
		jTbl_Table.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			// Imported rows are appended after the existing rows, not substituted for them.
			List<List<String>> rows = DataUtil.importPIMTable(file);
			if (rows != null) {
				for (int i = 0; i < rows.size(); i++) {
					List<String> oneRow = rows.get(i);
					// The first row is skipped only when it has exactly one entry per column and
					// each equals that column's header name in order.
					if (i == 0 && isHeaderMatched(oneRow)) {//第一行是表头
						continue;
					}
					_model.addRow(ToolUtilities.list2Array(oneRow));
				}
			}
			GuiUtil.adjustTableColumnWidth(jTbl_Table, 256);
		} finally {
			jTbl_Table.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public boolean isHeaderMatched(List<String> row) {
		if (ToolUtilities.getObjectSize(row) != _model.getColumnCount()) {
			return false;
		}
		for (int i = 0; i < _model.getColumnCount(); i++) {
			KeyValuePair kv = (KeyValuePair) _model.getColumnObject(i);
			PIMETableHeader header = (PIMETableHeader) kv.getKey();
			if (!ToolUtilities.isStringEqual(row.get(i), header.getName()))
				return false;
		}
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Del) {
				OnBtnDelete();
			} else if (e.getSource() == jBtn_Up) {
				OnBtnUp();
			} else if (e.getSource() == jBtn_Down) {
				OnBtnDown();
			} else if (e.getSource() == jBtn_Export) {
				OnBtnExport();
			} else if (e.getSource() == jBtn_Import) {
				OnBtnImport();
			} else if (e.getSource() == jBtn_Find) {
				OnKeyFind();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/**
	 * Holds the last search text so the dialog offers it again as the default.
	 */
	String search = "";

	public void OnKeyFind() {
		search = JOptionPane.showInputDialog(this, dfcutil.getString("Search") + " (F3)", search);
		// The dialog returns null when cancelled, which ends the search.
		if (search == null)
			return;
		int startRow = jTbl_Table.getSelectedRow();
		int startCol = jTbl_Table.getSelectedColumn();
		// Searches from just after the selected cell to the end, then wraps to the start if
		// nothing was found.
		if (!searchFrom(startRow, startCol)) {
			searchFrom(-1, -1);
		}
	}

	/**
	 * Scans row by row and skips every cell at or before the start cell; from (2,1) it skips rows
	 * 0 and 1 and cells (2,0) and (2,1), beginning at (2,2), while (-1,-1) checks every cell.
	 * Matching is a case-sensitive substring test.
	 */
	public boolean searchFrom(int startRow, int startCol) {
		if (startRow < 0)
			startRow = -1;
		if (startCol < 0)
			startCol = -1;
		for (int i = 0; i < _model.getRowCount(); i++) {
			for (int j = 0; j < _model.getColumnCount(); j++) {
				if ((i < startRow) || (i == startRow && j <= startCol)) {
					continue;
				}
				String cell = ToolUtilities.getString(_model.getValueAt(i, j), "");
				if (cell.indexOf(search) >= 0) {
					jTbl_Table.clearSelection();
					GuiUtil.selectTableCell(jTbl_Table, i, j);
					return true;
				}
			}

		}
		return false;
	}
	
	/**
	 * Space sets every selected boolean cell to the inverse of the first boolean cell found, so a
	 * mixed selection becomes uniform; if the first is true, all become false.
	 */
	public void OnKeySpace() {
		int[] rows = jTbl_Table.getSelectedRows();
		int[] cols = jTbl_Table.getSelectedColumns();
		if(ToolUtilities.isObjectEmpty(rows) || ToolUtilities.isObjectEmpty(cols)) {
			return;
		}
		Boolean firstV = null;
		for (int i : rows) {
			for (int j : cols) {
				if(getHeader(j).isBoolean() ) {
					boolean bv = ToolUtilities.getBoolean(_model.getValueAt(i, j), false);
					if(firstV == null) {
						firstV = bv;
					}
					// firstV is fixed at the first boolean cell, so every later cell gets the same
					// value rather than its own inverse.
					_model.setValueAt(!firstV, i, j);
				}
			}
		}
	}
}
