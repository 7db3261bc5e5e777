/*
 * Swing form for the clauses of a SqlDocument: a distinct check box, text editors for FROM, WHERE,
 * GROUP BY, HAVING and LIMIT, and a JOrderFieldPanel for ORDER BY. The document stores column
 * references as UUIDs; showData turns them into labels or names with SqlScanner, following the map
 * editor's display mode, and installs reverse scanners as each editor's compiler. getDataFromGui
 * converts the edited text back to UUID form and writes it into the same SqlDocument that showData
 * received. showData has to run first, since _doc, jMapEditor and _ctx are set only there and both
 * scanner helpers and getDataFromGui use them.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.SqlDocument;
import com.telrito.dfc.mgr.sqlComponent.SCmpSqlMaker;
import com.telrito.dfc.mgr.sqlComponent.SqlContext;
import com.telrito.dfc.mgr.sqlComponent.SqlScanner;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.telrito.jsqlparser.statement.select.OrderByElement;
import com.project.gui.common.GuiUtil;
import com.project.gui.sql.JSqlEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

@SuppressWarnings("serial")
public class JSqlDocumentPanel extends JPanel {
	/**
	 * These three are null until showData assigns them.
	 */
	protected SqlCmpMapEditor jMapEditor;
	protected SqlContext _ctx;
	protected SqlDocument _doc;
	
	
	
	protected JCheckBox jChkDistinct = new JCheckBox(dfcutil.getString("Is Distinct")+" : ");
	
	protected JSqlEditor jEditorFrom = new JSqlEditor();
	
	protected JSqlEditor jEditorWhere = new JSqlEditor();
	protected JSqlEditor jEditorGroup = new JSqlEditor();
	protected JSqlEditor jEditorHaving = new JSqlEditor();
	protected JSqlEditor jEditorLimit = new JSqlEditor();
	
	protected JOrderFieldPanel jEditorOrder = new JOrderFieldPanel();
	
	public JSqlDocumentPanel() {
		jbInit();
	}

	/**
	 * Lays out the clauses top to bottom: distinct, FROM, WHERE, then GROUP BY with HAVING beside
	 * LIMIT, then ORDER BY.
	 */
	public void jbInit() {
		Box mainBox = Box.createVerticalBox();
		
		mainBox.add(MBox.VStrut(3));
		mainBox.add(MBox.createHBar(22, jChkDistinct,MBox.HGlue()));
		mainBox.add(MBox.VStrut(3));
		mainBox.add(MBox.createHBar(22,new JLabel(dfcutil.getString("From List")+" : "),MBox.HGlue()));
		mainBox.add(jEditorFrom.createScrollPane(false));
		
		mainBox.add(MBox.VStrut(3));
		mainBox.add(MBox.createHBar(22,new JLabel(dfcutil.getString("Where Condition")+" : "),MBox.HGlue()));
		JScrollPane scrWhere = jEditorWhere.createScrollPane(false);
		// Only the WHERE editor gets a preferred size, giving it a taller default area.
		scrWhere.setPreferredSize(new Dimension(200, 80));
		mainBox.add(scrWhere);
		
		mainBox.add(MBox.VStrut(3));
		// 分组
		Box vBoxGroup = Box.createVerticalBox();
		vBoxGroup.add(MBox.createHBar(22,new JLabel(dfcutil.getString("Group By Clause")+" : "),MBox.HGlue()));
		
		vBoxGroup.add(jEditorGroup.createScrollPane(false));
		vBoxGroup.add(jEditorHaving.createScrollPane(false));
		jEditorGroup.setHintText(dfcutil.getString("Input group column with comma"));
		jEditorHaving.setHintText(dfcutil.getString("Input having condition"));
		
		// 翻页
		Box vBoxLimit = Box.createVerticalBox();
		vBoxLimit.add(MBox.createHBar(22,new JLabel(dfcutil.getString("Limit Clause")+" : "),MBox.HGlue()));
		jEditorLimit.setHintText(dfcutil.getString("Input row count or expression for limit"));
		vBoxLimit.add(jEditorLimit.createScrollPane(false));
		
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 2));
		panel.add(vBoxGroup, vBoxLimit);
		
		// GROUP BY and HAVING go on the left and LIMIT on the right, with the divider starting 340
		// pixels in.
		JSplitPane jSpl = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, vBoxGroup, vBoxLimit);
		jSpl.setDividerSize(2);
		jSpl.setDividerLocation(340);
		
		mainBox.add(MBox.createHBar(40,jSpl));
		
		mainBox.add(MBox.VStrut(3));
		mainBox.add(MBox.createHBar(22,new JLabel(dfcutil.getString("Order By Clause")+" : "),MBox.HGlue()));
		mainBox.add(jEditorOrder);
		
		
		GuiUtil.setGridLayout(this, mainBox);
	}
	
	/**
	 * Picks the UUID-to-label or UUID-to-name scanner to match the display mode; in this class
	 * type 2 is used for FROM, 3 for WHERE and HAVING, 4 for GROUP BY.
	 */
	public SqlScanner newScanner_Uuid2Gui(int type) {
		SqlScanner scn2Gui = null;
		if(jMapEditor.isShowLabel()){
			scn2Gui = SqlScanner.newScanner_Uuid2Label(_ctx);
		}else{
			scn2Gui = SqlScanner.newScanner_Uuid2Name(_ctx);
		}
		scn2Gui.setType(type);
		return scn2Gui;
	}
	
	/**
	 * Reverse of newScanner_Uuid2Gui, turning labels or names back into UUIDs with the same clause
	 * types.
	 */
	public SqlScanner newScanner_Gui2Uuid(int type) {
		SqlScanner scn2Gui = null;
		if(jMapEditor.isShowLabel()){
			scn2Gui = SqlScanner.newScanner_Label2Uuid(_ctx);
		}else{
			scn2Gui = SqlScanner.newScanner_Name2Uuid(_ctx);
		}
		scn2Gui.setType(type);
		return scn2Gui;
	}
	
	
	public void showData(CStreamData csData,SqlCmpMapEditor mapEditor) throws Exception {
		_doc = csData.getSql();
		jMapEditor = mapEditor;
		_ctx = mapEditor.getSqlContext();
		// The order panel follows the same label-or-name mode as the text editors.
		jEditorOrder.setShowLabel(mapEditor.isShowLabel());
		
		jChkDistinct.setSelected(_doc.isDistinct());
		// The fixed hint stays unless a generated default FROM text is available; if generating it
		// fails, the error is reported and the fixed hint is kept.
		jEditorFrom.setHintText("Please input FROM clause");
		try {
			String dftFrom = new SCmpSqlMaker().getDefaultFromText(csData,_ctx);
			if(dftFrom != null) {
				jEditorFrom.setHintText(dftFrom);
			}
		}catch (Throwable err) {
			DetailErrorMsg.showError(err);
			err.printStackTrace();
		}
			
		//	设置JEditor的uuid表达式解析器
		SqlScanner cvt = newScanner_Gui2Uuid(2);
		jEditorFrom.setCompiler(cvt, mapEditor.isShowLabel());
		
		cvt = newScanner_Gui2Uuid(3);
		jEditorWhere.setCompiler(cvt, mapEditor.isShowLabel());
		
		cvt = newScanner_Gui2Uuid(4);
		jEditorGroup.setCompiler(cvt, mapEditor.isShowLabel());
		
		cvt = newScanner_Gui2Uuid(3);
		jEditorHaving.setCompiler(cvt, mapEditor.isShowLabel());
		
		cvt = newScanner_Gui2Uuid(50);
		// LIMIT gets a compiler, but its text is shown and saved as typed, without UUID
		// conversion.
		jEditorLimit.setCompiler(cvt, mapEditor.isShowLabel());
		
		// 将uuid转为gui显示的Label或Name
		SqlScanner cvt2Gui = newScanner_Uuid2Gui(2);
		jEditorFrom.setText(cvt2Gui.handleExpression(_doc.getFrom()));
		cvt2Gui = newScanner_Uuid2Gui(3);
		jEditorWhere.setText(cvt2Gui.handleExpression(_doc.getWhere()));
		cvt2Gui = newScanner_Uuid2Gui(4);
		jEditorGroup.setText(cvt2Gui.handleExpression(_doc.getGroupBy()));
		cvt2Gui = newScanner_Uuid2Gui(3);
		jEditorHaving.setText(cvt2Gui.handleExpression(_doc.getHaving()));
		jEditorLimit.setText(_doc.getLimit());
		
		SqlTableInfo tblInfo =csData.toSqlTableInfo();
		// The order menu offers only the fields of this stream's own table, not every table in the
		// context.
		jEditorOrder.setTableInfo(tblInfo);
		SqlScanner scn = SqlScanner.newScanner_Search(_ctx);
		// The search scanner with type 5 parses the ORDER BY text into a list of OrderByElement,
		// hence the unchecked cast.
		scn.setType(5);
		@SuppressWarnings("unchecked")
		List<OrderByElement> lstOrders = (List<OrderByElement>)scn.parseExpression(_doc.getOrderBy());
		// Order columns that match no field of tblInfo produce no box.
		jEditorOrder.showUuidData(lstOrders);
	}
	
	public SqlDocument getDataFromGui() throws Exception {
		// Each clause is written before its scanner's tryThrowError runs, so an error in a later
		// clause leaves earlier clauses in _doc already updated.
		_doc.setDistinct(jChkDistinct.isSelected());
		SqlScanner gui2uuid = newScanner_Gui2Uuid(2);
		_doc.setFrom(gui2uuid.handleExpression(jEditorFrom.getText()));
		gui2uuid.tryThrowError();
		gui2uuid = newScanner_Gui2Uuid(3);
		_doc.setWhere(gui2uuid.handleExpression(jEditorWhere.getText()));
		gui2uuid.tryThrowError();
		gui2uuid = newScanner_Gui2Uuid(4);
		_doc.setGroupBy(gui2uuid.handleExpression(jEditorGroup.getText()));
		gui2uuid.tryThrowError();
		gui2uuid = newScanner_Gui2Uuid(3);
		_doc.setHaving(gui2uuid.handleExpression(jEditorHaving.getText()));
		gui2uuid.tryThrowError();
		// LIMIT is copied as typed, matching how showData displays it.
		_doc.setLimit(jEditorLimit.getText());
		// ORDER BY comes straight from the boxes in "table.uuid ASC/DESC" form, with no scanner
		// pass.
		_doc.setOrderBy(jEditorOrder.getExpression_Uuid());
		
		return _doc;
	}
	
	
}
