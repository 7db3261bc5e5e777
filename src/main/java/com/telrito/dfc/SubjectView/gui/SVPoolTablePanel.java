/*
 * Sortable table of PSM/job beans for pool selection. Column 0 holds the bean itself and draws it
 * as an icon showing its lock state; columns 1 and 2 show its GUID and job name. showData appends
 * rows, getSelectRows reads the beans back through column 0, and a left double-click confirms the
 * enclosing simple dialog when its OK button is visible.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.SvLock;
import com.telrito.dfc.SubjectView.SvPsmJobBean;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class SVPoolTablePanel extends DFCBaseDockView {

	/**
	 * Column indexes below must match the order of _header and of the row arrays built in
	 * showData.
	 */
	SortButtonRenderer.SortableModel _tmodel = new SortButtonRenderer.SortableModel();
	final String[] _header = { "", "PSM", "Job" };
	final int _col_mo = 0;
	final int _col_guid = 1;
	final int _col_job = 2;

	JTable jTable = new JTable(_tmodel);

	/**
	 * 渲染第一列
	 */
	class MyRender extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// Bean cells show only an icon, with the text cleared. A bean without a lock shows the
			// plain pool icon. Deleted wins over every other state, then modified, created,
			// exclusive lock and join lock in that order. Example: a lock that is both modified
			// and exclusive shows the edit icon.
			if (value != null && value instanceof SvPsmJobBean) {
				SvPsmJobBean mo = (SvPsmJobBean) value;
				SvLock lock = mo.getSvLock();// 空闲的SvPsm没有锁
				this.setText("");
				this.setIcon(GuiResource.getIcon("dev/pool.png"));
				if (lock != null) {// 按锁状态显示icon
					if (lock.isDeleted()) {
						this.setIcon(GuiResource.getIcon("dev/pool_offline.png"));
					} else {
						if (lock.isModified()) {
							this.setIcon(GuiResource.getIcon("dev/pool_edit.png"));
						} else if (lock.isCreated()) {
							this.setIcon(GuiResource.getIcon("dev/pool_add.png"));
						} else if (lock.isLockExclusive()) {
							this.setIcon(GuiResource.getIcon("dev/pool_lock_exclusive.png"));
						} else if (lock.isLockJoin()) {
							this.setIcon(GuiResource.getIcon("dev/pool_lock_join.png"));
						} else {
							this.setIcon(GuiResource.getIcon("dev/pool.png"));
						}
					}
				}
			} else {
				// Values that are not beans fall back to the default text rendering.
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			return this;
		}
	}

	public SVPoolTablePanel() {
		jbInit();
	}

	public void jbInit() {
		// 初始化列名
		for (String sHeader : _header) {
			// Header texts go through dfcutil.getString; the icon column uses an empty header.
			_tmodel.addColumn(dfcutil.getString(sHeader));
		}

		// 渲染第一列
		jTable.getColumnModel().getColumn(_col_mo).setMaxWidth(22);
		jTable.getColumnModel().getColumn(_col_mo).setCellRenderer(new MyRender());

		// 双击事件
		jTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double-click confirms; single clicks just select.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2) {
					OnDBClickTable();
				}
			}
		});

		try {
			SortButtonRenderer.setHeader(jTable);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		this.setLayout(new GridLayout(1, 1));
		this.add(new JScrollPane(jTable));
	}

	public void showData(List<SvPsmJobBean> lstDatas) throws RemoteException, McValidationException, McException, Exception {
		// Rows are appended to what is already there; a null or empty list adds nothing.
		if (!ToolUtilities.isObjectEmpty(lstDatas)) {
			for (SvPsmJobBean psmJob : lstDatas) {
				_tmodel.addRow(new Object[] { psmJob, psmJob.getGUID(), psmJob.getJobName() });
			}
		}
	}

	/**
	 * 获得选中的行
	 * 
	 * @return
	 */
	public List<SvPsmJobBean> getSelectRows() {
		// Returns an empty list, never null, when nothing is selected.
		List<SvPsmJobBean> allRows = new ArrayList<>();
		int[] iRows = jTable.getSelectedRows();
		if (!ToolUtilities.isObjectEmpty(iRows)) {
			for (int iRow : iRows) {
				SvPsmJobBean psm = (SvPsmJobBean) _tmodel.getValueAt(iRow, _col_mo);
				allRows.add(psm);
			}
		}
		return allRows;
	}

	public void OnDBClickTable() {
		Window wnd = GuiUtil.getWindowForComponent(this);
		if (wnd != null) {
			// Confirms only inside a simple dialog whose OK button is visible, so the panel also
			// works in other windows without side effects.
			if (wnd instanceof GuiUtil.JSimpleDialog) {
				GuiUtil.JSimpleDialog smpDlg = (GuiUtil.JSimpleDialog) wnd;
				if (smpDlg.getOkButton() != null && smpDlg.getOkButton().isVisible()) {
					smpDlg.OnBtnOK();
				}
			}
		}
	}
}
