/*
 * Edits a GTableMo's name and header definition in a small panel and saves the result remotely.
 * showData fills the fields and keeps the original object, and getDataFromGui clones it and
 * applies the edited values. showEditorDialog wires both into a modal dialog that reopens until a
 * save succeeds or the user cancels.
 */
package com.telrito.dfc.gui.psm;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.JPimETableHeaderEditor;
import com.project.gui.common.GuiUtil;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modeldef.com.telrito.dfc.mda.GTableMo;

public class GTableEditor extends JPanel {

	JTextField jTxt_name = new JTextField();
	JPimETableHeaderEditor jHeaderEditor = new JPimETableHeaderEditor();

	public GTableEditor() {
		Box box = Box.createVerticalBox();
		box.add(jTxt_name);
		box.add(jHeaderEditor);
		GuiUtil.setGridLayout(this, box);
	}

	GTableMo _mo;

	public void showData(GTableMo gtable) {
		_mo = gtable;
		jTxt_name.setText(_mo.getName());
		jHeaderEditor.showData(gtable.getHeaderDefine());
	}

	/**
	 * Needs showData first because it clones _mo; the original object stays unchanged.
	 */
	public GTableMo getDataFromGui() throws Exception {
		GTableMo newMo = (GTableMo) _mo.clone();
		newMo.setName(jTxt_name.getText());
		newMo.setHeaderDefine(jHeaderEditor.getData());
		return newMo;
	}

	public static GTableMo showEditorDialog(GTableMo gtable) throws Exception {
		GTableEditor editor = new GTableEditor();
		editor.showData(gtable);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, CNClientUtil.getTopoWindow(), dfcutil.getInstance(),
				false);
		dlg.pack();
		// Save errors are shown and the dialog shown again, so the loop ends only with a
		// successful save, which returns the server's object, or a cancel, which returns null.
		while (dlg.showModel()) {
			try {
				GTableMo newMo = editor.getDataFromGui();
				// An object with a valid ID is updated; otherwise it is created.
				if (newMo.isIDValid())
					return (GTableMo) dfcutil.getDfcIntf().updateMo(newMo);
				else
					return (GTableMo) dfcutil.getDfcIntf().createMo(newMo);
			} catch (Throwable err) {
				DetailErrorMsg.showError(dlg, err);
			}
		}
		return null;
	}

}
