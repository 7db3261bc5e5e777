/*
 * Builds and runs a Swing editor for one entity class: a name and label bar, a sortable table with
 * one row per attribute, and a text area for the class definition. showModel stores a Model in
 * _modelMo and fills the table through insertRow, keeping the row's Attribute object hidden in
 * column 0. The renderers, the editors and isCellEditable read that Attribute and the data-type
 * cell to decide what each row shows and allows. OnBtnSave, called by the Save button or the
 * showEditDialog loop, copies the header fields into _modelMo, rebuilds attributes with
 * getAttributeFromGui and sends both to saveEntityClass. OnBtnSave and insertAttributes both read
 * _modelMo, so showModel must run before a save or an import.
 */
package com.telrito.dfc.gui.entityTypeMgr;

import com.telrito.client.util.CNCmnClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;

public class EntityClassEditorPanel extends JPanel {

	/**
	 * Vertical stack built in jbInit: the toolbar when the workspace is writable, then the name
	 * and label bar, then the split pane holding the table and the definition.
	 */
	protected Box mainBox = Box.createVerticalBox();
	/**
	 * Stays null until jbInit runs; hideNameBox is a no-op before then.
	 */
	protected Box hBox_Name_Label = null;

	/**
	 * Model last given to showModel. OnBtnSave changes its name, label and description in place,
	 * and showEditDialog returns this same object.
	 */
	protected Model _modelMo = null;
	protected boolean _blHandelModelTreeEvent = true;

	/**
	 * Editability goes to the panel's public isCellEditable, so a subclass that overrides that
	 * method also controls the table.
	 */
	SortButtonRenderer.SortableModel tmodel = new SortButtonRenderer.SortableModel() {

		public boolean isCellEditable(int row, int column) {
			return EntityClassEditorPanel.this.isCellEditable(row, column);
		}
	};

	protected JTable jTbl_Model = new JTable(tmodel);
	/**
	 * Column order must match the _col_ indices below; jbInit passes each entry through
	 * dfcutil.getString to get the shown title.
	 */
	public final static String[] header = new String[] { // Field Header
			"", // 0
			"Field Name", // 1
			"Lable_Lang", // 2
			"Description", // 3
			"Data Type", // 4
			"Length", // 5
			"Can be null"// 6
	};

	protected final int _col_Attr = 0;
	protected final int _col_Name = 1;
	protected final int _col_Label = 2;
	protected final int _col_Desc = 3;
	protected final int _col_DType = 4;
	protected final int _col_Length = 5;
	protected final int _col_CanBeNull = 6;

	/**
	 * Public so that showEditDialog can hide it and save through the dialog's OK button instead.
	 */
	public JButton jBtn_Save = new JButton(dfcutil.getString("Save"), GuiResource.getIcon("dfc/save.gif"));

	JButton jBtn_Add = new JButton(GuiResource.getIcon("add.gif"));
	JButton jBtn_Delete = new JButton(GuiResource.getIcon("remove.png"));
	JButton jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"));
	JButton jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"));

	JLabel jLbl_ModelName = new GuiUtil.RightLabel(dfcutil.getString("Entity Class") + " : ", 80);
	JLabel jLbl_ModelDesc = new GuiUtil.RightLabel(dfcutil.getString("Entity Class Label") + " : ", 120);

	public JTextField jTxt_Name = new JTextField("");
	public JTextField jTxt_Label = new JTextField("");
	public JTextArea jTxt_Desc = new JTextArea();

	public void hideNameBox() {
		if (hBox_Name_Label != null) {
			hBox_Name_Label.setVisible(false);
		}
	}

	protected String[] getHeader() {
		return header;
	}

