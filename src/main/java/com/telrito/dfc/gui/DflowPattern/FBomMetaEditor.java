/*
 * A panel for editing an FBom's label, description and per-argument descriptions. showData fills
 * the fields and one table row per argument. getData returns a clone of the bom carrying the
 * edits. showDialog combines the two in a modal dialog and returns null when the dialog is not
 * accepted. showData must run before getData, since getData clones the stored bom.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import modeldef.com.telrito.dfc.mda.FBom;

public class FBomMetaEditor extends JPanel {
	 
	public FBomMetaEditor() {
		jbInit();
	}
	
	volatile FBom _fbom=null;
	
	JTextField jTxt_Label	= new JTextField();
	JTextArea  jTxt_Desc	= new JTextArea();
	
	public static final String[] header={
		dfcutil.getString("Parameter"),
		dfcutil.getString("Description")
	};
	public static final int _param=0;
	public static final int _desc=1;
	
	/**
	 * Only the description column is editable, so parameter names stay fixed.
	 */
	SortButtonRenderer.SortableModel _model=new SortButtonRenderer.SortableModel(header,0){
		public boolean isCellEditable(int row, int column) {
			if(column==_desc) return true;
			return false;
		}
	};
	
	JTable 	   jTbl_Param	= new JTable(_model);
	 
	public void jbInit() {
		Box boxUp=Box.createVerticalBox();
		boxUp.add(MBox.VStrut(5));
		boxUp.add(MBox.createHBar(22, new Component[]{MBox.HStrut(5),
				new JLabel(dfcutil.getString("Label")+" : "),
				jTxt_Label}
			));
		boxUp.add(MBox.VStrut(5));
		boxUp.add(MBox.createHBar(
				new JScrollPane(jTxt_Desc)
			));
		

		JSplitPane jSpl=new JSplitPane();
		jSpl.setOrientation(JSplitPane.VERTICAL_SPLIT);	
		jSpl.setTopComponent(boxUp);
		jSpl.setBottomComponent(new JScrollPane(jTbl_Param));
		jSpl.setDividerLocation(150);
		
		GuiUtil.setGridLayout(this, jSpl);
	}
	
	public void showData(FBom fbom){
		
		_fbom=fbom;
		jTxt_Label.setText(fbom.getLabel());
		jTxt_Desc.setText(fbom.getDesc());
		
		GuiUtil.clearTableRows(_model);
		List<FBom.FBomArg> lstArgs=fbom.getArguments();
		for(FBom.FBomArg arg:lstArgs) {
			_model.addRow(new String[] { arg.getName(), arg.getDesc()});
		}
		
		
	}
	
	public FBom getData() throws Exception {
		// Ends any active cell edit before the rows are read.
		GuiUtil.stopTableEditor(jTbl_Param,false);
		
		FBom bom=(FBom)_fbom.clone();
		
		// Keyed by parameter name, so duplicate names keep the last row's description.
		Map<String,String> mapDesc=new TreeMap<String,String>();
		for(int i=0;i<_model.getRowCount();i++){
			mapDesc.put((String)_model.getValueAt(i, _param)
					, (String)_model.getValueAt(i, _desc));
		}
		bom.setArgumentsDesc(mapDesc);
		
		// The label is trimmed; the description is kept as typed.
		bom.setLabel(jTxt_Label.getText().trim());
		bom.setDesc(jTxt_Desc.getText());
		
		return bom;
	}
	
	public static FBom showDialog(FBom orgBom) throws Exception {
		FBomMetaEditor editor=new FBomMetaEditor() ;
		editor.showData(orgBom);
		
		GuiUtil.JSimpleDialog dlg=GuiUtil.createSimpleDialog( 	editor, 
				CNClientUtil.getTopoWindow(), 
				dfcutil.getInstance(), 
				false);
		dlg.pack();
		// Returns null when the dialog is not accepted, so the caller keeps its original bom.
		if(!dlg.showModel(true)) return null;
		
		FBom newBom=editor.getData();
		
		return newBom;
	}
}
