/*
 * Swing panel for editing a stream class model: its name, label and description in text fields,
 * its ordinary attributes as rows of a table, and one meta attribute whose customer extension is
 * edited in a separate header editor. showModel fills all of these from a Model, keeping it in
 * _modelMo, and routes meta fields to showMeta and other visible fields to insertRow. Edits stay
 * in the table model until OnBtnSave writes the text fields back into _modelMo and sends it,
 * together with the list built by getAttributeFromGui, to the remote saveCmpStreamClass call. A
 * row's Attribute object in column 0 carries its stored ID, and an ID below zero marks the
 * attribute as new or in need of rebuilding. showEditDialog wraps the same panel in a modal loop
 * that retries the save until it succeeds or the user cancels.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.component.BasicCmpStream;
import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class CmpStreamClassEditor extends JPanel{
	protected Box				mainBox									= Box.createVerticalBox();
	protected Box				hBox_Name_Label						= null;
	protected Model				_modelMo								= null;
	protected boolean			_blHandelModelTreeEvent				= true;
	/**
	 * Cell editability is delegated to the outer isCellEditable, so a subclass that overrides that
	 * method also controls this table.
	 */
	SortButtonRenderer.SortableModel				tmodel									= new SortButtonRenderer.SortableModel(){
		  public boolean isCellEditable(int row, int column){       
			  return CmpStreamClassEditor.this.isCellEditable(row, column);
		  }
	  };
	protected JTable			jTbl_Model								= new JTable(tmodel);
	/**
	 * Column order here must match the _col_ index constants below; each entry is passed through
	 * dfcutil.getString when the columns are created.
	 */
	public static final String[]	header										= new String[] { "", "Field Name", "Lable_Lang", "Description", "Data Type", "Length" };
	protected final int			_col_Attr							= 0;
	protected final int			_col_Name							= 1;
	protected final int			_col_Label							= 2;
	protected final int			_col_Desc							= 3;
	protected final int			_col_DType							= 4;
	protected final int			_col_Length							= 5;
	
	public JButton			jBtn_Save								= new JButton(dfcutil.getString("Save"), GuiResource.getIcon("dfc/save.gif"));
	
	JButton					jBtn_Add								= new JButton(GuiResource.getIcon("add.gif"));
	JButton					jBtn_Delete							= new JButton(GuiResource.getIcon("remove.png"));
	JButton					jBtn_Up								= GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"));
	JButton					jBtn_Down								= GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"));
	
	
	JLabel				jLbl_ModelName							= new GuiUtil.RightLabel(dfcutil.getString("Name") + " : ", 40);
	JLabel				jLbl_ModelDesc							= new GuiUtil.RightLabel(dfcutil.getString("Label") + " : ", 60);
	public JTextField			jTxt_Name								= new JTextField("");
	public JTextField			jTxt_Label								= new JTextField("");
	public JTextArea			jTxt_Desc								= new JTextArea();

	/**
	 * Header editor for the meta attribute: the rows named "name" and "dataType" keep their key
	 * column locked (and "name" also column 3), and rows named name, label, dataType or expression
	 * cannot be deleted.
	 */
	public JCmpHeaderEditor		jMetaEditor								= new JCmpHeaderEditor(){
																			public boolean isTableCellEditable(int row, int column){
																				boolean superR=super.isTableCellEditable(row, column);
																				if(superR){
																					String name	= (String) _model.getValueAt(row, 1);
																					if(ToolUtilities.isStringEqual("name", name)){
																						if(column==1 || column==3){
																							return false;
																						}
																					}else if(ToolUtilities.isStringEqual("dataType", name)){
																						if(column==1){
																							return false;
																						}
																					}
																				}
																				return superR;
																			}
																			
																			public void deleteRow(int row){
																					String name = (String) _model.getValueAt(row, 1);
																					if (ToolUtilities.isStringEqual(name, "name") || ToolUtilities.isStringEqual(name, "label")||ToolUtilities.isStringEqual(name, "dataType")||ToolUtilities.isStringEqual(name, "expression")) {
																						return;
																					}
																					super.deleteRow(row);
																			}
																		};
	/**
	 * hBox_Name_Label is only built in jbInit, so the null check covers calls made before
	 * initialisation.
	 */
	public void hideNameBox(){
		if(hBox_Name_Label!=null){
			hBox_Name_Label.setVisible(false);
		}
	}
	protected String[] getHeader(){
		return header;
	}
	
	/**
	 * Draws column 0 as an icon only: an error icon when the attribute ID is negative (new or
	 * marked for rebuild by OnRecreateColumn or insertAttributes), a lock icon for fixed
	 * attributes, otherwise the plain field icon.
	 */
	class CRAttribute extends DefaultTableCellRenderer{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if(value != null && value instanceof Attribute){
				setText("");
				setOpaque(false);
				Attribute attr = (Attribute) value;
				setToolTipText("");
				setIcon(GuiResource.getIcon("etl/field.png"));
				if(attr.getID() < 0){
					setIcon(GuiResource.getIcon("etl/field_err.png"));
					setToolTipText(dfcutil.getString("This attribute is new or need to be rebuild"));
				}else if(isAttrFixed(attr.getName())){
					setIcon(GuiResource.getIcon("dfc/locked_16.png"));
					setToolTipText(dfcutil.getString("This attribute is fixed.Can not be deleted or modified."));
				}
				return this;
			}
			return this;
		}
	}
	
	/**
	 * Shows " - " in the length column for rows whose data type has no length, as decided by
	 * isColumnLengthEnable.
	 */
	class CRLength extends DefaultTableCellRenderer{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if(!isColumnLengthEnable(row)){
				setText(" - ");
			}
			return this;
		}
	}
	
	/**
	 * The data type cell holds either a type name String or an MDEnum; enums are shown by name
	 * with a translated "Enum" suffix.
	 */
	class CRDataType extends DefaultTableCellRenderer{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if(value != null && value instanceof MDEnum){
				setText(((MDEnum) value).getName() + " (" + dfcutil.getString("Enum") + ")");
			}
			return this;
		}
	}
	
	/**
	 * Combo editor for the data type column, listing the simple attribute types followed by every
	 * enum known to the server, each as a KeyValuePair whose key is the type name or the MDEnum.
	 */
	class CEDataType extends DefaultCellEditor{
		public CEDataType(){
			super(new JComboBox());
			JComboBox jCmb = (JComboBox) getComponent();
			Iterator<String> itType = AttributeType.SIMPLE_CLASSES.iterator();
			while(itType.hasNext()){
				String sType = itType.next();
				jCmb.addItem(new KeyValuePair(sType, dfcutil.getString(sType)));
			}
			
			// Failing to load enums is only printed, so the combo still offers the simple types.
			try{
				List<MDEnum> lstEnums = dfcutil.getDfcIntf().getAllEnum();
				if(ToolUtilities.isObjectEmpty(lstEnums) == false){
					for(MDEnum enum1:lstEnums){
						jCmb.addItem(new KeyValuePair(enum1, enum1.getName() + " (" + dfcutil.getString("Enum") + ")"));
					}
				}
			}catch(Exception exp){
				exp.printStackTrace();
			}
			
			jCmb.addActionListener(new ActionListener(){
				
				@Override
				public void actionPerformed(ActionEvent e){
					// The editing row is read before stopCellEditing because once editing stops
					// the table no longer reports an editing row; the length update and rebuild
					// marking then run after the current event has finished.
					final int iRow = jTbl_Model.getEditingRow();
					stopCellEditing();
					if(iRow>=0){
						SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[]{iRow}) {
							
							@Override
							public void run() {
								int iRow=getInt(0);
								updateColumnLength(iRow);
								OnRecreateColumn(iRow);
							}
						});
						
					}
				}
			});
			
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
			JComboBox jCmb = (JComboBox) getComponent();
			GuiUtil.setComboSelValue(jCmb, value);
			return jCmb;
		}
		
		public Object getCellEditorValue(){
			JComboBox jCmb = (JComboBox) getComponent();
			return GuiUtil.getComboValue(jCmb);
		}
	}
	
	/**
	 * Description editor: the cell shows a Modify button that opens a popup text area, and the
	 * committed value is whatever that text area holds, not the text field passed to the
	 * superclass.
	 */
	class CEDescription extends DefaultCellEditor{
		JTextArea				jTxt_Description	= new JTextArea();
		JButton					jBtn_Modify			= new JButton(dfcutil.getString("Modify"), GuiResource.getIcon("modify.png"));
		public CEDescription(){
			super(new JTextField());
			jBtn_Modify.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e){
					JPopupMenu jPop = new JPopupMenu();
					jPop.setLayout(new GridLayout(1, 1));
					jPop.add(new JScrollPane(jTxt_Description));
					jPop.setPreferredSize(new Dimension(300, 350));
					jPop.show(jBtn_Modify, 0, 0);
					jTxt_Description.grabFocus();
				}
			});
		}
		
		/**
		 * Null descriptions load as an empty string.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
			jTxt_Description.setText(ToolUtilities.getString(value, ""));
			return jBtn_Modify;
		}
		
		public Object getCellEditorValue(){
			return jTxt_Description.getText();
		}
		
	}
	
	public CmpStreamClassEditor(){
		this(true);
	}
	
	/**
	 * The flag is stored before jbInit builds the layout.
	 */
	public CmpStreamClassEditor(boolean blHandelModelTreeEvent){
		_blHandelModelTreeEvent = blHandelModelTreeEvent;
		jbInit();
	}
	
	/**
	 * A row counts as new when it has no Attribute or its ID is zero or negative.
	 */
	public boolean isNewRow(int row){
		Attribute attr = (Attribute) tmodel.getValueAt(row, 0);
		if(attr != null && attr.getID() > 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Length applies only to rows whose type is the String type name; enum rows and every other
	 * simple type return false.
	 */
	public boolean isColumnLengthEnable(int row){
		Object type = tmodel.getValueAt(row, _col_DType);// DataType可能为String或MDEnum
		if(type instanceof MDEnum){
			return false;
		}else{
			String sDType = (String) tmodel.getValueAt(row, _col_DType);
			if(ToolUtilities.compareString(sDType, "String") != 0){
				return false;
			}
		}
		return true;
	}
	
	// 更新长度
	public void updateColumnLength(int iRow){
		// Clears the length for types without one; for String rows it copies the attribute's max
		// only when it parses to a positive number, e.g. max "256" puts "256" in the cell, while
		// an unparsable max leaves the cell as it was.
		if(iRow < 0){
			return;
		}
		if(!isColumnLengthEnable(iRow)){
			tmodel.setValueAt("", iRow, _col_Length);
		}
		else{
			Attribute attr = (Attribute) tmodel.getValueAt(iRow, _col_Attr);
			int iMax = ToolUtilities.getInteger(attr.getMax(), -1);
			if(iMax > 0){
				tmodel.setValueAt(iMax + "", iRow, _col_Length);
			}
		}
		tmodel.fireTableCellUpdated(iRow, _col_Length);
	}
	
	
	public JToolBar _toolBox=null;
	/**
	 * The toolbar is kept in _toolBox so callers can reach it after jbInit.
	 */
	public JToolBar createToolBar() {
		
		_toolBox = MBox.createToolBar(22, new Component[] { jBtn_Add, jBtn_Delete, MBox.HStrut(5), jBtn_Up, jBtn_Down, MBox.HGlue(),jBtn_Save });
		return _toolBox;
	}
	/**
	 * Builds the whole layout and wiring; the columns must be added to the table model before the
	 * renderers and editors are installed, since getColumn looks them up by index in the column
	 * model.
	 */
	public Box jbInit(){
			
			hBox_Name_Label = MBox.createHBar(22, new Component[] { 
					jLbl_ModelName, MBox.HStrut(10), jTxt_Name,
					jLbl_ModelDesc, MBox.HStrut(10), jTxt_Label,MBox.HStrut(2)
				});
			mainBox.add(MBox.VStrut(5));
			mainBox.add(hBox_Name_Label);
			mainBox.add(MBox.VStrut(10));
			
			Box propBox= MBox.createVerticalBox();
			JToolBar toolBar=createToolBar();
			// The add, delete, move and save buttons are only shown when development is writable.
			if(dfcutil.isDevelopWritable())propBox.add(toolBar);
			
			
			// getHeader is called here rather than reading header, so a subclass can supply its
			// own columns.
			for(int i = 0; i < getHeader().length; i++){
				tmodel.addColumn(dfcutil.getString(getHeader()[i]));
			}
			try{
				SortButtonRenderer.setHeader(jTbl_Model);
			}catch(Exception exp){
				exp.printStackTrace();
			}
			JSplitPane	jSplTable_Desc							= new JSplitPane();
			jSplTable_Desc.setLeftComponent(new JScrollPane(jTbl_Model));
			jSplTable_Desc.setRightComponent(new JScrollPane(jTxt_Desc));
			jSplTable_Desc.setDividerLocation(600);
			jTxt_Desc.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Description")));
			propBox.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Property Definition")));
			propBox.add(MBox.createHBar(new Component[] { jSplTable_Desc  }));
			mainBox.add(propBox);

			jTbl_Model.getColumnModel().getColumn(_col_Attr).setCellRenderer(new CRAttribute());
			jTbl_Model.getColumnModel().getColumn(_col_Attr).setMaxWidth(18);
			
			jTbl_Model.getColumnModel().getColumn(_col_Desc).setCellEditor(new CEDescription());
			jTbl_Model.getColumnModel().getColumn(_col_Length).setCellRenderer(new CRLength());
			jTbl_Model.getColumnModel().getColumn(_col_DType).setCellRenderer(new CRDataType());
			jTbl_Model.getColumnModel().getColumn(_col_DType).setCellEditor(new CEDataType());
			
			
			jMetaEditor.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Data Struct Define")));
			mainBox.add(jMetaEditor);
			
			this.setLayout(new GridLayout(1, 1));
			this.add(mainBox);
			this.setPreferredSize(new Dimension(750, 500));
			
			// Save failures are reported in an error dialog with the message and stack text
			// instead of propagating out of the button handler.
			jBtn_Save.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						OnBtnSave();
					}catch(Exception exp){
						DetailErrorMsg.showError(CmpStreamClassEditor.this, dfcutil.getString("Failed to update model") + ".\n" + ToolUtilities.getExceptionMessage(exp, true), ToolUtilities.getExceptionStatck(exp, true));
					}
				}
			});
			
			
			
			jBtn_Add.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					OnBtnAddAttr();
				}
			});
			
			jBtn_Delete.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					OnBtnDeleteAttr();
				}
			});
			
			jBtn_Up.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					OnBtnUp();
				}
			});
			
			jBtn_Down.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					OnBtnDown();
				}
			});
			
			return mainBox;
		}
	
	/**
	 * Builds the attribute list to save from the table rows, plus the meta attribute at the end
	 * when one was shown.
	 */
	public List<Attribute> getAttributeFromGui() throws McValidationException{
		// Stopping the active editor first commits a half-finished cell edit into the table model
		// before it is read.
		if(jTbl_Model.getCellEditor() != null){
			jTbl_Model.getCellEditor().stopCellEditing();
		}
		
		List<Attribute> lstAttrs = new ArrayList<Attribute>();
		for(int i = 0; i < tmodel.getRowCount(); i++){
			// Each row's Attribute is cloned so the objects held by the table are not changed by
			// the save preparation.
			Attribute attr = (Attribute) ((Attribute) tmodel.getValueAt(i, _col_Attr)).clone();
			
			// The name is read outside the try so the error message below can name the failing
			// row.
			String sName = ToolUtilities.getString(tmodel.getValueAt(i, _col_Name), "", true);
			try{
				attr.setOperateType(1);
				attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);
				
				String sLabel = ToolUtilities.getString(tmodel.getValueAt(i, _col_Label), "", true);
				String sDesc = ToolUtilities.getString(tmodel.getValueAt(i, _col_Desc), "", true);
				Object dataType = tmodel.getValueAt(i, _col_DType);
				
				Boolean blNull = true;
				if(dataType instanceof MDEnum){
					MDEnum enum1 = (MDEnum) dataType;
					// The fresh attribute keeps the row's ID and PDN, so the save updates the stored
					// attribute instead of deleting and re-creating it.
					Attribute rowAttr = attr;
					// Enum rows get a new enum attribute of type MultiEnum or SingleEnum referring
					// to the enum's RDN, with no min, max or default and allowed to be empty.
					attr = MDUtil.createEnumAttribute(sName, enum1.isMultiValues() ? "MultiEnum" : "SingleEnum", enum1.getRDN());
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
				}else if(dataType instanceof String){
					String sDType = ToolUtilities.getString(tmodel.getValueAt(i, _col_DType), "", true);
					attr.setType(sDType);
					attr.setMin("");
					attr.setMax("");
					if(isColumnLengthEnable(i)){
						String sLength = (String) tmodel.getValueAt(i, _col_Length);
						if(!ToolUtilities.isStringEmpty(sLength)){
							attr.setMax("" + ToolUtilities.getInteger(sLength, 0));
						}
					}
					attr.setCanBeEmpty(blNull);
					attr.setDefaultValue("");
				}
				attr.setCustomerExtension(false);
				attr.setCustomerExtension("");
				attr.setName(sName);
				attr.setLable(sLabel);
				attr.setDescription(sDesc);
				
				lstAttrs.add(attr);
			}catch(Throwable exp){
				DetailErrorMsg.showError(this, dfcutil.getString("Attribute setting is incorrect") + " : " + sName, ToolUtilities.getExceptionStackMessage(exp));
			}
		}
		
		Attribute attMeta = getMetaFrmGui();
		if(attMeta != null){
			lstAttrs.add(attMeta);
		}
		return lstAttrs;
	}
	
	Attribute _metaAttr = null;
	/**
	 * Keeps the meta attribute so getMetaFrmGui can later write the header editor's data back into
	 * it.
	 */
	public void showMeta(Attribute attr){
		_metaAttr = attr;
		jMetaEditor.showData(PIMBase.getCmpHeader(attr.getCustomerExtension()));
	}
	/**
	 * Returns null when the shown model had no meta field; otherwise it stores the header editor's
	 * current data as the meta attribute's customer extension and returns that same object.
	 */
	public Attribute getMetaFrmGui() throws McValidationException{
		if(_metaAttr == null){
			return null;
		}
		_metaAttr.setCustomerExtension(PIMBase.convertCmpHeader2ExtType(jMetaEditor.getData()));
		return _metaAttr;
	}
	
	/**
	 * Appends a String attribute with a translated label; errors while creating it are only
	 * printed.
	 */
	public void OnBtnAddAttr(){
		try{
			Attribute attr = MDUtil.createAttribute("NewAttr", "String", null, "256", true);
			attr.setLable(dfcutil.getString("newAttr"));
			insertRow(attr);
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	public void OnBtnDeleteAttr(){
		int[] iRows = jTbl_Model.getSelectedRows();
		// Rows are removed from the highest selected index down, so earlier indices stay valid;
		// with rows 2 and 5 selected, row 5 goes first and row 2 is still row 2. Fixed attributes
		// are skipped.
		for(int i = iRows.length - 1; i >= 0; i--){
			Attribute attMeta = (Attribute) tmodel.getValueAt(iRows[i], _col_Attr);
			if(!isAttrFixed(attMeta.getName())){
				tmodel.removeRow(iRows[i]);
			}
		}
	}
	
	/**
	 * With no selection iRow is -1 and the method returns; on row 0 the clamped target equals
	 * iRow, so nothing moves. The selection follows the moved row.
	 */
	public void OnBtnUp(){
		int iRow = jTbl_Model.getSelectedRow();
		int iNewRow = Math.max(0, iRow - 1);
		if(iRow < 0 || iNewRow == iRow)
			return;

		tmodel.moveRow(iRow, iRow, iNewRow);
		jTbl_Model.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}
	
	/**
	 * On the last row the target is clamped to the same index and nothing moves.
	 */
	public void OnBtnDown(){
		int iRow = jTbl_Model.getSelectedRow();
		int iMax = tmodel.getRowCount() - 1;
		int iNewRow = Math.min(iMax, iRow + 1);
		if(iRow < 0 || iNewRow == iRow)
			return;

		tmodel.moveRow(iRow, iRow, iNewRow);
		jTbl_Model.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}
	public String getModelName(){
		return jTxt_Name.getText();
	}
	public String getModelLabel(){
		return  jTxt_Label.getText();
	}
	public String getModelDescl(){
		return  jTxt_Desc.getText();
	}
	public Model getOriginalModel() {
		return _modelMo;
	}
	
	
	/**
	 * The base BasicCmpStream class itself is never saved; the method returns without doing
	 * anything for it.
	 */
	public void OnBtnSave() throws Exception{
		if(ToolUtilities.isStringEqual(_modelMo.getName(), BasicCmpStream.class.getSimpleName())){
			return;
		}
		
		String orgName = _modelMo.getName();
		String orgLabel = _modelMo.getLable();
		String orgDesc = _modelMo.getDescription();
		String newName = jTxt_Name.getText();
		String newLabel = jTxt_Label.getText();
		String newDesc = jTxt_Desc.getText();
		
		// The model's name, label and description are only set when at least one of them differs
		// from the text fields, and then all three are set.
		if(ToolUtilities.compareString(orgName, newName)!= 0 
				|| ToolUtilities.compareString(orgLabel, newLabel)!= 0
				|| ToolUtilities.compareString(orgDesc, newDesc)!= 0 
			
		){
			_modelMo.setName(newName);
			_modelMo.setLable(newLabel);
			_modelMo.setDescription(newDesc);
		}
		
		// Any exception from building the attribute list or from the remote save propagates to the
		// caller, which shows it.
		List<Attribute> attrs = getAttributeFromGui();
		dfcutil.getDfcIntf().saveCmpStreamClass(_modelMo,attrs);
	};
	
	/**
	 * Called after a data type change: an existing row gets ID -1 so it is shown and saved as
	 * needing rebuild, and the length cell is refreshed for the new type.
	 */
	public void OnRecreateColumn(int iRow){
		if(!isNewRow(iRow)){
			Attribute attr = (Attribute) tmodel.getValueAt(iRow, _col_Attr);
			attr.setID(-1L);
			tmodel.setValueAt(attr, iRow, _col_Attr);
		}
		
		updateColumnLength(iRow);
	}
	
	/**
	 * Replaces everything on the panel with the given model; all existing rows are removed before
	 * the new attributes are added.
	 */
	public synchronized void showModel(Model model) throws RemoteException, McValidationException, McException, Exception{
		
		
		_modelMo = model;
		jTxt_Name.setText(model.getName());
		jTxt_Label.setText(model.getLable());
		jTxt_Desc.setText(model.getDescription());
		
		while(tmodel.getRowCount() > 0){
			tmodel.removeRow(0);
		}
		
		if(_modelMo == null){
			return;
		}

		try{
			List<Attribute> lstAttrs = null;
			// A ModelExt supplies its attributes directly; any other model has its attribute list
			// fetched from the server by RDN.
			if(model instanceof ModelExt) lstAttrs = ((ModelExt) model).getLstAttr();
			else lstAttrs = dfcutil.getDfcIntf().getModelAttrList(model.getRDN());
			Iterator<Attribute> it = lstAttrs.iterator();
			while(it.hasNext()){
				Attribute att = it.next();
				// Meta fields go to the header editor and never become table rows; fields that
				// isAttrVisible rejects are dropped.
				if(BasicCmpStream.isMetaField(att.getName())){
					showMeta(att);
					continue;
				}
				if(!isAttrVisible(att.getName())){
					continue;
				}
				insertRow(att);
			}
		}finally{
			// Column widths are adjusted even when loading the attributes fails.
			GuiUtil.adjustTableColumnWidth(jTbl_Model);
		}
		
	}
	
	//指定idx
	public void insertRow(int idx,Attribute attMeta) throws Exception{
		// Enum attributes are resolved to their MDEnum by RDN, so the data type cell holds the
		// enum object that CRDataType and isColumnLengthEnable expect. A negative idx appends the
		// row at the end.
		Object dataType = attMeta.getType();
		if(attMeta.isEnum()){
			dataType = dfcutil.getDfcIntf().getEnumByRDN(attMeta.getEnum());
		}
		
		Object[] row = new Object[] { 
				attMeta, attMeta.getName(), attMeta.getLable(), attMeta.getDescription(), dataType, attMeta.getMax(),(attMeta.isCustomerExtension()?attMeta.getCustomerExtension():null) };
		
		if (idx<0) tmodel.addRow(row);
		else tmodel.insertRow(idx, row);
	}
	
	/**
	 * Appends the attribute as the last row.
	 */
	public void insertRow(Attribute attMeta) throws Exception{
		insertRow(-1,attMeta);
	}
	/**
	 * Modal edit dialog: returns the saved model on success, or null when the dialog is cancelled.
	 */
	public static Model showEditDialog(Component parent, Model model){
		CmpStreamClassEditor editor =GuiPluginMgr.newInstance(CmpStreamClassEditor.class);
		// The dialog's OK button triggers the save, so the panel's own save button is hidden; OK
		// is only visible when development is writable.
		editor.jBtn_Save.setVisible(false);
		try{
			editor.showModel(model);
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, parent, dfcutil.getInstance(), false);
			dlg.getOkButton().setVisible(dfcutil.isDevelopWritable());
			dlg.pack();
			// A failed save shows the error and reopens the dialog with the user's edits still in
			// place, repeating until the save succeeds or the dialog is cancelled.
			while(true){
				if(!dlg.showModel()){
					return null;
				}
				
				try{
					editor.OnBtnSave();
				}catch(Exception exp){
					DetailErrorMsg.showError(parent, dfcutil.getString("Failed to update model") + ".\n" + ToolUtilities.getExceptionMessage(exp, true), ToolUtilities.getExceptionStatck(exp, true));
					continue;
				}
				
				return editor._modelMo;
			}
		}catch(Exception exp){
			throw new RuntimeException(exp);
		}
	}
	
	/**
	 * Kept as a separate method so a subclass can change which attributes are shown; here it
	 * defers to BasicCmpStream.
	 */
	public boolean isAttrVisible(String sAttrName){
		return BasicCmpStream.isAttrVisible(sAttrName);
	}
	
	/**
	 * Fixed attributes cannot be edited or deleted in the table; this method defers to
	 * BasicCmpStream.
	 */
	public boolean isAttrFixed(String sAttrName){
		return BasicCmpStream.isAttrFixed(sAttrName);
	}
	
	
	/**
	 * The attribute column is never editable, the length column only for length-enabled rows, and
	 * every cell of a fixed attribute is read-only.
	 */
	public boolean isCellEditable(int row, int column){
		if(column == _col_Attr){
			return false;
		}
		if(column == _col_Length && !isColumnLengthEnable(row)){
			return false;
		}
		Attribute attMeta = (Attribute) tmodel.getValueAt(row, _col_Attr);
		if(isAttrFixed(attMeta.getName())){
			return false;
		}
		return true;
	}
	
	/**
	 * Merges an imported model: the name, label and description are copied, rows whose name is
	 * absent from the import are removed, then the imported attributes are updated in place or
	 * appended by insertAttributes.
	 */
	public void importModelExt(ModelExt modelExt) throws Exception{
		jTxt_Name.setText(modelExt.getName());
		jTxt_Label.setText(modelExt.getLable());
		jTxt_Desc.setText(modelExt.getDescription());
		List<Integer> lstDel = new ArrayList<Integer>();
		
		for(int i = 0; i < jTbl_Model.getRowCount(); i++){
			String sName = (String) tmodel.getValueAt(i,_col_Name);
			boolean blFound = false;
			for(Attribute attr:modelExt.getLstAttr()){
				if(ToolUtilities.isStringEqual(sName, attr.getName())){
					blFound = true;
					break;
				}
			}
			if(!blFound){
				lstDel.add(i);
			}
		}
		// Indices are collected first and removed from the last one back, so each stored index
		// still points at the intended row.
		for(int i = lstDel.size() - 1; i >= 0; i--){
			tmodel.removeRow((lstDel.get(i)));
		}
		
		insertAttributes(modelExt.getLstAttr());
		
	}
	
	
	/**
	 * Merges attributes into the table by name and changes the passed Attribute objects in place
	 * (enum reference, PDN and ID).
	 */
	public void insertAttributes(List<Attribute> lstAttrs) throws Exception{
		if(ToolUtilities.isObjectEmpty(lstAttrs)){
			return;
		}
		for(Attribute attr:lstAttrs){
			// Attributes that BasicDBEntity marks invisible or fixed are skipped.
			if(!BasicDBEntity.isAttrVisible(attr.getName())||BasicDBEntity.isAttrFixed(attr.getName())) continue;
			
			// The enum reference may be a name or an RDN: a name match is replaced by the enum's
			// RDN, otherwise it is looked up as an RDN; if neither lookup finds it an error is
			// shown, but the attribute is still inserted.
			if(attr.isEnum()){
				MDEnum enum1 = dfcutil.getDfcIntf().getEnumByName(attr.getEnum());
				if(enum1 != null){
					attr.setEnum(enum1.getRDN());
				}else{
					enum1 = dfcutil.getDfcIntf().getEnumByRDN(attr.getEnum());
					if(enum1 == null){
						DetailErrorMsg.showError(this, dfcutil.getStringWithParam("Attribute used an invalid enum", attr.getNameText(), attr.getEnum()), attr.toString());
					}
				}
			}
			// Finds the existing row with the same name, if any; the first match wins.
			int iExistRow = -1;
			for(int i = 0; i < jTbl_Model.getRowCount(); i++){
				String sName = (String) tmodel.getValueAt(i, _col_Name);
				if(ToolUtilities.isStringEqual(sName, attr.getName())){
					iExistRow = i;
					break;
				}
			}
			// New attributes belong to the current model; a matched row overrides this with its
			// own PDN below.
			attr.setPDN(_modelMo.getRDN());
			if(iExistRow >= 0){
				Attribute oldAttr = (Attribute) ((Attribute) tmodel.getValueAt(iExistRow, _col_Attr)).clone();
				attr.setID(oldAttr.getID());
				attr.setPDN(oldAttr.getPDN());
				// A matched row keeps its ID unless the customer-extension flag changed, in which
				// case ID -1 marks it for rebuild; the new row replaces the old one at the same
				// index.
				if(oldAttr.isCustomerExtension() != attr.isCustomerExtension()){
					attr.setID(-1L);
				}
				tmodel.removeRow(iExistRow);
				insertRow(iExistRow, attr);
			}else{
				// Unmatched attributes are appended with ID -1, so they show as new.
				attr.setID(-1L);
				insertRow(attr);
			}
		}
	}
}
