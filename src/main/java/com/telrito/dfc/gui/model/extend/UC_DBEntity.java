/*
 * Edits a database-entity reference made of a schema, a table and a data source name. showValue
 * parses the stored XML into a DBEntity kept in _currValue. getComponent copies its parts into
 * three text fields, so showValue must run first for the fields to reflect the value. getValue
 * builds a fresh DBEntity from the fields and serialises it back to XML. The data source field is
 * filled from a popup of the MO environment's data source variables. The Query button opens a
 * view-only dialog for the entered table.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.psm.entity.DBEntityQueryPanel;
import com.telrito.dfc.mgr.entity.DBEntity;
import com.telrito.dfc.mgr.entity.DBEntityFactory;
import com.telrito.dfc.mgr.entity.DBEntityUtil;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.env.EnvVariable;

/**
 * 数据库实体编辑控件：架构名 . 表名  数据源  ［ 查询 ］
 */
public class UC_DBEntity  extends 	UC_BasePanel 
{
	
	static	boolean blShowChangeRTTypeWarning=true;

	public UC_DBEntity() {
		jbInit();
	}
	
	public JComponent getComponent()
	{
		if(!_attr.isCustomerExtension()) throw new RuntimeException("This attribute is not a customized type" );
		// A null _currValue, from no value or a failed parse, blanks all three fields.
		if(_currValue==null){
			jTxt_Schema.setText("");
			jTxt_Table.setText("");
			jTxt_Ds.setText("");
		}else{
			jTxt_Schema.setText(_currValue.getSchema());
			jTxt_Table.setText(_currValue.getTable());
			jTxt_Ds.setText(_currValue.getDs());
		}
		return hBox;
	}
	
	public 	Object	getValue()
	{
		String sSchema=jTxt_Schema.getText();
		// Schema and table are both required. A blank in either returns null even when the other
		// fields are filled: schema "S" with an empty table gives null. The data source may stay
		// blank.
		if(ToolUtilities.isStringEmpty(sSchema)) return null;
		
		String sText=jTxt_Table.getText();
		if(ToolUtilities.isStringEmpty(sText)) return null;
		
		String sDs=jTxt_Ds.getText();
		
		DBEntity entity=new DBEntity();
		entity.setSchema(sSchema);
		entity.setTable(sText);
		entity.setDs(sDs);

		try{
			// Any failure while serialising, Errors included, is rethrown wrapped in a
			// RuntimeException.
			return DBEntityUtil.convert2Xml(entity);	
		}catch(Throwable err){
			throw new RuntimeException(err);
		}
	}


	public  void setModifyEnable(boolean blEditable) {
		// Only the two buttons are toggled; the schema and table fields keep their own editable
		// state.
		jBtn_Query.setEnabled(blEditable);
		jBtn_SelectDs.setEnabled(blEditable);
	}
	
	public  void showValue(Object value)
	{
		try{
			// Cleared first, so a null value or one that fails to parse leaves no entity behind.
			// The value is parsed from its text form, and parse errors are printed, not rethrown.
			_currValue=null;
			if(value==null) return;
			_currValue=DBEntityFactory.getFactory().parseXml(dfcutil.getDfcIntf(),""+value);
		}catch(Throwable exp){
			exp.printStackTrace();
		}
	}
	
