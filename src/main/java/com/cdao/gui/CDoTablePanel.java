/*
 * Loads a CDao entity class by name and fills a non-editable table with up to MAX_ROWS of its rows
 * from the CDao centre, one column per column field in CDoEditor's order. Each showData call
 * clears and rebuilds the columns and rows and re-keys the dock by class name.
 */
package com.cdao.gui;

import com.cdao.dto.CPager;
import com.cdao.mgr.CDaoClient;
import com.telrito.ms.cmn.DtoIntf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

/**
 * A dockable table of the first rows of one CDao entity class.
 */
public class CDoTablePanel extends JPanel implements Dockable {
	private static final long serialVersionUID = 3312089616420577390L;
	/**
	 * The cap is sent as the page size, and only the first page is fetched.
	 */
	public static final int MAX_ROWS = 1000;

	private final DefaultTableModel model = new DefaultTableModel() {
		private static final long serialVersionUID = 1L;

		// Every cell refuses editing; the table is for viewing only.
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final DockKey key = new DockKey("CDoTablePanel");

	public CDoTablePanel() {
		super(new BorderLayout());
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
	}

	public void showData(String fullClassName) throws Exception {
		Class<?> cls = Class.forName(fullClassName);
		key.setName(cls.getSimpleName());
		key.setKey("CDoTablePanel:" + fullClassName);
		List<Field> fields = CDoEditor.getColumnFields(cls);
		// The rows are cleared before the columns, so no stale row outlives the column reset.
		model.setRowCount(0);
		model.setColumnCount(0);
		for (Field f : fields) {
			f.setAccessible(true);
			model.addColumn(f.getName());
		}
		// A null condition means no filter; the service maps CPager(0, 1000) to page 1 of size
		// 1000.
		for (DtoIntf o : CDaoClient.getIntf().cqueryChildDo(fullClassName, null, new CPager(0, MAX_ROWS))) {
			Object[] row = new Object[fields.size()];
			for (int i = 0; i < row.length; i++)
				row[i] = CDoEditor.toText(fields.get(i), fields.get(i).get(o));
			model.addRow(row);
		}
	}

	public DockKey getDockKey() {
		return key;
	}

	public Component getComponent() {
		return this;
	}
}
