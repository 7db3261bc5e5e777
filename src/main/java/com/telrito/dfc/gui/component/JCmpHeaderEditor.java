/*
 * Swing panel for editing a list of CmpHeader rows in a four-column table: id, column name, label
 * and logic type. Toolbar buttons add, remove and reorder rows. showData loads headers into the
 * model, and the user edits cells directly or picks a logic type from a combo editor. getData
 * reads the rows back, gives each row with an id of 0 or less a free id of at least 1000000, and
 * passes the list to PIMBase.verifyCmpHeader. showEditorDlg hosts the panel in an undecorated
 * modal dialog just below a parent component. One editable flag both disables the buttons and
 * makes every cell read-only.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.extend.ETableEditorFactory;
import com.telrito.dfc.mgr.component.CmpHeader;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.model.MDEnum;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class JCmpHeaderEditor extends JPanel implements ActionListener
{

	protected JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("Add Row"), this);
	protected JButton jBtn_Del = GuiUtil.createToolButton("remove.png", dfcutil.getString("Remove Row"), this);
	public JButton jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"), this);
	public JButton jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"), this);

	/**
	 * The model delegates isCellEditable to isTableCellEditable, so the editable flag and the
	 * read-only index column are checked on every edit attempt.
	 */
	protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel()
	{
		public boolean isCellEditable(int row, int column)
		{
			return isTableCellEditable(row, column);
		}
	};

	/**
	 * The table starts with no columns; jbInit adds them through the model.
	 */
	protected JTable jTbl_Header = new JTable(_model);

	/**
	 * Model column positions. They must follow the order of _header, because jbInit adds columns
	 * in that order and showData and getData read and write cells by these indices.
	 */
	public static final int _col_Index = 0;
	public static final int _col_Name = 1;
	public static final int _col_Label = 2;
	public static final int _col_LogicType = 3;

	static final String[] _header = new String[] { dfcutil.getString(""), dfcutil.getString("Column Name"), dfcutil.getString("Label"),
			dfcutil.getString("Logic Type") };

	public JCmpHeaderEditor()
	{
		jbInit();
	}

	/**
	 * Every cell is read-only while the panel is not editable. The index column is never editable,
	 * because it holds the row's id and is displayed as a row number.
	 */
	public boolean isTableCellEditable(int row, int column)
	{
		if (!isEditable())
			return false;
		if (column == _col_Index)
		{
			return false;
		}
		return true;
	}

	/**
	 * Combo-box editor for the logic type column. It lists STRING and BOOLEAN, then custom types
	 * from the plugin factory as KeyValuePair items, then each MDEnum from dfcutil.getDfcIntf. The
	 * model always stores a string: enums are encoded with CmpHeader.getEnumType and custom types
	 * by their key.
	 */
	public class CELogicType extends DefaultCellEditor
	{
		public JComboBox getComboBox()
		{
			return (JComboBox) getComponent();
		}

		@SuppressWarnings("unchecked")
		public CELogicType()
		{
			super(new JComboBox());
			JComboBox cmb = getComboBox();
			cmb.addItem("STRING");
			cmb.addItem("BOOLEAN");
			// A failure to load custom types is only printed, so the combo still offers the
			// built-in types.
			try
			{
				ETableEditorFactory fct = GuiPluginMgr.newInstance(ETableEditorFactory.class);
				List<KeyValuePair> lst = fct.getCustomizeType();
				if (!ToolUtilities.isObjectEmpty(lst))
				{
					for (KeyValuePair p : lst)
					{
						cmb.addItem(p);
					}
				}
			}
			catch (Throwable err)
			{
				err.printStackTrace();
			}

			// A failure to load enums is handed to ToolUtilities.throwRuntimeException rather than
			// only printed.
			try
			{
				List<MDEnum> enums = dfcutil.getDfcIntf().getAllEnum();
				for (MDEnum enum1 : enums)
				{
					cmb.addItem(enum1);
				}
			}
			catch (Throwable err)
			{
				ToolUtilities.throwRuntimeException(err);
			}
			// Display text: an enum shows as the translated "Enum" prefix plus its name, a custom
			// type shows its pair value, and a plain string is passed through dfcutil.getString.
			cmb.setRenderer(new DefaultListCellRenderer()
			{
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof MDEnum)
						setText(dfcutil.getString("Enum") + " : " + ((MDEnum) value).getName());
					else if (value instanceof KeyValuePair)
						setText("" + ((KeyValuePair) value).getValue());
					else
						setText(dfcutil.getString(ToolUtilities.getString(value , "")));
					return this;
				}
			});
		}

		/**
		 * Converts the selected item back to the stored string. A pair with key K and value V
		 * stores K, and an enum named E stores CmpHeader.getEnumType("E"). Anything else goes
		 * through ToolUtilities.getString with STRING as the default.
		 */
		@Override
		public Object getCellEditorValue()
		{
			Object obj = getComboBox().getSelectedItem();
			if (obj instanceof MDEnum)
			{
				return CmpHeader.getEnumType(((MDEnum) obj).getName());
			}
			else if (obj instanceof KeyValuePair)
			{
				return ((KeyValuePair) obj).getKey();
			}
			return ToolUtilities.getString(obj, "STRING");
		}

		/**
		 * Preselects the item matching the cell's stored string. An enum-encoded value is matched
		 * by name against MDEnum items only. Other values are compared with the plain strings and
		 * custom keys, and the first equal item wins. If nothing matches, the combo keeps its
		 * previous selection.
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			JComboBox jCmb = (JComboBox) getComponent();
			final String ltype = ToolUtilities.getString(value, "STRING");
			if (CmpHeader.isEnum(ltype))
			{
				final String enumName = CmpHeader.getEnumName(ltype);
				for (int i = 0; i < getComboBox().getItemCount(); i++)
				{
					Object obj = getComboBox().getItemAt(i);
					if (obj instanceof MDEnum && ToolUtilities.isStringEqual(enumName, ((MDEnum) obj).getName()))
					{
						getComboBox().setSelectedIndex(i);
						return jCmb;
					}
				}
				return jCmb;
			}

			for (int i = 0; i < getComboBox().getItemCount(); i++)
			{
				Object obj = getComboBox().getItemAt(i);
				if (obj instanceof KeyValuePair)
					obj = ((KeyValuePair) obj).getKey();
				String sV = ToolUtilities.getString(obj, "");
				if (ToolUtilities.isStringEqual(ltype, sV))
				{
					getComboBox().setSelectedIndex(i);
					break;
				}
			}
			return jCmb;
		}

	}

	/**
	 * Renderer that mirrors the editor's encoding, so stored keys and enum strings are shown with
	 * the same text the combo uses.
	 */
	class CRLogicType extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = -1063602919230078827L;

		/**
		 * Maps each custom type key to its display value. It stays null when the factory fails or
		 * returns nothing, and the renderer then skips the lookup.
		 */
		Map<String, String> mapUserType = null;

		public CRLogicType()
		{
			try
			{
				ETableEditorFactory fct = GuiPluginMgr.newInstance(ETableEditorFactory.class);
				List<KeyValuePair> lst = fct.getCustomizeType();
				if (!ToolUtilities.isObjectEmpty(lst))
				{
					mapUserType = new TreeMap<String, String>();
					for (KeyValuePair pair : lst)
					{
						mapUserType.put("" + pair.getKey(), "" + pair.getValue());
					}
				}
			}
			catch (Throwable err)
			{
				err.printStackTrace();
			}
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			String ltype = ToolUtilities.getString(value, "STRING");
			if (CmpHeader.isEnum(ltype))
			{
				String enumName = CmpHeader.getEnumName(ltype);
				setText(dfcutil.getString("Enum") + " : " + enumName);
			}
			else if (mapUserType != null && mapUserType.containsKey(ltype))
			{
				setText(mapUserType.get(ltype));
			}
			else
			{
				// Built-in or unknown types show the text set by the superclass, translated
				// through dfcutil.getString.
				setText(dfcutil.getString(getText()));
			}
			return this;
		}
	}

	/**
	 * Columns are added to the model before any getColumn call, because the column model is empty
	 * until then.
	 */
	public void jbInit()
	{
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createToolBar(22, new Component[] { jBtn_Add, jBtn_Del, MBox.HSeperator(), jBtn_Up, jBtn_Down, MBox.HGlue() }));
		for (String header : _header)
			_model.addColumn(header);
		jTbl_Header.getTableHeader().setReorderingAllowed(false);
		jTbl_Header.getColumnModel().setColumnSelectionAllowed(false);
		jTbl_Header.getColumnModel().getColumn(_col_Index).setMaxWidth(40);
		jTbl_Header.getColumnModel().getColumn(_col_Index).setCellRenderer(new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				if (column == _col_Index)
				{
					// Shows the 1-based row position rather than the stored id. In debug mode the
					// raw id appears instead, for example "ID:-1" for a row added by OnBtnAdd.
					String sTx = dfcutil.getStringWithParam("Column_Index", (row + 1));
					if (ToolUtilities.isDebug())
						sTx = "ID:" + value;
					setText(sTx);
					setForeground(Color.gray);
					setBackground(Color.white);
				}
				return this;
			}
		});
		jTbl_Header.getColumnModel().getColumn(_col_LogicType).setCellEditor(new CELogicType());
		jTbl_Header.getColumnModel().getColumn(_col_LogicType).setCellRenderer(new CRLogicType());
		jTbl_Header.getColumnModel().getColumn(_col_LogicType).setPreferredWidth(250);
		mainBox.add(new JScrollPane(jTbl_Header));
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	/**
	 * Removes all existing rows, then appends one row per header in list order.
	 */
	public void showData(List<CmpHeader> lst)
	{
		while (_model.getRowCount() > 0)
			_model.removeRow(0);
		for (CmpHeader headr : lst)
		{
			_model.addRow(new Object[] { headr.getId(), headr.getName(), headr.getLabel(), headr.getLogicType() });
		}
	}

	public List<CmpHeader> getData()
	{
		// Stops any active cell edit first, so a value still being typed is committed to the model
		// before it is read.
		GuiUtil.stopTableEditor(jTbl_Header);
		List<CmpHeader> lst = new ArrayList<CmpHeader>();
		Set<Integer> setUsedID = new TreeSet<Integer>();
		for (int i = 0; i < _model.getRowCount(); i++)
		{
			// A missing or non-numeric id becomes -1. Rows from OnBtnAdd supply only three values,
			// so their logic type cell is null until edited.
			int id = ToolUtilities.getInteger(_model.getValueAt(i, _col_Index), -1);
			String sName = (String) _model.getValueAt(i, _col_Name);
			String sLabel = (String) _model.getValueAt(i, _col_Label);
			String sLType = (String) _model.getValueAt(i, _col_LogicType);
			CmpHeader header = new CmpHeader(id, sName, sLabel);
			header.setLogicType(sLType);
			lst.add(header);
			// Every id read, including -1 and duplicates, goes into the set so that allocation
			// skips it.
			setUsedID.add(id);
		}

		// new rows get the first free id starting from 1000000
		for (CmpHeader header : lst)
		{
			// Positive ids are kept unchanged. Example: with used ids {5, 1000000, -1}, the first
			// new row gets 1000001, which is added to the set, so the next new row gets 1000002.
			if (header.getId() > 0)
				continue;
			int allocID = -1;
			// Scans upward from 1000000 and takes the first value not already in setUsedID.
			for (int idx = 1000000; idx < Integer.MAX_VALUE; idx++)
			{
				boolean found = false;
				for (Iterator<Integer> iIdex = setUsedID.iterator(); iIdex.hasNext();)
				{
					int iExistIdx = iIdex.next();
					if (iExistIdx == idx)
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					allocID = idx;
					break;
				}
			}
			header.setId(allocID);
			setUsedID.add(allocID);
		}
		// Runs only after all ids are assigned. Anything it throws reaches the caller, and
		// showEditorDlg then reopens the dialog.
		PIMBase.verifyCmpHeader(lst);
		return lst;
	}

	/**
	 * Read by isTableCellEditable and set together with the four button states.
	 */
	boolean _isEditable = true;

	public void setEditable(boolean isEditable)
	{
		_isEditable = isEditable;
		jBtn_Add.setEnabled(isEditable);
		jBtn_Del.setEnabled(isEditable);
		jBtn_Up.setEnabled(isEditable);
		jBtn_Down.setEnabled(isEditable);
	}

	public boolean isEditable()
	{
		return _isEditable;
	}

	/**
	 * Width is at least 430 pixels and height is fixed at 130. The dialog's top-left corner is the
	 * parent's x and 2 pixels below the parent's bottom edge. Returns the edited list, or null
	 * once showModel returns false.
	 */
	public static List<CmpHeader> showEditorDlg(Component parent, int iWidth, List<CmpHeader> lstHeader)
	{
		int iW = Math.max(430, iWidth);
		JCmpHeaderEditor editor = new JCmpHeaderEditor();
		editor.showData(lstHeader);
		editor.setPreferredSize(new Dimension(iW, 130));
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, parent, parent.getX(), (parent.getY() + parent.getHeight() + 2),
				dfcutil.getInstance(), true);
		GuiUtil.setDialogUndecorated(dlg, true);
		((JComponent) dlg.getContentPane()).setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));

		// If getData throws, the error is shown and the dialog opens again with the user's edits
		// still in place.
		while (dlg.showModel(true))
		{
			try
			{
				return editor.getData();
			}
			catch (Throwable err)
			{
				DetailErrorMsg.showError(dlg, err);
			}
		}
		return null;
	}

	public void OnBtnAdd() throws Exception
	{
		GuiUtil.stopTableEditor(jTbl_Header);
		// A new row gets id -1, so getData will allocate a real id for it. The row is scrolled
		// into view and selected.
		_model.addRow(new Object[] { -1, "", "" });
		int iRowid = _model.getRowCount() - 1;
		jTbl_Header.scrollRectToVisible(jTbl_Header.getCellRect(iRowid, _col_Index, false));
		jTbl_Header.getSelectionModel().setSelectionInterval(iRowid, iRowid);
	}

	public void OnBtnDelete()
	{
		GuiUtil.stopTableEditor(jTbl_Header);
		int[] rows = jTbl_Header.getSelectedRows();
		if (rows == null)
			return;
		// Deletes from the highest selected index down, so each removal does not shift the indices
		// of rows still to be deleted.
		for (int i = rows.length - 1; i >= 0; i--)
			deleteRow(rows[i]);
	}

	public void deleteRow(int row)
	{
		_model.removeRow(row);
	}

	public void OnBtnUp()
	{
		GuiUtil.stopTableEditor(jTbl_Header);
		int iRow = jTbl_Header.getSelectedRow();
		if (iRow < 0)
			return;
		// Moves only the first selected row and does nothing when it is already at the top.
		// OnBtnDown applies the same rule at the bottom.
		int iNewRow = Math.max(0, iRow - 1);
		if (iNewRow == iRow)
			return;
		_model.moveRow(iRow, iRow, iNewRow);
		jTbl_Header.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public void OnBtnDown()
	{
		GuiUtil.stopTableEditor(jTbl_Header);
		int iRow = jTbl_Header.getSelectedRow();
		if (iRow < 0)
			return;
		int iMax = _model.getRowCount() - 1;
		int iNewRow = Math.min(iMax, iRow + 1);
		if (iNewRow == iRow)
			return;
		_model.moveRow(iRow, iRow, iNewRow);
		jTbl_Header.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	/**
	 * Chooses the handler by event source. Any error is shown in an error dialog rather than
	 * passed back to Swing.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == jBtn_Add)
			{
				OnBtnAdd();
			}
			else if (e.getSource() == jBtn_Del)
			{
				OnBtnDelete();
			}
			else if (e.getSource() == jBtn_Up)
			{
				OnBtnUp();
			}
			else if (e.getSource() == jBtn_Down)
			{
				OnBtnDown();
			}
		}
		catch (Throwable err)
		{
			DetailErrorMsg.showError(this, err);
		}
	}
}