	JTextField	jTxt_Schema=new JTextField();
	JTextField	jTxt_Table=new JTextField();
	JTextField	jTxt_Ds=new JTextField();
	JButton jBtn_Query=new JButton("  "+dfcutil.getString("Query")+" ... ",GuiResource.getIcon("search.png"));
	JButton	jBtn_SelectDs=new JButton(GuiResource.getIcon("down_16.png"));
	DBEntity	  _currValue=null;		//当前值

	
	Box hBox=null;
	public void jbInit()
	{
		hBox=MBox.createHBar(22,
				new Component[]{jTxt_Schema,
				new JLabel(GuiResource.getIcon("dfc/dot_16.png")),
				jTxt_Table
				,MBox.HStrut(10)
				,jTxt_Ds
				,jBtn_SelectDs
				,MBox.HStrut(10)
				,jBtn_Query});
	
		jTxt_Schema.setPreferredSize(new Dimension(40,22));
		jTxt_Table.setPreferredSize(new Dimension(120,22));
		jTxt_Ds.setPreferredSize(new Dimension(30,22));
		// Read-only, so only a choice from the OnBtnSelectDs popup sets the data source.
		jTxt_Ds.setEditable(false);
		jTxt_Schema.setToolTipText(ToolUtilities.textToHtml(
				dfcutil.getString("Input Schema name")));
		jTxt_Table.setToolTipText(ToolUtilities.textToHtml
				(dfcutil.getString("Input Table name")));  
		jTxt_Ds.setToolTipText(ToolUtilities.textToHtml(dfcutil.getString("Select Data Source")));

		jBtn_SelectDs.setPreferredSize(new Dimension(22,22));
		jBtn_Query.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try{
					OnBtnQuery();
				}catch(Exception exp){
					// Validation failures from OnBtnQuery arrive here as exceptions with localized
					// messages and are shown against this control.
					DetailErrorMsg.showError(UC_DBEntity.this,exp);
				}
			}
		});

		jBtn_SelectDs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnSelectDs();
			}
		});
	}


	public void setMOIAttribute(Attribute attribute) {
		super.setMOIAttribute(attribute);
	}

	public	boolean	OnBtnQuery()
	throws Exception
	{
		// Checks run in the order schema, table, environment, data source, and the first one that
		// fails is thrown.
		if(ToolUtilities.isStringEmpty(jTxt_Schema.getText())){
			throw new Exception(dfcutil.getString("Please enter schema"));
		}
		if(ToolUtilities.isStringEmpty(jTxt_Table.getText())){
			throw new Exception(dfcutil.getString("Please enter table name"));
		}
		// The environment name comes from the edited MO, and the data source is looked up in it by
		// the text of the data source field.
		String sEnv=PIMBase.getEnv((ManagedData)this.getMO());
		if(ToolUtilities.isStringEmpty(sEnv)){
			throw new Exception(dfcutil.getString("Please select environment"));
		}
		
		EnvVariable ds=dfcutil.getDfcIntf().getEnvVar(sEnv, jTxt_Ds.getText());
	
		if(ds==null) {
			throw new Exception(dfcutil.getString("Please select data source"));
		}
		DBDatasource	db=(DBDatasource)ds.getDBDatasource();
		
		DBEntityQueryPanel	panel=new DBEntityQueryPanel();
		panel.showData(db,jTxt_Schema.getText(),jTxt_Table.getText());
		GuiUtil.JSimpleDialog	dlg=GuiUtil.createSimpleDialog(panel,jBtn_Query,0,0,dfcutil.getInstance(),true);
		dlg.setTitle(dfcutil.getString("Query DB entity"));
		// The dialog is a view only: OK is hidden, and the method returns false whatever the user
		// does.
		dlg.getOkButton().setVisible(false);
		dlg.showModel(true);
		return false;
	}
	
	public	void	OnBtnSelectDs(){
		String sEnv=PIMBase.getEnv((ManagedData)getMO());
		// Returns without a popup when the MO has no environment name, the environment is unknown
		// or it has no variables.
		if(ToolUtilities.isStringEmpty(sEnv)) return ;
		JPopupMenu popMenu=new JPopupMenu();
		try {
			Env	env=dfcutil.getDfcIntf().getEnv(sEnv);
			if(env==null) return ;
			
			List<EnvVariable> allVars=env.getAllVars();
			if(ToolUtilities.isCollectionEmpty(allVars)) return ;
			
			for(EnvVariable var:allVars){
				// Only variables that are data sources become menu items.
				if(!var.isDatasource()) continue;
				
				GuiUtil.JUserMenuItem	menu=new GuiUtil.JUserMenuItem(var.getName());
				menu.setBorder(null);
				menu.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The item's text, which is the variable name, is read back from the event
						// source.
						GuiUtil.JUserMenuItem	menu=(GuiUtil.JUserMenuItem)e.getSource();
						jTxt_Ds.setText(menu.getText());
					}
				});
				popMenu.add(menu);
			}
			
			popMenu.setBorder(null);
			// Width spans the data source field plus the arrow button, and height is 24 px per
			// item: three data sources give 72 px.
			popMenu.setPreferredSize(new Dimension(jTxt_Ds.getWidth()+jBtn_SelectDs.getWidth(),popMenu.getComponentCount()*24));
			// Opens directly below the data source field.
			popMenu.show(jTxt_Ds, 0, jTxt_Ds.getHeight());
		}catch(Throwable err){
			err.printStackTrace();
		}
	}

	public void startEdit()
	{
		try{
			// Opens the query view, and validation errors appear as an error dialog instead of
			// propagating.
			OnBtnQuery();
		}catch(Exception exp){
			DetailErrorMsg.showError(this, exp);
		}
	}

}
