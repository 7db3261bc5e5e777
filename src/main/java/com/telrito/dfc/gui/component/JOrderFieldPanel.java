/*
 * Swing panel that edits an ORDER BY list as a horizontal row of JFieldBox components. The add
 * button pops up a menu of every field of the tables given through setTableInfo, and picking one
 * appends an ascending box for that field. showUuidData rebuilds boxes from parsed order elements
 * whose column names are UUIDs, and getExpression_Uuid writes the current boxes back as
 * "table.uuid ASC/DESC" text in on-screen order. Every add or delete then calls OnOrderChange, an
 * empty hook that callers can override. setTableInfo has to run before the add button or
 * showUuidData is used, because both loop over lstTbls without a null check.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.sqlComponent.SqlColumnInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.statement.select.OrderByElement;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class JOrderFieldPanel extends JPanel implements ActionListener{
	/**
	 * Tables whose fields the add menu offers and against which showUuidData matches columns; null
	 * until setTableInfo is called.
	 */
	public List<SqlTableInfo> lstTbls = null;
	JButton jBtnAdd = GuiUtil.createToolButton("add.gif", dfcutil.getString("Select Field"), this);
	/**
	 * Its child order is the sort order that getExpression_Uuid and getOrderUUidBoxs read back.
	 */
	Box boxSelect = Box.createHorizontalBox();
	public JOrderFieldPanel() {
		// Shared by the bar and the maximum size; the inner vertical bar is two pixels shorter.
		int height = 26;
		Box right = MBox.createHBar(height, new JLabel(" "),MBox.createVBar(height-2, boxSelect,MBox.VStrut(1)),
				MBox.HGlue());
		Box mainBox = MBox.createHBar(height,MBox.createVBar(-1, MBox.VGlue(),jBtnAdd),right,MBox.HGlue());
		
		GuiUtil.setGridLayout(this, mainBox);
		// Capping only the height lets the panel stretch sideways but not grow taller inside a
		// vertical Box.
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
	}
	
	public void setTableInfo(SqlTableInfo tblInfo) {
		// Wraps the single table in a one-element list so both overloads store the same shape.
		setTableInfo(ToolUtilities.newArrayList(tblInfo));
	}
	public void setTableInfo(List<SqlTableInfo> lstTbls) {
		this.lstTbls = lstTbls;
	}
	
	/**
	 * Read when menu items and new field boxes are created, so it decides whether they show the
	 * field label or the field name.
	 */
	boolean blShowLabel = true;
	public boolean isShowLabel() {
		return blShowLabel;
	}

	public void setShowLabel(boolean blShowLabel) {
		this.blShowLabel = blShowLabel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == jBtnAdd) {
			OnAddField();
		}
	}
	public void OnAddField() {
		JPopupMenu pop = new JPopupMenu();
		// One item per field, tables first and then fields in order; the loop variable tbl is
		// captured so the chosen column stays paired with its owning table.
		for(SqlTableInfo tbl : lstTbls) {
			for(SqlColumnInfo f : tbl.getFields()) {
			GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem();
			item.setText(isShowLabel()?f.getFieldLabel():f.getFieldName());
			item.setUserObject(f);
			pop.add(item);
			
			item.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					SqlColumnInfo col = (SqlColumnInfo)((GuiUtil.JUserMenuItem)e.getSource()).getUserObject();
					OnAddField(tbl,col,true);
				}
			});
		}
		}
		// Opens the menu at the button's right edge, aligned with its top.
		pop.show(jBtnAdd, jBtnAdd.getWidth(), 0);
	}
	
	public void OnAddField(SqlTableInfo tbl,SqlColumnInfo col,boolean isAsc) {
		JFieldBox box = new JFieldBox(tbl,col,isShowLabel()) {
			@Override
			public void OnOrderChange() {
				JOrderFieldPanel.this.OnOrderChange();
			}
		};
		
		// isAsc false marks the box as descending.
		box.setOrderDown(!isAsc);
		boxSelect.add(box);
		GuiUtil.updateUILater(this);
		OnOrderChange();
	}
	
	public void OnOrderChange() {
		
	}
	
	public void OnDeleteField(JFieldBox fBox) {
		boxSelect.remove(fBox);
		GuiUtil.updateUILater(this);
		OnOrderChange();
	}
	
	
	
	/**
	 * 按UUID形式的排序元素显示排序字段
	 * 
	 * @param orders 排序元素列表
	 */
	public void showUuidData(List<OrderByElement> orders) {
		// A null list leaves the row unchanged; otherwise matching boxes are appended after any
		// already present.
		if(orders == null) {
			return;
		}
		for(OrderByElement ele : orders) {
			// Only plain column references are shown; any other expression in the order list is
			// skipped.
			if(!Column.class.isInstance(ele.getExpression())) {
				continue;
			}
			boolean isAsc = ele.isAsc();
			Column col = (Column)ele.getExpression();
			String tblName = col.getTable().getName();
			for (SqlTableInfo tbl : lstTbls) {
				if (!ToolUtilities.isStringEqual(tbl.getTableFullName(), tblName, true)) {
					continue;
				}
				// The column name carries a UUID; the first table with a matching full name and
				// UUID wins, and a column matching none is dropped.
				SqlColumnInfo colInfo = tbl.findFieldByUUID(col.getColumnName());
				if (colInfo != null) {
					OnAddField(tbl,colInfo,isAsc);
					break;
				}
			}
		}
	}
	
	public String getExpression_Uuid() {
		String s = "";
		// Example: boxes for uuid a ascending and uuid b descending, both of table T, give "T.a
		// ASC, T.b DESC"; an empty row gives "".
		for(Component cmp: boxSelect.getComponents()) {
			if( cmp instanceof JFieldBox) {
				if (!s.equals("")) {
					s += ", ";
				}
				JFieldBox fieldBox = (JFieldBox)cmp;	
				String field = fieldBox.getColumn().getUuid();
				String tbl = fieldBox.getTable().getTableFullName();
				boolean orderDown = ((JFieldBox)cmp).orderDown;
				s += tbl+"."+field+" "+(orderDown?"DESC":"ASC");
				
			}
		}
		return s;
	}
	
	public Map<String,JFieldBox> getOrderUUidBoxs() {
		// Keyed by column UUID only; if two boxes share a UUID the later box replaces the value
		// but keeps the first box's position.
		Map<String,JFieldBox> orderUuidBoxs = new LinkedHashMap<String,JFieldBox>();
		for(Component cmp: boxSelect.getComponents()) {
			if( cmp instanceof JFieldBox) {
				JFieldBox fieldBox = (JFieldBox)cmp;	
				String field = fieldBox.getColumn().getUuid();
				orderUuidBoxs.put(field, fieldBox);
			}
		}
		return orderUuidBoxs;
	}
}
