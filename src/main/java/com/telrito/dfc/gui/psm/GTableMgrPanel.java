/*
 * Lists every GTable from the remote interface in a sortable, single-selection table and lets the
 * user refresh, create, modify or delete them. Column 0 holds the GTableMo object itself, drawn by
 * its name, so selection code can read the object back from the model. Column 1 holds a text form
 * of its header definition. Each add, modify or delete goes through GTableEditor or the remote
 * interface and then reloads the whole table. showSelectDialog reuses the panel as a chooser by
 * overriding the toolbar and double-click behaviour.
 */
package com.telrito.dfc.gui.psm;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.GTableMo;

public class GTableMgrPanel extends DFCBaseDockView implements ActionListener {
	protected final String[] sHeader = { "Name", "Definition" };
	protected final int _iMo = 0;
	protected final int _iDefine = 1;

	
	/**
	 * Shows a GTableMo cell as its name; any other value keeps the default text set by the
	 * superclass call.
	 */
	protected class MyRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null && value instanceof GTableMo)
				setText(((GTableMo) value).getName());
			return this;
		}
	}
	
	protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
	public JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New GTable"), this);
	public JButton jBtn_Modify = GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify GTable"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete GTable"), this);
	public JButton jBtn_BindingDomain = new JButton("");
	protected JTable jTbl_GTable = new JTable(_model);

	/**
	 * jbInit runs from this constructor, so subclass overrides of getHeader and createToolBar take
	 * effect during construction. A failed initial load is rethrown as a RuntimeException, so
	 * creating the panel fails.
	 */
	public GTableMgrPanel() {
		jbInit();
		try {
			reloadData();
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}
	/**
	 * Clears the selection, then selects the first row whose object has a matching UUID; with no
	 * match nothing is selected.
	 */
	public void selectUuid(String uuid) {
		jTbl_GTable.clearSelection();
		for (int i = 0; i < _model.getRowCount(); i++) {
			GTableMo mo = (GTableMo) _model.getValueAt(i, 0);
			if (ToolUtilities.isStringEqual(mo.getUuid(), uuid)) {
				jTbl_GTable.setRowSelectionInterval(i, i);
				break;
			}
		}
	}

	public Box createToolBar() {
		return MBox.createHBar(22, new Component[] {
				jBtn_Refresh, MBox.HSeperator(),
				jBtn_Add, jBtn_Modify, jBtn_Delete, MBox.HStrut(1),
				MBox.HGlue() });
	}

	public String[] getHeader() {
		return sHeader;
	}

	public Box jbInit() {
		String[] header = getHeader();
		for (int i = 0; i < header.length; i++) 
			_model.addColumn(dfcutil.getString(header[i]));
		Box mainBox = Box.createVerticalBox();
		Box toolBar = createToolBar();
		// The toolbar, and with it every edit button, appears only when dfcutil reports the
		// development side writable; a double-click still reaches OnBtnModify.
		if (dfcutil.isDevelopWritable())
			mainBox.add(toolBar);
		mainBox.add(new JScrollPane(jTbl_GTable));
		
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		
		jTbl_GTable.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer());
		jTbl_GTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTbl_GTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A left double-click acts like the Modify button; in the select dialog the
				// override confirms the choice instead.
				if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
					try {
						OnBtnModify();
					} catch (Throwable exp) {
						DetailErrorMsg.showError(GTableMgrPanel.this, exp);
					}
				}
			}
		});
		
		return mainBox;
	}

	/**
	 * Empties the model row by row from the top, then refills it from a fresh remote list, so the
	 * selection is lost on each reload.
	 */
	public void reloadData() throws Exception {
		while (_model.getRowCount() > 0)
			_model.removeRow(0);
		List<GTableMo> lstMos = dfcutil.getDfcIntf().getAllGTable();
		for (GTableMo mo : lstMos) {
			_model.addRow(new Object[] { mo, ToolUtilities.logString(mo.getHeaderDefine(),false) });
		}
		GuiUtil.adjustTableColumnWidth(jTbl_GTable);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Refresh is tested apart from the other buttons, but the source equals at most one
			// button, so only one action runs.
			if (e.getSource() == jBtn_Refresh)
				reloadData();
			if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Modify) {
				OnBtnModify();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Reads the object stored in column 0 of the selected row; returns null when no row is
	 * selected.
	 */
	public GTableMo getSelectRow() {
		int iSelRow = jTbl_GTable.getSelectedRow();
		if (iSelRow < 0)
			return null;
		return (GTableMo) _model.getValueAt(iSelRow, 0);
	}

	public void OnBtnModify() throws Exception {
		GTableMo mo = getSelectRow();
		if (mo == null)
			return;
		// A null result means the dialog was cancelled, so no reload is needed.
		mo = GTableEditor.showEditorDialog(mo);
		if (mo == null)
			return;

		reloadData();
	}

	public void OnBtnDelete() throws Exception {
		GTableMo mo = getSelectRow();
		if (mo == null)
			return;
		// Zero is JOptionPane.YES_OPTION; any other answer, including closing the dialog, aborts
		// the delete.
		if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Are you sure want to delete all selected items"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;
		
		// A failed delete is reported here and skips the reload, so the table keeps its current
		// rows.
		try {
			dfcutil.getDfcIntf().deleteMo(mo.getRDN());
		} catch(Throwable exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		}
		reloadData();
	}

	public void OnBtnAdd() throws Exception {
		// The editor decides between create and update by calling isIDValid on this new object.
		GTableMo newMo = new GTableMo();
		newMo.setName("NewGTable");
		newMo = GTableEditor.showEditorDialog(newMo);
		if (newMo == null)
			return;
		reloadData();
	}

	@Override
	public void initGuiEventLsnr() {
		// The handler is named by a string, so this string must stay in step with the name of
		// OnEvtRefresh.
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");
	}

	/**
	 * Reload errors after an import are only logged to the console, not shown in a dialog.
	 */
	public void OnEvtRefresh(GuiEvent evt) {
		try {
			reloadData();
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}

	/**
	 * Builds a chooser from this panel with only a Refresh button and preselects the row with the
	 * given UUID. It returns the selected GTableMo after OK, or null on cancel or when no row is
	 * selected.
	 */
	public static GTableMo showSelectDialog(Component parent, String uuid) {
		final GTableMgrPanel selPanel = new GTableMgrPanel() {
			@Override
			public Box createToolBar() {
				return MBox.createHBar(22, new Component[] {
						jBtn_Refresh
						, MBox.HGlue() });
			}
			@Override
			public void OnBtnModify() {
				// A double-click finds the enclosing simple dialog and presses its OK, so the
				// clicked row becomes the result.
				GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog)GuiUtil.getParent(this, GuiUtil.JSimpleDialog.class);
				if (dlg != null)
					dlg.OnBtnOK();
			}
		};
		selPanel.selectUuid(uuid);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(selPanel, parent, dfcutil.getInstance(), false);
		dlg.pack();
		if (dlg.showModel()) {
			GTableMo selMo = selPanel.getSelectRow();
			return selMo;
		} else
			return null;
	}

}
