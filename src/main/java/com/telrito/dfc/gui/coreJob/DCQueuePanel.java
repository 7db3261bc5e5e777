/*
 * Provides a small form for a queue's name and pool size (its maximum run size). `showData` either
 * wraps an existing queue or creates a new one through the dfc interface with a default run size,
 * then focuses the name field for a new queue or the size field for an existing one.
 * `getDataFrmGui` clones the original and applies the two fields, so the object passed in is not
 * changed. The static dialogs repeat until a value is built or the user cancels.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import modeldef.com.telrito.dfc.datacore.DCoreQueue;

public class DCQueuePanel extends JPanel {

	public JTextField jTxt_Name;
	public JTextField jTxt_Size;

	public DCQueuePanel() {

		jbInit();
	}

	public void jbInit() {
		int labelSize = 80;
		int txtSize = 160;
		jTxt_Name = new JTextField();
		jTxt_Size = new JTextField();
		jTxt_Name.setPreferredSize(new Dimension(txtSize, 22));
		jTxt_Size.setPreferredSize(new Dimension(txtSize, 22));

		Box mainBox = Box.createVerticalBox();

		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Name") + " : ", labelSize), MBox.HStrut(5), jTxt_Name, MBox.HStrut(10) }));
		mainBox.add(MBox.VStrut(3));
		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Pool Size") + " : ", labelSize), MBox.HStrut(5), jTxt_Size, MBox.HStrut(10) }));

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	/**
	 * `_orgQueue` is set by `showData` and must be set before `getDataFrmGui` is called;
	 * `_isCreate` only selects which field gets focus.
	 */
	DCoreQueue _orgQueue;
	boolean _isCreate;

	public void showData(DCoreQueue queue) throws Exception {
		showData(queue, 1);
	}

	public void showData(DCoreQueue queue, int defaultNewRunSize) throws Exception {
		if (queue == null) {
			// With no queue given, a new queue object is created and seeded with
			// `defaultNewRunSize`, so the size field starts with that number, not empty.
			queue = (DCoreQueue) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(DCoreQueue.class));
			queue.setMaxRunSize(defaultNewRunSize);
			_isCreate = true;
		} else {
			_isCreate = false;
		}

		this._orgQueue = queue;

		jTxt_Name.setText(this._orgQueue.getQueueName());
		jTxt_Size.setText("" + this._orgQueue.getMaxRunSize());

		if (_isCreate) {
			// The method is passed by name, so `selectAndFocusTextCmp` must keep this name and
			// signature. Deferring it lets focus be taken once the dialog is shown.
			GuiUtil.invokeLater(this, "selectAndFocusTextCmp", new Object[] { jTxt_Name });
		} else {
			GuiUtil.invokeLater(this, "selectAndFocusTextCmp", new Object[] { jTxt_Size });
		}
	}

	public void selectAndFocusTextCmp(JTextComponent cmp) {
		// An end index past the text length selects the whole text, so typing replaces the old
		// value.
		cmp.select(0, Integer.MAX_VALUE);
		cmp.grabFocus();
	}

	public DCoreQueue getDataFrmGui() throws Exception {
		// Cloning keeps every other field of the original and leaves `_orgQueue` unchanged if the
		// user cancels.
		DCoreQueue newQueue = (DCoreQueue) this._orgQueue.clone();
		newQueue.setQueueName(jTxt_Name.getText());
		// If the size text cannot be converted and this throws, the calling dialog shows the error
		// and opens again.
		newQueue.setMaxRunSize(ToolUtilities.getInteger(jTxt_Size.getText()));
		return newQueue;
	}

	/**
	 * `concurrence` becomes the default run size of the new queue.
	 */
	public static DCoreQueue showCreateDialog(Component parent, int concurrence) throws Exception {
		DCQueuePanel panel = new DCQueuePanel();
		panel.showData(null, concurrence);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);

		dlg.pack();

		GuiUtil.centerWindow(dlg);

		while (dlg.showModel(true)) {
			try {
				return panel.getDataFrmGui();
			} catch (Exception exp) {
				DetailErrorMsg.showError(dlg, exp);
			}
		}
		return null;
	}

	public static DCoreQueue showDialog(Component parent, DCoreQueue queue) throws Exception {
		DCQueuePanel panel = new DCQueuePanel();
		panel.showData(queue);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);

		dlg.pack();

		GuiUtil.centerWindow(dlg);

		while (dlg.showModel(true)) {
			try {
				return panel.getDataFrmGui();
			} catch (Exception exp) {
				DetailErrorMsg.showError(dlg, exp);
			}
		}
		return null;
	}

}
