/*
 * A Swing panel for one attribute of an edited object: the user picks an F.Bom, maps each of its
 * arguments to a runtime-context parameter, and can run it on a remote agent to debug it. Choosing
 * a BOM, through the tree dialog or showData, fills the parameter table from the BOM's arguments
 * and from the mapping stored on the object. Edits made in the table's combo editor or in the code
 * panel become ComboPair values in the value column, and every model change reaches the owning
 * editor through fireModified. setValueToMo writes the chosen BOM and its non-empty mappings back
 * to the object. The runtime context is cached in _rc. A remote launch builds a one-step job flow
 * and polls it on another thread until it stops.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.SubjectView.gui.MainEditor.FBomOpener;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.etlEditor.JAgentSelector;
import com.telrito.dfc.gui.job.etlEditor.JPsmCodePanel_LJava;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.SystemHook.FBomPlugin;
import com.telrito.dfc.mgr.env.EnvClientMgr;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_FBom;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;
import org.mvel2.TraceListener;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;
import org.mvel2.rmtLaunch.RpcRmtLaunchPollerIntf;

/**
 * 供 PIM 字段 T_FBom用的输入配置
 *
 */
public class FBomConfPanel extends JPanel implements ActionListener , GuiRestorer {
	public MoAttributePanel _psmEditor ;	// 所属的PSM编辑器
	/**
	 * Set only by showData; setValueToMo, getConsoleKey, remote launch and polling all read its
	 * name, so showData must run before them.
	 */
	public Attribute _attr ; // 所属属性定义
	JButton jBtn_SelectFBom = new JButton(dfcutil.getString("Select F.Bom") + "    " , GuiResource.getIcon("dev/folder.png")) ;
	JButton jBtn_OpenFBom =  new JButton(dfcutil.getString("Open F.Bom") + "    " , GuiResource.getIcon("dfc/fbom.png")) ;
	
	/**
	 * Supplies the operation time each time getRC rebuilds the runtime context.
	 */
	public JOpTimePanel jOpTime = new JOpTimePanel(true );
	JAgentSelector jAgtSelector = new JAgentSelector() ;
	/**
	 * Both tool buttons get this panel as their listener here, so their clicks reach
	 * actionPerformed; the two F.Bom buttons are wired in jbInit instead.
	 */
	JButton jBtn_RemoteLaunch = GuiUtil.createToolButton("com/ide/remote_launch.png", SrvRes.getString("Remote Debug"), this);
	JButton jBtn_Terminate = GuiUtil.createToolButton("com/ide/terminat.png", SrvRes.getString("Terminate"), this);
	JTextArea jTxt_Desc = new JTextArea() ;
	
	
	public static final String[] header =  new String[]{ dfcutil.getString("Parameter") , dfcutil.getString("Class Type") , dfcutil.getString("Input Value") } ; 
	/**
	 * These column indices must match the order of the entries in header.
	 */
	public static final int _param =0 ;
	public static final int _clsType =1 ;
	public static final int _value =2 ;
	/**
	 * Starts with no rows; only the value column can be edited, so the parameter name and class
	 * type stay as setSelectBom loaded them.
	 */
	SortButtonRenderer.SortableModel  _model = new SortButtonRenderer.SortableModel(header, 0){
		@Override
		public boolean isCellEditable(int row, int column) {
			return column == _value;
		}
	} ;
	JTable jTbl_Param = new JTable(_model) ;
	
 
	/**
	 * The code panel has no toolbar and no ETL, and takes its runtime context from this panel's
	 * getRC, so code completion sees the same parameters as the combo editor.
	 */
	public JPsmCodePanel_LJava jCodePanel =  new JPsmCodePanel_LJava(dfcutil.getInstance() , false){
		@Override
		public JToolBar initToolbar(){
			return null ;
		}
		
		@Override
		public TRuntimeContext getExtendRC(boolean blReload ) {
			return FBomConfPanel.this.getRC(blReload) ;
		}
		
		@Override
		public TEtl getETLFromGui() throws Exception {
			return null;
		}
		
		// Copies the edited code into the value cell of the selected row, which keeps the table
		// and the code panel in step.
		public void OnCodeModified() {
			// Skipped while setCodeText is loading text, otherwise showing a row's value would
			// immediately write it back and fire a modification.
			if( _settingCode)
				return ;
			// With no row selected the row is -1, so an edit made then is not stored anywhere.
			int selRow = jTbl_Param.getSelectedRow() ;
			if( ! (selRow >=0 && selRow < _model.getRowCount()))
				return ;
			// Cancels any open combo editor first, so that editor cannot later overwrite the value
			// set below.
			GuiUtil.cancelTableEditor(jTbl_Param, true);
			String s = getCode() ;
			// Stored without a label, so the cell shows the raw code text.
			_model.setValueAt(new ComboPair(s), selRow, _value);
		}
		
	} ; 
	
