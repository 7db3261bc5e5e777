/*
 * Provides a dockable editor for one PIM model: name, label and description fields on top, and a
 * table with one row per attribute (factor) below. showModel stores a clone of the model, fills
 * the fields and turns each visible attribute into a row via attr2Row, keeping the Attribute
 * object itself in column 0. Per-column renderers and editors, with isCellEditable, decide what
 * each cell may hold. Editing depends on the factor type (static or extension), the data type and
 * whether the attribute is fixed. getAttributeFromGui reverses attr2Row, and OnBtnSave sends the
 * model, its folder and those attributes to the server through _doSavePIM. While the view is
 * shown, a global mouse listener gives read-only popups for cells that cannot be edited.
 */
package com.telrito.dfc.gui.model;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.CNCmnClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.ModelSelectView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.enumDef.EnumMgrPanel;
import com.telrito.dfc.gui.psm.GTableMgrPanel;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.gui.svn.SvnLogTablePanel;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.dfc.mgr.pimTable.PIMTableHeader;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.ComponentVisibleListener;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.component.TableCellTransferHandler;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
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
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.mda.GTableMo;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PimRelatedPojo;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

@SuppressWarnings("serial")
public class ModelEditorView extends DFCBaseDockView implements ActionListener {
	/**
	 * Vertical box that jbInit fills with the top bar and the tab pane and then adds as the view's
	 * only child.
	 */
	protected Box mainBox = Box.createVerticalBox();
	
	/**
	 * Read only by hideNameBox, which does nothing while this is still null.
	 */
	protected Box hBox_Name_Label = null;
	/**
	 * Working copy of the edited model: a clone made in showModel. OnBtnSave writes changed header
	 * values into it, _doSavePIM replaces it with the server's result, and clearData sets it to
	 * null.
	 */
	protected Model _modelMo=null;
	
	/**
	 * Parent folder given to showModel; passed unchanged to savePIMModel on save.
	 */
	protected String _modelFolder=null;
	
	/**
	 * When true, initGuiEventLsnr also subscribes to MDA_SELECT_ONE_MODEL so the view shows
	 * whichever model is selected elsewhere; the no-argument constructor passes false.
	 */
	protected boolean _blHandelModelTreeEvent = true;
	
	/**
	 * Attributes of the model's basic model, loaded in showModel only for models with a valid ID;
	 * any name found here is treated as fixed by isAttrFixed.
	 */
	protected List<Attribute> _basicAttr = null;
	
	/**
	 * Table model that asks the view whether a cell may be edited and reports every change to
	 * fireDataChanged, so row edits reach OnModified except while showModel is loading.
	 */
	public SortButtonRenderer.SortableModel tmodel = new SortButtonRenderer.SortableModel() {
		@Override
		public boolean isCellEditable(int row, int column) {
			return ModelEditorView.this.isCellEditable(row,column);
		}
		@Override
		public void fireTableChanged(TableModelEvent e) {
			super.fireTableChanged(e);
			ModelEditorView.this.fireDataChanged();
		}
	};
	
	public JTable jTbl_Model = new JTable(tmodel);
	/**
	 * Column titles, each passed through getString when jbInit creates the columns; their order
	 * must match the _col_ index constants below.
	 */
	public static final String[] header = new String[]{"",
			"Field Name",
			"Lable_Lang",
			"Description",
			"Factor Type",
			"Data Type",
			"Length",
			"Can be null",
			"Defalut"};
	/**
	 * Column 0 holds the Attribute object itself rather than a display value; getAttributeFromGui
	 * clones it, and the editability and icon checks read its ID and name from there.
	 */
	public static final int _col_Attr  = 0;
	public static final int _col_Name  = 1;
	public static final int _col_Label = 2;
	public static final int _col_Desc  = 3;
	public static final int _col_FactorType = 4;
	public static final int _col_DType = 5;
	public static final int _col_Length= 6;
	public static final int _col_CanBeNull = 7;
	public static final int _col_Default = 8;
	
	/**
	 * The import and both history buttons pass this view as their listener and are dispatched in
	 * actionPerformed; the other buttons get their own listeners in jbInit.
	 */
	public JButton jBtn_ImportModel = GuiUtil.createToolButton("import_16.png",getString("Import Model File"),this);
	public JButton jBtn_Save   = new JButton(getString("Save"),GuiResource.getIcon("dfc/save.gif"));
	public JButton jBtn_Add    = new JButton(GuiResource.getIcon("add.gif"));
	public JButton jBtn_Delete = new JButton(GuiResource.getIcon("remove.png"));
	public JButton jBtn_Up     = GuiUtil.createToolButton("up.png", getString("Move Up"));
	public JButton jBtn_Down   = GuiUtil.createToolButton("down.png", getString("Move Down"));
	public JButton jBtn_CopyFactors = new JButton(getString("Copy Factors"),GuiResource.getIcon("dev/copy_import_16.png"));
	public JButton jBtn_QuerySvnHistory = GuiUtil.createToolButton("dfc/history.png", getString("Query Version History"),this);
	public JButton jBtn_RestoreFromSvn  = GuiUtil.createToolButton("dfc/restore.png", getString("Restore to History Version"),this);
	
	/**
	 * Toolbar holding the add, delete, move and copy buttons; setEditable hides it as a whole.
	 */
	public JComponent jBox_Toolbutton;
	
	
    JLabel jLbl_ModelName  = new JLabel(getString("PIM Name")+" : ");
    JLabel jLbl_ModelDesc = new JLabel(getString("PIM Label")+" : ");
    public JTextField jTxt_Name  = new JTextField("");
    public JTextField jTxt_Label = new JTextField("");
    public JTextArea  jTxt_Desc = new JTextArea();
    
	public void hideNameBox(){
		if(hBox_Name_Label!=null){
			hBox_Name_Label.setVisible(false);
		}
	}
	
	/**
	 * jbInit builds the table columns from this, so an override must keep the same length and
	 * order as the _col_ constants.
	 */
	protected String[] getHeader(){
		return header;
	}
	/**
	 * Draws column 0 as an icon only. The checks run in order: a negative ID gives the error icon,
	 * then a fixed name gives the lock, then an extension attribute gets its factor type icon if
	 * one exists. A new fixed attribute therefore still shows the error icon.
	 */
	class CRAttribute extends DefaultTableCellRenderer{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			if(value!=null && value instanceof Attribute){
				setText("");
				setOpaque(false);
				Attribute attr = (Attribute) value;
				setToolTipText("");
				setIcon(GuiResource.getIcon("etl/field.png"));
				
