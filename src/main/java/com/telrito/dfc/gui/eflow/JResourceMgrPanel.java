/*
 * Shows every resource pool in a table with its name and a used/size bar, and lets the user
 * create, modify and delete pools through the toolbar buttons. Each button routes through
 * actionPerformed to a handler that calls the dfcutil interface and then reload, which refetches
 * all pools, rebuilds the rows and restores the earlier selection by RDN. Column 0 holds the
 * ResPoolInfo object itself and column 1 a Pair of used and size, and both renderers and all
 * selection helpers rely on that layout. The constructor loads once and then hands reload to an
 * AutoRefresher.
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

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.ResourceMo;

public class JResourceMgrPanel extends JPanel implements ActionListener {
	/**
	 * Header keys are passed through dfcutil.getString when the columns are created, so their
	 * order must match _obj and _status.
	 */
	public static final String[] _header = new String[] { "Resource Pool", "Status" };
	static final int _obj = 0;
	static final int _status = 1;

	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
	JTable jTbl_Main = new JTable(_model);
	public JButton jBtn_Refresh = GuiUtil.createButton(dfcutil.getString("Refresh"), "refresh.png", this);
	public JButton jBtn_New = GuiUtil.createButton(dfcutil.getString("New Resource Pool"), "add.gif", this);
	public JButton jBtn_Modify = GuiUtil.createButton(dfcutil.getString("Modify"), "modify.png", this);
	public JButton jBtn_Delete = GuiUtil.createButton(dfcutil.getString("Delete"), "remove.png", this);

	public JButton jBtn_BindingDomain = new JButton("");

	/**
	 * Column 0 stores the whole ResPoolInfo so selection code can read its RDN; this renderer only
	 * swaps the displayed text for the pool name.
	 */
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
	 * Draws column 1 as a fill bar whose colour moves from blue through yellow and orange to red
	 * as the used/size ratio rises, with the numbers printed on top.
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
			// isSelected is forced to false, so the selection background never covers the bar.
			super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);

			// Values are reset for every cell because one renderer instance is reused for all
			// rows; if the Pair is missing or its halves are not Integers, the cell paints as 0 /
			// 0.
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
				// A size of 0 would divide by zero, so the bar is drawn full and gray instead.
				// Example: used 45 and size 60 give 0.75, which falls under 0.8 and picks c2; in a
				// 100-pixel-wide cell the fill is (int)(0.75 * 97) = 72 pixels.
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
			// The label paints last, so its text sits over the bar drawn above.
			super.paintComponent(g);
		}
	}

	public JResourceMgrPanel() {
		jbInit();
		try {
			reload();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		// Refreshes are passed to GuiUtil.invokeLater by the method name "reload", so renaming
		// reload breaks auto-refresh.
		AutoRefresher ref = new AutoRefresher(this, 2) {
			@Override
			public void doRefresh() {
				GuiUtil.invokeLater(JResourceMgrPanel.this, "reload", new Object[0]);
			}
		};
		ref.start();
	}

	/**
	 * jbInit reads the column titles through this method instead of the field.
	 */
	public String[] getHeader() {
		return _header;
	}

	public void jbInit() {
		Box mainBox = Box.createVerticalBox();

		for (String h : getHeader()) {
			_model.addColumn(dfcutil.getString(h));
		}
		jTbl_Main.getColumnModel().getColumn(_obj).setCellRenderer(new NameRenderer());
		jTbl_Main.getColumnModel().getColumn(_status).setCellRenderer(new StatusBar());

		mainBox.add(MBox.createToolBar(22, new Component[] { jBtn_Refresh, MBox.HSeperator(), jBtn_New,
				jBtn_Modify, jBtn_Delete,

				MBox.HGlue() }));

		mainBox.add(new JScrollPane(jTbl_Main));
		GuiUtil.setGridLayout(this, mainBox);
	}

	public List<ResPoolInfo> getSelectRes() {
		List<ResPoolInfo> lstRet = new ArrayList<ResPoolInfo>();
		// Indices are taken from the table and then read from _model as model rows.
		int[] rows = jTbl_Main.getSelectedRows();
		if (rows == null)
			return lstRet;
		for (int row : rows) {
			lstRet.add((ResPoolInfo) _model.getValueAt(row, _obj));
		}
		return lstRet;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Refresh) {
				reload();
			} else if (e.getSource() == jBtn_New) {
				OnBtnCreate();
			} else if (e.getSource() == jBtn_Modify) {
				OnBtnModify();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	public void reload() throws RemoteException, Exception {
		// The selection must be captured before the rows are cleared, or nothing would be left to
		// restore.
		List<ResPoolInfo> lstSel = getSelectRes();
		List<ResPoolInfo> lstInfo = dfcutil.getDfcIntf().queryAllResourcePool();
		GuiUtil.clearTableRows(_model);

		for (ResPoolInfo info : lstInfo) {
			addRow(info);
		}
		setSelectRow(lstSel);
	}

	/**
	 * Rows are matched by RDN and not by object identity, because reload replaces every
	 * ResPoolInfo with a freshly queried one.
	 */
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

	public void setSelectRow(Collection<String> lstRdn) {
		jTbl_Main.clearSelection();
		// A null collection still clears the selection and then selects nothing.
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
		_model.addRow(new Object[] { info, new Pair(info.getUsed(), info.getSize()) });
	}

	public void OnBtnCreate() throws Exception {
		// A null result means no pool was defined, and nothing is sent.
		ResourceMo rsMo = JResPoolPanel.showCreateDialog(this, 100);
		if (rsMo == null)
			return;
		dfcutil.getDfcIntf().createResourceMo(rsMo);
		reload();
	}

	public void OnBtnModify() throws Exception {
		// Only the first selected row is edited, even when several are selected.
		int row = jTbl_Main.getSelectedRow();
		if (row < 0)
			return;
		ResPoolInfo info = (ResPoolInfo) _model.getValueAt(row, _obj);
		// The full ResourceMo is fetched again by RDN so the dialog edits the current server state
		// and not the table row.
		ResourceMo mo = (ResourceMo) dfcutil.getDfcIntf().getMo(info.getRdn());
		mo = JResPoolPanel.showDialog(this, mo);
		if (mo == null)
			return;
		dfcutil.getDfcIntf().updateResourceMo(mo);
		reload();
	}

	public void OnBtnDelete() throws Exception {
		List<ResPoolInfo> lstSel = getSelectRes();
		// A return value of 0 is YES_OPTION; any other answer, including closing the dialog,
		// cancels. An empty selection still asks for confirmation and then deletes nothing.
		if (0 != JOptionPane.showConfirmDialog(this,
				dfcutil.getString("Are you sure want to delete all selected items") + "?", dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION))
			return;
		try {
			for (ResPoolInfo info : lstSel) {
				dfcutil.getDfcIntf().deleteResourceMo(info.getRdn());
			}
		} finally {
			reload();
		}
	}
}
