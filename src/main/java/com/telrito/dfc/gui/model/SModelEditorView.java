/*
 * Edits a model without a parent model in a dialog. Saving goes through saveSPIMModel with the
 * series argument and the attribute list. showEditDialog follows the same OK-and-save loop as
 * SCModelEditorView, but it keeps the packed dialog size instead of setting a best size.
 */
package com.telrito.dfc.gui.model;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.util.List;

public class SModelEditorView extends ModelEditorView {
	
	/*
	 * 子类可以重载此方法进行特殊处理。
	 */
	@Override
	public void _doSavePIM(Model model,String sCmpSeries,List<Attribute> attribs) 
	throws Exception{
	    // The saved result goes into _modelMo, which showEditDialog returns once OnBtnSave
	    // succeeds.
	    _modelMo = dfcutil.getDfcIntf().saveSPIMModel(model,sCmpSeries,attribs);
	}

	
	public static Model showEditDialog(Component parent,Model value) {
		return showEditDialog(parent,value,null);
	}
	
	/**
	 * 编辑模型对话框。
	 */
	public static Model showEditDialog(Component parent,Model value,String parentFolder) {
		SModelEditorView editor = GuiPluginMgr.newInstance(SModelEditorView.class);
		editor.jBtn_Save.setVisible(false);
        if(dfcutil.isSvnEnable()){
        	editor.jBtn_RestoreFromSvn.setVisible(true);
        }
        // The history button is hidden whatever the SVN setting, while the restore button is shown
        // only when SVN is enabled.
        editor.jBtn_QuerySvnHistory.setVisible(false);//按钮隐藏
        try {
			editor.showModel(value,parentFolder);
        	GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor,parent,dfcutil.getInstance(),false);
        	// OK is visible only when isNormalWritable is true.
        	dlg.getOkButton().setVisible(dfcutil.isNormalWritable());
        	dlg.pack();
			// Each OK attempts a save: a failure reports the message and stack text and reopens
			// the dialog, and a success returns the saved model.
			while (dlg.showModel()) {
		        try{
		        	editor.OnBtnSave();
		        }catch(Exception exp){
		        	DetailErrorMsg.showError(parent,
		        		dfcutil.getString("Failed to update model")+".\n"+ToolUtilities.getExceptionMessage(exp, true), 
		        		ToolUtilities.getExceptionStatck(exp, true));
		        	continue;
		        }
		        return editor._modelMo;
			}
		} catch (Exception exp) {
			// Errors outside the save step are wrapped unchecked.
			throw new RuntimeException(exp);
		}
		return null;
	}
}