				// Negative IDs come from rows added by OnBtnAddAttr or by import, or rows reset by
				// OnSwitchStatic2Extendion; they are saved as new attributes.
				if(attr.getID()<0){
					setIcon(GuiResource.getIcon("etl/field_err.png"));
					setToolTipText(ModelEditorView.this.getString("This attribute is new or need to be rebuild"));
				}else if(isAttrFixed(attr.getName())){
					setIcon(GuiResource.getIcon("dfc/locked_16.png"));
					setToolTipText(ModelEditorView.this.getString("This attribute is fixed.Can not be deleted or modified."));
				}else if(attr.isCustomerExtension()){
					String icon = PIMBase.getFactoryTypeIcon(attr.getCustomerExtension());
					if(!ToolUtilities.isStringEmpty(icon)) setIcon(GuiResource.getIcon(icon));
				}
				return this;
			}
			return this;
		}
	}
	
	/**
	 * Text editor for the name column that remembers the starting value and row. When it stops, it
	 * warns before renaming an already saved attribute of a saved model that objects (PSMs)
	 * already exist for.
	 */
	class CEAttributeName extends DefaultCellEditor{
		public CEAttributeName() {
			super(new JTextField());
		}
		Object _orgValue = null;
		int _column = -1;
		int _row = -1;
		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			_orgValue = value;
			_column = column;
			_row = row;
			super.getTableCellEditorComponent(table, value, isSelected, row, column);
			return getComponent();
		}
		@Override
		public boolean stopCellEditing() {
			// Both sides are turned into strings first, so a null start value compares as "null";
			// only a real change leads to the server count.
			if(!ToolUtilities.isStringEqual(""+getCellEditorValue(), ""+_orgValue)){
				if(!isCreateNewModel()){
					// Reaching the server is a warning only: a count failure is printed and
					// ignored, and the new name is committed either way.
					Attribute attMeta = (Attribute) tmodel.getValueAt(_row, _col_Attr);
					if(attMeta.isIDValid()){
						try {
							int iPsmCount = dfcutil.getDfcIntf().countMO(getOriginalModel(), null);
							if(iPsmCount>0){
								JOptionPane.showMessageDialog(ModelEditorView.this,getString("Warn_Change_PIM_Factor_Name"),getString("Warning"),JOptionPane.ERROR_MESSAGE);
							}
						} catch (Throwable exp) {
							exp.printStackTrace();
						}
					}
				}
			}
			// Committing is always handed to the default editor, whatever the warning.
			return super.stopCellEditing();
		}
	}	
	
	/**
	 * Shows " - " when the length does not apply to the row (see isColumnLengthEnable) and greys
	 * out cells that cannot be edited.
	 */
	class CRLength extends DefaultTableCellRenderer{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if(!isColumnLengthEnable(row)){
				setText(" - ");
			}
			setRendererColor(this, row,column);
			return this;
		}
	}
	
	/**
	 * Colours that setRendererColor chooses between for cells that cannot be edited and cells that
	 * can.
	 */
	static final Color BK_Disable = new Color(245,245,245);
	static final Color BK_Enable = Color.white;
	static final Color FG_Disable = new Color(200,200,200);
	static final Color FG_Enable = Color.black;
	
	/**
	 * Placeholder entry in the data type combo meaning "an enum"; the cell itself then holds the
	 * chosen MDEnum object, never this string.
	 */
	public static final String  ENUM_TYPE_KEY = "Enum Type Key";
	/**
	 * Renders the data type as its translated name. For an MDEnum it shows the translated enum
	 * placeholder plus a "..." button; the button is hidden when the cell cannot be edited. The
	 * whole bar is returned as the renderer component.
	 */
	class CRDataType extends DefaultTableCellRenderer{
		Box hBox;
		JButton jBtn = new JButton("...");
		public CRDataType() {
			hBox = MBox.createHBar(22, new Component[]{this,MBox.HGlue(),jBtn});
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			if(value!=null && value instanceof MDEnum){
				jBtn.setVisible(true);
				setText(getString(ENUM_TYPE_KEY));
			}else{
				// After the super call the label text is the value's string form; running it
				// through getString shows the type name in the current language.
				setText(getString(getText())); //change datatype to i18n
				jBtn.setVisible(false);
			}
			setRendererColor(this, row, column);
			if(!isCellEditable(row, column)){
				jBtn.setVisible(false);
			}
			return hBox;
		}
	}
	

	class CRDefaultValue extends DefaultTableCellRenderer{
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {   
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setRendererColor(this, row, column);
			return this;
		}
	}
	
	/**
	 * Called on every render because Swing reuses one renderer for all cells, so both branches
	 * must set both colours or a previous cell's colours would remain.
	 */
	public void setRendererColor(DefaultTableCellRenderer renderer, int row, int column){
		if(!isCellEditable(row, column)){
			renderer.setForeground(FG_Disable);
			renderer.setBackground(BK_Disable);
		}else{
			renderer.setForeground(FG_Enable);
			renderer.setBackground(BK_Enable);
		}
	}
	

	
	/**
	 * Copies AttributeType.USUAL_CLASSES into a new list before adding the enum placeholder, so
	 * the shared collection is left unchanged.
	 */
	public List<String> getDataTypeList() {
		List<String> lst = new ArrayList<String>(AttributeType.USUAL_CLASSES);
		lst.add(ENUM_TYPE_KEY);
		return lst;
	}
	/**
	 * Data type editor: a combo of type names plus a "..." button that drops down an enum picker.
	 * The edited value is the chosen type key, or the selected MDEnum when the enum placeholder is
	 * chosen.
	 */
	class CEDataType extends DefaultCellEditor implements ActionListener{
		Box hBox;
		JButton jBtn_SelEnum = GuiUtil.createButton("...", null,  this);
		JPopupMenu jPopMenu = new JPopupMenu();
		/**
		 * Enum picker tuned for the popup: single selection, no toolbar, and a double click closes
		 * the popup, leaving the clicked enum selected.
		 */
		EnumMgrPanel jEnumPanel = new EnumMgrPanel(){
			@Override
			public Box jbInit() {
				Box box = super.jbInit();
				jTbl_EntType.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				return box;
			}
			@Override
			public Box createToolBar() {
				return null;
			}
			@Override
			public void OnDBClick() throws Exception {
				CEDataType.this.jPopMenu.setVisible(false);
			}
		};
		
		public CEDataType() {
			super(new JComboBox());
			JComboBox jCmb = (JComboBox) getComponent();
			hBox = MBox.createHBar(22, new Component[]{jCmb,jBtn_SelEnum});
			for(String sType: getDataTypeList()){
				// Each entry pairs the raw type key with its translated label;
				// GuiUtil.getComboValue returns the key.
				jCmb.addItem(new KeyValuePair(sType, getString(sType)));
			}
			
			jPopMenu.removeAll();
			jPopMenu.setLayout(new GridLayout(1,1));
			jPopMenu.add(jEnumPanel);
			
			// DefaultCellEditor registers its own listener on a combo, and that listener ends
			// editing on every selection; removing it keeps the editor open so the enum button can
			// still be used after choosing the placeholder.
			for(ActionListener lsnr: jCmb.getActionListeners()){
				jCmb.removeActionListener(lsnr);
			}
			// After a selection, the enum button is shown or hidden, and the row's length, default
			// and data type cells are recomputed later on the event thread, using the row number
			// captured now.
			jCmb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int iRow = jTbl_Model.getEditingRow();
					updateEnumPanelVisible();
					if(iRow>=0)
						SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[]{iRow}) {
							public void run() {
								updateColumnDisable(getInt(0));
							}
						});
				}
			});
		}

		/**
		 * Loads the cell into the editor: an MDEnum selects the placeholder and preselects that
		 * enum by RDN, while any other value is selected directly and the enum selection is
		 * cleared.
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			JComboBox jCmb = (JComboBox) getComponent();
			if(value!=null && value instanceof MDEnum){
				GuiUtil.setComboSelValue(jCmb,ENUM_TYPE_KEY);
				jEnumPanel.setSelectEnum(((MDEnum)value).getRDN());
			}else{
				GuiUtil.setComboSelValue(jCmb,value);
				jEnumPanel.setSelectEnum(null);
			}
			updateEnumPanelVisible();
			return hBox;
		}
		
		public void updateEnumPanelVisible(){
			if(ToolUtilities.isStringEqual(""+GuiUtil.getComboValue((JComboBox)getComponent()), ENUM_TYPE_KEY)){
				jBtn_SelEnum.setVisible(true);
			}else{
				jBtn_SelEnum.setVisible(false);
			}
		}

		/**
		 * Turns the editor state back into a cell value. With the placeholder chosen but no enum
		 * picked, it shows an error (only while visible) and throws, so the exception reaches
		 * whichever caller asked for the value.
		 */
		@Override
		public Object getCellEditorValue() {
			JComboBox jCmb = (JComboBox) getComponent();
			Object selValue = GuiUtil.getComboValue(jCmb);
			if(ToolUtilities.isStringEqual(""+selValue, ENUM_TYPE_KEY)){
				MDEnum selEnum = jEnumPanel.getSelectEnum();
				if(selEnum==null){
					if(getComponent().isShowing()){
						DetailErrorMsg.showError(getComponent(),getString("Please select one Enum"),getString("Please select one Enum"));
					}
					throw new RuntimeException(getString("Please select one Enum"));
				}
				return selEnum;
			}else{
				return selValue;
			}
		}

		
		/**
		 * Opens the enum popup to the right of the button, after scrolling the current enum into
		 * view; it is then moved back inside the screen if needed.
		 */
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==jBtn_SelEnum){
				MDEnum selEnum = jEnumPanel.getSelectEnum();
				if(selEnum!=null){
					jEnumPanel.scrollEnumVisible(selEnum.getRDN());
				}
				jPopMenu.show(jBtn_SelEnum, jBtn_SelEnum.getWidth(), 0);
				GuiUtil.adjustWindowInsideScreen(jPopMenu);
			}
		}
	}
	
	
	/**
	 * Description editor whose visible component is only a "Modify" button; each click opens a new
	 * popup around the one shared text area, and the cell value is whatever that area holds when
	 * editing stops.
	 */
	class CEDescription extends DefaultCellEditor{
		JTextArea jTxt_Description = new JTextArea();
		JButton jBtn_Modify = new JButton(getString("Modify"),GuiResource.getIcon("modify.png"));
		public CEDescription() {
			super(new JTextField()); 
			jTxt_Description.setLineWrap(true);
			
			jBtn_Modify.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JPopupMenu jPop = new JPopupMenu();
					jPop.setLayout(new GridLayout(1,1));
					jPop.add(new JScrollPane(jTxt_Description));
					jPop.setPreferredSize(new Dimension(300,350));
					jPop.show(jBtn_Modify,0,0);
					jTxt_Description.grabFocus();
				}
			});
		}
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int row, int column) {
			jTxt_Description.setText(ToolUtilities.getString(value,""));
			return jBtn_Modify;
		}
		@Override
		public Object getCellEditorValue() {
			return jTxt_Description.getText();
		}
	}
	
	/**
	 * Shows the factor type's description and icon. An empty description falls back to the
	 * description of the empty type. Table, etable, gtable and dependent-PSM types are wrapped
	 * with a "..." button, and a new button and bar are created on every render.
	 */
	class CRFactorType extends DefaultTableCellRenderer{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setIcon(null);
			String factorType = getFactorTypeDesc((String)value);
			if(ToolUtilities.isStringEmpty(factorType)){
				setText(SrvRes.getString(PIMBase.getExtTypeDesc("")));
			}else{
				setText(factorType);
			}
			String icon = PIMBase.getFactoryTypeIcon((String)value);
			if(!ToolUtilities.isStringEmpty(icon)) setIcon(GuiResource.getIcon(icon));
			if(PIMBase.isTable((String)value) 
				|| PIMBase.isETable((String)value)
				|| PIMBase.isGTable((String)value)
				|| PIMBase.isDependPsm((String)value)
			   ){
				JButton jbtn = newEditButton();Box bx = MBox.createHBar(22, new Component[]{this,MBox.HGlue(),jbtn});
				return bx;
			}else{
				return this;
			}
		}
	}
	
	/**
	 * Fixes the button at 22x22 pixels so it fits the 23-pixel table rows next to the combo or
	 * label.
	 */
	public JButton newEditButton(){
		JButton btn = new JButton("...");
		btn.setMaximumSize(new Dimension(22,22));
		btn.setMinimumSize(new Dimension(22,22));
		btn.setPreferredSize(new Dimension(22,22));
		btn.setToolTipText(getString("Advance Definition"));
		return btn;
	}
	
	/**
	 * Factor type editor. The combo holds only base keys such as "table", while _advDefine keeps
	 * the full encoded definition of a table-like type. _currValue keeps the cell's value from
	 * before editing, to detect a change between static and extension types.
	 */
	class CEFactorType extends DefaultCellEditor{
		String _currValue = null;
		int _currRow = -1;
		int _currCol = -1;
		/**
		 * Field initialisers run after super(new JComboBox()) returns, so getComponent already
		 * yields the combo here.
		 */
		JComboBox jCmb = (JComboBox) getComponent();
		String _advDefine;
		JButton jBtn_AdvDefine;
		Box hBox;
		public CEFactorType() {
			super(new JComboBox());
			jBtn_AdvDefine = newEditButton();
			hBox = MBox.createHBar(22, new Component[]{jCmb,jBtn_AdvDefine});
			jCmb.setPreferredSize(new Dimension(50,22));
			jBtn_AdvDefine.setVisible(false);
			jBtn_AdvDefine.addActionListener(new ActionListener() {@Override
				public void actionPerformed(ActionEvent e) {
					OnBtnEditAdvDefine();
				}
			});
			//Init Factory type
			for(KeyValuePair keyValue:getFactorType()){
				jCmb.addItem(keyValue);			
			}
			jCmb.setRenderer(new DefaultListCellRenderer(){				
				public Component getListCellRendererComponent(JList list,Object value, int index,boolean isSelected,boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					setIcon(null);
					KeyValuePair pair = (KeyValuePair)value;
					if(pair==null)return this;
					String sFactoryType = (String) ((KeyValuePair)value).getKey();			
					String icon = PIMBase.getFactoryTypeIcon(sFactoryType);
					if(!ToolUtilities.isStringEmpty(icon)) setIcon(GuiResource.getIcon(icon));
					setCursor(new Cursor(Cursor.HAND_CURSOR));
					return this;
				}});
			
						
			
			jCmb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					OnSelchageCombo();
				}
			});			
		}		
		/**
		 * Shows the "..." button for table-like types, then compares the starting value with the
		 * new choice. Only a change across the static/extension boundary calls a handler; a change
		 * between two static types or between two extension types does nothing more.
		 */
		protected void OnSelchageCombo(){			
			if(jCmb.getSelectedItem()==null)return;
			String sExtType = (String)GuiUtil.getComboValue(jCmb);
			if(PIMBase.isTable(sExtType) 
					|| PIMBase.isETable(sExtType)
					|| PIMBase.isGTable(sExtType) ||PIMBase.isDependPsm(sExtType) 					
			   ){
				jBtn_AdvDefine.setVisible(true);
			}else{
				jBtn_AdvDefine.setVisible(false);
			}				
			// For example, a row that started as a static type and is switched to any extension
			// type goes to OnSelChangeFromStatic2Extendion.
			if(PIMBase.isStaticType(_currValue) && !PIMBase.isStaticType(sExtType)){//Change from static type to extention type
				OnSelChangeFromStatic2Extendion(sExtType);
			}else if(!PIMBase.isStaticType(_currValue) && PIMBase.isStaticType(sExtType)){//Change from Extention type to static type
				OnSelChangeFromExtention2Static(sExtType);
			}
		}
		
		/**
		 * New rows switch without asking. A saved row first asks for confirmation, and answering
		 * No cancels editing so the cell keeps its old type.
		 */
		protected void OnSelChangeFromStatic2Extendion(String sNewType){	
			if(isNewRow(_currRow)){				
				// The event is fired asynchronously and carries this view and the row; the
				// listener in initGuiEventLsnr ignores events from other views.
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_CHANGE_TYPE_STATIC_2_DYNAMIC,new Object[]{ModelEditorView.this,_currRow}));												
				return;
			}			
			if(0==JOptionPane.showConfirmDialog(jCmb, dfcutil.getString("CAUTION_Change_Type_Static_to_Dynamic"),getString("Warning"),JOptionPane.YES_NO_OPTION)){
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_CHANGE_TYPE_STATIC_2_DYNAMIC,new Object[]{ModelEditorView.this,_currRow}));
			}else{
				cancelCellEditing();
			}
		}
		/**
		 * Mirror of the static-to-extension handler for the other direction: new rows switch at
		 * once, and saved rows need confirmation or the edit is cancelled.
		 */
		protected void OnSelChangeFromExtention2Static(String sNewType){
			JComboBox jCmb = (JComboBox) getComponent();
			if(isNewRow(_currRow)){
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_CHANGE_TYPE_DYNAMIC_2_STATIC,new Object[]{ModelEditorView.this,_currRow}));	
				return;
			}
			if(0==JOptionPane.showConfirmDialog(jCmb, dfcutil.getString("CAUTION_Change_Type_Dynamic_to_Static"),getString("Warning"),JOptionPane.YES_NO_OPTION)){
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_CHANGE_TYPE_DYNAMIC_2_STATIC,new Object[]{ModelEditorView.this,_currRow}));				
			}else{
				cancelCellEditing();
			}
		}
		/**
		 * _advDefine is reset on every start, so it only carries a definition when the cell
		 * already held a table-like type. A null value is treated as the empty string; table-like
		 * values select their base key and their full string is kept in _advDefine.
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			_advDefine = "";
			if(value==null)value = "";//For Empty String
			_currValue = (String) value;
			_currRow = row;
			_currCol = column;
			if(PIMBase.isTable(_currValue)){
					GuiUtil.setComboSelValue(jCmb,"table");
					_advDefine = _currValue;
			}else if(PIMBase.isETable(_currValue)){
					GuiUtil.setComboSelValue(jCmb,"etable");
					_advDefine = _currValue;
			}else if(PIMBase.isGTable(_currValue)){
					GuiUtil.setComboSelValue(jCmb,"gtable");
					_advDefine = _currValue;
			}else if(PIMBase.isDependPsm(_currValue)){
				GuiUtil.setComboSelValue(jCmb,"dependPsm");
				_advDefine = _currValue;
			}else{
				GuiUtil.setComboSelValue(jCmb,value);
			}
			return hBox;
		}
		
		
		/**
		 * Plain types return the combo key. A table-like key returns the stored definition only if
		 * it is of the same kind. For example, a cell holding a table definition switched to
		 * "etable" returns the bare "etable", because the stored definition is still a table one.
		 */
		public Object getCellEditorValue() {
			String sType = (String) GuiUtil.getComboValue(jCmb);
			if(!PIMBase.isTable(sType) 
					&& !PIMBase.isETable(sType)
					&& !PIMBase.isGTable(sType)
					&& !PIMBase.isDependPsm(sType)
				  ){
				return sType;
			}
			if(ToolUtilities.isStringEmpty(_advDefine)){
				return sType;
			}
			List<PIMTableHeader> lstHeader = null;
			if(PIMBase.isTable(sType) && PIMBase.isTable(_advDefine)){
				return _advDefine;
			}
			if(PIMBase.isETable(sType) && PIMBase.isETable(_advDefine)){
				return _advDefine;
			}
			if(PIMBase.isGTable(sType) && PIMBase.isGTable(_advDefine)){
				return _advDefine;
			}
			if(PIMBase.isDependPsm(sType) && PIMBase.isDependPsm(_advDefine)){
				return _advDefine;
			}
			return sType;
		}
		/**
		 * Edits the definition in _advDefine with the dialog for its kind;
		 * getTableCellEditorComponent fills _advDefine only for cells that already held a
		 * table-like type.
		 */
		public void OnBtnEditAdvDefine() {
			if(PIMBase.isTable(_advDefine)){
				List<PIMTableHeader> lstHeader = PIMBase.getTableHeader(_advDefine);
				// A null result means the dialog was cancelled, so the earlier definition stays
				// unchanged.
				List<PIMTableHeader> newHeader = JPimTableHeaderEditor.showEditorDlg(jCmb,jCmb.getWidth()+jBtn_AdvDefine.getWidth(),lstHeader);
				if(newHeader==null)return;
				_advDefine = PIMBase.convertTableHeader2ExtType(newHeader);
			}else if(PIMBase.isETable(_advDefine)){
				List<PIMETableHeader> lstHeader = PIMBase.getETableHeader(_advDefine);
				List<PIMETableHeader> newHeader = JPimETableHeaderEditor.showEditorDlg(jCmb,jCmb.getWidth()+jBtn_AdvDefine.getWidth(),lstHeader);
				if(newHeader==null)return;
				_advDefine = PIMBase.convertETableHeader2ExtType(newHeader);
			}else if(PIMBase.isGTable(_advDefine)){
				String uuid = PIMBase.getGTableUuid(_advDefine);
				GTableMo selMo = GTableMgrPanel.showSelectDialog(ModelEditorView.this,uuid);
				if(selMo!=null){
					_advDefine = PIMBase.convertGTableUuid2ExtType(selMo.getUuid());
				}
				
			}else if(PIMBase.isDependPsm(_advDefine)){
				// If the stored dependency cannot be parsed, the error is shown and the selector
				// opens with no existing relation.
				PimRelatedPojo existRel = null;
				try{
					existRel= PIMBase.getDependPsm(_advDefine);
				}catch(Exception exp){
					DetailErrorMsg.showError(exp);
				}
				try {
					PimRelatedPojo rel = PimRelateSelectorPanel.showEditor(jBtn_AdvDefine,existRel);
					if(rel!=null)_advDefine = PIMBase.convertDependPsm2ExtType(rel);
				
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		}
	}	
	
	
	
	/**
	 * Opens a modal, undecorated model picker just below the given component. Returns null if the
	 * dialog is cancelled, nothing is selected, or the selected node is not a Model.
	 */
	public Model showSelectPIM(Component cmp,String title) throws Exception{
		ModelSelectView selView = new ModelSelectView();
		selView.OnRefreshAll();
		selView.setBorder(BorderFactory.createLineBorder(Color.gray));
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(selView, this, dfcutil.getInstance(),true);
		dlg.setTitle(title);
		dlg.setPreferredSize(new Dimension(340,400));
		GuiUtil.setDialogUndecorated(dlg, true);
		dlg.pack();
		Point pt = cmp.getLocationOnScreen();
		dlg.setLocation(pt.x, pt.y+cmp.getHeight());
		if(!dlg.showModel(true)) return null;
		ModelTreeView.ModelNode modelNode = selView.getSelectedNode();
		if(modelNode==null) return null;
		if(!(modelNode.mo instanceof Model)) return null;
		return (Model) modelNode.mo;
	}
	
    /**
     * Builds a view that does not follow model selection events.
     */
    public ModelEditorView() {
    	this(false);
    }
    
	/**
	 * The table and its columns must exist (jbInit) before the event and mouse listeners are
	 * added, since those listeners read tmodel.
	 */
	public ModelEditorView(boolean blHandelModelTreeEvent) {
		_blHandelModelTreeEvent = blHandelModelTreeEvent;

		getDockKey().setName(getString("Model Editor View"));
		getDockKey().setIcon(GuiResource.getIcon("dfc/model_16.png"));
		jbInit();
		
		initGuiEventLsnr();
		initGlobalMouseLsnr();
	}
	
	/**
	 * Receives every mouse event in the application while registered, and keeps only single left
	 * clicks on jTbl_Model. For cells that cannot be edited it shows read-only popups: the full
	 * description, the table or etable header definition, or the enum's name.
	 */
	class GlobalMouseEventListener implements AWTEventListener {
	  @Override
	public void eventDispatched(AWTEvent event) {
		if(!(event instanceof MouseEvent)) return;
		MouseEvent evt = (MouseEvent) event;
		if(evt.getSource()!=jTbl_Model) return;
		if(evt.getID()==MouseEvent.MOUSE_CLICKED && evt.getClickCount()==1 && evt.getButton()==MouseEvent.BUTTON1){//单击
			int iRow = jTbl_Model.rowAtPoint(evt.getPoint());
			int iCol = jTbl_Model.columnAtPoint(evt.getPoint());
			if(iRow<0)return;
			if(iCol==_col_Desc){//Factor Desc
				// Only cells that cannot be edited get a popup, because editable cells open their
				// own editors on click.
				if(isCellEditable(iRow, _col_Desc))return;
				String sDesc = (String) tmodel.getValueAt(iRow, _col_Desc);
				if(ToolUtilities.isStringEmpty(sDesc))return;
				JTextArea jTxt_Description = new JTextArea(sDesc);
				jTxt_Description.setEditable(false);
				jTxt_Description.setLineWrap(true);
				JPopupMenu jPop = new JPopupMenu();
				jPop.setLayout(new GridLayout(1,1));
				jPop.add(new JScrollPane(jTxt_Description));
				jPop.setPreferredSize(new Dimension(300,350));
				jPop.show(jTbl_Model,evt.getX(),evt.getY());
				jTxt_Description.grabFocus();
			}else if(iCol==_col_FactorType){//Factor Type
				if(isCellEditable(iRow, _col_FactorType))return;
				String sFactorType = (String) tmodel.getValueAt(iRow, _col_FactorType);
				if(PIMBase.isTable(sFactorType)){
					// Called through GuiUtil.invokeLater by method name, so the header dialog
					// opens after the current mouse event has finished.
					GuiUtil.invokeLater(ModelEditorView.this,"OnShowPIMTableReadonly",new Object[]{sFactorType});
				}else if(PIMBase.isETable(sFactorType)){
					GuiUtil.invokeLater(ModelEditorView.this,"OnShowPIMETableReadonly",new Object[]{sFactorType});
				}
			}else if(iCol==_col_DType){//Data Type
				if(isCellEditable(iRow, _col_FactorType))return;
				Object dType = tmodel.getValueAt(iRow, _col_DType);
				if(dType!=null && dType instanceof MDEnum){
					MDEnum mdEnum = (MDEnum) dType;
					JPopupMenu jPop = new JPopupMenu();
					jPop.setLayout(new GridLayout(1,1));
					jPop.add(new JScrollPane(new JLabel(mdEnum.getNameText()+" ("+mdEnum.getName()+" : "+getString("Enum")+")")));
					jPop.show(jTbl_Model,evt.getX(),evt.getY());
				}
			}
		}else{
			return;
		}
	  }	
	}
	
	GlobalMouseEventListener _globalMouseLsnr = null;
	/**
	 * Both register and unregister are synchronized on the view, and a null field means no
	 * listener is currently installed.
	 */
	public synchronized void unregistGlobalListner(){
		if(_globalMouseLsnr!=null){
			Toolkit.getDefaultToolkit().removeAWTEventListener(_globalMouseLsnr);
			_globalMouseLsnr =null;
		}
	}
	
	/**
	 * The null check makes repeated calls harmless, so the listener is never added twice.
	 */
	public synchronized void registGlobalListner(){
		if(_globalMouseLsnr==null){
			_globalMouseLsnr = new GlobalMouseEventListener();
			Toolkit.getDefaultToolkit().addAWTEventListener(_globalMouseLsnr,AWTEvent.MOUSE_EVENT_MASK);
		}
	}
	/**
	 * Reached by name from the global mouse listener through GuiUtil.invokeLater; renaming it or
	 * changing its parameters breaks that call. Shows the table headers in a non-editable editor
	 * with the OK button hidden.
	 */
	public void OnShowPIMTableReadonly(String sFactoryType){
      	List<PIMTableHeader> lstHeaders= PIMBase.getTableHeader(sFactoryType);
      	JPimTableHeaderEditor editor = new JPimTableHeaderEditor();
      	editor.setEditable(false);
      	editor.showData(lstHeaders);
      	editor.setPreferredSize(new Dimension(250,130));
      	GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor,ModelEditorView.this,dfcutil.getInstance(),true);
      	dlg.pack();
      	dlg.getOkButton().setVisible(false);
      	dlg.showModel();
	}
	/**
	 * Same as OnShowPIMTableReadonly but for etable headers, with a wider editor; it is also
	 * called by name.
	 */
	public void OnShowPIMETableReadonly(String sFactoryType){
      	List<PIMETableHeader> lstHeaders= PIMBase.getETableHeader(sFactoryType);
      	JPimETableHeaderEditor editor = new JPimETableHeaderEditor();
      	editor.setEditable(false);
      	editor.showData(lstHeaders);
      	editor.setPreferredSize(new Dimension(430,150));
      	GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor,ModelEditorView.this,dfcutil.getInstance(),true);
      	dlg.pack();
      	dlg.getOkButton().setVisible(false);
      	dlg.showModel();
	}
	
	/**
	 * Installs the global listener when the view is shown and removes it when the view is hidden.
	 * It also registers right away, since the view may already be showing; registGlobalListner
	 * ignores a second call.
	 */
	public void initGlobalMouseLsnr(){
        GuiUtil.addComponentShowHideLsnr(ModelEditorView.this, new ComponentVisibleListener() {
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
	 * A row counts as new unless its attribute has an ID above zero, so ID 0, a negative ID or a
	 * missing attribute are all treated as new.
	 */
	public boolean isNewRow(int row){
		Attribute attr = (Attribute) tmodel.getValueAt(row, _col_Attr);
		if(attr!=null &&attr.getID()>0)return false;
		return true;
	}
	/**
	 * Default values apply only to static factor types whose data type is neither AttachObject nor
	 * ByteArray; an MDEnum data type passes the first test, since its string form matches neither
	 * name.
	 */
	public boolean isColumnDefaultEnable(int row){
		String sDType = ToolUtilities.getString(tmodel.getValueAt(row,_col_DType),"");
		if("AttachObject".equals(sDType)||"ByteArray".equals(sDType)){
			return false;
		}else{
			String sFactorType =(String)tmodel.getValueAt(row, _col_FactorType);
			if(!PIMBase.isStaticType(sFactorType)) return false;
			return true;
		}	
	}
	/**
	 * Data type can only be chosen for static factor types; extension types are forced to "String"
	 * by updateColumnDisable.
	 */
	public boolean isColumnDTypeEnable(int row){
		String sFactorType = (String)tmodel.getValueAt(row, _col_FactorType);
		if(!PIMBase.isStaticType(sFactorType)) return false;
		return true;
	}
	/**
	 * Length applies only when the data type is exactly "String" and the factor type is static. An
	 * MDEnum is ruled out first, before the cast to String, so the cast never receives an enum.
	 */
	public boolean isColumnLengthEnable(int row){		
		Object type = tmodel.getValueAt(row, _col_DType);		
		if(type instanceof MDEnum) return false;
		String sDType = (String) tmodel.getValueAt(row, _col_DType);
		String sFactorType = (String) tmodel.getValueAt(row, _col_FactorType);		
		if(ToolUtilities.compareString(sDType,"String")!=0)return false;
		if(!PIMBase.isStaticType(sFactorType)) return false;
		return true;
	}
	
	/**
	 * Brings the length, default and data type cells in line with the row's current types. Every
	 * setValueAt fires a table event, so this also reaches fireDataChanged. The explicit cell
	 * updates repaint the greyed state.
	 */
	public void updateColumnDisable(int iRow){
		if(iRow<0) return;
		if(!isColumnLengthEnable(iRow)){
			tmodel.setValueAt("", iRow, _col_Length);
		}else{
			Attribute attr = (Attribute) tmodel.getValueAt(iRow, _col_Attr);
			// For example, an attribute whose max is "256" gets "256" back in the length cell,
			// while a null or non-numeric max gives -1 and the cell is left as it is.
			int iMax = ToolUtilities.getInteger(attr.getMax(), -1);
			if(iMax>0){
				tmodel.setValueAt(""+iMax, iRow, _col_Length);
			}
		}
		tmodel.fireTableCellUpdated(iRow, _col_Length);//Update Disable Cell
		
		if(!isColumnDefaultEnable(iRow)){
			tmodel.setValueAt("", iRow, _col_Default);
		}else{//=> This is a static type's check
			
			// In the enabled case the default is only normalised to a string, so a null default
			// becomes "".
			Object attrDft = tmodel.getValueAt(iRow, _col_Default);
			String sDefaultV = ToolUtilities.getString(attrDft, "");
			
			tmodel.setValueAt(sDefaultV, iRow, _col_Default);
		}
		tmodel.fireTableCellUpdated(iRow, _col_Default);
		if(!isColumnDTypeEnable(iRow)){
			tmodel.setValueAt("String", iRow, _col_DType);
			tmodel.fireTableCellUpdated(iRow, _col_DType);
		}
	}
	/**
	 * Two equal halves: the name field on the left, and on the right the label field followed by
	 * the import and version history buttons; height is capped at 22 pixels.
	 */
	public JPanel createTopBar(){
		JPanel nameBar = new JPanel(new GridLayout(1,2));
		nameBar.add(MBox.createHBar(22, new Component[]{MBox.HStrut(4),jLbl_ModelName,MBox.HStrut(10),jTxt_Name}));
		nameBar.add(MBox.createHBar(22, new Component[]{
				MBox.HStrut(10),jLbl_ModelDesc,MBox.HStrut(10),jTxt_Label,
				MBox.newSeparator(),
				jBtn_ImportModel,
				jBtn_QuerySvnHistory,
				jBtn_RestoreFromSvn
		}));		
		nameBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		return nameBar;
	}
	public String getString(String s){
		return dfcutil.getString(s);
	}
	
	/**
	 * Columns are added to tmodel before any renderer or editor is installed, because
	 * getColumnModel().getColumn(i) only exists once the table has created its columns from the
	 * model.
	 */
	public Box jbInit() {
		JPanel topBar = createTopBar();
		// Version history is offered only when dfcutil reports it enabled, and restore is hidden;
		// showEditDialog swaps these two for the dialog form.
		if(dfcutil.isSvnEnable())jBtn_QuerySvnHistory.setVisible(true);
		jBtn_RestoreFromSvn.setVisible(false);
		
		mainBox.add(MBox.VStrut(1));
		mainBox.add(topBar);
		mainBox.add(MBox.VStrut(3));
		
		
		
		mainBox.add(MBox.VStrut(2));
		for(int i=0;i<getHeader().length;i++) tmodel.addColumn(getString(getHeader()[i]));
		try{
			SortButtonRenderer.setHeader(jTbl_Model);
		}catch (Exception exp) {
			exp.printStackTrace();
		}
		JTabbedPane jTabbedPanel = new JTabbedPane();
		
		Box vBox_Columns = MBox.createVerticalBox();
		
		jBox_Toolbutton = MBox.createToolBar(22, new Component[]{
				jBtn_Add,jBtn_Delete,MBox.newSeparator(),jBtn_Up,jBtn_Down,MBox.newSeparator(),
				jBtn_CopyFactors,MBox.HGlue()
				});
		vBox_Columns.add(jBox_Toolbutton);
		
		JScrollPane jscrTable = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jscrTable.setViewportView(jTbl_Model);
		
		vBox_Columns.add(jscrTable);
		jTabbedPanel.addTab(getString("Define Factor"), vBox_Columns);
		
		JScrollPane scr = new JScrollPane(jTxt_Desc,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jTxt_Desc.setLineWrap(true);
		jTabbedPanel.addTab(getString("PIM Develop Tutorial"), scr);
		mainBox.add(MBox.createHBar(new Component[]{jTabbedPanel}));
		
		jTbl_Model.setTransferHandler(new TableCellTransferHandler());
		jTbl_Model.getColumnModel().getColumn(_col_Attr).setCellRenderer(new CRAttribute());
		jTbl_Model.getColumnModel().getColumn(_col_Attr).setMaxWidth(20);
		
		jTbl_Model.getColumnModel().getColumn(_col_Name).setCellEditor(new CEAttributeName());
		jTbl_Model.getColumnModel().getColumn(_col_Desc).setCellEditor(new CEDescription());
		
		jTbl_Model.getColumnModel().getColumn(_col_CanBeNull).setCellRenderer(new CNCmnClientUtil.BooleanRenderer());
		jTbl_Model.getColumnModel().getColumn(_col_CanBeNull).setCellEditor(new CNCmnClientUtil.BooleanEditor());
		jTbl_Model.getColumnModel().getColumn(_col_CanBeNull).setMaxWidth(60);
		
		jTbl_Model.getColumnModel().getColumn(_col_Length).setCellRenderer(new CRLength());
		jTbl_Model.getColumnModel().getColumn(_col_DType).setCellRenderer(new CRDataType());
		jTbl_Model.getColumnModel().getColumn(_col_DType).setCellEditor(new CEDataType());
		jTbl_Model.getColumnModel().getColumn(_col_Default).setCellRenderer(new CRDefaultValue());
		jTbl_Model.getColumnModel().getColumn(_col_FactorType).setCellRenderer(new CRFactorType());
		
		jTbl_Model.getColumnModel().getColumn(_col_FactorType).setCellEditor(new CEFactorType());
		jTbl_Model.getColumnModel().getColumn(_col_FactorType).setMinWidth(120);
		
		// 23-pixel rows leave room for the 22-pixel button bars used by the renderers and editors.
		jTbl_Model.setRowHeight(23);
		jTbl_Model.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		setLayout(new GridLayout(1,1));
		add(mainBox);
		this.setPreferredSize(new Dimension(750,500));
		initDataChangeLsnr();
		
		// Save failures are shown with both the exception message and its stack trace instead of
		// being passed on.
		jBtn_Save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try{
					OnBtnSave();
				}catch(Exception exp){
					DetailErrorMsg.showError(ModelEditorView.this,getString("Failed to update model")+".\n"+ToolUtilities.getExceptionMessage(exp,true),ToolUtilities.getExceptionStatck(exp, true));
				}
			}
		});
		
		jBtn_Add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnAddAttr();
			}
		});
		
		jBtn_Delete.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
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
		jBtn_CopyFactors.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnCopyFactors();
				} catch (Exception exp) {
					DetailErrorMsg.showError(ModelEditorView.this, exp);
				}
			}
		});
		return mainBox;
	}
	
	/**
	 * Sends edits in the name, label and description fields to fireDataChanged, just as table
	 * changes do through tmodel.
	 */
	protected void initDataChangeLsnr(){
		DocumentListener docLsnr = new GuiUtil.MyDocumentListener() {
			public void fireDocumentChanged(DocumentEvent e) {
				fireDataChanged();
			}
		};
		jTxt_Name.getDocument().addDocumentListener(docLsnr);
		jTxt_Label.getDocument().addDocumentListener(docLsnr);
		jTxt_Desc.getDocument().addDocumentListener(docLsnr);
	}

	/**
	 * Any editor still open is stopped first, so its value is written to tmodel before rows are
	 * read. One Attribute per row is returned, in table order.
	 */
	public List<Attribute> getAttributeFromGui() throws Exception {
		GuiUtil.stopTableEditor(jTbl_Model,false);
		List<Attribute> lstAttrs = new ArrayList<Attribute>();
		for(int i=0;i<tmodel.getRowCount();i++) lstAttrs.add(getAttributeFromGui(i));
		return lstAttrs;
	}
	
	/**
	 * Builds one attribute from a clone of the column-0 object, so the row's stored attribute is
	 * not changed. Every result gets operate type 1 and read-write access.
	 */
	public Attribute getAttributeFromGui(int rowIdx) throws Exception {		
		Attribute attr = (Attribute)((Attribute)tmodel.getValueAt(rowIdx, _col_Attr)).clone();
		
		String sName = ToolUtilities.getString(tmodel.getValueAt(rowIdx, _col_Name),"",true);
		attr.setOperateType(1);
		attr.setAccessType(AttributeType.s_ATYPE_READ_WRITE);		
		String sLabel = ToolUtilities.getString(tmodel.getValueAt(rowIdx, _col_Label),"",true);
		String sDesc  = ToolUtilities.getString(tmodel.getValueAt(rowIdx, _col_Desc),"",true);
		Object dataType = tmodel.getValueAt(rowIdx, _col_DType);		
		Boolean blNull = (Boolean) tmodel.getValueAt(rowIdx, _col_CanBeNull);
		
		String sFactorType = ToolUtilities.getString(tmodel.getValueAt(rowIdx, _col_FactorType),"",true);
		if(PIMBase.isStaticType(sFactorType)){//Static Type
			attr.setCustomerExtension(false);
			attr.setCustomerExtension("");
			
			
			// An enum data type stores the enum's RDN, clears min and max and always allows empty
			// values. The type becomes MultiEnum or SingleEnum depending on the enum.
			if(dataType instanceof MDEnum){//the user choose a enum
				MDEnum mdEnum = (MDEnum) dataType;
				attr.setType(mdEnum.isMultiValues()?"MultiEnum":"SingleEnum");
				attr.setEnum(mdEnum.getRDN());
				attr.setMin(null);
				attr.setMax(null);// 没有最大最小值了
				attr.setCanBeEmpty(true);
				//default value for enum
				if(isColumnDefaultEnable(rowIdx)){//static ==>颜色为黑,可编辑;, 动态=>颜色为灰,不可编辑 
					String dftV = ToolUtilities.getString(tmodel.getValueAt(rowIdx, _col_Default),"");
					if(!ToolUtilities.isStringEmpty(dftV)){
						// The default must be an integer naming an existing item. For example, "3"
						// on an enum without value 3 throws the "invalid" exception, and "abc"
						// fails in parseInt; either way the whole save stops.
						Integer dftInt = Integer.parseInt(dftV);
						EnumItem item = mdEnum.getItemSet().getByValue(dftInt);
						if(item ==null){
							throw new Exception(getString("Default value of enum is invalid")+" : "+dftInt);
						}
						attr.setDefaultValue(""+dftInt);//default is a int
					}
				}else{
					attr.setDefaultValue(null);
				}
			}else{
				// Plain static types clear min and max to empty strings. Max is set again from the
				// length cell only when length applies and is not empty, parsed with
				// ToolUtilities.getInteger and fallback 0.
				String sDType = ToolUtilities.getString(tmodel.getValueAt(rowIdx, _col_DType),"",true);
				attr.setType(sDType);
				attr.setMin("");
				attr.setMax("");
				if(isColumnLengthEnable(rowIdx)){
					String sLength = (String) tmodel.getValueAt(rowIdx, _col_Length);
					if(!ToolUtilities.isStringEmpty(sLength))
					  attr.setMax(""+ToolUtilities.getInteger(sLength, 0));
				}
				attr.setCanBeEmpty(blNull);
				//default value
				if(isColumnDefaultEnable(rowIdx)){
					String sDefult = (String) tmodel.getValueAt(rowIdx, _col_Default);
					attr.setDefaultValue(sDefult);
				}else{
					attr.setDefaultValue("");
				}
			}
		}else{//Extension Type
			if(PIMBase.isFBom(sFactorType)){
				attr.setType("ManagedData");
			}else if(PIMBase.isDependPsm(sFactorType)){
				attr.setType("ManagedData");
			}else{
				attr.setType("String");				
			   if(PIMBase.isDS(sFactorType)||PIMBase.isServer(sFactorType)){
				   attr.setMax("256");
				}else{
					attr.setMax(null);
				}
			}			
			attr.setCustomerExtension(true);
			attr.setCustomerExtension(sFactorType);
			attr.setCanBeEmpty(blNull);
		}
		attr.setName(sName);
		attr.setLable(sLabel);
		attr.setDescription(sDesc);
		return attr;
	}	
	
	/**
	 * Factor type list fetched from the server once and cached. A failed fetch is rethrown
	 * unchecked and leaves the cache null, so the next call tries again.
	 */
	protected Collection<KeyValuePair> _allFactoryType = null;
	public synchronized Collection<KeyValuePair> getFactorType(){
		if(_allFactoryType==null){
			try {
				_allFactoryType = dfcutil.getDfcIntf().getAllFactorType();
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}
		return _allFactoryType;
	}
	
	/**
	 * Exact key matches in the factor type list come first. Encoded table-like, data stream and DB
	 * entity values fall back to their kind's description, and anything else is returned
	 * unchanged. For example, a full table definition that is not itself a key shows the generic
	 * "table" description.
	 */
	public String getFactorTypeDesc(String sFactorType) {
		Collection<KeyValuePair> all = getFactorType();
		for(KeyValuePair one:all){
			if(ToolUtilities.isStringEqual(sFactorType, (String)one.getKey())){
				return (String) one.getValue();
			}
		}
		if(PIMBase.isTable(sFactorType))return  SrvRes.getString(PIMBase.getExtTypeDesc("table"));
		if(PIMBase.isETable(sFactorType))return SrvRes.getString(PIMBase.getExtTypeDesc("etable"));
		if(PIMBase.isGTable(sFactorType))return SrvRes.getString(PIMBase.getExtTypeDesc("gtable"));
		if(PIMBase.isDependPsm(sFactorType))return SrvRes.getString(PIMBase.getExtTypeDesc("dependPsm"));
		if(PIMBase.isDataStream(sFactorType))return SrvRes.getString(PIMBase.getExtTypeDesc("dataStreams"));
		if(PIMBase.isDBEntity(sFactorType))return BasicDBEntity.DBENTITY_DESC;
		
		return sFactorType;
	}
	
	/**
	 * Appends a nullable String attribute named NewAttr with max 256 and a translated label; it
	 * has no valid ID, so it shows as new. Failures are only printed.
	 */
	public void OnBtnAddAttr(){
		GuiUtil.stopTableEditor(jTbl_Model);
		Attribute attr;
		try {
			attr = MDUtil.createAttribute("NewAttr", "String", null, "256", true);
			attr.setLable(getString("newAttr"));
			insertRow(attr);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	public void OnBtnDeleteAttr(){
		GuiUtil.stopTableEditor(jTbl_Model);
		int[] iRows = jTbl_Model.getSelectedRows();
		// Rows are removed from the highest index down so the remaining selected indexes stay
		// valid; fixed attributes are skipped without any message.
		for(int i=iRows.length-1;i>=0;i--){
			Attribute attMeta = (Attribute) tmodel.getValueAt(iRows[i], _col_Attr);
			if(isAttrFixed(attMeta.getName()))continue;
			tmodel.removeRow(iRows[i]);
		}
	}
	/**
	 * Moves only the first selected row up by one and keeps it selected; row 0 stays where it is.
	 */
	public void OnBtnUp(){
		GuiUtil.stopTableEditor(jTbl_Model);
		int iRow = jTbl_Model.getSelectedRow();
		if(iRow<0)return;
		int iNewRow = Math.max(0, iRow-1);
		if(iNewRow == iRow) return;
		tmodel.moveRow(iRow, iRow, iNewRow);
		jTbl_Model.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}
	
	/**
	 * Moves only the first selected row down by one and keeps it selected; the last row stays
	 * where it is.
	 */
	public void OnBtnDown(){
		GuiUtil.stopTableEditor(jTbl_Model);
		int iRow = jTbl_Model.getSelectedRow();
		if(iRow<0) return;
		int iMax = tmodel.getRowCount()-1;
		int iNewRow = Math.min(iMax, iRow+1);
		if(iNewRow == iRow)return;
		tmodel.moveRow(iRow, iRow, iNewRow);
		jTbl_Model.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}
	public String getModelName(){return jTxt_Name.getText();}
	public String getModelLabel(){return jTxt_Label.getText();}
	public String getModelDescl(){return jTxt_Desc.getText();}
	
	
	public Model getOriginalModel(){
		return _modelMo;
	}
	
	/**
	 * Returns a clone of the working model with the header fields applied; attributes are not
	 * included and _modelMo is not changed.
	 */
	public Model getModelFromGui() throws McValidationException{
		Model newModel = (Model) _modelMo.clone();
		newModel.setName(jTxt_Name.getText());
		newModel.setLable(jTxt_Label.getText());
		newModel.setDescription(jTxt_Desc.getText());
		return newModel;
	}
	
	/**
	 * Copies the header fields into _modelMo if any of them differs, then collects the attributes.
	 * Collection can throw (for example an invalid enum default) before the server is called. The
	 * save then runs under a wait dialog, and a model selection event is fired afterwards.
	 */
	public void OnBtnSave() throws Exception{
		String orgName = _modelMo.getName();
		String orgLabel= _modelMo.getLable();
		String orgDesc = _modelMo.getDescription();
		String newName = jTxt_Name.getText();
		String newLabel= jTxt_Label.getText();
		String newDesc = jTxt_Desc.getText();
		if(ToolUtilities.compareString(orgName, newName)!=0 
			|| ToolUtilities.compareString(orgLabel, newLabel)!=0
			|| ToolUtilities.compareString(orgDesc, newDesc)!=0){
			_modelMo.setName(newName);
			_modelMo.setLable(newLabel);
			_modelMo.setDescription(newDesc);
		}
		List<Attribute> attrs = getAttributeFromGui();
				
		// JWaitDialog calls _doSavePIM by name with these three arguments, so the method's name
		// and parameters must stay as they are.
		JWaitDialog.showWaitDialog(getString("Saving PIM model"),CNClientUtil.getTopoWindow(),this,"_doSavePIM",new Object[]{_modelMo,_modelFolder,attrs});
		
		//刷新树
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_SELECT_ONE_MODEL,new Object[]{_modelMo.getRDN(),_modelMo}));
	}
	
	/**
	 * Replaces the working model with the object returned by the server's save.
	 */
	public void _doSavePIM(Model model,String pimFolder,List<Attribute> attributeList) throws Exception{
		_modelMo = dfcutil.getDfcIntf().savePIMModel(model,pimFolder,attributeList);
	}
	
	/**
	 * Listeners bound to this component are removed first, so calling this again does not stack
	 * duplicate listeners. Each listener returns this view from getBindComponent so
	 * removeAllListenerOfComponent can find it.
	 */
	public void initGuiEventLsnr(){	
		dfcutil.removeAllListenerOfComponent(this);
		if(_blHandelModelTreeEvent){
			dfcutil.addListener(AllGuiEvents.MDA_SELECT_ONE_MODEL,new GuiEventListener() {
				public boolean handleEvent(GuiEvent evt) {
					evt.getString(0);
					Model model = (Model) evt.getParam(1);
					try {
						showModel(model, null);
					} catch (Exception exp) {
						exp.printStackTrace();
					}
					return false;
				}
				
				public Component getBindComponent() {
					return ModelEditorView.this;
				}
			});
		}		
		dfcutil.addListener(AllGuiEvents.MDA_CHANGE_TYPE_STATIC_2_DYNAMIC,new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {	
				// Type change events are application-wide; comparing the first parameter with this
				// view keeps other editors from reacting.
				if(evt.getParam(0)!=ModelEditorView.this)return false;
				OnSwitchStatic2Extendion(evt.getInt(1));
				return false;
			}
			
			public Component getBindComponent() {
				return ModelEditorView.this;
			}
		});
		
		dfcutil.addListener(AllGuiEvents.MDA_CHANGE_TYPE_DYNAMIC_2_STATIC,new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {	
				if(evt.getParam(0)!=ModelEditorView.this)return false;
				// Both directions go to OnSwitchStatic2Extendion, which only resets the ID, sets
				// the data type to "String" and recomputes the row.
				OnSwitchStatic2Extendion(evt.getInt(1));
				return false;
			}
			
			public Component getBindComponent() {
				return ModelEditorView.this;
			}
		});
		
		// dfcutil calls OnEvtRefresh by name when this event fires.
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT,this,"OnEvtRefresh");
	}
	
	/**
	 * Reloads the shown model from the server by its RDN and shows it again. Any failure,
	 * including having no model shown, is only logged to the console.
	 */
	public void OnEvtRefresh(GuiEvent evt){
		try {						
			showModel((Model)dfcutil.getDfcIntf().getMo(getOriginalModel().getRDN()));
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}
	
	/**
	 * A saved row gets ID -1 on the row's own attribute object, so it is marked new or needing
	 * rebuild and saved as such. The data type is then reset to "String" and the dependent cells
	 * are recomputed.
	 */
	public void OnSwitchStatic2Extendion(int iRow){
		if(!isNewRow(iRow)){			
			Attribute attr = (Attribute) tmodel.getValueAt(iRow, _col_Attr);
			attr.setID(-1l);
			tmodel.setValueAt(attr, iRow, _col_Attr);
		}
		tmodel.setValueAt("String", iRow, _col_DType);//Must be a string
		updateColumnDisable(iRow);
	}

	public void showModel(Model model) throws Exception {
		showModel(model, null);
	}
	/**
	 * Exact name match against the basic model's attributes; false when no basic list was loaded.
	 */
	public boolean isBasicAttribute(String attrName){
		if(_basicAttr!=null){
			for(Attribute att: _basicAttr){
				if(ToolUtilities.isStringEqual(att.getName(),attrName))return true;
			}
		}
		return false;
	}
	/**
	 * Returns the first row whose name cell equals the given name, or -1 if none does.
	 */
	public int findAttribute(String attrName){
		for(int i=0;i< tmodel.getRowCount();i++){
			String name = (String) tmodel.getValueAt(i, _col_Name);
			if(ToolUtilities.isStringEqual(name, attrName)){
				return i;
			}
		}	
		return -1;
	}
	public void selectAttribute(String attrName){
		int row = findAttribute(attrName);
		if(row>=0) GuiUtil.selectTableCell(jTbl_Model, row, _col_Name);
	}
	/**
	 * Resets the model, folder, header fields and rows; _basicAttr keeps its earlier value.
	 */
	public void clearData(){
		_modelMo = null;
		_modelFolder = null;
		jTxt_Name.setText(null);
		jTxt_Label.setText(null);
		jTxt_Desc.setText(null);
		GuiUtil.clearTableRows(tmodel);
	}
	/**
	 * True only while showModel runs, so loading rows and text does not count as a user change.
	 */
	protected boolean _isShowing = false;
	
	/**
	 * Loads a model into the view with _isShowing set, so OnModified is not called. The basic
	 * attribute list is refreshed only when the model has a valid ID. Attributes come from a
	 * ModelExt's own list or are fetched by RDN, and hidden names are skipped. Load errors are
	 * shown and then rethrown, and column widths are adjusted either way.
	 */
	public synchronized   void showModel(Model model,String parentFolder) throws Exception {
		_isShowing = true;
		try{
			_modelMo  = (Model) model.clone();
			_modelFolder = parentFolder;
			if(_modelMo.isIDValid()){
				String basicModel = dfcutil.getDfcIntf().getBasicModel(model.getRDN());
				_basicAttr = dfcutil.getDfcIntf().getModelAttrList(basicModel);
			}
			jTxt_Name.setText(model.getName());
			jTxt_Label.setText(model.getLable());
			jTxt_Desc.setText(model.getDescription());
			while(tmodel.getRowCount()>0)tmodel.removeRow(0);	
			if(_modelMo==null) return;
			try {		
				List<Attribute> lstAttrs = null;
				if(model instanceof ModelExt){
					lstAttrs = ((ModelExt)model).getLstAttr();
				}else{
					lstAttrs = dfcutil.getDfcIntf().getModelAttrList(model.getRDN());					
				}
				for(Iterator<Attribute> it = lstAttrs.iterator(); it.hasNext();){
					Attribute attMeta = it.next();
					if(!isAttrVisible(attMeta.getName()))continue;
					insertRow(attMeta);
				}
			}catch (Exception e) {				
				DetailErrorMsg.showError(this, e);
				throw e;
			}finally{
				GuiUtil.adjustTableColumnWidth(jTbl_Model, false);
			}
		}finally{
			_isShowing = false;
		}
	}
	/**
	 * True only when a model is loaded and it has no valid ID yet, so it has never been saved.
	 */
	public boolean isCreateNewModel(){
		return getOriginalModel()!=null && (!getOriginalModel().isIDValid());
	}
	public void insertRow(Attribute attMeta) throws Exception {
		tmodel.addRow(attr2Row(attMeta));
	}
	
	/**
	 * Builds a row in _col_ order. An enum attribute's data type is resolved to its MDEnum by RDN,
	 * or left as the raw enum string when no enum is found. The factor type cell is null for
	 * non-extension attributes.
	 */
	public Object[] attr2Row(Attribute attMeta) throws Exception{
		Object dataType = attMeta.getType();
		if(attMeta.isEnum()){
			dataType = dfcutil.getDfcIntf().getEnumByRDN(attMeta.getEnum());
			if(dataType==null)dataType = attMeta.getEnum();
		}
		
		Object row[] = new Object[]{
				attMeta,
				attMeta.getName(),
				attMeta.getLable(),
				attMeta.getDescription(),
				attMeta.isCustomerExtension()?attMeta.getCustomerExtension():null,//Factor type
				dataType,//DataType
				attMeta.getMax(),
				new Boolean(attMeta.getCanBeEmpty()),
				attMeta.getDefaultValue()
		};
		return row;
	}
	
	public static Model showEditDialog(Component parent,Model model){
		return showEditDialog(parent, model, null);
	}
	/**
	 * Gets the editor from GuiPluginMgr rather than constructing it, then runs the dialog flow
	 * below.
	 */
	public static Model showEditDialog(Component parent,Model model,String parentFolder){
		ModelEditorView  editor = GuiPluginMgr.newInstance(ModelEditorView.class);
		return ModelEditorView.showEditDialog(editor,parent, model, parentFolder);
	}
	
	/**
	 * Runs the editor as a dialog whose OK button does the saving. It returns null on cancel, the
	 * unchanged model when the user may not update, and the saved model otherwise. A failed save
	 * shows the error and reopens the dialog with the edits kept.
	 */
	public static Model showEditDialog(final ModelEditorView editor,Component parent,Model model,String parentFolder) {
		editor.jBtn_Save.setVisible(false);
		if(dfcutil.isSvnEnable())editor.jBtn_RestoreFromSvn.setVisible(true);
		editor.jBtn_QuerySvnHistory.setVisible(false);
		
		try {
			editor.showModel(model,parentFolder);
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor,parent,dfcutil.getInstance(),false);
			
			// Updating needs both normal write mode and the PIM_CREATE_UPDATE privilege for this
			// model; without them the OK button is hidden.
			boolean canUpdate = dfcutil.isNormalWritable() && smGuiUtil.hasPrivilege("PIM_CREATE_UPDATE", model);
			dlg.getOkButton().setVisible(canUpdate);
			GuiUtil.setDialogBestSize(dlg, 0.7f, 640, 480);
			dlg.pack();
			GuiUtil.centerWindow(dlg);
			while(true) {
				if(!dlg.showModel()){
					return null;
				}
				if(!canUpdate){return model;}
				try{
					editor.OnBtnSave();
					return editor._modelMo;
				}catch(Exception exp){
					DetailErrorMsg.showError(parent,editor.getString("Failed to update model")+".\n"+ToolUtilities.getExceptionMessage(exp,true),ToolUtilities.getExceptionStatck(exp, true));
				}
			}
			
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}
	public boolean isAttrVisible(String sAttrName) {
		return PIMBase.isAttrVisible(sAttrName);
	}
	/**
	 * A name is fixed if PIMBase marks it so or it belongs to the basic model's attributes.
	 */
	public boolean isAttrFixed(String sAttrName) {
		return PIMBase.isAttrFixed(sAttrName) || isBasicAttribute(sAttrName);
	}
	
	/**
	 * Nothing is editable when the view is read-only, and column 0 never is. Names stay editable
	 * on new models, unsaved rows or in debug mode, and otherwise only while no objects of the
	 * model exist. Length, default and data type follow their rules. A fixed attribute allows only
	 * its label.
	 */
	public boolean isCellEditable(int row,int column){
		if(!_isEditable)return false;
		if(column==_col_Attr)return false;
		Attribute attMeta = (Attribute) tmodel.getValueAt(row, _col_Attr);		
		if(column==_col_Name){
			if(isCreateNewModel())return true;
			if(!attMeta.isIDValid()) return true;
			if(ToolUtilities.isDebug())return true;
			if(isAttrFixed(attMeta.getName()))return false;
			//如果有psm了，就不让修改了
			try {
				// The server is asked on every check of a saved, non-fixed name, and a failed
				// count makes the name read-only.
				int iPsmCount = dfcutil.getDfcIntf().countMO(getOriginalModel(), null);
				if(iPsmCount>0){return false;}
				return true;
			} catch (Exception exp) {
				exp.printStackTrace();
				return false;
			}
		}else if(column==_col_Length){
			if(!isColumnLengthEnable(row))return false;
		}else if(column == _col_Default){
			if(!isColumnDefaultEnable(row))return false;
		} else if(column == _col_DType){
			if(! isColumnDTypeEnable(row)){//static ==>颜色为黑,可编辑;, 动态=>颜色为灰,不可编辑 
				return false;
			}
		}
		// For example, on a fixed attribute the label cell stays editable while description and
		// factor type do not.
		if(isAttrFixed(attMeta.getName()) && column != _col_Label)return false;//只能改label
		return true;
	}
	
	/**
	 * Passes user changes to OnModified but drops those made while showModel is loading.
	 */
	private void fireDataChanged(){
		if(_isShowing)return;
		OnModified();
	}
	/**
	 * 有任何修改则调用,默认不处理
	 */
	protected void OnModified(){
		
	}

	boolean _isEditable = true;
	/**
	 * Sets the table's editability and the three header fields together, and hides the attribute
	 * toolbar and import button when read-only.
	 */
	public void setEditable(boolean isEditable){
		_isEditable = isEditable;
		jTxt_Name.setEditable(isEditable);
		jTxt_Label.setEditable(isEditable);
		jTxt_Desc.setEditable(isEditable);
		jBox_Toolbutton.setVisible(isEditable);
		jBtn_ImportModel.setVisible(isEditable);
	}
	public boolean isEditable() {
		return _isEditable;
	}



	/**
	 * Reads the chosen XML file with external entities and external DTD loading turned off. It
	 * converts the root's Meta element into a ModelExt and merges it into the view. Returns
	 * quietly if the chooser is not approved or the file has no Meta element.
	 */
	public void OnBtnImportPIM() throws Exception {
        JFileChooser flChsr =new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(false);
        flChsr.setFileFilter(new MdaFileFilter("xml"));
        if(0 != flChsr.showOpenDialog(this))return;
        File selFile = flChsr.getSelectedFile();
        if(selFile==null)return;
        GuiUtil.setLastFolder(selFile);
        
        SAXReader reader = new SAXReader();
        //do not resolve external entities or DTDs
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = reader.read(selFile);
        Element root = doc.getRootElement();
        Element eleMeta = root.element("Meta");
        if(eleMeta==null)return;
        ModelExt modelExt = BackupUtil.ModelextFromElement(eleMeta,"UTF-8",null);
		importModelExt(modelExt);
	}
	
	/**
	 * Overwrites the header fields and merges in the attributes; rows absent from the imported
	 * model are kept.
	 */
	public void importModelExt(ModelExt modelExt) throws Exception{
		jTxt_Name.setText(modelExt.getName());
		jTxt_Label.setText(modelExt.getLable());
		jTxt_Desc.setText(modelExt.getDescription());
		insertAttributes(modelExt.getLstAttr());
	}
	/**
	 * Merges attributes by name, skipping hidden and fixed ones and changing the given objects in
	 * place. A matching row is replaced at the same index, keeping its ID and parent unless the
	 * extension flag differs, in which case the ID becomes -1. Unmatched attributes are appended
	 * as new under the current model, so _modelMo must be set.
	 */
	public void insertAttributes(List<Attribute> lstAttrs) throws Exception{
		if(ToolUtilities.isObjectEmpty(lstAttrs))return;
		for(Attribute attr: lstAttrs){
			if(!PIMBase.isAttrVisible(attr.getName()))continue;
			if(PIMBase.isAttrFixed(attr.getName()))continue;
			if(attr.isEnum()){
				// An enum reference is first looked up as a name and replaced by that enum's RDN.
				// Failing that, it is checked as an RDN. If neither is found, an error is shown,
				// but the attribute is still inserted.
				MDEnum mdEnum = dfcutil.getDfcIntf().getEnumByName(attr.getEnum());
				if(mdEnum!=null){
					attr.setEnum(mdEnum.getRDN());
				}else{//跟据名字找不到,再通过Enum的Rdn找
					mdEnum = dfcutil.getDfcIntf().getEnumByRDN(attr.getEnum());
					if(mdEnum==null){
						DetailErrorMsg.showError(this, dfcutil.getStringWithParam("Attribute used an invalid enum",attr.getNameText(),attr.getEnum()),attr.toString());
					}
				}
			}
			int iExistRow = -1;
			for(int i=0;i<jTbl_Model.getRowCount();i++){
				String sName = (String) tmodel.getValueAt(i, _col_Name);
				if(ToolUtilities.isStringEqual(sName, attr.getName())){
					iExistRow = i;
					break;
				}
			}
			attr.setPDN(_modelMo.getRDN());
			if(iExistRow>=0){
				Attribute oldAttr = (Attribute) ((Attribute)tmodel.getValueAt(iExistRow, _col_Attr)).clone();
				attr.setID(oldAttr.getID());
				attr.setPDN(oldAttr.getPDN());
				if(oldAttr.isCustomerExtension() != attr.isCustomerExtension()){//extension flag changed, treat as a new attribute
					attr.setID(-1);
				}
				tmodel.removeRow(iExistRow);
				tmodel.insertRow(iExistRow,attr2Row(attr));
			}else{
				attr.setID(-1);
				insertRow(attr);
			}
		}
	}
	/**
	 * Copies the attributes of a model picked in a dialog into this one through insertAttributes;
	 * cancelling the dialog does nothing.
	 */
	public void OnBtnCopyFactors() throws Exception {
    	ModelTreeView.ModelNode modelNode = ModelSelectView.showSelectDialog(this);
    	if(modelNode==null)return;
    	List<Attribute> lstAttrs = dfcutil.getDfcIntf().getModelAttrList(modelNode.mo.getRDN());
    	insertAttributes(lstAttrs);
	}

	/**
	 * Handles the three buttons created with this view as listener; any exception is shown in an
	 * error dialog instead of being passed on.
	 */
	public void actionPerformed(ActionEvent e) {
		try{
			if(e.getSource()==jBtn_ImportModel){
				OnBtnImportPIM();
			}else if(e.getSource() == jBtn_QuerySvnHistory){
				OnBtnQueryHistory();
			}else if(e.getSource() == jBtn_RestoreFromSvn){
				OnBtnRestoreSvn();
				
			}
		}catch(Exception exp){
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void OnBtnQueryHistory()  throws Exception {
		SvnLogTablePanel.showDialog(this,_modelMo);
	}
	
	/**
	 * Restores a chosen history version. It fetches the version under a wait dialog, deletes rows
	 * whose names the version lacks (highest index first), then merges the version in. For
	 * example, rows A, B, C against a version with A, C, D: B is removed, A and C are replaced in
	 * place, and D is appended as new.
	 */
	public void OnBtnRestoreSvn() throws Exception{
		SVNLogEntryExt svnEntry = SvnLogTablePanel.showSelectDialog(_modelMo);
		if(svnEntry == null)return;
		ModelExt modelExt = (ModelExt) JWaitDialog.showWaitDialog(getString("Get history version")+" : "+svnEntry.getRevision(),this,dfcutil.getDfcIntf(), "getHistoryVersion", new Object[]{_modelMo,svnEntry});
		if(modelExt==null)throw new RuntimeException("Can't get history version of this : "+svnEntry.getRevision());
		
		
		List<Integer> lstDel = new ArrayList<Integer>();
		//先删除历史版本中没有的属性
		for(int i=0;i<jTbl_Model.getRowCount();i++){
			String sName = (String) tmodel.getValueAt(i, _col_Name);
			boolean blFound = false;
			for(Attribute attr : modelExt.getLstAttr()){
				if(ToolUtilities.isStringEqual(sName, attr.getName())){blFound = true;break;}
			}
			if(!blFound)lstDel.add(i);
		}
		for(int i=lstDel.size()-1;i>=0;i--){
			tmodel.removeRow(lstDel.get(i));
		}
		importModelExt(modelExt);
	}
}
