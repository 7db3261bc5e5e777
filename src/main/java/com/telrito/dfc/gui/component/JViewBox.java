/*
 * Shows one view name as a bordered label with a remove button. Clicking remove finds the
 * enclosing JSetOperatePanel and passes this box to its OnDeleteField, so the box has to sit
 * inside such a panel.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JViewBox extends JPanel implements ActionListener {
	JLabel jLab    = new JLabel();
	JButton  jBtnDel = GuiUtil.createToolButton("remove.png", "Remove", this);
	/**
	 * The name given at construction; it is also the label text and is returned by getView.
	 */
	String   _view;

	public JViewBox(String view) {
		this._view = view;
		jLab.setText(view);
		
		int h = 20;
		Box subBox = MBox.createHBar(MBox.createToolBar(h, jLab, MBox.HStrut(1), jBtnDel));
		Box mainBox = MBox.createHBar(h, MBox.HStrut(1), subBox , MBox.HStrut(2));
		jBtnDel.setFocusable(false);
		GuiUtil.setGridLayout(this, mainBox);
		subBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
	}

	public String getView() {
		return _view;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == jBtnDel) {
			OnDelete();
		}
	}
	public void OnDelete() {
	    JSetOperatePanel p = (JSetOperatePanel) GuiUtil.getParent(this, JSetOperatePanel.class);
		p.OnDeleteField(this);
	}	
}
