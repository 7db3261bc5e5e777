/*
 * Property panel for a SQL component stream, with an attribute form and one of three SQL editors
 * on the main tab and an advanced tab for global tables. showData must run before getMoFromGui. It
 * records the map editor and the global-table flag, shows the editor that matches the stream kind
 * (black SQL, batch SQL, or a SQL document unless the stream is a set operation) and loads a clone
 * of the stream's managed object into the form. getMoFromGui reads the form back, checks the kinds
 * in the same order, writes the visible editor's SQL into the result and adds the advanced
 * settings for global tables.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CmpBatchSql;
import com.telrito.dfc.mgr.component.CmpBlackSql;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.SqlDocument;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.sqlComponent.SCmpUtil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.project.gui.common.GuiUtil;
import com.project.gui.sql.JSqlEditor;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import modeldef.com.telrito.dfc.component.BasicCmpStream;
import modeldef.com.telrito.dfc.component.CmpGlobalTable;

public class SqlCmpViewPropEditor extends JPanel {
	protected JTabbedPane			jTabMain;
	protected JSqlDocumentPanel		jSqlPanel;
	protected JGlobalTableAdvPanel	jAdvPanel;
	protected JSqlEditor			jBlackSqlPanel;
	protected JSqlEditor			jBatchSqlPanel;
	protected SqlCmpMapEditor		jMapEditor;
	protected boolean				_isGlobalTable	= false;
	protected MoAttributePanel		jAttrPanel;
	
	
	/**
	 * The "name" attribute is hidden when the map editor already has a target named after the
	 * current object, and also when that check throws. Before showData sets jMapEditor, every
	 * attribute is shown.
	 */
	protected boolean isAttrVisible(String attrName) {
		if (ToolUtilities.isStringEqual(attrName, "name") && jMapEditor != null) {
			String name = BasicCmpStream.getName(jAttrPanel.getMO());
			try {
				if (!jMapEditor.hasTarget(null, name)) {
					return true;
				} else {
					return false;
				}
			} catch (McValidationException exp) {
				exp.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public SqlCmpViewPropEditor() {
		jbInit();
	}

	public void jbInit() {
		jTabMain = new JTabbedPane();
		jSqlPanel = GuiPluginMgr.newInstance(JSqlDocumentPanel.class);
		// The advanced panel is built here, but only showData places it in a tab, and only for
		// global tables.
		jAdvPanel = GuiPluginMgr.newInstance(JGlobalTableAdvPanel.class);
		jBlackSqlPanel = GuiPluginMgr.newInstance(JSqlEditor.class);
		jBatchSqlPanel = GuiPluginMgr.newInstance(JSqlEditor.class);

		// The form is adjusted in several ways. The attribute box border is dropped after each
		// show and there is no model bar. Labels are translated and 100 px wide. An attribute
		// appears only if both BasicCmpStream and the outer isAttrVisible allow it.
		jAttrPanel = new MoAttributePanel() {
			@Override
			public void showMo(ManagedData mo, boolean blShowSys, boolean blShowStatic, boolean blShowDyna, boolean blShowAction, boolean blEditable) {
				super.showMo(mo, blShowSys, blShowStatic, blShowDyna, blShowAction, blEditable);
				_attrBox.setBorder(null);
			}

			@Override
			protected boolean isAttrVisible(String attrName) {
				boolean superV = BasicCmpStream.isAttrVisible(attrName);
				if (!superV)
					return false;
				return SqlCmpViewPropEditor.this.isAttrVisible(attrName);
			}

			@Override
			public JComponent createModelBar(ManagedData mo) throws Exception {
				return null;
			}

			@Override
			public JLabel createAttrLabel(String sName, String sTooltip, String sPopupString, int iWidth) {
				return super.createAttrLabel(dfcutil.getString(sName), sTooltip, sPopupString, iWidth);
			}

			@Override
			public String getAttrPopupHelp(Attribute attr) {
				String s = super.getAttrPopupHelp(attr);
				// For the "table" attribute, a separator line and the global-table naming rule are
				// appended to the help text.
				if (ToolUtilities.isStringEqual(attr.getName(), "table")) {
					s += "\n---------------------------------------------------------\n";
					s += SrvRes.getString("GLOBAL_TABLE_NAME_RULE");
				}
				return s;
			}

			@Override
			public int getAttriLabelWidth() {
				return 100;
			}
		};

		// Layout from top to bottom: attributes, SQL document panel, a 5 px gap, then the black
		// and batch SQL editors. showData hides the editors that are not used.
		Box mainBox = Box.createVerticalBox();

		mainBox.add(jAttrPanel);
		mainBox.add(jSqlPanel);
		mainBox.add(MBox.VStrut(5));

		mainBox.add(jBlackSqlPanel);
		mainBox.add(jBatchSqlPanel);

		jTabMain.addTab(dfcutil.getString("Routine Setting"), mainBox);

		GuiUtil.setGridLayout(this, jTabMain);
	}

	public void showData(SqlCmpMapEditor mapEditor, CStreamData csData) throws Exception {
		this.jMapEditor = mapEditor;
		this._isGlobalTable = csData.isGlobalTable();
		// All three editors are hidden first so that only the one matching this stream ends up
		// visible; a set operation shows none of them.
		jBlackSqlPanel.setVisible(false);
		jBatchSqlPanel.setVisible(false);
		jSqlPanel.setVisible(false);

		if (csData.isBlackSql()) {
			jBlackSqlPanel.setVisible(true);
			jBlackSqlPanel.setText(csData.getBlackSql().getSql());
		} else if (csData.isBatchSql()) {
			jBatchSqlPanel.setVisible(true);
			jBatchSqlPanel.setText(csData.getBatchSql().getSql());
		} else if (!csData.isSetOperation()) {
			jSqlPanel.setVisible(true);
			// An error while loading the SQL document is shown to the user, and the rest of the
			// panel still loads.
			try {
				jSqlPanel.showData(csData, mapEditor);
			} catch (Exception err) {
				DetailErrorMsg.showError(err);
				err.printStackTrace();
			}
		}
		// The form works on a clone, so edits do not touch csData's object. The flags show only
		// static attributes and make them editable.
		jAttrPanel.showMo((ManagedData) csData.getRealMo().clone(), false, true, false, false, true);
		jAdvPanel.setVisible(_isGlobalTable);
		// The advanced tab is filled and added for global tables and removed for any other stream.
		if (_isGlobalTable) {
			jAdvPanel.showData(mapEditor, csData);
			jTabMain.addTab(dfcutil.getString("Advance Setting"), jAdvPanel);
		} else {
			jTabMain.remove(jAdvPanel);
		}
	}

	public ManagedData getMoFromGui() throws Exception {
		// The kind comes from the form's object rather than from csData. For black SQL, the meta
		// rows are rebuilt from the new text against the map editor's SQL context, which requires
		// showData to have set jMapEditor.
		ManagedData mo = jAttrPanel.getDataFrmUI_Total();

		if (BasicCmpStream.isBlackSql(mo)) {
			String sqlText = jBlackSqlPanel.getText();
			BasicCmpStream.setBlackSql(mo, new CmpBlackSql(sqlText));
			CmpMeta newMeta = SCmpUtil.rebuildBlackSqlMeta(sqlText, BasicCmpStream.getMeta(mo), jMapEditor.getSqlContext());
			BasicCmpStream.setMetaRows(mo, newMeta.getRows());
		} else if (BasicCmpStream.isBatchSql(mo)) {
			String sqlText = jBatchSqlPanel.getText();
			BasicCmpStream.setBatchSql(mo, new CmpBatchSql(sqlText));
		} else if (!BasicCmpStream.isSetOperation(mo)) {
			BasicCmpStream.setSql(mo, jSqlPanel.getDataFromGui());
		}

		// Uses the flag captured by the last call to showData.
		if (_isGlobalTable) {
			SqlDocument sqlClear = jAdvPanel.getDataFromGui();
			CmpGlobalTable.setSqlOfClear(mo, sqlClear);
			CmpGlobalTable.setExtendClause(mo, jAdvPanel.getExtendClause());
		}

		return mo;
	}
}
