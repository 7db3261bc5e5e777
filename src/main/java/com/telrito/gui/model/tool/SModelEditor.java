/*
 * Provides a docking Swing view for editing a model's name, label, description and attribute list,
 * with the attributes shown in a four-column table. showModel clones the model into _modelMo and
 * fills the text fields and rows, and the add, delete, up and down buttons then change the rows in
 * tmodel. getAttributeFromGui turns each row back into a cloned Attribute and throws on a
 * duplicate or reserved name. The cell renderers and editors follow isCellEditable, which depends
 * on _isEditable, on whether the model is new, and on whether an attribute is fixed. Table and
 * text-field changes call fireDataChanged, which stays silent while _isShowing is set and
 * otherwise calls the OnModified hook.
 */
package com.telrito.gui.model.tool;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.JPimETableHeaderEditor;
import com.telrito.dfc.gui.model.JPimTableHeaderEditor;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.dfc.mgr.pimTable.PIMTableHeader;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDUtil;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;
import com.project.gui.common.ComponentVisibleListener;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.TableCellTransferHandler;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SModelEditor extends DFCBaseDockView implements ActionListener {
	/**
	 * Graph cell whose model the constructor loads through getCell().getModel().
	 */
	protected SModelCell cell;
	protected mxGraphComponent graphContainer;

	/**
	 * Taken from graphContainer in the constructor.
	 */
	protected mxGraph graph;

	private static final long serialVersionUID = 5364552207110288577L;
	protected Box mainBox = Box.createVerticalBox();
	protected Box hBox_Name_Label = null;

	/**
	 * Clone of the model last passed to showModel. It is the base that getModelFromGui clones,
	 * OnBtnSave writes the header fields onto it, and its ID validity decides isCreateNewModel.
	 */
	protected ModelExt _modelMo = null;
	protected String _modelFolder = null; // new model created in this folder.

	/**
	 * Table model that asks the outer isCellEditable for editability. After each table event it
	 * calls fireDataChanged, so inserts, removals, moves and cell edits all count as modifications
	 * unless showModel is running.
	 */
	public SortButtonRenderer.SortableModel tmodel = new SortButtonRenderer.SortableModel() {

		private static final long serialVersionUID = 6701567135070332397L;

		@Override
		public boolean isCellEditable(int row, int column) {
			// Routes to the outer method, so one rule set serves the JTable, setRendererColor and
			// the renderers.
			return SModelEditor.this.isCellEditable(row, column);
		}

		@Override
		public void fireTableChanged(TableModelEvent e) {
			super.fireTableChanged(e);
			fireDataChanged();
		}

	};
	public JTable jTbl_Model = new JTable(tmodel);

	// 显示列头
	public static final String header[] = { "", "Field Name", "Lable_Lang", "Data Type" };
	/**
	 * Column 0 holds the Attribute object itself. Name, label and type are separate cell values
	 * that getAttributeFromGui copies back onto a clone of that object.
	 */
	public final int _col_Attr = 0;
	public final int _col_Name = 1;
	public final int _col_Label = 2;
	public final int _col_DType = 3;

	public JButton jBtn_Save = new JButton(dfcutil.getString("Save"), GuiResource.getIcon("dfc/save.gif"));
	public JButton jBtn_Add = new JButton(GuiResource.getIcon("add.gif"));
	public JButton jBtn_Delete = new JButton(GuiResource.getIcon("remove.png"));

	public JButton jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"));
	public JButton jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"));
	/**
	 * Assigned in jbInit and hidden or shown by setEditable together with its buttons.
	 */
	public JComponent jBox_Toolbutton;
	JLabel jLbl_ModelName = new JLabel(dfcutil.getString("Name") + " : ");
	JLabel jLbl_ModelDesc = new JLabel(dfcutil.getString("Label") + " : ");
	public JTextField jTxt_Name = new JTextField("");
	public JTextField jTxt_Label = new JTextField("");

	public JTextArea jTxt_Desc = new JTextArea();

	/**
	 * Does nothing while hBox_Name_Label is null.
	 */
	public void hideNameBox() {
		if (hBox_Name_Label != null) {
			hBox_Name_Label.setVisible(false);
		}
	}

	protected String[] getHeader() {
		return header;
	}

	/**
	 * Draws column 0 as an icon only: a lock for fixed attribute names, a factory-type icon for
	 * customer extensions, and a plain text-field icon otherwise.
	 */
	class CRAttribute extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 6419623625665755731L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, //
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value == null || (!(value instanceof Attribute))) {
				return this;
			}

			setText("");
			setOpaque(false);
			// Works on a clone, so applying the row's current data type for display never alters
			// the stored Attribute.
			Attribute attr = (Attribute) ((Attribute) value).clone();

			setToolTipText("");
			setIcon(GuiResource.getIcon("dfc/text_field.png"));
			// Reads the type cell by literal index 3, which is _col_DType. This lets the icon
			// follow a type chosen in the editor before the row is saved.
			String dataType = (String) tmodel.getValueAt(row, 3);
			try {
				UMLPackage.setSimpleType2Mo(attr, dataType);
			} catch (McValidationException exp) {
				exp.printStackTrace();
			}
			// The fixed-name check wins, so a fixed attribute never shows an extension icon.
			if (isAttrFixed(attr.getName())) {
				setIcon(GuiResource.getIcon("dfc/locked_16.png"));
				setToolTipText(dfcutil.getString("This attribute is fixed.Can not be deleted or modified."));
			} else {
				if (attr.isCustomerExtension()) {
					String icon = PIMBase.getFactoryTypeIcon(attr.getCustomerExtension());
					if (!ToolUtilities.isStringEmpty(icon)) {
						setIcon(GuiResource.getIcon(icon));
					}
				}
			}

			return this;
		}

	}

	/**
	 * Name editor that records the original value and cell when editing starts, so stopCellEditing
	 * can tell whether the name changed.
	 */
	class CEAttributeName extends DefaultCellEditor {
		private static final long serialVersionUID = -2263872985610717092L;

		public CEAttributeName() {
			super(new JTextField());
		}

		Object _orgValue = null;
		int _column = -1;
		int _row = -1;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			_orgValue = value;
			_column = column;
			_row = row;
			super.getTableCellEditorComponent(table, value, isSelected, row, column);
			return getComponent();
		}

		@Override
		public boolean stopCellEditing() {
			// Both sides are turned into strings, so a null value compares as "null". An unchanged
			// name, or any edit while a new model is being created, goes straight to the commit.
			if (ToolUtilities.isStringEqual("" + this.getCellEditorValue(), "" + _orgValue)
					|| isCreateNewModel()) {
			} else {
				Attribute attMeta = (Attribute) tmodel.getValueAt(_row, _col_Attr);
				// For a saved attribute, a warning would appear if the PSM count were positive.
				// With the count set to zero, the edit is committed without a dialog.
				if (attMeta.isIDValid()) {
					try {
						// the PSM count is not queried here
						int iPsmCount = 0;
						if (iPsmCount > 0) {
							JOptionPane.showMessageDialog(SModelEditor.this,
									dfcutil.getString("Warn_Change_PIM_Factor_Name"),
									dfcutil.getString("Warning"), JOptionPane.ERROR_MESSAGE);
						}
					} catch (Throwable exp) {
						exp.printStackTrace();
					}
				}
			}
			return super.stopCellEditing();

		}
	}

	/**
	 * Shows " - " where a length does not apply, meaning an enum or any type other than String,
	 * and greys out cells that are not editable.
	 */
	class CRLength extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -2417985962097703889L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, //
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (!isColumnLengthEnable(row)) {
				setText(" - ");
			}
			setRendererColor(this, row, column);
			return this;
		}

	}

	/**
	 * Background and foreground colours chosen by setRendererColor according to editability.
	 */
	final static Color BK_Disable = new Color(245, 245, 245);
	final static Color BK_Enable = Color.white;

	final static Color FG_Disable = new Color(200, 200, 200);
	final static Color FG_Enable = Color.black;

	/**
	 * An MDEnum value is shown as "label (name : Enum)". Any other value is treated as a resource
	 * key, so a cell holding "String" shows dfcutil.getString("String").
	 */
	class CRDataType extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -1063602919230078827L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, //
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null && value instanceof MDEnum) {
				MDEnum enum1 = (MDEnum) value;
				setText(enum1.getLable() + " (" + enum1.getName() + " : " + dfcutil.getString("Enum") + ")");
			} else {
				setText(dfcutil.getString(getText()));
			}

			setRendererColor(this, row, column);
			return this;
		}

	}

	/**
	 * Colours follow isCellEditable. For a fixed attribute, the type cell is drawn grey while its
	 * label cell stays white.
	 */
	public void setRendererColor(DefaultTableCellRenderer renderer, int row, int column) {
		if (!isCellEditable(row, column)) {
			renderer.setForeground(FG_Disable);
			renderer.setBackground(BK_Disable);
		} else {
			renderer.setForeground(FG_Enable);
			renderer.setBackground(BK_Enable);
		}
	}

	/**
	 * Type editor whose combo holds one KeyValuePair per entry of UMLPackage.SIMPLE_TYPES, pairing
	 * the type key with its localized text.
	 */
	class CEDataType extends DefaultCellEditor {
		private static final long serialVersionUID = 645874837255264931L;

		public CEDataType() {
			super(new JComboBox());
			JComboBox jCmb = ((JComboBox) this.getComponent());
			for (String extType : UMLPackage.SIMPLE_TYPES) {
				jCmb.addItem(new KeyValuePair(extType, dfcutil.getString(extType)));
			}

			// Choosing an item ends editing at once, so a single selection commits the type
			// without another click.
			jCmb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The editing row is read before stopCellEditing, because JTable resets it to
					// -1 once the editor is removed.
					int iRow = jTbl_Model.getEditingRow();
					CEDataType.this.stopCellEditing();
					if (iRow >= 0) {
						// Repaints column 0 of the same row so CRAttribute redraws its icon for
						// the newly chosen type.
						tmodel.fireTableCellUpdated(iRow, 0);
					}
				}
			});
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, //
				boolean isSelected, int row, int column) {
			JComboBox jCmb = ((JComboBox) this.getComponent());
			GuiUtil.setComboSelValue(jCmb, value);
			return jCmb;
		}

		@Override
		public Object getCellEditorValue() {
			JComboBox jCmb = ((JComboBox) this.getComponent());
			// Returns the value found through GuiUtil.getComboValue rather than the displayed
			// pair.
			return GuiUtil.getComboValue(jCmb);
		}

	}

	/**
	 * Editor shown as a "Modify" button. The text itself is edited in a popup and read back from
	 * jTxt_Description.
	 */
	class CEDescription extends DefaultCellEditor {
		private static final long serialVersionUID = 3415343786439763422L;
		JTextArea jTxt_Description = new JTextArea();
		JButton jBtn_Modify = new JButton(dfcutil.getString("Modify"), GuiResource.getIcon("modify.png"));

		public CEDescription() {
			super(new JTextField());
			jTxt_Description.setLineWrap(true);
			jBtn_Modify.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A fresh 300 by 350 popup holding the shared text area is built on each click
					// and anchored at the button's top-left corner.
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
		public Component getTableCellEditorComponent(JTable table, Object value, //
				boolean isSelected, int row, int column) {
			// A null cell value is loaded as an empty string.
			jTxt_Description.setText(ToolUtilities.getString(value, ""));
			return jBtn_Modify;
		}

		@Override
		public Object getCellEditorValue() {
			return jTxt_Description.getText();
		}
	}

	/**
	 * Renders a factor-type key as its description. For table and etable types it returns a box
	 * that also shows an "..." button; the button is only drawn and takes no clicks in a renderer.
	 */
	class CRFactorType extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -3686606936713494701L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, //
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setIcon(null);

			String factorType = getFactorTypeDesc((String) value);

			// When no description is found, the text falls back to the resource for
			// PIMBase.getExtTypeDesc("").
			if (ToolUtilities.isStringEmpty(factorType)) {
				setText(SrvRes.getString(PIMBase.getExtTypeDesc("")));
			} else {
				setText(factorType);
			}

			String icon = PIMBase.getFactoryTypeIcon((String) value);
			if (!ToolUtilities.isStringEmpty(icon)) {
				setIcon(GuiResource.getIcon(icon));
			}

			if (!PIMBase.isTable((String) value) && !PIMBase.isETable((String) value)) {
				return this;
			}

			JButton jbtn = newEditButton();
			Box bx = MBox.createHBar(22, this, MBox.HGlue(), jbtn);
			return bx;
		}

	}

	/**
	 * 22 by 22 pixels, matching the 22-pixel bars the button is placed in.
	 */
	public JButton newEditButton() {
		JButton btn = new JButton("...");
		btn.setMaximumSize(new Dimension(22, 22));
		btn.setMinimumSize(new Dimension(22, 22));
		btn.setPreferredSize(new Dimension(22, 22));
		btn.setToolTipText(dfcutil.getString("Edit Table Header"));
		return btn;
	}

	/**
	 * Factor-type editor. The combo shows only the generic "table" or "etable" entry, while
	 * _headerDefine keeps the full header definition string. The "..." button that edits that
	 * definition is visible only for those two kinds.
	 */
	class CEFactorType extends DefaultCellEditor {
		private static final long serialVersionUID = -253445611531558434L;
		/**
		 * Value and cell at the moment editing began. OnSelchageCombo compares the new choice
		 * against _currValue.
		 */
		String _currValue = null;
		int _currRow = -1, _currCol = -1;

		JComboBox jCmb = ((JComboBox) this.getComponent());
		String _headerDefine;
		JButton jBtn_DefineTable;

		Box hBox;

		public CEFactorType() {
			super(new JComboBox());
			jBtn_DefineTable = newEditButton();

			hBox = MBox.createHBar(22, jCmb, jBtn_DefineTable);
			jCmb.setPreferredSize(new Dimension(50, 22));

			jBtn_DefineTable.setVisible(false);

			jBtn_DefineTable.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					OnBtnEditTable();
				}
			});

			for (KeyValuePair keyValue : getFactorType()) {
				jCmb.addItem(keyValue);
			}

			jCmb.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 8460960100601765634L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, //
						boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					setIcon(null);

					KeyValuePair pair = (KeyValuePair) value;
					if (pair == null) {
						return this;
					}

					String sFactoryType = (String) pair.getKey();
					String icon = PIMBase.getFactoryTypeIcon(sFactoryType);
					if (!ToolUtilities.isStringEmpty(icon)) {
						setIcon(GuiResource.getIcon(icon));
					}
					setCursor(new Cursor(Cursor.HAND_CURSOR));
					return this;
				}
			});

			jCmb.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					OnSelchageCombo();

				}
			});

		}

		/**
		 * Only a move across the static/non-static boundary triggers a switch handler. For
		 * example, going from one static type to another static type only updates the button's
		 * visibility.
		 */
		protected void OnSelchageCombo() {
			if (jCmb.getSelectedItem() == null) {
				return;
			}
			String sExtType = (String) GuiUtil.getComboValue(jCmb);

			if (PIMBase.isTable(sExtType) || PIMBase.isETable(sExtType)) {
				jBtn_DefineTable.setVisible(true);
			} else {
				jBtn_DefineTable.setVisible(false);
			}

			if (PIMBase.isStaticType(_currValue) && (!PIMBase.isStaticType(sExtType))) {
				OnSelChangeFromStatic2Extendion(sExtType);
			} else if ((!PIMBase.isStaticType(_currValue)) && PIMBase.isStaticType(sExtType)) {
				OnSelChangeFromExtention2Static(sExtType);
			}
		}

		/**
		 * New rows switch without asking. Existing rows need a Yes (option 0), and a No cancels
		 * editing so the cell keeps its old value.
		 */
		protected void OnSelChangeFromStatic2Extendion(String sNewType) {
			if (isNewRow(_currRow)) {
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_CHANGE_TYPE_STATIC_2_DYNAMIC, //
						new Object[] { SModelEditor.this, _currRow }));
				return;
			}

			// The GUI event is fired asynchronously, with the editor view and the row as its
			// arguments.
			if (0 == JOptionPane.showConfirmDialog(jCmb,
					dfcutil.getString("CAUTION_Change_Type_Static_to_Dynamic"),
					dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_CHANGE_TYPE_STATIC_2_DYNAMIC, //
						new Object[] { SModelEditor.this, _currRow }));
			} else {
				this.cancelCellEditing();
			}

		}

		/**
		 * Follows the same confirmation rules as the static-to-extension switch, in the opposite
		 * direction.
		 */
		protected void OnSelChangeFromExtention2Static(String sNewType) {
			JComboBox jCmb = ((JComboBox) this.getComponent());

			if (isNewRow(_currRow)) {
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_CHANGE_TYPE_DYNAMIC_2_STATIC, //
						new Object[] { SModelEditor.this, _currRow }));
				return;
			}

			if (0 == JOptionPane.showConfirmDialog(jCmb,
					dfcutil.getString("CAUTION_Change_Type_Dynamic_to_Static"),
					dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_CHANGE_TYPE_DYNAMIC_2_STATIC, //
						new Object[] { SModelEditor.this, _currRow }));
			} else {
				this.cancelCellEditing();
			}

		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, //
				boolean isSelected, int row, int column) {
			// Cleared on each edit, so a header definition from an earlier row cannot leak into
			// this one.
			_headerDefine = "";
			if (value == null) {
				value = "";
			}
			_currValue = (String) value;
			_currRow = row;
			_currCol = column;

			// For table and etable values, the combo selects the generic entry and the full string
			// is kept for getCellEditorValue and OnBtnEditTable.
			if (PIMBase.isTable(_currValue)) {
				GuiUtil.setComboSelValue(jCmb, "table");
				_headerDefine = _currValue;
			} else if (PIMBase.isETable(_currValue)) {
				GuiUtil.setComboSelValue(jCmb, "etable");
				_headerDefine = _currValue;
			} else {
				GuiUtil.setComboSelValue(jCmb, value);
			}

			return hBox;
		}

		/**
		 * Returns the stored header definition only when the selected kind matches the kind it
		 * encodes. For example, a cell that started as a table definition and is switched to
		 * etable yields the plain etable key, and the old header is dropped.
		 */
		@Override
		public Object getCellEditorValue() {
			String sType = (String) GuiUtil.getComboValue(jCmb);

			if (!PIMBase.isTable(sType) && !PIMBase.isETable(sType)) {
				return sType;
			}

			if (ToolUtilities.isStringEmpty(_headerDefine)) {
				return sType;
			}

			List<PIMTableHeader> lstHeader = null;

			if (PIMBase.isTable(sType) && PIMBase.isTable(_headerDefine)) {
				return _headerDefine;
			} else if (PIMBase.isETable(sType) && PIMBase.isETable(_headerDefine)) {
				return _headerDefine;
			} else {
				return sType;
			}

		}

		/**
		 * Opens the header dialog at the combined width of the combo and the button. A null result
		 * means the dialog was cancelled and the old definition is kept. When _headerDefine is
		 * empty, neither branch runs.
		 */
		public void OnBtnEditTable() {
			if (PIMBase.isTable(_headerDefine)) {
				List<PIMTableHeader> lstHeader = PIMBase.getTableHeader(_headerDefine);
				List<PIMTableHeader> newHeader = JPimTableHeaderEditor.showEditorDlg(jCmb, jCmb.getWidth()
						+ jBtn_DefineTable.getWidth(), lstHeader);
				if (newHeader == null) {
					return;
				}

				_headerDefine = PIMBase.convertTableHeader2ExtType(newHeader);
			} else if (PIMBase.isETable(_headerDefine)) {
				List<PIMETableHeader> lstHeader = PIMBase.getETableHeader(_headerDefine);
				List<PIMETableHeader> newHeader = JPimETableHeaderEditor.showEditorDlg(jCmb, jCmb.getWidth()
						+ jBtn_DefineTable.getWidth(), lstHeader);
				if (newHeader == null) {
					return;
				}

				_headerDefine = PIMBase.convertETableHeader2ExtType(newHeader);
			}
		}

	}

	/**
	 * jbInit must run before showModel, because the columns, renderers and editors have to exist
	 * before any row is added. A failure while loading is rethrown through
	 * ToolUtilities.throwRuntimeException.
	 */
	public SModelEditor(SModelCell cell, mxGraphComponent graphContainer) {
		this.cell = cell;
		this.graphContainer = graphContainer;
		this.graph = graphContainer.getGraph();

		getDockKey().setName(dfcutil.getString("Model Editor View"));
		getDockKey().setIcon(GuiResource.getIcon("dfc/model_16.png"));
		jbInit();
		initGuiEventLsnr();
		initGlobalMouseLsnr();
		try {
			showModel(getCell().getModel());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
	}

	SModelCell getCell() {
		return this.cell;

	}

	@Override
	public void initGuiEventLsnr() {

	}

	/**
	 * While registered, this listener receives every mouse event in the application. It therefore
	 * returns early for anything other than a single left click over a row of jTbl_Model.
	 */
	class GlobalMouseEventListener implements AWTEventListener {
		@Override
		public void eventDispatched(AWTEvent event) {
			if (!(event instanceof MouseEvent)) {
				return;
			}
			MouseEvent evt = (MouseEvent) event;
			if (evt.getSource() != jTbl_Model) {
				return;
			}
			if (evt.getClickCount() == 1 && evt.getButton() == MouseEvent.BUTTON1) {
			} else {
				return;
			}

			int iRow = jTbl_Model.rowAtPoint(evt.getPoint());
			int iCol = jTbl_Model.columnAtPoint(evt.getPoint());

			if (iRow < 0) {
				return;
			}

			return;

		}
	}

	GlobalMouseEventListener _globalMouseLsnr = null;

	/**
	 * Synchronized, with a null check, so repeated hide and show events never add the listener
	 * twice or remove it twice.
	 */
	public synchronized void unregistGlobalListner() {
		if (_globalMouseLsnr != null) {
			Toolkit.getDefaultToolkit().removeAWTEventListener(_globalMouseLsnr);
			_globalMouseLsnr = null;
		}

	}

	public synchronized void registGlobalListner() {
		if (_globalMouseLsnr == null) {
			_globalMouseLsnr = new GlobalMouseEventListener();
			Toolkit.getDefaultToolkit().addAWTEventListener(_globalMouseLsnr, AWTEvent.MOUSE_EVENT_MASK);
		}
	}

	/**
	 * Shows the table header decoded from sFactoryType in a dialog with editing off and the OK
	 * button hidden, so it can only be viewed.
	 */
	public void OnShowPIMTableReadonly(String sFactoryType) {
		List<PIMTableHeader> lstHeaders = PIMBase.getTableHeader(sFactoryType);
		JPimTableHeaderEditor editor = new JPimTableHeaderEditor();
		editor.setEditable(false);
		editor.showData(lstHeaders);
		editor.setPreferredSize(new Dimension(250, 130));

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, SModelEditor.this, dfcutil.getInstance(), true);
		dlg.pack();
		dlg.getOkButton().setVisible(false);
		dlg.showModel();

	}

	public void OnShowPIMETableReadonly(String sFactoryType) {

		List<PIMETableHeader> lstHeaders = PIMBase.getETableHeader(sFactoryType);
		JPimETableHeaderEditor editor = new JPimETableHeaderEditor();
		editor.setEditable(false);
		editor.showData(lstHeaders);
		editor.setPreferredSize(new Dimension(430, 150));
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, SModelEditor.this, dfcutil.getInstance(), true);
		dlg.pack();
		dlg.getOkButton().setVisible(false);
		dlg.showModel();

	}

	/**
	 * Registers the listener immediately, then ties it to visibility: it is removed when the view
	 * is hidden and added back when the view is shown.
	 */
	public void initGlobalMouseLsnr() {
		GuiUtil.addComponentShowHideLsnr(this, new ComponentVisibleListener() {

			@Override
			public void OnHide(AncestorEvent evt) {
				unregistGlobalListner();
			}

			@Override
			public void OnShow(AncestorEvent evt) {
				registGlobalListner();
			}
		});

		registGlobalListner();
	}

	/**
	 * A row with no attribute, or with an ID of zero or less, counts as new. This includes the -1
	 * IDs set by import and by OnSwitchStatic2Extendion.
	 */
	public boolean isNewRow(int row) {
		Attribute attr = (Attribute) tmodel.getValueAt(row, 0);
		if (attr == null || attr.getID() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Enum types and the AttachObject and ByteArray types have no default value.
	 */
	public boolean isColumnDefaultEnable(int row) {
		Object type = tmodel.getValueAt(row, _col_DType);
		if (type instanceof MDEnum) {
			return false;
		}
		// Past the MDEnum check, the type cell is expected to hold a String type name.
		String sDType = (String) tmodel.getValueAt(row, _col_DType);
		if ("AttachObject".equals(sDType) || "ByteArray".equals(sDType)) {
			return false;
		}
		return true;
	}

	/**
	 * Only a type that compares equal to "String" has a length. Enums and every other type are
	 * excluded.
	 */
	public boolean isColumnLengthEnable(int row) {
		Object type = tmodel.getValueAt(row, _col_DType);
		if (type instanceof MDEnum) {
			return false;
		}

		String sDType = (String) tmodel.getValueAt(row, _col_DType);
		if (ToolUtilities.compareString(sDType, "String") != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Two equal halves holding name and label, with height capped at 22 so the vertical box does
	 * not stretch them.
	 */
	public JPanel createTopBar() {
		JPanel nameBar = new JPanel(new GridLayout(1, 2));
		nameBar.add(MBox.createHBar(22, //
				MBox.HStrut(4), jLbl_ModelName, MBox.HStrut(10), jTxt_Name));

		nameBar.add(MBox.createHBar(22, //
				MBox.HStrut(10), jLbl_ModelDesc, MBox.HStrut(10), jTxt_Label));

		nameBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		return nameBar;
	}

	public Box jbInit() {
		JPanel topBar = createTopBar();

		mainBox.add(topBar);
		mainBox.add(MBox.VStrut(3));

		mainBox.add(MBox.VStrut(2));

		// Columns have to be added to the model first, because the getColumn(_col_*) calls below
		// look them up by index.
		for (int i = 0; i < getHeader().length; i++) {
			tmodel.addColumn(dfcutil.getString(getHeader()[i]));
		}

		try {
			SortButtonRenderer.setHeader(jTbl_Model);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		JTabbedPane jTabbedPanel = new JTabbedPane();
		Box vBox_Columns = MBox.createVerticalBox();
		jBox_Toolbutton = MBox.createToolBar(22, jBtn_Add, jBtn_Delete, //
				MBox.newSeparator(), jBtn_Up, jBtn_Down, MBox.HGlue());

		vBox_Columns.add(jBox_Toolbutton);

		vBox_Columns.add(new JScrollPane(jTbl_Model));
		jTabbedPanel.addTab(dfcutil.getString("Define Factor"), vBox_Columns);

		JScrollPane scr = new JScrollPane(jTxt_Desc, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		jTxt_Desc.setLineWrap(true);

		jTabbedPanel.addTab(dfcutil.getString("PIM Develop Tutorial"), scr);

		mainBox.add(MBox.createHBar(jTabbedPanel));

		jTbl_Model.setTransferHandler(new TableCellTransferHandler());

		// Capped at 24 pixels, so column 0 shows only CRAttribute's icon.
		jTbl_Model.getColumnModel().getColumn(_col_Attr).setCellRenderer(new CRAttribute());
		jTbl_Model.getColumnModel().getColumn(_col_Attr).setMaxWidth(24);

		// Only the name and type columns get custom editors. The label column uses JTable's
		// default editor.
		jTbl_Model.getColumnModel().getColumn(_col_Name).setCellEditor(new CEAttributeName());

		jTbl_Model.getColumnModel().getColumn(_col_DType).setCellRenderer(new CRDataType());
		jTbl_Model.getColumnModel().getColumn(_col_DType).setCellEditor(new CEDataType());

		// One pixel taller than the 22-pixel editor components.
		jTbl_Model.setRowHeight(22 + 1);

		GuiUtil.setTableKeyPressEditor(jTbl_Model);

		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		setLayout(new GridLayout(1, 1));
		add(mainBox);
		this.setPreferredSize(new Dimension(750, 500));
		// Text-field listeners are attached after the fields are built, and before showModel fills
		// them in the constructor.
		initDataChangeLsnr();

		jBtn_Save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Save errors, including duplicate or reserved names from getAttributeFromGui, are
				// shown in a detail dialog with the message and stack trace.
				try {
					OnBtnSave();
				} catch (Exception exp) {
					DetailErrorMsg.showError(SModelEditor.this, //
							dfcutil.getString("Failed to update model") + ".\n"
									+ ToolUtilities.getExceptionMessage(exp, true),
							ToolUtilities.getExceptionStatck(exp, true));
				}
			}
		});

		jBtn_Add.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnAddAttr();
			}
		});

		jBtn_Delete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnDeleteAttr();
			}
		});

		jBtn_Up.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnUp();
			}
		});

		jBtn_Down.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnDown();
			}
		});

		return mainBox;
	}

	/**
	 * One listener is shared by the three text components. The setText calls in showModel trigger
	 * it, but fireDataChanged ignores them while _isShowing is set.
	 */
	protected void initDataChangeLsnr() {
		DocumentListener docLsnr = new GuiUtil.MyDocumentListener() {

			@Override
			public void fireDocumentChanged(DocumentEvent e) {
				fireDataChanged();
			}
		};
		jTxt_Name.getDocument().addDocumentListener(docLsnr);
		jTxt_Label.getDocument().addDocumentListener(docLsnr);
		jTxt_Desc.getDocument().addDocumentListener(docLsnr);
	}

	public List<Attribute> getAttributeFromGui() throws Exception {
		// Commits any cell still being edited, so its value is included in the rows read below.
		GuiUtil.stopTableEditor(jTbl_Model);

		// Names are checked in row order. With rows "A", "B", "A", the third row throws "Found
		// duplicate attribute name : A". A missing name defaults to "", so two blank names also
		// count as duplicates.
		Set<String> existName = new TreeSet<String>();
		List<Attribute> lstAttrs = new ArrayList<Attribute>();

		for (int i = 0; i < tmodel.getRowCount(); i++) {
			Attribute attr = (Attribute) ((Attribute) tmodel.getValueAt(i, _col_Attr)).clone();

			String sName = ToolUtilities.getString(tmodel.getValueAt(i, _col_Name), "", true);
			if (existName.contains(sName)) {
				throw new Exception(dfcutil.getString("Found duplicate attribute name") + " : " + sName);
			} else {
				existName.add(sName);
			}

			// Reserved names are checked after the duplicate check, so a repeated reserved name is
			// reported as a duplicate.
			if (PIMBase.isAttrFixed(sName)) {
				throw new Exception(dfcutil.getString("This name is reserved") + " : " + sName);
			}

			attr.setOperateType(1);
			attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);

			String sLabel = ToolUtilities.getString(tmodel.getValueAt(i, _col_Label), "", true);
			attr.setName(sName);
			attr.setLable(sLabel);
			// Type, extension, range, emptiness and default are reset on the clone before the
			// row's data type is applied. Nothing from the attribute's previous type carries over
			// unless setSimpleType2Mo sets it again.
			attr.setCustomerExtension(false);
			attr.setCustomerExtension("");
			attr.setType("Boolean");

			attr.setOperateType(1);
			attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
			attr.setMin("");
			attr.setMax("");
			attr.setCanBeEmpty(true);
			attr.setDefaultValue(null);

			{
				String dataType = (String) tmodel.getValueAt(i, _col_DType);
				UMLPackage.setSimpleType2Mo(attr, dataType);
			}
			// Any exception from validation aborts the whole call, and no partial list is
			// returned.
			attr.validation();

			lstAttrs.add(attr);
		}

		return lstAttrs;
	}

	/**
	 * Lazily created cache of factor-type pairs. CEFactorType copies whatever it holds when the
	 * editor is constructed.
	 */
	protected Collection<KeyValuePair> _allFactoryType = null;

	public synchronized Collection<KeyValuePair> getFactorType() {
		if (_allFactoryType == null) {
			try {
				_allFactoryType = new ArrayList<KeyValuePair>();
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}

		return _allFactoryType;
	}

	/**
	 * Looks in the cached pairs first, then falls back to the table, etable and DB-entity
	 * descriptions. An unmatched key is returned unchanged, so null stays null.
	 */
	public String getFactorTypeDesc(String sFactorType) {
		Collection<KeyValuePair> all = getFactorType();
		for (KeyValuePair one : all) {
			if (ToolUtilities.isStringEqual(sFactorType, (String) one.getKey())) {
				return (String) one.getValue();
			}
		}

		if (PIMBase.isTable(sFactorType)) {
			return SrvRes.getString(PIMBase.getExtTypeDesc("table"));
		} else if (PIMBase.isETable(sFactorType)) {
			return SrvRes.getString(PIMBase.getExtTypeDesc("etable"));
		} else if (PIMBase.isDBEntity(sFactorType)) {
			return BasicDBEntity.DBENTITY_DESC;
		} else {

			return sFactorType;
		}

	}

	/**
	 * Appends a row created by MDUtil.createAttribute with the name NewAttr and the type String.
	 * Adding twice without renaming leaves two NewAttr rows, which getAttributeFromGui rejects as
	 * duplicates.
	 */
	public void OnBtnAddAttr() {
		GuiUtil.stopTableEditor(jTbl_Model);
		try {
			Attribute attr = MDUtil.createAttribute("NewAttr", "String", null,
					"256", true);

			attr.setLable(dfcutil.getString("newAttr"));
			insertRow(attr);

		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public void OnBtnDeleteAttr() {
		GuiUtil.stopTableEditor(jTbl_Model);
		int[] iRows = jTbl_Model.getSelectedRows();
		// Rows are removed from the highest selected index down, so earlier removals do not shift
		// indexes still to be processed. Selected rows [1, 3] remove 3 first, then 1. Fixed
		// attributes are skipped without notice.
		for (int i = iRows.length - 1; i >= 0; i--) {
			Attribute attMeta = (Attribute) tmodel.getValueAt(iRows[i], _col_Attr);
			if (!isAttrFixed(attMeta.getName())) {
				tmodel.removeRow(iRows[i]);
			}
		}
	}

	/**
	 * Moves only the first selected row. Row 0 stays where it is, and the selection follows the
	 * moved row.
	 */
	public void OnBtnUp() {
		GuiUtil.stopTableEditor(jTbl_Model);
		int iRow = jTbl_Model.getSelectedRow();
		if (iRow < 0) {
			return;
		}

		int iNewRow = Math.max(0, iRow - 1);
		if (iNewRow == iRow) {
			return;
		}
		tmodel.moveRow(iRow, iRow, iNewRow);
		jTbl_Model.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public void OnBtnDown() {
		GuiUtil.stopTableEditor(jTbl_Model);
		int iRow = jTbl_Model.getSelectedRow();
		if (iRow < 0) {
			return;
		}

		// The last row cannot move down. An empty table never reaches this point, because no row
		// can be selected.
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

	/**
	 * Returns the clone held since showModel, including any header fields OnBtnSave has written
	 * onto it.
	 */
	public Model getOriginalModel() {
		return _modelMo;
	}

	/**
	 * Starts from a clone of _modelMo, applies the three header fields, and appends the attributes
	 * rebuilt from the rows to the clone's attribute list. It throws the same errors as
	 * getAttributeFromGui.
	 */
	public ModelExt getModelFromGui() throws Exception {

		ModelExt newModel = (ModelExt) _modelMo.clone();

		newModel.setName(jTxt_Name.getText());
		newModel.setLable(jTxt_Label.getText());
		newModel.setDescription(jTxt_Desc.getText());

		List<Attribute> attrs = getAttributeFromGui();
		newModel.getLstAttr().addAll(attrs);

		return newModel;
	}

	public void OnBtnSave() throws Exception {
		String orgName = _modelMo.getName();
		String orgLabel = _modelMo.getLable();
		String orgDesc = _modelMo.getDescription();

		String newName = jTxt_Name.getText();
		String newLabel = jTxt_Label.getText();
		String newDesc = jTxt_Desc.getText();

		// Header fields are copied onto _modelMo only when at least one of name, label or
		// description differs from the stored value.
		if (ToolUtilities.compareString(orgName, newName) != 0 || //
				ToolUtilities.compareString(orgLabel, newLabel) != 0 || //
				ToolUtilities.compareString(orgDesc, newDesc) != 0) {
			_modelMo.setName(newName);
			_modelMo.setLable(newLabel);
			_modelMo.setDescription(newDesc);
		}

		// Building the attribute list here makes duplicate, reserved or invalid rows throw, and
		// the Save button's handler reports them.
		List<Attribute> attrs = getAttributeFromGui();

	}

	/**
	 * An existing row loses its ID (-1), so isNewRow treats it as new afterwards, and its type is
	 * reset to String. Each setValueAt fires a table event, so OnModified runs.
	 */
	public void OnSwitchStatic2Extendion(int iRow) {
		if (!isNewRow(iRow)) {
			Attribute attr = (Attribute) tmodel.getValueAt(iRow, 0);
			attr.setID(-1L);

			tmodel.setValueAt(attr, iRow, 0);
		}

		tmodel.setValueAt("String", iRow, _col_DType);

	}

	public void showModel(ModelExt model) throws Exception {
		showModel(model, null);
	}

	/**
	 * Set for the whole of showModel, so the events raised while loading are not reported as
	 * modifications. It is cleared in a finally block, even when loading fails.
	 */
	protected boolean _isShowing = false;

	/**
	 * Synchronized so two loads cannot interleave. The model is cloned before any field is filled,
	 * and the rows are cleared one at a time from the top.
	 */
	public synchronized void showModel(ModelExt model, String parentFolder) throws Exception {
		_isShowing = true;
		try {
			_modelMo = (ModelExt) model.clone();
			_modelFolder = parentFolder;
			jTxt_Name.setText(model.getName());
			jTxt_Label.setText(model.getLable());

			jTxt_Desc.setText(model.getDescription());
			while (tmodel.getRowCount() > 0) {
				tmodel.removeRow(0);
			}
			if (_modelMo == null) {
				return;
			}

			try {
				List<Attribute> lstAttrs = null;
				if (model instanceof ModelExt) {
					lstAttrs = model.getLstAttr();
				}

				Iterator<Attribute> it = lstAttrs.iterator();
				while (it.hasNext()) {
					Attribute attMeta = it.next();

					// Attributes rejected by SModelCell.isAttrVisible never get a row, so
					// getAttributeFromGui cannot return them.
					if (!SModelCell.isAttrVisible(attMeta)) {
						continue;
					}

					insertRow(attMeta);
				}
			} catch (Exception exp) {

			} finally {
				// Column widths are adjusted even when adding rows throws, because that exception
				// is swallowed above.
				GuiUtil.adjustTableColumnWidth(jTbl_Model);
			}

		} finally {
			_isShowing = false;
		}
	}

	/**
	 * True only when a model is loaded and its ID is not valid. With no model loaded, the result
	 * is false.
	 */
	public boolean isCreateNewModel() {
		return !(getOriginalModel() == null || getOriginalModel().isIDValid());
	}

	public void insertRow(Attribute attMeta) throws Exception {
		tmodel.addRow(attr2Row(attMeta));
	}

	/**
	 * The cell order must match header: the attribute, then name, label and simple type from
	 * UMLPackage.convert2SimpleType.
	 */
	public Object[] attr2Row(Attribute attMeta) throws Exception {
		Object[] row = new Object[] { attMeta, attMeta.getName(), attMeta.getLable(), //
				UMLPackage.convert2SimpleType(attMeta) };

		return row;
	}

	public boolean isAttrFixed(String sAttrName) {
		return PIMBase.isAttrFixed(sAttrName);
	}

	/**
	 * Rules are checked in order: the global editable flag, column 0 never editable, the
	 * name-column rules, then for fixed attributes only the label. For a fixed attribute, the
	 * label cell returns true and the type cell returns false.
	 */
	public boolean isCellEditable(int row, int column) {
		if (!_isEditable) {
			return false;
		}

		if (column == _col_Attr) {
			return false;
		}

		if (column == _col_Name) {
			if (isCreateNewModel()) {
				return true;
			}
			// In an existing model, a saved attribute's name is editable in debug mode, and
			// otherwise whenever the PSM count is zero, which it is here.
			Attribute attMeta = (Attribute) tmodel.getValueAt(row, _col_Attr);
			if (!attMeta.isIDValid()) {
				return true;
			}
			if (ToolUtilities.isDebug()) {
				return true;
			}

			try {
				// the PSM count is not queried here
				int iPsmCount = 0;
				if (iPsmCount > 0) {
					return false;
				} else {
					return true;
				}
			} catch (Exception exp) {
				exp.printStackTrace();
				return false;
			}
		}

		Attribute attMeta = (Attribute) tmodel.getValueAt(row, _col_Attr);
		if (PIMBase.isAttrFixed(attMeta.getName())) {
			if (column == _col_Label) {
				return true;
			} else {
				return false;
			}

		}

		return true;
	}

	/**
	 * Single gate for all change notices, from both the table model and the text fields.
	 */
	private void fireDataChanged() {
		if (_isShowing) {
			return;
		}
		OnModified();
	}

	/**
	 * Empty hook for subclasses that track unsaved changes.
	 */
	protected void OnModified() {
	}

	boolean _isEditable = true;

	/**
	 * Table cells follow this flag through isCellEditable. jBox_Toolbutton is assigned in jbInit,
	 * which the constructor always runs first.
	 */
	public void setEditable(boolean isEditable) {
		this._isEditable = isEditable;
		jTxt_Name.setEditable(isEditable);
		jTxt_Label.setEditable(isEditable);
		jTxt_Desc.setEditable(isEditable);
		jBox_Toolbutton.setVisible(isEditable);
	}

	public boolean isEditable() {
		return _isEditable;
	}

	public void OnBtnImportPIM() throws Exception {
		// Single-file chooser limited to xml through MdaFileFilter, starting in the last folder
		// used. The chosen folder is remembered for the next import.
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		flChsr.setFileFilter(new MdaFileFilter("xml"));
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this)) {
			return;
		}
		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}

		GuiUtil.setLastFolder(selFile);
		// The reader is told not to load external general entities, external parameter entities or
		// external DTDs before it parses the file.
		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs of the imported file
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = reader.read(selFile);
		Element root = doc.getRootElement();
		// Without a Meta child under the root, the import ends quietly and nothing changes.
		Element eleMeta = root.element("Meta");
		if (eleMeta == null) {
			return;
		}

		// The Meta element is decoded as UTF-8 into a ModelExt and then merged into the current
		// rows.
		ModelExt modelExt = BackupUtil.ModelextFromElement(eleMeta, "UTF-8", null);
		importModelExt(modelExt);

	}

	/**
	 * Overwrites the three header fields, then merges the attributes into the existing rows rather
	 * than clearing them.
	 */
	public void importModelExt(ModelExt modelExt) throws Exception {
		jTxt_Name.setText(modelExt.getName());
		jTxt_Label.setText(modelExt.getLable());
		jTxt_Desc.setText(modelExt.getDescription());

		insertAttributes(modelExt.getLstAttr());
	}

	/**
	 * Merges imported attributes by name. Invisible or fixed names are skipped, a name that
	 * matches a row replaces that row in place, and any other name is appended with ID -1 so it
	 * counts as new.
	 */
	public void insertAttributes(List<Attribute> lstAttrs) throws Exception {
		if (ToolUtilities.isObjectEmpty(lstAttrs)) {
			return;
		}

		for (Attribute attr : lstAttrs) {
			if (!PIMBase.isAttrVisible(attr.getName()) || PIMBase.isAttrFixed(attr.getName())) {
				continue;
			}

			if (attr.isEnum()) {
				MDEnum enum1 = null;
				if (enum1 != null) {
					attr.setEnum(enum1.getRDN());
				} else {
					enum1 = null;
					if (enum1 == null) {
						DetailErrorMsg.showError(this,
								dfcutil.getStringWithParam(
										"Attribute used an invalid enum", attr.getNameText(),
										attr.getEnum()), attr.toString());
					}

				}
			}

			int iExistRow = -1;
			// Linear scan by name, where the first matching row wins.
			for (int i = 0; i < jTbl_Model.getRowCount(); i++) {
				String sName = (String) tmodel.getValueAt(i, _col_Name);
				if (ToolUtilities.isStringEqual(sName, attr.getName())) {
					iExistRow = i;
					break;
				}
			}

			// Every imported attribute is first given the loaded model's RDN as parent. A matched
			// row then overrides this with the old row's PDN.
			attr.setPDN(_modelMo.getRDN());
			if (iExistRow >= 0) {
				// If "Age" already sits at row 2 with ID 17, the imported "Age" is placed at row 2
				// with ID 17, or with -1 when its extension flag differs.
				Attribute oldAttr = (Attribute) ((Attribute) tmodel.getValueAt(iExistRow, _col_Attr))
						.clone();
				attr.setID(oldAttr.getID());
				attr.setPDN(oldAttr.getPDN());

				if (oldAttr.isCustomerExtension() != attr.isCustomerExtension()) { // changed between static and extension
					attr.setID(-1L);
				}

				tmodel.removeRow(iExistRow);
				tmodel.insertRow(iExistRow, attr2Row(attr));
			} else {
				attr.setID(-1L);
				insertRow(attr);
			}

		}
	}

	/**
	 * Empty. Each button in this view has its own anonymous listener.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

}
