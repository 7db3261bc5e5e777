/*
 * PSM editor for local PSMs under the subject tree. Saving routes through the dfc interface,
 * creating the PSM when its ID is negative and updating it otherwise. The static dialog helpers
 * load or receive a PSM, edit a clone in a modal simple dialog, and return the saved object or
 * null. The normal-factor page filters attributes with PIMBase and resolves the model path through
 * the original model when one exists.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.PsmFlow.NewPsmEditorPanel;
import com.telrito.dfc.gui.PsmFlow.PSMEditorPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * 主题树下本地PSM的编辑区
 */
public class SVPsmEditorPanel extends NewPsmEditorPanel {

	public SVPsmEditorPanel() {
	}

	/**
	 * 保存psm
	 */
	@Override
	public ManagedData doSavePSM(ManagedData newMo) throws Exception {
		// A negative ID marks a PSM that exists only on the client, so the server is asked to
		// create it; both paths return the server's copy.
		if (newMo.getID() < 0) {
			newMo = dfcutil.getDfcIntf().createSvPSM(newMo, CNClientUtil.getUser());
		} else {
			newMo = dfcutil.getDfcIntf().updateSvPsm(newMo, null, CNClientUtil.getUser());
		}
		return newMo;
	}

	/**
	 * SvPsm编辑
	 * 
	 * @param sPsmRDN
	 * @param sJobName
	 * @return
	 * @throws Exception
	 */
	public static ManagedData showEditDialog(String sPsmRDN, String sJobName) throws Exception {
		// A PSM that cannot be found yields null and no dialog.
		ManagedData mo = dfcutil.getDfcIntf().getSimpleMo(sPsmRDN, false);
		if (mo == null) {
			return null;
		}
		return SVPsmEditorPanel.showEditDialog(mo, sJobName, false);
	}

	/**
	 * SvPsm创建
	 * 
	 * @param mo
	 * @return
	 * @throws Exception
	 */
	public static ManagedData showCreateDialog(ManagedData mo) throws Exception {
		return SVPsmEditorPanel.showEditDialog(mo, null, true);
	}

	/**
	 * 展示SvPsm编辑器
	 * 
	 * @param mo
	 * @param sJobName
	 * @param blCreate
	 * @return
	 * @throws Exception
	 */
	protected static ManagedData showEditDialog(ManagedData mo, String sJobName, boolean blCreate) throws Exception {
		if (mo == null) {
			return null;
		}

		Component parent = CNClientUtil.getTopoWindow();
		SVPsmEditorPanel psmEditor = new SVPsmEditorPanel();
		// The editor works on a clone, so changes made in the dialog do not reach the caller's
		// object unless they are saved.
		ManagedData dirtyMo = (ManagedData) mo.clone();// 防止内存修改
		// Shows the dialog again after any error thrown while it is shown, such as a wrapped save
		// failure, disposing the old dialog first. The loop ends only when OK returns the saved
		// result or the user cancels with null.
		do {
			psmEditor.showPSMLater((MDBase) dirtyMo, null, null);
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(psmEditor, parent, dfcutil.getInstance(), false);
			dlg.setTitle(dfcutil.getString("Modify Data"));
			dlg.setPreferredSize(new Dimension(700, 600));
			dlg.setSimpleDialogListener(new GuiUtil.SimpleDialgListener() {
				public Object OnBtnClickOK(Component mainPanel) throws Exception {
					PSMEditorPanel psmEditor = (PSMEditorPanel) mainPanel;
					try {
						// The saved object becomes the dialog result returned to the caller. Any
						// failure is rethrown with a localized message, which the loop above
						// catches.
						return psmEditor.savePSM();
					} catch (Throwable exp) {
						String sMsg = dfcutil.getString("Failed to save psm");
						sMsg += "\n" + dfcutil.getString("Error") + " : " + dfcutil.getString(exp.getMessage());
						throw new Exception(sMsg, exp);
					}
				}
			});
			try {
				if (dlg.showModel()) {
					ManagedData result = (ManagedData) dlg.getResult();
					return result;
				} else {
					return null;
				}
			} catch (Throwable err) {
				// 出错时释放旧对话框，重新展示编辑器
				if (ToolUtilities.isDebug()) {
					err.printStackTrace();
				}
				try {
					dlg.dispose();
					dlg = null;
				} catch (Throwable exp) {
				}
			}
		} while (true);
	}

	@Override
	public MoAttributePanel _showNormalFactor() {
		// The attribute panel is built once and cached in the card layout under the normal-factor
		// key; later calls only switch to it.
		MoAttributePanel cmpPanel = (MoAttributePanel) this.findPanelByKey(NODE_NormalFactor.getKey());
		if (cmpPanel == null) {
			cmpPanel = new MoAttributePanel() {
				@Override
				protected boolean isAttrVisible(String attrName) {
					return PIMBase.isAttrVisible(attrName);
				}

				@Override
				public String getModelPath() throws Exception {
					// When the PSM has an original model, the path is that model's full class
					// name; otherwise the inherited path is used.
					Model orgModel = dfcutil.getDfcIntf().getSvOriginalModel(getModel().getRDN());
					if (orgModel == null) {
						return super.getModelPath();
					} else {
						return dfcutil.getDfcIntf().getFullClassNameByModel(orgModel.getRDN());
					}
				}
			};
			cmpPanel.showMo((ManagedData) _psm.clone(), true, true, true, false, isEditable());
			jRightPanel.add(cmpPanel, NODE_NormalFactor.getKey());
		}
		jLayoutCard.show(jRightPanel, NODE_NormalFactor.getKey());
		return cmpPanel;
	}
}
