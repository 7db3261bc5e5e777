/*
 * A Swing panel that lists Java projects in a two-column table: a check flag column and a project
 * column, with system projects left out. Jbinit builds the columns, renderer and click handling,
 * showData fills the rows, and getSelectEnvs reads the checked rows back. A mouse press on any row
 * flips that row's check flag. showDialog chains these steps inside a modal dialog and returns the
 * checked projects, or null when the dialog is not confirmed.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

/**
 * 选择 JavaProjectMo 对象的面板，不包含系统开发工程
 */
public class JavaProjectSelectPanel extends JPanel {

	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
	JTable jTable = new JTable(_model);
	/**
	 * Column indices shared by the renderer, the mouse listener and getSelectEnvs: column 0 holds
	 * the check flag and column 1 holds the JavaProjectMo object itself.
	 */
	final int _col_select = 0;
	final int _col_data = 1;


	/**
	 * The empty first header belongs to the check column; each header is passed through
	 * dfcutil.getString before being added.
	 */
	static final String[] sHeaders = new String[] { "", "Java Project" };

	public JavaProjectSelectPanel() {
		Jbinit();
	}

	/**
	 * Used for both columns: column 0 shows an icon and no text when its value reads as true, and
	 * any other column casts its value to JavaProjectMo to show the name, so column 1 must always
	 * hold a JavaProjectMo.
	 */
	class MyRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (column == _col_select) {
				if (ToolUtilities.getBoolean(value, false)) {
					this.setIcon(GuiResource.getIcon("OK_16.png"));
				} else {
					this.setIcon(null);
				}
				this.setText("");
			} else {
				this.setText(((JavaProjectMo) value).getName());
			}
			return this;
		}
	}

	public void Jbinit() {
		for (String header : sHeaders) {
			_model.addColumn(dfcutil.getString(header));
		}
		// The columns exist only after the addColumn loop above, so these column model calls must
		// follow it.
		jTable.getColumnModel().getColumn(_col_select).setMaxWidth(20);
		jTable.getColumnModel().getColumn(_col_select).setCellRenderer(new MyRenderer());
		jTable.getColumnModel().getColumn(_col_data).setCellRenderer(new MyRenderer());
		jTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int row = jTable.rowAtPoint(e.getPoint());
				// rowAtPoint gives -1 for a press below the last row, so such presses are ignored.
				if (row < 0) {
					return;
				}
				// The flag flips whichever column is pressed; a missing or unreadable value counts
				// as false, so the first press sets it to true.
				boolean orgValue = ToolUtilities.getBoolean(_model.getValueAt(row, _col_select), false);
				_model.setValueAt(!orgValue, row, _col_select);
			}
		});

		JScrollPane jScrPanel = new JScrollPane(jTable);
		this.setLayout(new GridLayout(1, 1));
		this.add(jScrPanel);
	}

	/**
	 * 列出可选择的 Java 工程
	 */
	public void showData(List<String> selected, String... exclude) throws Exception {
		// Removing row 0 until none remain clears earlier results, so showData can be called again
		// on the same panel.
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		// Excluded RDNs go into a set for lookup; duplicates in the argument collapse.
		Set<String> excludeList = new TreeSet<String>(ToolUtilities.array2List(exclude));
		List<JavaProjectMo> lstPrj = dfcutil.getDfcIntf().getAllJavaProjects();
		for (JavaProjectMo prj : lstPrj) {
			if (!prj.isSystemProject()) { // 不包括system project
				if (!excludeList.contains(prj.getRDN())) {
					// The initial check flag is whether the RDN appears in selected, so selected
					// must not be null.
					_model.addRow(new Object[] { selected.contains(prj.getRDN()), prj });
				}
			}
		}
	}
	/**
	 * 获取选择的结果
	 */
	public List<JavaProjectMo> getSelectEnvs() {

		List<JavaProjectMo> lst = new ArrayList<JavaProjectMo>();
		int[] rows = jTable.getSelectedRows();
		if (rows == null) {
			return lst;
		}
		// The result follows the check flags in model order, not the table's highlighted rows.
		for (int iRow = 0; iRow < _model.getRowCount(); iRow++) {
			boolean value = ToolUtilities.getBoolean(_model.getValueAt(iRow, _col_select), false);
			if (value) {
				lst.add((JavaProjectMo) _model.getValueAt(iRow, _col_data));
			}
		}
		return lst;
	}
	/**
	 * 弹出一个选择java project对象的窗口
	 */
	public static List<JavaProjectMo> showDialog(List<String> selected, String... exclude) throws Exception {
		JavaProjectSelectPanel panel = new JavaProjectSelectPanel();
		panel.showData(selected, exclude);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		dlg.setPreferredSize(new Dimension(255, 450));
		dlg.pack();
		// A dialog that is not confirmed gives null, which differs from the empty list returned
		// when it is confirmed with nothing checked.
		if (!dlg.showModel(true)) {
			return null;
		}
		return panel.getSelectEnvs();
	}

}
