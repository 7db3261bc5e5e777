/*
 * Edits a model that has a parent (basic) model. The parent set through setBasicModel is passed to
 * saveSCmpModel on every save. showEditDialog builds the editor, hides its own save and history
 * buttons and shows the model in a dialog. On each OK it calls OnBtnSave: a failed save reports
 * the error and reopens the dialog, and a successful one returns _modelMo, which _doSavePIM fills
 * from the save result.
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

public class SCModelEditorView extends ModelEditorView {
	
	/**
	 * This parent model is passed to every save; it is null when none was given.
	 */
	Model _basicModel = null; //父模板。

	public Model getBasicModel() {
		return _basicModel;
	}



	public void setBasicModel(Model _basicModel) {
		this._basicModel = _basicModel;
	}


	/*
	 * 子类可以重载此方法进行特殊处理。
	 */
	@Override
	public void _doSavePIM(Model model, String sParentPimID, List<Attribute> attribs) 
	throws Exception{
	    // The saved result goes into _modelMo, which showEditDialog returns after a successful
	    // OnBtnSave.
	    _modelMo = dfcutil.getDfcIntf().saveSCmpModel(model,this.getBasicModel(),sParentPimID,attribs);
	}

	
	public static Model showEditDialog(Component parent,Model value) {
		// Edits with no parent model and no parent folder.
		return showEditDialog(parent,value,null,null);
	}
	
	/**
	 * 编辑模型对话框。
	 */
	public static Model showEditDialog(Component parent,Model value,Model superModel,String parentFolder) {
		SCModelEditorView editor = GuiPluginMgr.newInstance(SCModelEditorView.class);
		editor.jBtn_Save.setVisible(false);
        // The restore button is turned visible only when isSvnEnable is true; otherwise it is left
        // as the editor set it.
        if(dfcutil.isSvnEnable()){
        	editor.jBtn_RestoreFromSvn.setVisible(true);
        }
        editor.jBtn_QuerySvnHistory.setVisible(false);//按钮隐藏
        
        editor.setBasicModel(superModel);
        try {
        	editor.showModel(value,parentFolder);
        	GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor,parent,dfcutil.getInstance(),false);
        	// OK is shown only when isNormalWritable is true; without it the dialog cannot reach
        	// the save step.
        	dlg.getOkButton().setVisible(dfcutil.isNormalWritable());
        	GuiUtil.setDialogBestSize(dlg, 0.7f, 640, 480);
        	dlg.pack();
			while (dlg.showModel()) {
		        try{
		        	editor.OnBtnSave();
		        }catch(Exception exp){
		        	DetailErrorMsg.showError(parent,
		        		dfcutil.getString("Failed to update model")+".\n"+ToolUtilities.getExceptionMessage(exp, true), 
		        		ToolUtilities.getExceptionStatck(exp, true));
		        	// A failed save keeps the loop going, so the dialog reopens with the user's
		        	// edits still in the editor.
		        	continue;
		        }
		        return editor._modelMo;
			}
		} catch (Exception exp) {
			// Errors outside the save step are rethrown unchecked, so callers need no throws
			// clause.
			throw new RuntimeException(exp);
		}
		return null;
	}
	
}