	public FBomConfPanel(MoAttributePanel psmEditor) {
		_psmEditor = psmEditor ;
		jbInit() ;
	}
	
	public void jbInit(){
		Box mainBox = MBox.createVerticalBox() ;
		jTbl_Param.getColumnModel().getColumn(_param).setMinWidth(80) ;
		jTbl_Param.getColumnModel().getColumn(_clsType).setMinWidth(60) ;
		// The value column edits through a combo of context parameters and renders only the raw
		// value.
		jTbl_Param.getColumnModel().getColumn(_value).setCellEditor(new CE_Argument()) ;
		jTbl_Param.getColumnModel().getColumn(_value).setCellRenderer(new CR_Argument()) ;
		jTbl_Param.getColumnModel().getColumn(_value).setMinWidth(150) ;
		jTbl_Param.setSelectionMode(ListSelectionModel.SINGLE_SELECTION) ;
		// Loading the selected row's value goes through setCodeText, so changing the selection
		// never counts as an edit.
		jTbl_Param.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				setCodeText(getSelectArgValue());
			}
		}) ;
		
		// Fires on edits and also on the row clearing and adding in setSelectBom; fireModified
		// decides whether the owner is told.
		_model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				fireModified() ;
			}
		}) ;
		
		jBtn_SelectFBom.setHorizontalTextPosition(SwingConstants.LEFT);
		int leftSize = 150 ;
		mainBox.add(MBox.VStrut(5)) ;
		jTxt_Desc.setEditable(false) ;
		jTxt_Desc.setBackground(new Color(255,255,230)) ;
	    mainBox.add(MBox.createHBar(21 , new Component[]{MBox.HStrut(3) , jBtn_SelectFBom ,jBtn_OpenFBom,  MBox.HSeperator(), 
    			    jOpTime , jAgtSelector ,  jBtn_RemoteLaunch , jBtn_Terminate, MBox.HGlue() })) ;
	    mainBox.add(MBox.VStrut(2)) ;
	    JScrollPane jScrMemo = new JScrollPane(jTxt_Desc) ;
	    jScrMemo.setPreferredSize(new Dimension(200,200)) ;
	    jScrMemo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200)) ;
	    mainBox.add(MBox.createHBar(new Component[]{MBox.HStrut(3) , jScrMemo , MBox.HStrut(3)})) ;
	    mainBox.add(MBox.VStrut(10)) ;
	    
	    JSplitPane jSpl = new JSplitPane(JSplitPane.VERTICAL_SPLIT , new JScrollPane(jTbl_Param) , jCodePanel) ;
	    jSpl.setDividerLocation(200) ;
	    jSpl.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Parameter Mapping"))) ;
	    mainBox.add(MBox.createHBar(jSpl));
	    
	    
	    mainBox.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 2)) ;
	    this.setLayout(new GridLayout(1,1));
		add(mainBox) ;
		jBtn_SelectFBom.addActionListener(this) ;
		jBtn_OpenFBom.addActionListener(this) ;
		
		// Terminate stays disabled until polling starts a run and is disabled again when the run
		// ends.
		jBtn_Terminate.setEnabled(false) ;
	}
	
	// 返回选择的参数值 
	public String getArgValue(int row){
		// Returns "" for an out-of-range row such as -1, for an empty cell and for a cell that is
		// not a ComboPair; a pair with a null value also gives "".
		if( row >=0 && row < _model.getRowCount()){
			Object obj = _model.getValueAt(row, _value) ;
			if( obj == null ) return "" ;
			if( obj instanceof ComboPair)
				return ToolUtilities.getString(((ComboPair)obj).value, "") ;
			else return "" ;
		}
		return "" ;
	}
	
	// 返回选择的参数值 
	public String getSelectArgValue(){
		return getArgValue(jTbl_Param.getSelectedRow()) ;
	}
	
	/**
	 * Holds a mapped value, meaning a parameter name or code text, together with an optional HTML
	 * label used only in the combo list.
	 */
	public static class ComboPair {
		public String value ;
		public String label ;
		public ComboPair(String v){
			this(v , null) ;
		}
		public ComboPair(String v , String l){
			value = v ;
			label = l; 
		}
		
		public String getLabel(){
			// Falls back to the value when the label is null or empty, e.g. a pair ("$X", null)
			// displays as "$X".
			return ToolUtilities.isStringEmpty(label) ? value : label ;
		}
		
		@Override
		public String toString(){
			return getLabel() ;
		}
		
		/**
		 * Compares the values only and ignores the labels.
		 */
		public boolean equals(ComboPair o) {
			return ToolUtilities.isStringEqual(value, o == null ? null: o.value) ;
		}
	}
	
	/**
	 * Draws the pair's raw value rather than its HTML label, so a mapped cell reads "$X" instead
	 * of "$X(label) - java.lang.Integer".
	 */
	class CR_Argument extends DefaultTableCellRenderer{
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if( value != null && value instanceof ComboPair)
					setText(ToolUtilities.getString(((ComboPair)value).value, "")) ;
			return this; 
		}
		
	}

	/**
	 * A combo editor listing the context parameters; the list is rebuilt for the row being edited
	 * each time editing starts.
	 */
	class CE_Argument extends DefaultCellEditor{
		
		@SuppressWarnings("unchecked")
		public CE_Argument(){
			super(new JComboBox()) ;
			getCombo().setEditable(false) ;
			// Row -1 fills the list without any type highlighting, because no argument is current
			// yet.
			initComboData(-1) ;
			getCombo().addActionListener(new ActionListener() {
				// Choosing an item previews its value in the code panel; setCodeText's guard keeps
				// this from writing the value into the cell.
				public void actionPerformed(ActionEvent e) {
					try{
						String v = "" ;
						Object obj = getCombo().getSelectedItem() ;
						if( obj == null )
							setCodeText("");
						else 
						if( obj instanceof ComboPair){
							v = ToolUtilities.getString(((ComboPair)obj).value, "") ;
							setCodeText(v) ;
						}
					}catch(Throwable err){err.printStackTrace();}
				}
			}) ;
		}
		
		@SuppressWarnings("unchecked")
		JComboBox<ComboPair> getCombo(){
			return (JComboBox<ComboPair>)getComponent();
		}
		
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// Rebuilds the items for this row, then selects the item whose value equals the cell's
			// value.
			super.getTableCellEditorComponent(table, value, isSelected, row, column);
			initComboData(row) ;
			if( value != null && value instanceof ComboPair){
				ComboPair pv = (ComboPair)value ;
				ComboPair exist= null ;
				for( int i = 0 ; i < getCombo().getItemCount() ; i++){
					ComboPair o = getCombo().getItemAt(i) ;
					if( o != null && ToolUtilities.isStringEqual(o.value, pv.value)){
						exist = o ;
						break ;
					}
				}
				
				// A value that matches no parameter, such as code typed in the code panel, is
				// appended as its own item, so opening the editor does not lose it.
				if( exist == null){
					exist = pv ;
					getCombo().addItem(pv) ;
				}
				
				getCombo().setSelectedItem(exist);
			}
			// Opens the popup later, so one click both starts editing and shows the choices.
			GuiUtil.invokeLater(getCombo(), "showPopup", new Object[]{});
			return getComponent() ;
		}
		
		public void initComboData(int currRow){
			getCombo().removeAllItems() ;
			// The leading empty pair lets the user clear a mapping; getParaMapFrmGui then drops
			// that parameter.
			getCombo().addItem(new ComboPair("",""));
			FBom.FBomArg currArg = null ;
			if( _currBom != null && currRow >= 0){
				try{
					// Looks up the argument by row index, which assumes the table rows are in the
					// BOM's argument order as setSelectBom adds them.
					currArg = (FBom.FBomArg) _currBom.getArguments().get(currRow) ;
				}catch(Throwable err){err.printStackTrace();}
			}
			
			ManagedData psm =  _psmEditor.getOriginalMO() ;
			FBomPlugin plugin = SysPluginMgr.newInstance(FBomPlugin.class) ;
			TRuntimeContext rc = getRC(false) ;
			// Without a runtime context the list holds only the empty item.
			if( rc == null )
				return ;
			Map<String, Object> map = rc.getAllParams() ;
			for( Map.Entry<String, Object> ent:map.entrySet()){
				String var = ent.getKey() ;
				String label = "<html>" + var ;
				// Parameters starting with $PSM_ or $PSM$ are never offered.
				if( var.startsWith("$PSM_") || var.startsWith("$PSM$"))
					continue ;
				String attLabel = plugin.getParamLabel(psm,var) ;
				// Appends the plugin's label only when it is non-empty and differs from the
				// variable name.
				if( ! ToolUtilities.isStringEmpty(attLabel) && ! ToolBasic.isStringEqual(var, attLabel))
					label += "(" + attLabel+")"  ;
				Object v = ent.getValue() ;
				String clazz = v == null ? "NULL" :  v.getClass().getName() ;
				// For a parameter tied to an attribute of the object, the class shown is the
				// attribute's declared runtime type instead of the class of the current value.
				if( PIMBase.isModRC(var)){
					String attName =  PIMBase.getAttrNameByPsmRC(var) ;
					AttributeType attType = psm.getAttributeType(attName) ;
					if( attType != null ){
						Class clz = PIMBase.getAttributeRCType(attType) ;
						if( clz != null )
							clazz = clz.getName() ;
					}
				}

				// A null value shows no class. Otherwise green marks a class equal to the
				// argument's full class, e.g. var "$A" holding an Integer against a
				// java.lang.Integer argument gives "<html>$A<font size=3 color=green> -
				// java.lang.Integer</font></html>", and any other class is gray.
				if( v != null ){
					String color = "gray" ;
					if( currArg != null && ToolUtilities.isStringEqual(currArg.getFullClass(), clazz))
						color = "green" ;

					label += "<font size=3 color="+color+"> - " + clazz + "</font>" ;
				}

				label += "</html>" ;

				getCombo().addItem(new ComboPair(var,label)) ;	
			}

		}
		
	}
	
	/**
	 * True only while setCodeText runs; OnCodeModified checks it to tell loaded text from user
	 * edits.
	 */
	boolean _settingCode = false ;
	public void setCodeText(String code){
		_settingCode = true ;
		try{
			jCodePanel.setCode(null, code) ;
		}finally{
			_settingCode = false ;
		}
	}
	
	public static String translatePsmArg(String arg ){
		return arg ;
	}
	
	
	
	/**
	 * Writes the chosen BOM's RDN, or null when none is chosen, plus the non-empty parameter
	 * mappings; it does nothing without an object or an attribute.
	 */
	public void setValueToMo(ManagedData psm) throws McValidationException{
		if( psm == null || _attr == null )
			return  ;
		FBom selBom = getSelectedBomFrmGui() ;
		psm.setAttribute(_attr.getName(), selBom == null ? null : selBom.getRDN());
		PIMBase.putFBomParaMap(psm, _attr.getName(), getParaMapFrmGui()) ;
	}
	
	 
	
	/**
	 * The cached context, rebuilt only when it is missing or a reload is requested.
	 */
	TRuntimeContext _rc = null ;
	public TRuntimeContext getRC(boolean reload) {
		return getRC(reload , false) ;
	}
	
	public TRuntimeContext getRC(boolean reload, boolean getNewFBomFromGui){
		try{
			// Builds from the editor's current UI data, not the saved object, so unsaved edits to
			// other attributes are included.
			if( _rc == null || reload ){
				ManagedData psm = _psmEditor.getDataFrmUI_Total() ;
				OpTime opTime = new OpTime(jOpTime.getOpTime()) ;
				// Used by remote launch, so the run sees the BOM and mappings as shown now, even
				// before they are saved.
				if( getNewFBomFromGui)
					setValueToMo(psm);
				_rc = PIMBase.preparePsmRC(new TRuntimeContext(),psm , dfcutil.getDfcIntf(), EnvClientMgr.getInstance(),
						opTime , true ) ;
			}
			return _rc ;
		}catch(Exception exp){
			exp.printStackTrace();
			return null ;
		}
	}
	
	
	///////////   以下是 F.Bom相关的处理
	
	FBom _currBom = null ;
	public void setSelectBom(FBom bom , boolean fireDataChanged){
		// Cancels any open editor first, so a pending edit cannot land on rows that are about to
		// be cleared.
		GuiUtil.cancelTableEditor(jTbl_Param, true);
		// While loading, this flag holds the caller's choice, so the change events from clearing
		// and adding rows only notify when fireDataChanged is true; finally turns it back on.
		_fireChanged = fireDataChanged ;
		try{
			_currBom = bom ;
			jTxt_Desc.setText("") ;
			GuiUtil.clearTableRows(_model);
			// A null BOM leaves both the table and the description empty.
			if( _currBom == null )
				return ;
			jTxt_Desc.setText(_currBom.getDoc()) ;
			List<FBom.FBomArg> lstArgs = _currBom.getArguments() ; 
			Map<String, String> paraMap = null ;
			try{
				paraMap =  PIMBase.getFBomParameters(
						_psmEditor.getDataFrmUI_Total(), _attr.getName()) ;
			}catch(Exception exp){
				exp.printStackTrace();
			}
			
			for( FBom.FBomArg arg:lstArgs){
				// An argument with no stored mapping gets a null value, which the table shows as
				// empty.
				String value = (paraMap == null ? "" :  paraMap.get(arg.getName())) ;
				_model.addRow(new Object[]{ arg.getName() , LvJavac.getSimpleName(arg.getFullClass()),  new ComboPair(value, null)});
			}
			jTbl_Param.getColumnModel().getColumn(_param).setPreferredWidth(350);
			jTbl_Param.getColumnModel().getColumn(_clsType).setPreferredWidth(100);
			jTbl_Param.getColumnModel().getColumn(_value).setPreferredWidth(550);
			adjustTableColumnWidth(jTbl_Param, 300) ;
			fireModified() ;
		}finally{
			_fireChanged = true ;
		}
	}
	
	 /**
	  * Measures every column except the last, capped at maxColumnSize, and sets each one's
	  * preferred width to that measure plus 10; with three columns only the parameter and class
	  * columns are resized.
	  */
	 public static void adjustTableColumnWidth(JTable table, int maxColumnSize){
		    TableModel tableModel = table.getModel();
		 
		    TableColumn col = null;
		    int size = tableModel.getColumnCount() ;
		    int totalWidth = 20 ;
		    int[] columnWidth = new int[size] ;
		    for (int i = 0 ; i < size - 1  ; i++) {
		      int width = GuiUtil.calcTableColumnWidth(table, i, maxColumnSize);
		      totalWidth += width ;
		      columnWidth[i] = width ;
		    }
		    
		    for (int i = 0 ; i < size - 1  ; i++) {
		      col = table.getColumnModel().getColumn(i);
		      col.setPreferredWidth(columnWidth[i]+10) ;
		    }
		  }
	 
	
	 // 获取界面选择的 F.Bom
	 public FBom getSelectedBomFrmGui(){
		 return _currBom; 
	 }
	
	 // 获取FBom的参数映射
	 public Map<String, String> getParaMapFrmGui(){
		// A TreeMap keeps the keys sorted, empty values are left out, and if two rows share a
		// parameter name the later row wins.
		Map<String,String> map = new TreeMap<String, String>() ;
		for( int i = 0 ; i < _model.getRowCount(); i++){
			String param = (String)_model.getValueAt(i, _param) ;
			String v = getArgValue(i) ;
			if( !ToolUtilities.isStringEmpty(v)){
				map.put(param, v ) ;
			}
		}
		return map ; 
	 }
	
	/**
	 * Loading passes false, so showing stored data never marks the editor as modified; a stored
	 * RDN must name an FBom or the cast fails.
	 */
	public void showData(Attribute attr, ManagedData mo) throws Exception{
		_attr = attr ;
		String fBomRdn = MDUtil.getAttrString(mo, attr.getName(), null) ;
		if( ToolUtilities.isStringEmpty(fBomRdn))
			setSelectBom( null , false);
		else {
			FBom bom = (FBom)dfcutil.getDfcIntf().getMo(fBomRdn) ;
			setSelectBom(bom ,false);
		}
	}
	
	public void OnBtnSelectBom(){
		// The tree's top level holds only _fbomRoot, and a double-click confirms the dialog just
		// as OK does.
		SvHomeTreeView view = new SvHomeTreeView(){
			public List getChildList(MoNode pNode) throws Exception {
				if( pNode==null || pNode.mo == null )
					return ToolUtilities.newArrayList(new Object[]{_fbomRoot}) ;
				return super.getChildList(pNode) ;
			}
			
			public void OnDoubleClickTreeNode(){
				GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog) GuiUtil.getWindowForComponent(this);
				dlg.OnBtnOK() ;
			}
		} ;
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(view, this, dfcutil.getInstance() , true ) ;
		// Sized to the panel's height below the button and placed just under the button.
		dlg.setPreferredSize(new Dimension(280  , getHeight() - jBtn_SelectFBom.getHeight()-6)) ;
		dlg.pack(); 
		Point ptBtn = jBtn_SelectFBom.getLocationOnScreen() ;
		dlg.setLocation(ptBtn.x , ptBtn.y + jBtn_SelectFBom.getHeight() ) ;
		// A cancelled dialog, or a selection that is not an FBom, leaves the current choice as it
		// is.
		if( !dlg.showModel(true))
			return ;
		MoNode selNode = view.getSelectedNode() ;
		if( selNode == null || selNode.getMo() == null || !( selNode.getMo() instanceof FBom) )
			return ;
		FBom bom = (FBom)selNode.getMo() ;
		// Unlike showData, a user's choice marks the editor as modified.
		setSelectBom(bom , true );
	}
	
	public void OnBtnOpenFBom() throws Exception{
		if( _currBom == null )
			return ;
		FBomOpener.openEditor(_currBom.getRDN() );
	}
	
	/**
	 * Non-null only from a launch until polling finishes its cleanup; Terminate acts on it.
	 */
	RpcRmtLaunchPollerIntf _debugCtrl = null ;
	public void OnBtnRemoteLaunch() throws Exception{
		TraceListener traceIntf = new TraceListener() {
			public void trace(String sMsg) throws RemoteException {
				dfcutil.printlnConsole(sMsg) ;
			}
		} ;
		// Reloads the context with the GUI's current BOM and mappings written into a fresh copy of
		// the object.
		TRuntimeContext rc = getRC(true ,true) ;
		FBom bom = getSelectedBomFrmGui() ;
		T_FBom t_bom = new T_FBom() ;
		// The step is named after the attribute, and polling reads the result under the result
		// name built from this same attribute name.
		t_bom.setName(_attr.getName()) ; // 处理 T_FBom 的Name属性
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow(t_bom.getAttrName()) ;
		job.addDpiAfter(null, t_bom) ;
		_debugCtrl = dfcutil.getDfcIntf().remoteExecuteJobOnAgent(
				jAgtSelector.getSelectAgent().agent, job, rc  , false) ;
		// 开始轮训
		ToolUtilities.asynCallFunction(this, "polling", new Object[]{_debugCtrl}) ;
	}
	
	public void OnBtnTerminate() throws RemoteException{
		if( _debugCtrl != null ){
			 _debugCtrl.gui_tryTerminate() ;
		}
	}
	
	// 开始轮训
	public void polling( RpcRmtLaunchPollerIntf ctrlIntf){
		dfcutil.clearSpecialConsole(getConsoleKey()) ;
		jBtn_RemoteLaunch.setEnabled(false) ;
		jBtn_Terminate.setEnabled(true) ;
		boolean isStop = false ;
		try{
			// Handles events every 200 ms until the remote side is no longer alive or sends a stop
			// event.
			do{
				isStop = handleDebugEvent(ctrlIntf) ;
				ToolUtilities.sleep(200L) ;
			}while( ctrlIntf.gui_isAlive() && ! isStop ) ;
			// One more pass collects events that arrived after the last check in the loop.
			isStop = handleDebugEvent(ctrlIntf) ;
			Object totalRs = ctrlIntf.gui_getResult() ;
			// An overall Throwable result is printed as an error, and then the final context value
			// for this attribute is not read.
			if( totalRs != null && totalRs instanceof Throwable){
				dfcutil.printSpecialError(getConsoleKey(), 
						ToolUtilities.getExceptionStatck((Throwable)totalRs) , true) ;
			}else{
				Object result = ctrlIntf.gui_getFinalRC(PIMBase.getFBomResultRCName(_attr.getName())) ;
				if( result != null ){
					if( result instanceof Throwable)
						dfcutil.printSpecialError(getConsoleKey(), ToolUtilities.getExceptionStatck((Throwable)result), true) ;
					else dfcutil.printSpecialMessage(getConsoleKey(), "return : " + result, true) ;
				}
			}
		}catch (Throwable err) {
			err.printStackTrace();
		}finally{
			try{
				_debugCtrl.gui_destroyRpc(true) ;
			}catch (Throwable exp) {
				exp.printStackTrace() ;
			}
			jBtn_RemoteLaunch.setEnabled(true) ;
			jBtn_Terminate.setEnabled(false);
			_debugCtrl = null ;
		}
	}
	
	//  获取 Console 的 Key
	public String getConsoleKey(){
		// Uses the GUID of the object stored under "$MOD$" in the context, or "Unknown", e.g.
		// "Unknown.myAttr".
		String guid = "Unknown" ;
		TRuntimeContext rc = getRC(false) ;
		ManagedData psm = rc == null ? null : (ManagedData) rc.getGlobalParam("$MOD$") ;
		if( psm != null )
			guid = PIMBase.getGUID(psm) ;
		return guid + "." + _attr.getName() ;
	}
		

	// 处理调试的事件，返回是否已经停止
	protected boolean handleDebugEvent(RmtLaunchPollerIntf ctrlIntf) throws RemoteException {
		// Every event is popped and so consumed: EVT_TRACE prints its first string, EVT_ON_STOP
		// reports the stop, and all others are dropped.
		boolean isStop = false ;
		List<CmnEvent> srvEvents = ctrlIntf.gui_popAllEvents() ;
		if( ! ToolUtilities.isObjectEmpty(srvEvents)){
			for( CmnEvent evt:srvEvents ){
				if( "EVT_TRACE".equals(evt.getKey()))
					dfcutil.printSpecialMessage(getConsoleKey(),evt.getString(0)+"\n", true) ;
				else if( "EVT_ON_STOP".equals(evt.getKey())){
					isStop = true ;
				}
			}
		}
		return isStop ;
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
      // Any failure of a button action is shown in an error dialog rather than thrown.
      try{	
		 if( e.getSource() == jBtn_SelectFBom )
			 OnBtnSelectBom() ;
		 else if( e.getSource() == jBtn_OpenFBom  )
			 OnBtnOpenFBom() ;
		 else if( e.getSource() == jBtn_RemoteLaunch  )
			 OnBtnRemoteLaunch() ;
		 else if( e.getSource() == jBtn_Terminate  )
			 OnBtnTerminate() ;
	  }catch(Exception exp) { DetailErrorMsg.showError(exp) ; }
	}
	
	/**
	 * _fireChanged is switched off only during setSelectBom and _enableFireChanged is a switch for
	 * outside callers; the owner is notified only when both are true.
	 */
	volatile boolean _fireChanged = true ;
	volatile boolean _enableFireChanged = true ;
	public boolean isEnableFireChanged() {
		return _enableFireChanged;
	}
	public void setEnableFireChanged(boolean enableFireChanged) {
		_enableFireChanged = enableFireChanged;
	}
	public void fireModified(){
		if( _fireChanged && isEnableFireChanged())
			_psmEditor.fireChangedNotify(this) ;
	}


	@Override
	public void restoreGui(Component newComp) {
		if( newComp == null || ! ( newComp instanceof FBomConfPanel) )
			return ;
		try{
			FBomConfPanel newCmp = (FBomConfPanel)newComp ;
			int selRow = jTbl_Param.getSelectedRow() ;
			int pos = jCodePanel.getCodePanel().getCodePanel().getCaretPosition() ;
			newCmp.jTbl_Param.setRowSelectionInterval(selRow, selRow) ;
			if( pos >= 0 ){
				newCmp.jCodePanel.getCodePanel().getCodePanel().setCaretPosition(pos) ;
				GuiUtil.grabFocus(newCmp.jCodePanel.getCodePanel().getCodePanel(), 1L) ;
			}
		}catch( Throwable  e ){
			
		}
	}
}
