/*
 * Adapts the inherited completion popup to SQL editing, handling tables, columns, functions,
 * variables, variable operators and plain strings each in its own way. For each kind it picks the
 * help text, icon and colour, sort grade, inserted text, and the text shown or filtered on.
 * Columns use their label or their field name, following the editor's isShowLabel at the time of
 * the call. Other objects fall through to the parent. showJavaDoc widens the popup to fit a help
 * panel beside the list.
 */
package com.project.gui.sql;

import com.telrito.dfc.mgr.sqlComponent.SqlColumnInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlFuncInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlVar;
import com.telrito.dfc.mgr.sqlComponent.SqlVarOperator;
import com.project.gui.MvelEditor.JMethodPop;
import com.project.gui.common.GuiResource;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JTable;

public class JSqlPop extends JMethodPop {

	JSqlEditor editor;
	public JSqlPop(JSqlEditor editor) {
		this.editor = editor;
	}
	
	@Override
	public String getHelpDoc(Object obj) {
			if(obj instanceof SqlTableInfo) {
				return ((SqlTableInfo) obj).getDoc();
			} else if(obj instanceof SqlColumnInfo) {
				// Columns have no doc method here, so their text form serves as the help.
				return obj+"";
			} else if(obj instanceof SqlFuncInfo) {
				return ((SqlFuncInfo)obj).getDocument();
			} else if(obj instanceof SqlVar) {
				return ((SqlVar)obj).getDocument();
			} else if(obj instanceof SqlVarOperator) {
				return ((SqlVarOperator)obj).getDoc();
			}
			return super.getHelpDoc(obj);
	}

	@Override
	public void updateRenderer(MyRenderer renderer, JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {

		// Only CellValue entries are styled; other values leave the renderer as this method found
		// it.
		if(value != null && (value instanceof CellValue)) {
			CellValue kv = (CellValue) value;
			
			// The parent styles first, so the icon, colour and text set below override it.
			super.updateRenderer(renderer, table, value, isSelected, hasFocus, row, column);
			
			renderer.setForeground(Color.black);
			if(kv.getValue() instanceof SqlColumnInfo) {
				renderer.setIcon(GuiResource.getIcon("dfc/column.png"));
			} else if(kv.getValue() instanceof SqlTableInfo) {
				renderer.setIcon(GuiResource.getIcon("dfc/table_16.png"));
			} else if(kv.getValue() instanceof SqlFuncInfo) {
				renderer.setIcon(GuiResource.getIcon("dev/function.png"));
			} else if(kv.getValue() instanceof SqlVar) {
				renderer.setIcon(GuiResource.getIcon("dev/variable.png"));
			} else if(kv.getValue() instanceof String) {
				renderer.setForeground(Color.BLUE);
				renderer.setIcon(null);
			}
			
			
			renderer.setText(kv.getText()+"");

			Object cellValue = kv.getValue();
		}
	}
	
	@Override
	public int getObjectSortGrade(Object obj) {
		// Grades in rising order: tables 10, columns 20, functions 30, variables 40, environment
		// variables 50, strings 100.
		if(obj instanceof SqlTableInfo) {
			return 10;
		} else if(obj instanceof SqlColumnInfo) {
			return 20;
		} else if(obj instanceof SqlFuncInfo) {
			return 30;
		} else if(obj instanceof SqlVar) {
			if(((SqlVar) obj).isEnv())
				return 50;
			return 40;
		} else if(obj instanceof String) {
			return 100;
		}
		return super.getObjectSortGrade(obj);
	}

	@Override
	public String getInsertString(Object selObj) {
		if(selObj == null)
			return super.getInsertString(selObj);
		
		if(selObj instanceof SqlColumnInfo) {
			SqlColumnInfo col = (SqlColumnInfo) selObj;
			// Columns are inserted in double quotes, e.g. field name order_id gives "order_id"
			// with the quotes included.
			return "\""+(editor.isShowLabel()?col.getFieldLabel():col.getFieldName())+"\"";
		} else if(selObj instanceof SqlTableInfo) {
			return ((SqlTableInfo) selObj).getAliasOrName();
		} else if(selObj instanceof SqlVar) {
			return ((SqlVar) selObj).getName();
		} else if(selObj instanceof SqlVarOperator) {
			return ((SqlVarOperator) selObj).name();
		}
		return super.getInsertString(selObj);
	}
	

	public String getCellString(Object value) {
		if(value == null)
			return super.getCellString(value);
		
		if(value instanceof SqlColumnInfo) {
			SqlColumnInfo col = (SqlColumnInfo) value;
			return editor.isShowLabel()?col.getFieldLabel():col.getFieldName();
		} else if(value instanceof SqlVar) {
			// The cell shows getNameText while getDisplayKey returns getName, so the shown text
			// and the filter key can differ.
			return ((SqlVar) value).getNameText();
		}
		return super.getCellString(value);
	}
	
	@Override
	public String getDisplayKey(Object member) {
		
		if(member == null)
			return super.getDisplayKey(member);
		
		if(member instanceof SqlColumnInfo) {
			SqlColumnInfo col = (SqlColumnInfo) member;
			return editor.isShowLabel()?col.getFieldLabel():col.getFieldName();
		} else if(member instanceof SqlTableInfo) {
			return ((SqlTableInfo) member).getAliasOrName();
		} else if(member instanceof SqlVar) {
			return ((SqlVar) member).getName();
		}
		return super.getDisplayKey(member);
	}

	@Override
	public boolean isRowDisplay(String sLowFilter, String dispKey,
			String sRegux) {
		if(super.isRowDisplay(sLowFilter, dispKey, sRegux)) {
			return true;
		} else if(sLowFilter != null){
			// 允许以引号开头的过滤匹配
			if(("\""+dispKey.toLowerCase()).startsWith(sLowFilter)) {
				return true;
			}
		}
		return false;
	}

	public Dimension getDefaultSize() {
		Dimension dim = new Dimension(280, 400);
		return dim;
	}
	
	/**
	 * Returns at once when the help panel's visibility already matches blShow. Showing widens the
	 * popup from 280 to 580 pixels and puts the divider at 280, so the list keeps its width.
	 * Hiding goes back to 280. Height is kept either way.
	 */
	protected synchronized void showJavaDoc(boolean blShow) {
		final boolean orgVisible = jHelpPanel.isShowing() && jHelpPanel.isVisible();
		if(orgVisible == blShow) return ;
		
		int orgWidth = this.getWidth();	
		int HelpPanelSize = 300;
		if(blShow) {
			this.setPopupSize((int)getDefaultSize().getWidth() + HelpPanelSize, this.getHeight());
			
			jHelpPanel.setVisible(blShow);
			jSplPane.setDividerLocation((int)getDefaultSize().getWidth());
		} else {
			this.setPopupSize((int)getDefaultSize().getWidth(), this.getHeight());
			jHelpPanel.setVisible(blShow);
		}
	}
}
