/*
 * Panel with two SQL editors: a where condition used when clearing a global table, and a free-text
 * table creation option. showData must run before the other methods, because it sets mapEditor,
 * ctx and doc. The where text is stored in the document in uuid form but edited as names or
 * labels, depending on mapEditor.isShowLabel. showData converts it for display and getDataFromGui
 * converts it back. The creation option is plain text and is read separately through
 * getExtendClause.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.SqlDocument;
import com.telrito.dfc.mgr.sqlComponent.SqlContext;
import com.telrito.dfc.mgr.sqlComponent.SqlScanner;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.project.gui.common.GuiUtil;
import com.project.gui.sql.JSqlEditor;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class JGlobalTableAdvPanel extends JPanel
{
	SqlCmpMapEditor mapEditor;

	SqlContext ctx;
	SqlDocument doc;

	JSqlEditor jEditorWhere = new JSqlEditor();

	JSqlEditor jEditorExt = new JSqlEditor();

	public JGlobalTableAdvPanel()
	{
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createHBar(22,new Component[]{new JLabel(dfcutil.getString("Where condition for clearing")+" : " ),MBox.HGlue()} ));
		JScrollPane scrWhere = jEditorWhere.createScrollPane(false);
		scrWhere.setPreferredSize(new Dimension(200, 80));
		mainBox.add(scrWhere);
		
		mainBox.add(MBox.VStrut(5));
		
		mainBox.add(MBox.createHBar(22, new Component[]{new JLabel(dfcutil.getString("Table Create Option")+ " : "),MBox.HGlue()}));
		
		JScrollPane srcExt = jEditorExt.createScrollPane(false);
		srcExt.setPreferredSize(new Dimension(200, 80));
		mainBox.add(srcExt);
		
		mainBox.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		GuiUtil.setGridLayout(this, mainBox );
	}
	
	public SqlScanner newScanner_Uuid2Gui(int type)
	{
		SqlScanner scn2Gui = null;
		if(mapEditor.isShowLabel())
			scn2Gui = SqlScanner.newScanner_Uuid2Label(ctx);
		else
			scn2Gui = SqlScanner.newScanner_Uuid2Name(ctx);
		// The display scanner's related tables are cleared here; the reverse scanner built below
		// does not do this.
		scn2Gui.getRelatedTables().clear();
		scn2Gui.setType(type);
		return scn2Gui;
	}

	public SqlScanner newScanner_Gui2Uuid(int type)
	{
		SqlScanner scn2Gui = null;
		if(mapEditor.isShowLabel())
			scn2Gui = SqlScanner.newScanner_Label2Uuid(ctx);
		else
			scn2Gui = SqlScanner.newScanner_Name2Uuid(ctx);
		scn2Gui.setType(type);
		return scn2Gui;
	}
	
	public void showData(SqlCmpMapEditor mapEditor,CStreamData csData) throws Exception
	{
		doc = csData.getGlobalTable().getSqlOfClear();
		this.mapEditor = mapEditor; 
		// Works on a clone of the map editor's context, with the global table as the main table
		// and the table list set to null.
		this.ctx = mapEditor.getSqlContext().clone();
		SqlTableInfo tblInfo = csData.toSqlTableInfo();
		ctx.setMainTable(tblInfo);
		ctx.setTables(null);
		
		SqlScanner scn = SqlScanner.newScanner_Search(ctx);
		// The search scanner and both conversion scanners use the same type value, 3.
		scn.setType(3);
		jEditorWhere.setCompiler(scn,mapEditor.isShowLabel());
		
		SqlScanner cvt2Gui = newScanner_Uuid2Gui(3); 
		jEditorWhere.setText(cvt2Gui.handleExpression(doc.getWhere()));
		
		jEditorExt.setText(csData.getGlobalTable().getExtendClause());
	}

	/**
	 * Writes the converted where text back into the same SqlDocument taken from the global table
	 * in showData, and returns that instance. The creation option is not written here.
	 */
	public SqlDocument getDataFromGui() throws Exception
	{
		SqlScanner gui2uuid = newScanner_Gui2Uuid(3);
		doc.setWhere(gui2uuid.handleExpression(jEditorWhere.getText()));
		return doc;
	}

	public String getExtendClause()
	{
		return jEditorExt.getText();
	}
	
}
