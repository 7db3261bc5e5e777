package com.project.gui.MvelEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * The completion popup of a code editor: it lists the candidates whose key starts with what is
 * typed after the insert position, shows the help of the selected one, and on Enter (or a double
 * click) replaces the typed prefix with the candidate's insert text.
 */
@SuppressWarnings("serial")
public class JMethodPop extends JPopupMenu {
	/** One row of the list: the candidate and the text shown for it. */
	public static class CellValue {
		private final Object value;
		private final Object text;

		public CellValue(Object value, Object text) {
			this.value = value;
			this.text = text;
		}

		public Object getValue() {
			return value;
		}

		public Object getText() {
			return text;
		}

		@Override
		public String toString() {
			return String.valueOf(text);
		}
	}

	/** The renderer of the candidate rows. */
	public class MyRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			updateRenderer(this, table, value, isSelected, hasFocus, row, column);
			return this;
		}
	}

	protected JTextComponent textPanel;
	protected final List<CellValue> allRows = new ArrayList<CellValue>();
	protected final List<CellValue> rows = new ArrayList<CellValue>();
	protected int insertPos = 0;
	protected final JTable jTable;
	protected final JEditorPane jHelpPanel = new JEditorPane("text/html", "");
	protected final JSplitPane jSplPane;

	public JMethodPop() {
		jTable = new JTable(new AbstractTableModel() {
			public int getRowCount() {
				return rows.size();
			}

			public int getColumnCount() {
				return 1;
			}

			public Object getValueAt(int row, int col) {
				return rows.get(row);
			}
		});
		jTable.setTableHeader(null);
		jTable.setShowGrid(false);
		jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTable.setDefaultRenderer(Object.class, new MyRenderer());
		jTable.getSelectionModel().addListSelectionListener(e -> OnSelectChanged());
		jTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2)
					insertSelected();
			}
		});
		jHelpPanel.setEditable(false);
		jHelpPanel.setVisible(false);
		jSplPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(jTable), new JScrollPane(jHelpPanel));
		add(jSplPane);
		setFocusable(false);
	}

	/** Binds the popup to the text component it completes, listening to its keys. */
	public void bindTextPanel(JTextComponent panel, Font font) {
		this.textPanel = panel;
		if (font != null)
			jTable.setFont(font);
		panel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (!isVisible())
					return;
				int sel = jTable.getSelectedRow();
				switch (e.getKeyCode()) {
				case KeyEvent.VK_DOWN:
					select(Math.min(rows.size() - 1, sel + 1));
					e.consume();
					break;
				case KeyEvent.VK_UP:
					select(Math.max(0, sel - 1));
					e.consume();
					break;
				case KeyEvent.VK_ENTER:
					insertSelected();
					e.consume();
					break;
				case KeyEvent.VK_ESCAPE:
					setVisible(false);
					e.consume();
					break;
				default:
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				if (isVisible() && e.getKeyCode() != KeyEvent.VK_DOWN && e.getKeyCode() != KeyEvent.VK_UP)
					filter();
			}
		});
	}

	/**
	 * Shows the candidates (key to candidate) whose key starts with prefix; the chosen one will
	 * replace the text from insertPos to the caret.
	 */
	@SuppressWarnings("rawtypes")
	public void show(String prefix, Map keys, int insertPos) {
		this.insertPos = insertPos;
		allRows.clear();
		if (keys != null) {
			for (Object o : keys.entrySet()) {
				Object value = ((Map.Entry) o).getValue();
				allRows.add(new CellValue(value == null ? ((Map.Entry) o).getKey() : value, getCellString(value == null ? ((Map.Entry) o).getKey() : value)));
			}
		}
		allRows.sort((a, b) -> {
			int c = Integer.compare(getObjectSortGrade(a.getValue()), getObjectSortGrade(b.getValue()));
			return c != 0 ? c : String.valueOf(getDisplayKey(a.getValue())).compareToIgnoreCase(String.valueOf(getDisplayKey(b.getValue())));
		});
		if (textPanel == null || allRows.isEmpty())
			return;
		filter();
		if (rows.isEmpty())
			return;
		try {
			Rectangle r = textPanel.modelToView(textPanel.getCaretPosition());
			Dimension d = getDefaultSize();
			setPopupSize(d.width, d.height);
			show(textPanel, r.x, r.y + r.height);
			textPanel.requestFocusInWindow();
		} catch (BadLocationException e) {
			// caret outside the text: no popup
		}
	}

	/** Keeps the rows whose display key matches what is typed after the insert position. */
	protected void filter() {
		String typed = "";
		try {
			int caret = textPanel.getCaretPosition();
			if (caret >= insertPos)
				typed = textPanel.getText(insertPos, caret - insertPos);
		} catch (BadLocationException e) {
			typed = "";
		}
		String low = typed.toLowerCase();
		rows.clear();
		for (CellValue v : allRows)
			if (isRowDisplay(low, String.valueOf(getDisplayKey(v.getValue())), null))
				rows.add(v);
		((AbstractTableModel) jTable.getModel()).fireTableDataChanged();
		if (rows.isEmpty())
			setVisible(false);
		else
			select(0);
	}

	protected void select(int row) {
		if (row < 0 || row >= rows.size())
			return;
		jTable.getSelectionModel().setSelectionInterval(row, row);
		jTable.scrollRectToVisible(jTable.getCellRect(row, 0, true));
	}

	protected void OnSelectChanged() {
		int row = jTable.getSelectedRow();
		String doc = row < 0 || row >= rows.size() ? null : getHelpDoc(rows.get(row).getValue());
		jHelpPanel.setText(doc == null ? "" : doc);
		showJavaDoc(doc != null && !doc.isEmpty());
	}

	/** Replaces the typed prefix with the insert text of the selected candidate. */
	protected void insertSelected() {
		int row = jTable.getSelectedRow();
		setVisible(false);
		if (row < 0 || row >= rows.size())
			return;
		String s = getInsertString(rows.get(row).getValue());
		int caret = textPanel.getCaretPosition();
		textPanel.select(Math.min(insertPos, caret), caret);
		textPanel.replaceSelection(s);
	}

	/** Whether a row with that display key is shown for the typed text (in lower case). */
	public boolean isRowDisplay(String sLowFilter, String dispKey, String sRegux) {
		if (sLowFilter == null || sLowFilter.isEmpty())
			return true;
		return dispKey != null && dispKey.toLowerCase().startsWith(sLowFilter);
	}

	/** The help shown beside the list for the candidate; none by default. */
	public String getHelpDoc(Object obj) {
		return null;
	}

	/** Sets up the renderer of a row; shows the row's text by default. */
	public void updateRenderer(MyRenderer renderer, JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		renderer.setText(String.valueOf(value));
	}

	/** Candidates are sorted by this grade, then by display key. */
	public int getObjectSortGrade(Object obj) {
		return 1000;
	}

	/** The text the candidate inserts. */
	public String getInsertString(Object selObj) {
		return String.valueOf(getDisplayKey(selObj));
	}

	/** The text a row shows for the candidate. */
	public String getCellString(Object value) {
		return String.valueOf(value);
	}

	/** The key matched against the typed text. */
	public String getDisplayKey(Object member) {
		return String.valueOf(member);
	}

	public Dimension getDefaultSize() {
		return new Dimension(280, 300);
	}

	/** Shows or hides the help beside the list. */
	protected synchronized void showJavaDoc(boolean blShow) {
		jHelpPanel.setVisible(blShow);
		jSplPane.resetToPreferredSizes();
	}
}
