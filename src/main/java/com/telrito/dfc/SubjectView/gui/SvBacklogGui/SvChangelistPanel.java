/*
 * Shows, in a paged table, the change records for a list of item IDs, one row per record with a
 * change-type icon, a resolved name and the update time. showChangelistOfItems stores the IDs and
 * asks the pager for page 0. The pager calls back OnCallback_LoadPage, which queries either the
 * SVN or the normal change list ordered by update time, then showData, which replaces every row.
 * Column 0 holds the record itself, which renderCell turns into an icon and the selection getters
 * read back. A delete button, added only in debug mode, deletes the selected records and reloads
 * the pager.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JMultiPagePanel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class SvChangelistPanel extends DFCBaseDockView implements SvchangeListIntf {
	/**
	 * Header keys are localised through dfcutil.getString; the blank first column holds the icon,
	 * and the order must match the column indexes below and insertRow.
	 */
	public String[] getHeader() {
		String[] _header = new String[] { "", "Name", "Time" };
		return _header;
	}

	static final int _verMo = 0;
	static final int _name = 1;
	static final int _time = 2;

	/**
	 * Runs the default rendering, then lets renderCell adjust it; installed on every column.
	 */
	class MyCellRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			SvChangelistPanel.this.renderCell(this, value, isSelected, hasFocus, row, column);
			return this;
		}
	}

	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {

	};
	protected JTable jTable = new JTable(_model);
	protected List<String> _selItems = null;

	/**
	 * Pager whose hooks route page loading and display back to this panel and show errors with
	 * DetailErrorMsg.
	 */
	protected JMultiPagePanel jMultiPagePanel = new JMultiPagePanel(dfcutil.getInstance(), 0) {

		protected MultiPageResult CallBack_LoadPage(int startPos, int pageSize) throws Exception {
			return SvChangelistPanel.this.OnCallback_LoadPage(startPos, pageSize);
		}

		public void showData(List lstData) {
			SvChangelistPanel.this.showData(lstData);
		};

		public void showError(Throwable err) {
			DetailErrorMsg.showError(err);
		}
	};

	/**
	 * No selected items gives null rather than a query.
	 */
	public MultiPageResult OnCallback_LoadPage(int startPos, int pageSize) throws Exception {
		if (ToolUtilities.isObjectEmpty(_selItems)) {
			return null;
		}
		OrderByPair order = new OrderByPair("UpdateTime", 1);
		List<String> lstClass = getMoClassNames();
		// The same arguments go to querySvnChangeList when the panel was built with isSvn true.
		if (_isSvn) {
			return dfcutil.getDfcIntf().querySvnChangeList(_selItems, lstClass, getFilter(), order, startPos, pageSize);
		}

		return dfcutil.getDfcIntf().queryChangeList(_selItems, lstClass, getFilter(), order, startPos, pageSize);
	}

	boolean _isSvn = false;

	public SvChangelistPanel() {
		this(false);
	}

	public SvChangelistPanel(boolean isSvn) {
		_isSvn = isSvn;
		jbInit();
	}

	public void jbInit() {// Add the columns
		for (String header : getHeader()) {
			_model.addColumn(dfcutil.getString(header));
		}

		// Icon column capped at 22 pixels and not resizable.
		jTable.getColumnModel().getColumn(0).setMaxWidth(22);
		jTable.getColumnModel().getColumn(0).setResizable(false);

		for (int i = 0; i < getHeader().length; i++) {
			jTable.getColumnModel().getColumn(i).setCellRenderer(new MyCellRenderer());
		}

		jTable.setRowHeight(20);
		// Created for every panel, but visible only when createToolBar includes it.
		jBtn_Delete = new JButton(dfcutil.getString("Delete"), GuiResource.getIcon("remove.png"));
		jBtn_Delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SvChangelistPanel.this.OnBtnDelete();
			}
		});

		// set the scroll
		Box mainBox = Box.createVerticalBox();
		mainBox.add(new JScrollPane(jTable));
		mainBox.add(createToolBar());

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	JButton jBtn_Delete;

	public JComponent createToolBar() {
		// Debug mode adds glue and the delete button after the pager.
		if (ToolUtilities.isDebug()) {
			return MBox.createHBar(22, new Component[] { jMultiPagePanel, MBox.HGlue(), jBtn_Delete });
		} else {
			return MBox.createHBar(22, new Component[] { jMultiPagePanel });
		}
	}

	public List<String> getMoClassNames() {
		List<String> lstClass = new ArrayList<String>();
		lstClass.add(getMoClassName());
		return lstClass;
	}

	public String getMoClassName() {
		return MDUtil.getClassNameForMo(PIMBase.class);
	}

	public NameValuePair getFilter() {
		return null;
	}

	public String getNameFromDistingualishID(String distID) throws Exception {
		return PIMBase.getNameFromDistingualishID(distID);
	}

	public void showChangelistOfItems(List<String> items) {
		_selItems = items;
		jMultiPagePanel.loadPageData(0);
	}

	public boolean hasData() {
		return _model.getRowCount() > 0;
	}

	public void showData(List lstData) {
		// Rows are removed before the empty check, so an empty page still clears the table.
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}

		if (ToolUtilities.isObjectEmpty(lstData)) {
			return;
		}

		for (Object data : lstData) {
			VersionDataMO mo = (VersionDataMO) data;
			insertRow(mo);
		}

		GuiUtil.adjustTableColumnWidth(jTable, 700);
	}

	public void insertRow(VersionDataMO mo) {
		// Starts as the distinguishing name and becomes the resolved name; if resolving throws,
		// the trace is printed and the localised "UNKNOWN" string is used.
		String label = mo.getEnsureDistingualishName();
		try {
			label = getNameFromDistingualishID(label);
		} catch (Throwable err) {
			err.printStackTrace();
			label = dfcutil.getString("UNKNOWN");
		}

		// Row layout matches the header: the record, its label, the formatted update time.
		_model.addRow(new Object[] { mo, label, ToolUtilities.time2String(mo.getUpdateTime().getTime()) });
	}

	public VersionDataMO getSelectMO() {
		int iSelRow = jTable.getSelectedRow();
		if (iSelRow < 0) {
			return null;
		}
		return (VersionDataMO) _model.getValueAt(iSelRow, 0);
	}

	public List<VersionDataMO> getSelectMOs() {
		List<VersionDataMO> lstRows = new ArrayList<VersionDataMO>();
		int[] rows = jTable.getSelectedRows();
		if (rows == null) {
			return lstRows;
		}

		for (int row : rows) {
			lstRows.add((VersionDataMO) _model.getValueAt(row, 0));
		}

		return lstRows;
	}

	public void OnBtnDelete() {
		List<VersionDataMO> selRows = getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selRows)) {
			return;
		}

		// Proceeds only when the user chooses Yes, option 0.
		if (0 != JOptionPane.showConfirmDialog(this, "Are you sure?", "Warning", JOptionPane.YES_NO_OPTION)) {
			return;
		}

		try {
			// The first failing delete ends the loop, leaving the rest undeleted; the error goes
			// to the console and the finally block reloads the pager either way.
			for (VersionDataMO mo : selRows) {
				dfcutil.getDfcIntf().deleteMo(mo.getRDN());
			}
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(ToolUtilities.getExceptionStatck(exp, true));
		} finally {
			jMultiPagePanel.reloadData();
		}
	}

	/**
	 * 更新列的渲染
	 */
	public void renderCell(DefaultTableCellRenderer renderer, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		// The renderer is reused across cells, so the icon is cleared first; otherwise an icon
		// would carry over into name and time cells.
		renderer.setIcon(null);
		if (column == _verMo) {
			renderer.setText("");
			VersionDataMO mo = (VersionDataMO) value;
			// Type 1 shows the add icon, 3 the remove icon, 2 the modify icon; any other value
			// leaves the cell blank.
			int iType = mo.getModifyType();
			// 1 = added, 3 = deleted, 2 = modified
			if (iType == 1) {
				renderer.setIcon(GuiResource.getIcon("add.gif"));
			} else if (iType == 3) {
				renderer.setIcon(GuiResource.getIcon("remove.png")); //$NON-NLS-1$
			}
			if (iType == 2) {
				renderer.setIcon(GuiResource.getIcon("modify.png")); // $NON-NLS-1$
			}
		}
	}

}
