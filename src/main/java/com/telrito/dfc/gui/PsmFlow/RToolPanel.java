/*
 * Shows a runtime tool definition, held as XML, through a combo box of runtime tool types and an
 * ETL editor that matches the selected type. showData stores the XML, selects the matching type
 * and replaces the embedded editor; getGuiValue turns the editor's current ETL back into XML. When
 * the user picks another type, the current value is carried into a new editor of that type. Edits
 * are reported to the owning NewPsmEditorPanel. restoreGui copies the caret, tab and scroll
 * position into a rebuilt panel.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.job.RCDynamicGetter;
import com.telrito.dfc.gui.job.etlEditor.ETLEditorIntf;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_3rdCode;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_Java;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJava;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJavaEnvDB;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJavaSQL;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_SparkJava;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_StreamCode;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_StreamCodeJava;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfItem;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfig;
import com.telrito.dfc.mgr.env.EnvClientMgr;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_Java;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.ModifyListener;

import dr.rice.cs.drjava.ui.JBasicCodePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

public class RToolPanel extends JPanel implements ModifyListener, GuiRestorer {
	protected NewPsmEditorPanel jPsmEditor ;
	/**
	 * The XML last passed to showData; the editor's unsaved state is read through getGuiValue
	 * instead.
	 */
	public String _value ;
	public JComboBox jCmb_ToolType ;
	public JPanel jEditorContainer ;
	/**
	 * True while showData runs, so that the combo events it causes do not rebuild the editor a
	 * second time.
	 */
	protected boolean _blShowingValue = false ;
	/**
	 * Shared by every panel: the type-change warning appears only while this is true, and it is
	 * cleared after the first time it is shown.
	 */
	static boolean blShowChangeRTTypeWarning = false ;
	public ETLEditorIntf _editor ;
	public RToolPanel( NewPsmEditorPanel psmEditor ){
		jPsmEditor = psmEditor ;
		jbInit() ;
	}
	 
	/**
	 * Starts with removeAll, so calling it again rebuilds the panel instead of adding a second
	 * combo.
	 */
	public void jbInit(){
		removeAll() ;
		jCmb_ToolType = new JComboBox() ;	
		// Fires on every selection change, including those made by showData, so the PSM editor is
		// marked modified either way.
		jCmb_ToolType.addActionListener( new ActionListener(){ 
			@Override
			public void actionPerformed(ActionEvent e) { 
				jPsmEditor.fireModified() ;
			}} ) ;
		jCmb_ToolType.setMaximumSize( new Dimension( 4024, 22 ) ) ;
		jCmb_ToolType.setToolTipText( dfcutil.getString("Select Runtime Tool" ) ) ;
		
		// Only items that the runtime config reports as visible are offered; each entry keeps its
		// RTConfItem as the key and its label for display.
		List<RTConfItem> lstConfItems = dfcutil.getRTConfig().getListRTConfItem() ;
		for( RTConfItem item : lstConfItems ){
			if( dfcutil.getRTConfig().isItemVisible( item ) )
				jCmb_ToolType.addItem( new KeyValuePair( item, item.getLabel() ) ) ;
		} 
		
		// Adds the tool's 16-pixel icon and its description, converted to HTML, as the tooltip for
		// each combo entry.
		jCmb_ToolType.setRenderer( new BasicComboBoxRenderer() {
			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
				super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus ) ;
				if( value != null && value instanceof KeyValuePair ) {
					KeyValuePair pair = (KeyValuePair)value ;
					RTConfItem rtConf = (RTConfItem)pair.getKey() ;
					setIcon( GuiResource.getIconWithFullPath( rtConf.get_icon_16() ) ) ;
					setToolTipText( ToolUtilities.textToHtml( rtConf.getDesc() ) ) ;
				}
				return this ;
			}
			
		} ) ;
		
		jEditorContainer = new JPanel() ;
		this.setLayout( new GridLayout( 1, 1 ) ) ;
		// A single-cell grid makes the vertical bar fill the whole panel, with the combo above the
		// editor area.
		add( MBox.createVBar( Integer.MAX_VALUE, new Component[]{ jCmb_ToolType, jEditorContainer } ) ) ; 
		
		// Handles a type change made by the user: the value is taken from the old editor and shown
		// again under the newly selected type.
		jCmb_ToolType.addActionListener( new ActionListener(){ 
			@Override
			public void actionPerformed(ActionEvent e) {
				// Skipped during showData, and while the panel is not on screen, so that loading a
				// value never triggers a rebuild.
				if( _blShowingValue == false && RToolPanel.this.isShowing() ){
					// Read before showData replaces _editor, so it reflects the old editor's
					// unsaved edits.
					String sNewValue = getGuiValue() ;
					if( false == ToolUtilities.isStringEmpty( sNewValue) && blShowChangeRTTypeWarning ){
						JOptionPane.showMessageDialog( RToolPanel.this, dfcutil.getString("Change RT type will disposs old value. Please modify value again." ), dfcutil.getString("Warning" ), JOptionPane.WARNING_MESSAGE ) ;
						blShowChangeRTTypeWarning = false ;
					}
					showData( sNewValue, getSelRuntimeTool() ) ;
					
					updateUI() ;
				}
			} } ) ;
		
	}
	
	public void showData( String xml ){
		showData(xml, null ) ;
	}
	
	/**
	 * Without a forced type, the type is found by loading the XML as an ETL and looking up the
	 * config entry for its class. If that fails, the combo keeps its current selection. The guard
	 * flag is reset in finally, so an exception cannot leave the type-change listener disabled.
	 */
	public synchronized void showData( String xml, RTConfItem forceRtType ) {
		_blShowingValue = true ;
		try{
			_value = xml ;
			if( forceRtType == null ){
				DataProcessorIntf dpi = RTConfig.loadETL( xml ) ;
				if( dpi != null ){
					String sEtlClassName = dpi.getClass().getName() ;
					forceRtType = dfcutil.getRTConfig().findConfByEtlClass(sEtlClassName) ;
				}
			}
			if( forceRtType != null ){
				GuiUtil.setComboSelValue(jCmb_ToolType, forceRtType) ;
			}
			// Built after the combo is set, because prepareEditor reads both the selected tool and
			// _value.
			ETLEditorIntf editor = prepareEditor() ;
			showEditor( editor );
		}finally{
			_blShowingValue = false ;
		}
	}

	/**
	 * Swaps in the new editor's component. Repainting is left to the caller, as the type-change
	 * listener does with updateUI.
	 */
	protected void showEditor(ETLEditorIntf editor) {
		_editor = editor ;
		jEditorContainer.removeAll() ;
		jEditorContainer.setLayout( new GridLayout( 1, 1 ) ) ;
		jEditorContainer.add(editor.getETLComponent() ) ;
	}
	
	public synchronized String getValue() {
		return _value;
	}
	
	public  NewPsmEditorPanel getPsmEditorPanel(){
		return jPsmEditor ;
	}
	
	/**
	 * Falls back to the stored _value when the editor's ETL cannot be read or saved. That includes
	 * the case of no editor, because getDpiFromGui then returns null.
	 */
	public String getGuiValue(){
		try{
			DataProcessorIntf dpi = getDpiFromGui() ;  
			return ToolUtilities.xmlElement2String(dpi.saveXML()) ; 
		}catch( Exception err ){
			err.printStackTrace() ;
		}
		return getValue() ;
	}
	
	public RTConfItem getSelRuntimeTool(){
		return (RTConfItem) GuiUtil.getComboValue(jCmb_ToolType) ;
	}

	 
	/**
	 * Builds a runtime context from the PSM currently in the GUI, stamped with the current time.
	 * The temporary job editor looks it up when it needs one.
	 */
	public TRuntimeContext prepareExtendRC( NewPsmEditorPanel jPsmEditor ) throws Exception{
		ManagedData psm = jPsmEditor.getDataMoFromGui(false) ; 
		TRuntimeContext rc = new TRuntimeContext() ;
		rc = PIMBase.preparePsmRC( rc, psm, dfcutil.getDfcIntf(), EnvClientMgr.getInstance(), new OpTime( System.currentTimeMillis() ), true ) ;
		return rc ;
	}
 
	/**
	 * Needs a tool to be selected. The editor reports its edits back through OnListenerModified.
	 */
	public ETLEditorIntf prepareEmptyEditor(){
		RTConfItem conf = getSelRuntimeTool() ;
		ETLEditorIntf editor = conf.createEditor(false) ;
		editor.setModifyListener( this ) ;
		return editor ;
	}
	
	/**
	 * Shows the stored value in a fresh editor for the selected tool. It does this through a
	 * throwaway JobEditor holding an empty job flow, because the editor shows an ETL cell within a
	 * job. Errors are printed and the editor is still returned, possibly without data.
	 */
	public ETLEditorIntf prepareEditor(){
		RTConfItem conf = getSelRuntimeTool() ;
		ETLEditorIntf editor = prepareEmptyEditor() ;
		// A null value is passed to createETL as an empty string.
		String sValue = ToolUtilities.getString(getValue(), "" ) ;
		DataProcessorIntf etl = conf.createETL( sValue ) ;
		if( ToolUtilities.isStringEmpty( sValue ) ){
			
		}
		
		JobEditor tmpJobEditor = new JobEditor() ;
		try {
			TJob_Flow job = TJob_Flow.createEmpty_JobFlow( createNewSourceKey() );
			tmpJobEditor.setJob(job) ; 
			
			try {
				// The method is named here as text, so renaming prepareExtendRC needs this string
				// changed too. A failure here only loses the extended context.
				tmpJobEditor.setExtendRC( new RCDynamicGetter( RToolPanel.this, "prepareExtendRC", jPsmEditor ) ) ;
			} catch (Exception exp) {
				exp.printStackTrace() ;
			}
			
			// Script and Java components without a source key are given the placeholder key before
			// they are shown.
			if( etl instanceof T_LJavaScript ){
				T_LJavaScript script = (T_LJavaScript)etl ;
				if( ToolUtilities.isStringEmpty( script.getSourceKey() ) ){
					script.setSourceKey( createNewSourceKey() ) ;
				}
			}else if( etl instanceof T_Java ){
				T_Java script = (T_Java)etl ;
				if( ToolUtilities.isStringEmpty( script.getSourceKey() ) ){
					script.setSourceKey( createNewSourceKey() ) ;
				}
			}
			editor.showData( tmpJobEditor, new ETLCell( etl, null ) );
		} catch (Exception exp) {
			exp.printStackTrace() ;
		}
		return editor ;
	}
	
	
	public DataProcessorIntf getDpiFromGui() throws Exception{
		if( _editor == null ) return null ;
		DataProcessorIntf newEtl = _editor.getETLFromGui();
		return newEtl ;
	}
	
	/**
	 * The same placeholder serves as the temporary job's key and as the default source key of new
	 * script ETLs.
	 */
	public String createNewSourceKey(){
		return "new" ;
	}
	
	/**
	 * Locks both the type combo and the current editor.
	 */
	public void setEditable(boolean editable){
		jCmb_ToolType.setEnabled( editable ) ;
		if( _editor != null )
			_editor.setModifyEnable( editable ) ;
	}

	public ETLEditorIntf getEditor(){
		return _editor ;
	}
	
	/**
	 * Forwards changes made inside the embedded editor to the owning PSM editor.
	 */
	@Override
	public void OnListenerModified() {
		jPsmEditor.fireModified() ; 
	}
 	
	@Override
	public void restoreGui(Component newComp) {
		RToolPanel newP = (RToolPanel)newComp ; 
		if( newP._editor == null ) return;
		if( _editor == null ) return;
		JBasicCodePanel codePanel=null, newCodePanel = null ;
		
		if( _editor instanceof JETLEditor_LJava && newP._editor instanceof JETLEditor_LJava ){
			JETLEditor_LJava edit = (JETLEditor_LJava)_editor ;
			JETLEditor_LJava newEdit = (JETLEditor_LJava)newP._editor ;
			
			codePanel = edit.jCodePanel.getCodePanel().getCodePanel() ;
			newCodePanel = newEdit.jCodePanel.getCodePanel().getCodePanel() ; 
		}else if( _editor instanceof JETLEditor_LJavaEnvDB && newP._editor instanceof JETLEditor_LJavaEnvDB ){
			JETLEditor_LJavaEnvDB edit = (JETLEditor_LJavaEnvDB)_editor ;
			JETLEditor_LJavaEnvDB newEdit = (JETLEditor_LJavaEnvDB)newP._editor ;
			
			codePanel = edit.jCodePanel.getCodePanel().getCodePanel() ;
			newCodePanel = newEdit.jCodePanel.getCodePanel().getCodePanel() ;
		}else if( _editor instanceof JETLEditor_LJavaSQL && newP._editor instanceof JETLEditor_LJavaSQL ){
			JETLEditor_LJavaSQL edit = (JETLEditor_LJavaSQL)_editor ;
			JETLEditor_LJavaSQL newEdit = (JETLEditor_LJavaSQL)newP._editor ;
			
			codePanel = edit.jCodePanel.getCodePanel().getCodePanel() ;
			newCodePanel = newEdit.jCodePanel.getCodePanel().getCodePanel() ;
		}else if( _editor instanceof JETLEditor_3rdCode && newP._editor instanceof JETLEditor_3rdCode ){
			JETLEditor_3rdCode edit = (JETLEditor_3rdCode)_editor ;
			JETLEditor_3rdCode newEdit = (JETLEditor_3rdCode)newP._editor ;
			
			codePanel = edit.jScriptPanel.getCodePanel().getCodePanel() ;
			newCodePanel = newEdit.jScriptPanel.getCodePanel().getCodePanel() ; 
			
			
			// The stream-code editors also keep their selected tab and the caret of the code text
			// field.
			newEdit.jTab_Main.setSelectedIndex( edit.jTab_Main.getSelectedIndex() ) ;
			int pos = edit.jTxt_Code.getCaretPosition( ) ;
			newEdit.jTxt_Code.setCaretPos( pos ) ;
		}else if( _editor instanceof JETLEditor_StreamCode && newP._editor instanceof JETLEditor_StreamCode ){
			JETLEditor_StreamCode edit = (JETLEditor_StreamCode)_editor ;
			JETLEditor_StreamCode newEdit = (JETLEditor_StreamCode)newP._editor ;
			
			codePanel = edit.jScriptPanel.getCodePanel().getCodePanel() ;
			newCodePanel = newEdit.jScriptPanel.getCodePanel().getCodePanel() ; 
			
			
			newEdit.jTab_Main.setSelectedIndex( edit.jTab_Main.getSelectedIndex() ) ;
			int pos = edit.jTxt_Code.getCaretPosition( ) ;
			newEdit.jTxt_Code.setCaretPos( pos ) ;
		}else if( _editor instanceof JETLEditor_StreamCodeJava && newP._editor instanceof JETLEditor_StreamCodeJava ){ // java editor
			JETLEditor_StreamCodeJava edit = (JETLEditor_StreamCodeJava)_editor ;
			JETLEditor_StreamCodeJava newEdit = (JETLEditor_StreamCodeJava)newP._editor ;
			
			// Tab 0 holds the real code panel; any other tab uses the script panel for the scroll
			// copy below.
			if( edit.jTab_Main.getSelectedIndex() ==0){
				codePanel = edit .getRealCodePanel() ;
				newCodePanel = newEdit.getRealCodePanel() ;
			}else{
				codePanel = edit.jScriptPanel.getCodePanel().getCodePanel() ;
				newCodePanel = newEdit.jScriptPanel.getCodePanel().getCodePanel() ; 
			}
			
			// The real code panel's caret is copied whichever tab is open.
			newEdit.jTab_Main.setSelectedIndex( edit.jTab_Main.getSelectedIndex() ) ;
			int pos = edit.getRealCodePanel().getCaretPosition( ) ;
			newEdit.getRealCodePanel( ).setCaretPos( pos ) ;
		}else if( _editor instanceof JETLEditor_Java  && newP._editor instanceof JETLEditor_Java ){ // java editor
			JETLEditor_Java edit = (JETLEditor_Java)_editor ;
			JETLEditor_Java newEdit = (JETLEditor_Java)newP._editor ;
			
			codePanel = edit.javaIDE.getCodePanel().getCodePanel() ;
			newCodePanel = newEdit.javaIDE.getCodePanel().getCodePanel() ;
		}else if( _editor instanceof JETLEditor_SparkJava && newP._editor instanceof JETLEditor_SparkJava ){ // spark editor
			JETLEditor_SparkJava edit = (JETLEditor_SparkJava)_editor ;
			JETLEditor_SparkJava newEdit = (JETLEditor_SparkJava)newP._editor ;
			
			codePanel = edit.javaIDE.getCodePanel().getCodePanel() ;
			newCodePanel = newEdit.javaIDE.getCodePanel().getCodePanel() ;
		}else if( _editor instanceof JobEditor  && newP._editor instanceof JobEditor ){ // job editor
		}
		
		// The caret is copied first and then moved to the text offset at the top-left corner of
		// the old visible area. The new panel therefore opens at the same view, with its caret
		// there rather than where it was.
		if( codePanel != null && newCodePanel != null ){
			int pos = codePanel.getCaretPosition( ) ;
			newCodePanel.setCaretPos( pos ) ;
			
			try{
				Rectangle rect = codePanel.getVisibleRect( ) ;
				
				int iPos = codePanel.viewToModel( new Point( rect.x, rect.y ) ) ;
				// viewToModel returns a negative value when no offset maps to that point; the
				// copied caret is then kept.
				if( iPos >= 0 )
					newCodePanel.setCaretPos( iPos ) ;
			}catch( Throwable err ){
				err.printStackTrace() ;
			}
		}
	}
	
	
}
