/*
 * Swing panel for editing two advanced settings of a DBEntity: a multiset flag and free-form
 * partition text. The constructor builds the layout and then attaches listeners that route every
 * checkbox click or text edit to the overridable OnDataChanged hook. showEntity copies an entity's
 * values into the controls, and getDataFrmGrui writes the current control values back into a
 * caller-supplied entity.
 */
package com.telrito.dfc.gui.psm.entity;

import com.telrito.client.util.MBox;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.entity.DBEntity;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DBEntityAdvancePanel extends JPanel {

	private static final long serialVersionUID = 3969582190250596672L;
	
	public JCheckBox jChk_MultiSet		= new JCheckBox("Multiset");	
	public JTextArea jTxt_Partition 	= new JTextArea();
	
	public DBEntity _dbEntity   = null;
	
	// Hook called whenever an input changes; subclasses may override.
	public void OnDataChanged(){
	}
	public void jbInit() {
		Box mainBox = Box.createVerticalBox();
		
		int iLabelSize = 80;
		
		JScrollPane jscrPartition = new JScrollPane( jTxt_Partition);
		jscrPartition.setPreferredSize(new Dimension(400, 80));
		
		mainBox.add( MBox.createHBar(22, new Component[]{
				MBox.HStrut(10),
				jChk_MultiSet,
		}));
		
		mainBox.add(MBox.VStrut(3));
		mainBox.add( MBox.createHBar(22, new Component[]{
				MBox.HStrut(10),
				new GuiUtil.RightLabel(dfcutil.getString("Partition")+" : ", iLabelSize),
		}));
		
		// The 80-pixel row height matches the scroll pane's preferred height, so the partition
		// text area gets the full row.
		mainBox.add(MBox.createHBar(80,new Component[]{
				MBox.HStrut(10),
				jscrPartition,
				MBox.HStrut(10),
		}));
		
		// A 1x1 grid stretches mainBox to fill the whole panel.
		this.setLayout(new java.awt.GridLayout(1, 1));
		this.add(mainBox);		
		
		initGuiListener();
	}
	
	public void initGuiListener(){
		
		this.jChk_MultiSet.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				OnDataChanged();
			}
		});
		
		// All three document callbacks, including attribute-only changedUpdate, go to the same
		// hook, so any edit counts as a change.
		this.jTxt_Partition.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void removeUpdate(DocumentEvent e) {
				OnDataChanged();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				OnDataChanged();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				OnDataChanged();
			}
		});
	}
	
	public void showEntity(DBEntity dbEntity) throws Exception{
		this._dbEntity = dbEntity;
		// A null entity is stored but the controls keep their previous values.
		if(this._dbEntity == null)return;
		this.jChk_MultiSet.setSelected(this._dbEntity.isTDMultiSet());
		// setText replaces the document and fires document events, so OnDataChanged runs while
		// loading; setSelected above fires no action event.
		this.jTxt_Partition.setText(this._dbEntity.getPartition());
	}
	
	public DBEntity getDataFrmGrui(DBEntity newEntity) {
		// The same object is filled and returned; null passes through untouched.
		if(newEntity == null)return newEntity;
		newEntity.setTDMultiSet(this.jChk_MultiSet.isSelected());
		newEntity.setPartition(this.jTxt_Partition.getText());
		return newEntity;
	}
	
	public DBEntityAdvancePanel() {
		super();
		jbInit();
	}
}
