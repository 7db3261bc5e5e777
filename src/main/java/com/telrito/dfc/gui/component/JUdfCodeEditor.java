/*
 * Swing panel that edits a list of SQL UDF code entries, each a list of database type names paired
 * with a code text, shown as rows of a read-only table. The Add button opens a JUdfCodePanel in a
 * dialog and appends the result as a row, a double-click opens the selected row in the same kind
 * of dialog and writes the edits back, and Delete removes the selected rows. showData loads
 * SqlUdfCode objects into the table, and getCodeFromUI rebuilds them from the rows and serializes
 * them to JSON with Gson.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DBType;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.GsonUtil;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.SqlUdfCode;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckComboBox;
import com.project.gui.sql.JSqlEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class JUdfCodeEditor extends JPanel implements ActionListener {
	
	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);

	public static final String[] header = new String[] { dfcutil.getString("DBType"), dfcutil.getString("Code") };
	/**
	 * Column indexes: column 0 holds a List of type names and column 1 the code string.
	 */
	public static final int _dbType = 0;
	public static final int _code = 1;

	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel(header, 0) {
		// Cells cannot be edited in place, so changes come only through the dialogs opened by
		// OnBtnAdd and OnBtnModify.
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	JTable jTbl_Code = new JTable(_model);
	
	public JUdfCodeEditor() {
		jbInit();
	}

	public void jbInit() {
		jTbl_Code.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left double-click opens the selected row for editing.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
					JUdfCodeEditor.this.OnBtnModify();
				}
			}
		});
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.createHBar(20, new Component[] { MBox.HGlue(), jBtn_Add, jBtn_Delete }));
		mainBox.add(MBox.createHBar(80, new Component[] { new JScrollPane(jTbl_Code) }));
		GuiUtil.setGridLayout(this, mainBox);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Delete) {
				onBtnDelete();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}
	
	public void OnBtnAdd() {
		JUdfCodePanel panel = new JUdfCodePanel();
		panel.showData(new ArrayList<String>(), "");
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, JUdfCodeEditor.this, dfcutil.getInstance(), false);
		dlg.setPreferredSize(new Dimension(600, 400));
		GuiUtil.adjustWindowInsideScreen(dlg);
		GuiUtil.setGlobalKeyAction(panel, KeyEvent.VK_ESCAPE, 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dlg.OnBtnCancel();
			}
		});
		// The dialog reopens with the user's input still in the panel when reading or adding
		// fails, and closes after one successful add; Cancel or Escape ends the loop with no
		// change.
		while (dlg.showModel(true)) {
			try {
				GuiUtil.stopTableEditor(jTbl_Code);
				List<String> dbTypes = panel.getSelectedDBTypes();
				String code = panel.getCode();
				addRow(dbTypes, code);
				break;
			} catch (Exception err) {
				DetailErrorMsg.showError(err);
			}
		}
	}
	
	public void addRow(List dbTypes, String code) {
		// The list object itself is stored in column 0, so the cell shows its string form.
		_model.addRow(new Object[] { dbTypes, code });
	}

	public void onBtnDelete() {
		int[] rows = jTbl_Code.getSelectedRows();
		if (rows == null) {
			return;
		}
		// Removes from the highest index down so earlier removals don't shift rows still to be
		// removed; for a selection of {1, 3}, row 3 goes first, then row 1.
		for (int i = rows.length - 1; i >= 0; i--) {
			_model.removeRow(rows[i]);
		}
	}

	public void OnBtnModify() {
		int iRow = jTbl_Code.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		// The cast expects column 0 to hold the List stored by addRow.
		List<String> dbTypes = (List<String>) jTbl_Code.getValueAt(iRow, 0);
		String code = (String) jTbl_Code.getValueAt(iRow, 1);
		
		JUdfCodePanel panel = new JUdfCodePanel();
		panel.showData(dbTypes, code);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, JUdfCodeEditor.this, dfcutil.getInstance(), false);
		dlg.setPreferredSize(new Dimension(600, 400));
		GuiUtil.adjustWindowInsideScreen(dlg);
		GuiUtil.setGlobalKeyAction(panel, KeyEvent.VK_ESCAPE, 0, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dlg.OnBtnCancel();
			}
		});
		while (dlg.showModel(true)) {
			try {
				GuiUtil.stopTableEditor(jTbl_Code);
				
				dbTypes = panel.getSelectedDBTypes();
				code = panel.getCode();
				// Writes go through the table, not the cell editor, so the non-editable cells
				// still take the new values here.
				jTbl_Code.setValueAt(dbTypes, iRow, 0);
				jTbl_Code.setValueAt(code, iRow, 1);
				break;
			} catch (Exception err) {
				DetailErrorMsg.showError(err);
			}
		}
	}
	
	public void showData(List<SqlUdfCode> lstUdfCodes) {
		// Existing rows are removed first, so the table holds exactly the given entries in list
		// order.
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		for (SqlUdfCode code : lstUdfCodes) {
			addRow(code.getDbTypes(), code.getCode());
		}
		GuiUtil.adjustTableColumnWidth(this.jTbl_Code, 256);
	}
	
	public String getCodeFromUI() {
		List<SqlUdfCode> lstUdfCodes = new ArrayList<SqlUdfCode>();
		// Rows are read in table order, and the JSON array keeps that order.
		for (int i = 0; i < jTbl_Code.getRowCount(); i++) {
			List<String> dbTypes = (List<String>) jTbl_Code.getValueAt(i, 0);
			String code = (String) jTbl_Code.getValueAt(i, 1);
			SqlUdfCode udfCode = new SqlUdfCode();
			udfCode.setDbTypes(dbTypes);
			udfCode.setCode(code);
			lstUdfCodes.add(udfCode);
		}
		return GsonUtil.getSimpleGson().toJson(lstUdfCodes);
	}

	/**
	 * Editor for one entry: a checkable combo listing every DBType type name, above an SQL editor
	 * for the code.
	 */
	public static class JUdfCodePanel extends JPanel {

		public JCheckComboBox jCmb_DBType = new JCheckComboBox();
		public JSqlEditor jEditor = null;
		
		public JUdfCodePanel() {
			jEditor = new JSqlEditor();
			for (DBType dbType : DBType.values()) {
				jCmb_DBType.addItem(dbType.getTypeName());
			}
			
			Box mainBox = MBox.createVerticalBox();
			mainBox.add(MBox.createHBar(22, new Component[] { jCmb_DBType }));
			mainBox.add(new JScrollPane(jEditor));
			GuiUtil.setGridLayout(this, mainBox);
		}
		
		public void showData(List<String> dbTypes, String code) {
			// Only ticks the given names and never clears earlier ticks; both callers use a newly
			// created panel.
			for (Object dbType : dbTypes) {
				jCmb_DBType.setItemSelected(dbType, true);
			}
			jEditor.setText(code);
		}
		
		public List<String> getSelectedDBTypes() {
			return jCmb_DBType.getSelectedItems();
		}
		
		public String getCode() {
			return jEditor.getText();
		}
		
	}
	
}
