/*
 * Gives a JTable copy-only export and a text paste. Copying walks the selected rows and, in each,
 * the selected columns, joining values with tabs and ending each row with a newline. Pasting
 * splits the text back into that grid and writes it from the first selected cell down and to the
 * right.
 */
package com.project.gui.common.component;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Copies the selected cells of a table as tab-separated lines and pastes such text into the
 * editable cells from the selected cell on.
 */
public class TableCellTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public int getSourceActions(JComponent c) {
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		JTable t = (JTable) c;
		StringBuilder sb = new StringBuilder();
		for (int r : t.getSelectedRows()) {
			int[] cols = t.getSelectedColumns();
			for (int i = 0; i < cols.length; i++) {
				Object v = t.getValueAt(r, cols[i]);
				// Null values become empty fields so the columns stay aligned.
				sb.append(i > 0 ? "\t" : "").append(v == null ? "" : v);
			}
			sb.append("\n");
		}
		return new StringSelection(sb.toString());
	}

	@Override
	public boolean canImport(TransferSupport support) {
		return support.getComponent() instanceof JTable && support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		JTable t = (JTable) support.getComponent();
		try {
			String text = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
			// With nothing selected, pasting starts at the top-left cell.
			int row0 = Math.max(0, t.getSelectedRow());
			int col0 = Math.max(0, t.getSelectedColumn());
			// Both \n and \r\n line ends are accepted; a trailing newline adds no empty line,
			// since split drops trailing empty strings.
			String[] lines = text.split("\r?\n");
			// Lines and cells past the table's edges are dropped rather than added.
			for (int i = 0; i < lines.length && row0 + i < t.getRowCount(); i++) {
				// The -1 limit keeps trailing empty fields, so "a\t\t" fills three cells, the last
				// two with empty strings.
				String[] cells = lines[i].split("\t", -1);
				for (int j = 0; j < cells.length && col0 + j < t.getColumnCount(); j++) {
					// Read-only cells are skipped but still take their place in the grid.
					if (t.isCellEditable(row0 + i, col0 + j)) {
						t.setValueAt(cells[j], row0 + i, col0 + j);
					}
				}
			}
			return true;
		} catch (Exception exp) {
			// Any failure to read the data or to set a value ends the paste, and the cells already
			// written stay changed.
			return false;
		}
	}
}
