/*
 * Model tree used inside a simple dialog to pick one model of a subject. It hides the menu button
 * and ignores right-clicks and selection changes. Double-clicking exactly one node presses the
 * dialog's OK. At the root level it adds models created locally under the subject's lock tags to
 * the server's list.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiUtil;

import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.List;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;

public class SVModelSelectView extends ModelTreeView {
	SVSubject _subject;

	public SVModelSelectView(SVSubject parentSubject) {
		_subject = parentSubject;
	}

	@Override
	public void jbInit() {
		super.jbInit();
		this.jBtn_Menu.setVisible(false);
		doLayout();
	}

	@Override
	public void OnRightClick(MouseEvent e) {
	}

	@Override
	public void OnDoubleClickTreeNode() {
		// Nothing selected, or more than one node selected, is ignored, so OK is only triggered
		// for a single choice.
		List sel = getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(sel) || sel.size() > 1) {
			return;
		}

		// Expects the window holding this tree to be the simple dialog, and confirms it as if OK
		// was pressed.
		GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog) GuiUtil.getWindowForComponent(this);
		dlg.OnBtnOK();

	}

	@Override
	public void OnTreeSelChange() {
	}

	/**
	 * 除了服务器的的模型之外，添加subject下未提交的模型
	 */
	@Override
	public List getChlidList(String sPDN) throws RemoteException, McValidationException, McException, Exception {
		List lstMos = super.getChlidList(sPDN);
		// Extra models are added only when the root's children are listed, not for deeper nodes.
		if (ToolUtilities.isStringEqual(sPDN, this.getRootNode().mo.getRDN())) {
			List<SVModelTag> allExcluTag = (List<SVModelTag>) dfcutil.getDfcIntf().getSvModelTag_BySubject(_subject.getRDN(), true);
			for (SVModelTag tag : allExcluTag) {
				// Only tags in created state contribute; each adds the local model found by the
				// tag's local PIM RDN.
				if (LockUtil.isCreated(tag)) {
					Model newModel = (Model) dfcutil.getDfcIntf().getMo(tag.getLocalPIMRdn());
					lstMos.add(newModel);
				}
			}
		}
		return lstMos;
	}
}
