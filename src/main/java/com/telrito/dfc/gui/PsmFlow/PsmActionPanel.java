/*
 * Edits one action attribute of a PSM as a data-processor definition and serializes it back to
 * XML. showData records which attribute is being edited, and getActionFromGui and
 * createNewSourceKey rely on that attribute, so showData must be called first.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.job.etlEditor.ETLEditorIntf;
import com.telrito.dfc.gui.job.etlEditor.JBasicETLEditor;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.model.inf.model.Attribute;

public class PsmActionPanel extends RToolPanel {

	public PsmActionPanel(NewPsmEditorPanel psmEditor) {
		super(psmEditor);
	}

	public Attribute _attr ;
	
	public synchronized void showData(Attribute attr,String xml) {
		_attr = attr ;
		showData(xml) ;
	}
	
	/**
	 * The built processor takes its name and description from the attribute's name and label
	 * before it is written out as an XML string.
	 */
	public String getActionFromGui() throws Exception {
		DataProcessorIntf newEtl = this.getDpiFromGui() ;
		newEtl.setName(_attr.getName());
		newEtl.setDesc(_attr.getLable());
		return ToolUtilities.xmlElement2String(newEtl.saveXML());
	}

	@Override
	public ETLEditorIntf prepareEmptyEditor() {
		// Basic ETL editors also receive the PSM merged from the editor and a reference to this
		// panel. If that fails, the error is printed and the editor is still returned.
		ETLEditorIntf editor = super.prepareEmptyEditor() ;
		try{
			if(editor!=null && editor instanceof JBasicETLEditor) {
				((JBasicETLEditor)editor).setMo(jPsmEditor.getDataMoFromGui()) ;
				((JBasicETLEditor)editor).setActionPanel(this) ;
			}
		}catch(Exception exp) {exp.printStackTrace();}
		return editor ;
	}

	@Override
	public String createNewSourceKey() {
		// The new source key is the attribute's name.
		return _attr.getName() ;
	}
	
}
