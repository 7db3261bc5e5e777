/*
 * Model editor that also carries a basic model and passes it along with the edited model when a
 * PIM is saved. showEditDialog sets up the inherited buttons, shows the editor in a dialog and
 * reopens it until a save succeeds or the user cancels.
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

public class CModelEditorView extends ModelEditorView {
	Model _basicModel = null;

	public Model getBasicModel() {
		return _basicModel;
	}

	public void setBasicModel(Model _basicModel) {
		this._basicModel = _basicModel;
	}

	@Override
	public void _doSavePIM(Model model, String pimFolder, List<Attribute> attributeList)
			throws Exception {
		// The result goes into the inherited _modelMo field, which showEditDialog returns after a
		// successful save. getBasicModel is null when the two-argument showEditDialog was used.
		_modelMo = dfcutil.getDfcIntf().saveCPIMModel(model, getBasicModel(), pimFolder, attributeList);
	}

	public static Model showEditDialog(Component parent, Model model) {
		return showEditDialog(parent, model, null, null);
	}

	public static Model showEditDialog(Component parent, Model model, Model basicModel, String parentFolder) {
		CModelEditorView editor = GuiPluginMgr.newInstance(CModelEditorView.class);
		editor.jBtn_Save.setVisible(false);
		if (dfcutil.isSvnEnable()) {
			editor.jBtn_RestoreFromSvn.setVisible(true);
		}
		editor.jBtn_QuerySvnHistory.setVisible(false);
		editor.setBasicModel(basicModel);
		try {
			editor.showModel(model, parentFolder);
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, parent, dfcutil.getInstance(), false);
			dlg.getOkButton().setVisible(dfcutil.isNormalWritable());
			GuiUtil.setDialogBestSize(dlg, 0.7f, 640, 480);
			dlg.pack();
			// Each OK press tries to save. On failure the error is shown and the loop opens the
			// dialog again, so only a cancel or a successful save ends it.
			while (dlg.showModel()) {
				try {
					editor.OnBtnSave();
					return editor._modelMo;
				} catch (Exception exp) {
					DetailErrorMsg.showError(parent,
							dfcutil.getString("Failed to update model") + ".\n"
									+ ToolUtilities.getExceptionMessage(exp, true),
							ToolUtilities.getExceptionStatck(exp, true));
				}
			}
			return null;
		} catch (Exception exp) {
			// Failures while loading the model or building the dialog come out as unchecked
			// exceptions.
			throw new RuntimeException(exp);
		}
	}
}