	/**
	 * Column 0 icon: a negative ID (new, or marked by OnRecreateColumn) gets the error icon,
	 * otherwise a fixed attribute gets the lock. An ID of 0 on a non-fixed row keeps the plain
	 * field icon, though isNewRow counts that row as new.
	 */
	class CRAttribute extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null && value instanceof Attribute) {
				setText("");
				setOpaque(false);
				Attribute attr = (Attribute) value;
				setToolTipText("");

				setIcon(GuiResource.getIcon("etl/field.png"));
				if (attr.getID() < 0) {
					setIcon(GuiResource.getIcon("etl/field_err.png"));
					setToolTipText(dfcutil.getString("This attribute is new or need to be rebuild"));
				} else if (isAttrFixed(attr.getName())) {
					setIcon(GuiResource.getIcon("dfc/locked_16.png"));
					setToolTipText(dfcutil.getString("This attribute is fixed.Can not be deleted or modified."));
				}

				return this;
			}
			return this;

		}
	}

	/**
	 * Shows " - " whenever isColumnLengthEnable is false for the row, whatever the cell holds.
	 */
	class CRLength extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (!isColumnLengthEnable(row)) {
				setText(" - ");
			}
			return this;
		}
	}

	/**
	 * Enum types show their name with a translated "Enum" suffix; simple types fall through to the
	 * default text of the String key.
	 */
	class CRDataType extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null && value instanceof MDEnum) {
				setText(((MDEnum) value).getName() + " (" + dfcutil.getString("Enum") + ")");

			}
			return this;
		}
	}

	/**
	 * The combo is filled once per editor: each simple type key with its translated text, then
	 * every enum from the server. If fetching enums fails, the trace is printed and only simple
	 * types are offered.
	 */
	class CEDataType extends DefaultCellEditor {

		public CEDataType() {
			super(new JComboBox());
			JComboBox jCmb = (JComboBox) getComponent();
			Iterator<String> itType = AttributeType.SIMPLE_CLASSES.iterator();
			while (itType.hasNext()) {
				String sType = itType.next();
				jCmb.addItem(new KeyValuePair(sType, dfcutil.getString(sType)));
			}

			try {
				List<MDEnum> lstEnums = dfcutil.getDfcIntf().getAllEnum();
				if (!ToolUtilities.isObjectEmpty(lstEnums)) {
					for (MDEnum enum1 : lstEnums) {
						jCmb.addItem(new KeyValuePair(enum1, enum1.getName() + " (" + dfcutil.getString("Enum") + ")"));
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}

			// The editing row is read before stopCellEditing, because the table reports no editing
			// row once editing stops. Stopping right away commits the choice, and the follow-up
			// runs later on the event thread.
			jCmb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					int iRow = jTbl_Model.getEditingRow();
					stopCellEditing();
					if (iRow >= 0) {
						SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] { iRow }) {
							public void run() {
								int iRow = getInt(0);
								// updateColumnLength clears or restores the length for the new
								// type, and OnRecreateColumn marks an existing attribute so it
								// shows as needing rebuild.
								updateColumnLength(iRow);
								OnRecreateColumn(iRow);
							}
						});
					}

				}
			});
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			JComboBox jCmb = (JComboBox) getComponent();
			GuiUtil.setComboSelValue(jCmb, value);
			return jCmb;
		}

		@Override
		public Object getCellEditorValue() {
			JComboBox jCmb = (JComboBox) getComponent();
			return GuiUtil.getComboValue(jCmb);

		}
	}

	/**
	 * The cell shows a Modify button, and clicking it opens a 300x350 popup with a text area. The
	 * value given back when editing stops is that area's text, not the unused JTextField passed to
	 * super.
	 */
	class CEDescription extends DefaultCellEditor {
		JTextArea jTxt_Description = new JTextArea();
		JButton jBtn_Modify = new JButton(dfcutil.getString("Modify"), GuiResource.getIcon("modify.png"));

		public CEDescription() {
			super(new JTextField());

			jBtn_Modify.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JPopupMenu jPop = new JPopupMenu();
					jPop.setLayout(new GridLayout(1, 1));
					jPop.add(new JScrollPane(jTxt_Description));
					jPop.setPreferredSize(new Dimension(300, 350));
					jPop.show(jBtn_Modify, 0, 0);
					jTxt_Description.grabFocus();
				}
			});
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			jTxt_Description.setText(ToolUtilities.getString(value, ""));
			return jBtn_Modify;
		}

		@Override
		public Object getCellEditorValue() {
			return jTxt_Description.getText();
		}

	}

	public EntityClassEditorPanel() {
		this(true);
	}

	/**
	 * The flag is stored before jbInit, which builds all of the layout and listeners inside the
	 * constructor.
	 */
	public EntityClassEditorPanel(boolean blHandelModelTreeEvent) {
		_blHandelModelTreeEvent = blHandelModelTreeEvent;
		jbInit();
	}

	/**
	 * A row counts as new when its Attribute is missing or its ID is not positive. For example,
	 * the -1 set by OnRecreateColumn or insertAttributes makes it new.
	 */
	public boolean isNewRow(int row) {
		Attribute attr = (Attribute) tmodel.getValueAt(row, _col_Attr);
		if (attr != null && attr.getID() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Length applies only to the plain "String" type. The cast relies on every non-enum type value
	 * being a String or null, and null gives false.
	 */
	public boolean isColumnLengthEnable(int row) {
		Object type = tmodel.getValueAt(row, _col_DType);
		if (type instanceof MDEnum) {
			return false;
		}
		String sDType = (String) tmodel.getValueAt(row, _col_DType);
		if (ToolUtilities.compareString(sDType, "String") != 0)
			return false;

		return true;
	}

	/**
	 * When length does not apply, the cell is cleared. When it does, the cell gets the max stored
	 * on the row's Attribute if that is positive, and is left as it is otherwise. For example,
	 * switching Integer back to String on an attribute loaded with max "256" shows "256" again;
	 * edits to the Length cell never reach that Attribute.
	 */
	public void updateColumnLength(int iRow) {
		if (iRow < 0)
			return;

		if (!isColumnLengthEnable(iRow)) {
			tmodel.setValueAt("", iRow, _col_Length);
		} else {
			Attribute attr = (Attribute) tmodel.getValueAt(iRow, _col_Attr);
			int iMax = ToolUtilities.getInteger(attr.getMax(), -1);
			if (iMax > 0) {
				tmodel.setValueAt(iMax + "", iRow, _col_Length);
			}
		}
		tmodel.fireTableCellUpdated(iRow, _col_Length);
	}

	public Box _toolBox = null;

	public Box createToolBar() {
		// Button panel

		_toolBox = MBox.createHBar(22, jBtn_Add, jBtn_Delete, MBox.HStrut(5), jBtn_Up, jBtn_Down, MBox.HGlue(), jBtn_Save);

		return _toolBox;
	}

	/**
	 * The table columns are added to tmodel before any renderer or editor is set, because the
	 * column model has no columns to look up until the model has them.
	 */
	public Box jbInit() {
		Box toolBar = createToolBar();

		if (dfcutil.isDevelopWritable())
			mainBox.add(toolBar);

		///////////////////// Entity Class Name ///////////////////////
		hBox_Name_Label = MBox.createHBar(22, jLbl_ModelName, MBox.HStrut(10), jTxt_Name, jLbl_ModelDesc, MBox.HStrut(10), jTxt_Label);
		mainBox.add(hBox_Name_Label);

		for (int i = 0; i < getHeader().length; i++) {
			tmodel.addColumn(dfcutil.getString(getHeader()[i]));
		}

		try {
			SortButtonRenderer.setHeader(jTbl_Model);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		JSplitPane jSplTable_Desc = new JSplitPane();
		jSplTable_Desc.setLeftComponent(new JScrollPane(jTbl_Model));
		jSplTable_Desc.setRightComponent(new JScrollPane(jTxt_Desc));
		jSplTable_Desc.setDividerLocation(600);
		jTxt_Desc.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Entity Class Definition")));

		mainBox.add(MBox.createHBar(jSplTable_Desc));

		jTbl_Model.getColumnModel().getColumn(_col_Attr).setCellRenderer(new CRAttribute());
		jTbl_Model.getColumnModel().getColumn(_col_Attr).setMaxWidth(18);

		// 描述
		jTbl_Model.getColumnModel().getColumn(_col_Desc).setCellEditor(new CEDescription());
		jTbl_Model.getColumnModel().getColumn(_col_CanBeNull).setCellRenderer(new CNCmnClientUtil.BooleanRenderer());
		jTbl_Model.getColumnModel().getColumn(_col_CanBeNull).setCellEditor(new CNCmnClientUtil.BooleanEditor());

		jTbl_Model.getColumnModel().getColumn(_col_Length).setCellRenderer(new CRLength());

		// 编码类型
		jTbl_Model.getColumnModel().getColumn(_col_DType).setCellRenderer(new CRDataType());
		jTbl_Model.getColumnModel().getColumn(_col_DType).setCellEditor(new CEDataType());

		// Add to mainBox
		this.setLayout(new GridLayout(1, 1));
		add(mainBox);
		this.setPreferredSize(new Dimension(750, 500));

		// Register Actions
		jBtn_Save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnSave();
				} catch (Exception exp) {
					DetailErrorMsg.showError(EntityClassEditorPanel.this,
							dfcutil.getString("Failed to update model") + ".\n" + ToolUtilities.getExceptionMessage(exp, true),
							ToolUtilities.getExceptionStatck(exp, true));
				}

			}
		});

		jBtn_Add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnAddAttr();
			}
		});

		jBtn_Delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnDeleteAttr();
			}
		});

		jBtn_Up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnUp();
			}
		});
		jBtn_Down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnDown();
			}
		});

		return mainBox;
	}

	/**
	 * Any edit in progress is stopped first, so a half-typed cell is part of the result. Each row
	 * clones its column 0 Attribute, so the table's object is left unchanged, and then lays the
	 * cell values over the clone.
	 */
	public List<Attribute> getAttributeFromGui() {

		if (jTbl_Model.getCellEditor() != null) {
			jTbl_Model.getCellEditor().stopCellEditing();
		}
		List<Attribute> lstAttrs = new ArrayList<Attribute>();

		for (int i = 0; i < tmodel.getRowCount(); i++) {
			Attribute attr = (Attribute) ((Attribute) tmodel.getValueAt(i, _col_Attr)).clone();

			String sName = ToolUtilities.getString(tmodel.getValueAt(i, _col_Name), "", true);
			try {

				attr.setOperateType(1);
				attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);

				String sLabel = ToolUtilities.getString(tmodel.getValueAt(i, _col_Label), "", true);
				String sDesc = ToolUtilities.getString(tmodel.getValueAt(i, _col_Desc), "", true);
				Object dataType = tmodel.getValueAt(i, _col_DType);
				Boolean blNull = (Boolean) tmodel.getValueAt(i, _col_CanBeNull);

				// An enum row keeps only the old attribute's ID and PDN. Everything else comes
				// from the new enum attribute and the setters that follow.
				if (dataType instanceof MDEnum) {
					MDEnum enum1 = (MDEnum) dataType;
					// attr is replaced by a newly created attribute here, so only the row's ID and
					// PDN and the fields set below and after this branch carry over. Enum attributes always
					// get null min and max and can be empty, whatever the Can be null cell holds.
					Attribute rowAttr = attr;
					attr = MDUtil.createEnumAttribute(sName, enum1.isMultiValues() ? "MultiEnum" : "SingleEnum",
							enum1.getRDN());
					attr.setID(rowAttr.getID());
					attr.setPDN(rowAttr.getPDN());
					attr.setOperateType(1);
					attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);

					attr.setType(enum1.isMultiValues() ? "MultiEnum" : "SingleEnum");
					attr.setEnum(enum1.getRDN());
					attr.setMin(null);
					attr.setMax(null);
					attr.setCanBeEmpty(true);
					attr.setDefaultValue(null);
				} else if (dataType instanceof String) {
					// Min and max are cleared, and max is set only when the type is String and the
					// Length cell is not empty. For example, "128" gives max "128", and text that
					// does not parse gives "0". A null Can-be-null cell fails on unboxing and ends
					// in the catch below.
					String sDType = ToolUtilities.getString(tmodel.getValueAt(i, _col_DType), "", true);
					attr.setType(sDType);
					attr.setMin("");

					attr.setMax("");
					if (isColumnLengthEnable(i)) {
						String sLength = (String) tmodel.getValueAt(i, _col_Length);
						if (!ToolUtilities.isStringEmpty(sLength)) {
							attr.setMax("" + ToolUtilities.getInteger(sLength, 0));
						}
					}
					attr.setCanBeEmpty(blNull);
					attr.setDefaultValue("");
				}

				// Every row leaves with its customer-extension flag and value cleared.
				attr.setCustomerExtension(false);
				attr.setCustomerExtension("");
				attr.setName(sName);
				attr.setLable(sLabel);
				attr.setDescription(sDesc);

				lstAttrs.add(attr);
			} catch (Throwable exp) {
				DetailErrorMsg.showError(this, dfcutil.getString("Attribute setting is incorrect") + " : " + sName, ToolUtilities.getExceptionStackMessage(exp));
			}
		}
		return lstAttrs;
	}

	/**
	 * Appends a nullable String attribute with length "256"; a failure is only printed.
	 */
	public void OnBtnAddAttr() {
		try {
			Attribute attr = MDUtil.createAttribute("NewAttr", "String", null, "256", true);
			attr.setLable(dfcutil.getString("newAttr"));
			insertRow(attr);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	public void OnBtnDeleteAttr() {

		int[] iRows = jTbl_Model.getSelectedRows();
		// Rows are removed from the highest index down, so each removal leaves the lower indices
		// still to be handled in place. For example, with rows 1 and 3 selected, 3 goes first and
		// then 1. Fixed attributes are skipped and stay.
		for (int i = iRows.length - 1; i >= 0; i--) {

			Attribute attMeta = (Attribute) tmodel.getValueAt(iRows[i], _col_Attr);

			if (isAttrFixed(attMeta.getName())) {
				continue;
			}
			tmodel.removeRow(iRows[i]);
		}

	}

	public void OnBtnUp() {
		int iRow = jTbl_Model.getSelectedRow();
		// Nothing selected
		if (iRow < 0) {
			return;
		}
		// Clamped at 0, so the top row returns without moving. Row 3 moves to 2, and the selection
		// follows it.
		int iNewRow = Math.max(0, iRow - 1);
		if (iNewRow == iRow) {
			return;
		}

		tmodel.moveRow(iRow, iRow, iNewRow);
		jTbl_Model.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public void OnBtnDown() {
		int iRow = jTbl_Model.getSelectedRow();
		// Nothing selected
		if (iRow < 0) {
			return;
		}

		// Clamped at the last row. With 5 rows, row 4 stays put and row 2 moves to 3.
		int iMax = tmodel.getRowCount() - 1;
		int iNewRow = Math.min(iMax, iRow + 1);
		if (iNewRow == iRow) {
			return;
		}
		tmodel.moveRow(iRow, iRow, iNewRow);
		jTbl_Model.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public String getModelName() {
		return jTxt_Name.getText();
	}

	public String getModelLabel() {
		return jTxt_Label.getText();
	}

	public String getModelDescl() {
		return jTxt_Desc.getText();
	}

	public Model getOriginalModel() {
		return this._modelMo;
	}

	public void OnBtnSave() throws Exception {
		// Silently does nothing for the basic entity class.
		if (ToolUtilities.isStringEqual(_modelMo.getName(), BasicDBEntity.class.getSimpleName())) {
			return;
		}

		// A non-empty answer lists where the class is in use. Only the OK choice, value 0, lets
		// the save go on.
		String sVerifyInfo = dfcutil.getDfcIntf().verifyPIMUseEntityClass(_modelMo.getName());
		if (!ToolUtilities.isStringEmpty(sVerifyInfo)) {
			String sWarn = String.format(dfcutil.getString("warn_to_modify_entity_class"), sVerifyInfo);
			if (0 != JOptionPane.showConfirmDialog(EntityClassEditorPanel.this, sWarn, dfcutil.getString("Warning"), JOptionPane.OK_CANCEL_OPTION))
				return;
		}

		String orgName = _modelMo.getName();
		String orgLabel = _modelMo.getLable();
		String orgDesc = _modelMo.getDescription();

		String newName = jTxt_Name.getText();
		String newLabel = jTxt_Label.getText();
		String newDesc = jTxt_Desc.getText();

		// All three header values are copied together when any one of them differs from the model.
		if (ToolUtilities.compareString(orgName, newName) != 0 || ToolUtilities.compareString(orgLabel, newLabel) != 0
				|| ToolUtilities.compareString(orgDesc, newDesc) != 0) {
			_modelMo.setName(newName);
			_modelMo.setLable(newLabel);
			_modelMo.setDescription(newDesc);
		}

		List<Attribute> attrs = getAttributeFromGui();
		// Errors from the server leave this method so the caller can report them and let the user
		// retry.
		dfcutil.getDfcIntf().saveEntityClass(_modelMo, attrs);
	}

	/**
	 * An existing attribute whose type changed gets ID -1 on the row's own Attribute object. It
	 * then renders with the error icon, isNewRow treats it as new, and the next save sends ID -1.
	 */
	public void OnRecreateColumn(int iRow) {
		if (!isNewRow(iRow)) {
			Attribute attr = (Attribute) tmodel.getValueAt(iRow, _col_Attr);
			attr.setID(-1);
			tmodel.setValueAt(attr, iRow, _col_Attr);
		}
		updateColumnLength(iRow);
	}

	public synchronized void showModel(Model model) throws RemoteException, McValidationException, McException, Exception {
		_modelMo = model;
		jTxt_Name.setText(model.getName());
		jTxt_Label.setText(model.getLable());
		jTxt_Desc.setText(model.getDescription());

		// Earlier rows are cleared so that loading another model replaces the table rather than
		// adding to it.
		while (tmodel.getRowCount() > 0) {
			tmodel.removeRow(0);
		}

		// Selected Nothing
		if (_modelMo == null) {
			return;
		}

		// -- Attributes
		try {
			List<Attribute> lstAttrs = null;
			// A ModelExt brings its own attribute list; otherwise the list is fetched from the
			// server by the model's RDN. Attributes that are not visible get no row.
			if (model instanceof ModelExt) {
				lstAttrs = ((ModelExt) model).getLstAttr();
			} else {
				lstAttrs = dfcutil.getDfcIntf().getModelAttrList(model.getRDN());
			}

			Iterator<Attribute> it = lstAttrs.iterator();

			while (it.hasNext()) {
				Attribute attMeta = it.next();
				if (!isAttrVisible(attMeta.getName())) {
					continue;
				}

				insertRow(attMeta);
			}
		} catch (Exception e) {
			// A loading failure is passed to the caller, and the table may be partly filled. Column
			// widths are still adjusted in finally.
			throw e;
		} finally {
			GuiUtil.adjustTableColumnWidth(jTbl_Model);
		}

	}

	/**
	 * For an enum attribute, the type cell holds the MDEnum looked up from the stored reference,
	 * which is what CRDataType and isColumnLengthEnable test for. The Length cell holds the
	 * attribute's max string. A negative idx appends the row.
	 */
	public void insertRow(int idx, Attribute attMeta) throws Exception {

		Object dataType = attMeta.getType();
		if (attMeta.isEnum()) {
			dataType = dfcutil.getDfcIntf().getEnumByRDN(attMeta.getEnum());
		}
		Object[] row = new Object[] { attMeta, // Attribute
				attMeta.getName(), // name
				attMeta.getLable(), // label
				attMeta.getDescription(), // desc
				dataType, // dataType
				attMeta.getMax(), // length
				new Boolean(attMeta.getCanBeEmpty()), // can be null
				attMeta.isCustomerExtension() ? attMeta.getCustomerExtension() : null,

		};

		if (idx < 0) {
			tmodel.addRow(row);
		} else {
			tmodel.insertRow(idx, row);
		}

	}

	public void insertRow(Attribute attMeta) throws Exception {
		insertRow(-1, attMeta);
	}

	/**
	 * The instance comes from GuiPluginMgr.newInstance, and its own Save button is hidden. The OK
	 * button is hidden when the workspace is not writable, the privilege is missing or the class
	 * is basic.
	 */
	public static Model showEditDialog(Component parent, Model model) {

		EntityClassEditorPanel editor = GuiPluginMgr.newInstance(EntityClassEditorPanel.class);
		editor.jBtn_Save.setVisible(false);
		try {
			editor.showModel(model);

			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, parent, dfcutil.getInstance(), false);
			dlg.getOkButton().setVisible(dfcutil.isDevelopWritable());

			if (!smGuiUtil.hasPrivilege("ENTITY_CLASS_CREATE_UPDATE", model))
				dlg.getOkButton().setVisible(false);

			if (BasicDBEntity.isBasicEntity(model.getName()))
				dlg.getOkButton().setVisible(false);

			dlg.pack();
			// The dialog is shown again after each failed save until a save succeeds or the dialog
			// returns false, which gives null. On success the same model, now updated, is
			// returned.
			while (true) {
				if (!dlg.showModel())
					return null;
				try {
					editor.OnBtnSave();
					break;
				} catch (Exception exp) {
					DetailErrorMsg.showError(parent,
							dfcutil.getString("Failed to update model") + ".\n" + ToolUtilities.getExceptionMessage(exp, true),
							ToolUtilities.getExceptionStatck(exp, true));
				}
			}

			return editor._modelMo;

		} catch (Exception exp) {
			// Checked exceptions from loading or saving are wrapped, so callers see an unchecked
			// exception.
			throw new RuntimeException(exp);
		}
	}

	public boolean isAttrVisible(String sAttrName) {
		return BasicDBEntity.isAttrVisible(sAttrName);
	}

	public boolean isAttrFixed(String sAttrName) {
		return BasicDBEntity.isAttrFixed(sAttrName);

	}

	/**
	 * Column 0 is never editable, and Length is editable only for String rows. Every cell of a
	 * fixed attribute is read-only, as decided here by BasicDBEntity directly.
	 */
	public boolean isCellEditable(int row, int column) {
		if (column == _col_Attr) {
			return false;
		}

		if (column == _col_Length) {
			if (!isColumnLengthEnable(row)) {
				return false;
			}
		}

		Attribute attMeta = (Attribute) tmodel.getValueAt(row, _col_Attr);

		if (BasicDBEntity.isAttrFixed(attMeta.getName()))
			return false;
		return true;
	}

	/**
	 * Rows whose name is missing from modelExt are collected first and then removed from the
	 * highest index down, so the stored indices stay valid. The rest of the list is then merged by
	 * insertAttributes.
	 */
	public void importModelExt(ModelExt modelExt) throws Exception {
		jTxt_Name.setText(modelExt.getName());
		jTxt_Label.setText(modelExt.getLable());
		jTxt_Desc.setText(modelExt.getDescription());
		// Remove not exist
		List<Integer> lstDel = new ArrayList<Integer>();

		for (int i = 0; i < jTbl_Model.getRowCount(); i++) {
			String sName = (String) tmodel.getValueAt(i, _col_Name);
			boolean blFound = false;
			for (Attribute attr : modelExt.getLstAttr()) {
				if (ToolUtilities.isStringEqual(sName, attr.getName())) {
					blFound = true;
					break;
				}
			}
			if (!blFound) {
				lstDel.add(i);
			}
		}
		for (int i = lstDel.size() - 1; i >= 0; i--) {
			tmodel.removeRow(lstDel.get(i));
		}

		// Add New & Updated
		insertAttributes(modelExt.getLstAttr());
	}

	/**
	 * Matches rows by name and changes the given Attribute objects in place. Needs _modelMo set,
	 * since each attribute's PDN comes from its RDN.
	 */
	public void insertAttributes(List<Attribute> lstAttrs) throws Exception {
		if (ToolUtilities.isObjectEmpty(lstAttrs))
			return;
		for (Attribute attr : lstAttrs) {
			if (!BasicDBEntity.isAttrVisible(attr.getName()))
				continue;
			if (BasicDBEntity.isAttrFixed(attr.getName()))
				continue;
			// The enum reference is looked up by name first and stored as that enum's RDN. If that
			// fails it is tried as an RDN, and if both fail an error is shown but the attribute is
			// still added.
			if (attr.isEnum()) {
				MDEnum enum1 = dfcutil.getDfcIntf().getEnumByName(attr.getEnum());
				if (enum1 != null) {
					attr.setEnum(enum1.getRDN());
				} else {
					enum1 = dfcutil.getDfcIntf().getEnumByRDN(attr.getEnum());
					if (enum1 == null) {
						DetailErrorMsg.showError(this,
								dfcutil.getStringWithParam("Attribute used an invalid enum", attr.getNameText(), attr.getEnum()), attr.toString());
					}
				}
			}

			// Exist Attribute
			int iExistRow = -1;
			for (int i = 0; i < jTbl_Model.getRowCount(); i++) {
				String sName = (String) tmodel.getValueAt(i, _col_Name);
				if (ToolUtilities.isStringEqual(sName, attr.getName())) {
					iExistRow = i;
					break;
				}
			}
			attr.setPDN(_modelMo.getRDN());

			// A matching row is replaced at the same index and keeps its ID and PDN, unless the
			// customer-extension flag changed, which gives ID -1. An attribute with no matching
			// row is appended with ID -1.
			if (iExistRow >= 0) {
				// update
				Attribute oldAttr = (Attribute) ((Attribute) tmodel.getValueAt(iExistRow, _col_Attr)).clone();
				attr.setID(oldAttr.getID());
				attr.setPDN(oldAttr.getPDN());
				if (oldAttr.isCustomerExtension() != attr.isCustomerExtension()) {
					attr.setID(-1);
				}
				tmodel.removeRow(iExistRow);
				insertRow(iExistRow, attr);

			} else {
				attr.setID(-1);
				insertRow(attr);
			}
		}
	}
}
