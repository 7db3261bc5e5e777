/*
 * Swing panel that edits the list of views in a set operation, shown as a row of JViewBox
 * components. The add button looks up the SQL context of the current cell through the table
 * render's map editor and pops up one item per table; picking one appends a view box with that
 * table's alias or name. showData replaces the row with a CmpSetOperation's views, and
 * getDataFromGui builds a new CmpSetOperation from the boxes in row order. Adding or deleting
 * calls OnChanged, an empty hook left for overriding.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.component.CmpSetOperation;
import com.telrito.dfc.mgr.sqlComponent.SqlContext;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class JSetOperatePanel extends JPanel implements ActionListener{
	/**
	 * Supplies the map editor and cell used to find the SQL context, so OnAddField needs it set.
	 */
	SqlCmpTableRender jCmpTable = null;
	public List<SqlTableInfo> lstTbls = null;
	JButton jBtnAdd = GuiUtil.createToolButton("add.gif", dfcutil.getString("Select View"), this);
	/**
	 * Child order becomes the view order in getDataFromGui.
	 */
	Box boxSelect = Box.createHorizontalBox();
	
	public JSetOperatePanel(SqlCmpTableRender cmpTable) {
		jCmpTable = cmpTable;
		int height = 26;
		Box right = MBox.createHBar(height, new JLabel(" "),MBox.createVBar(height-1, boxSelect,MBox.VStrut(2)),
				MBox.HGlue());
		Box mainBox = MBox.createHBar(height,MBox.HStrut(1),MBox.createVBar(-1, MBox.VGlue(),jBtnAdd,MBox.VStrut(2)),right,MBox.HGlue());
		GuiUtil.setGridLayout(this, mainBox);
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
	}
	public void setTableInfo(List<SqlTableInfo> lstTbls) {
		this.lstTbls = lstTbls;
	}
	boolean blShowLabel = true;

	public boolean isShowLabel() {
		return blShowLabel;
	}

	public void setShowLabel(boolean blShowLabel) {
		this.blShowLabel = blShowLabel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Exceptions from building the menu, such as a failed context lookup, are reported through
		// DetailErrorMsg instead of leaving the listener.
		try {
			if (e.getSource() == jBtnAdd) {
				OnAddField();
			}
		}catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	public void OnAddField() throws Exception {
		// The context is fetched on every press, so the menu lists the tables present at that
		// moment.
		SqlContext ctx = jCmpTable.mapEditor.getSqlContext(jCmpTable.getCell().getName());
		JPopupMenu pop = new JPopupMenu();
		for (SqlTableInfo tbl : ctx.getTables()) {
			GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem();
			// The item shows the cell name, while the view added below uses the alias or name, so
			// the two texts can differ.
			item.setText(tbl.getCellName());
			item.setUserObject(tbl);
			pop.add(item);

			item.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SqlTableInfo tbl = (SqlTableInfo) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
					OnAddView(tbl.getAliasOrName());
				}
			});
		}
		pop.show(jBtnAdd, jBtnAdd.getWidth(), 0);
	}
	/**
	 * No duplicate check, so the same view can be added more than once.
	 */
	public void OnAddView(String viewName) {
		JViewBox box = new JViewBox(viewName);
		boxSelect.add(box);
		GuiUtil.updateUILater(this);
		OnChanged();
	}

	public void OnChanged() {

	}

	public void OnDeleteField(JViewBox fBox) {
		boxSelect.remove(fBox);
		GuiUtil.updateUILater(this);
		OnChanged();
	}
	public void showData(CmpSetOperation op) {
		// Clearing first keeps repeated calls from stacking views; a null operation leaves the row
		// empty.
		boxSelect.removeAll();
		if(op == null) {
			return;
		}
		if(op.getLstView() != null) {
			for(String v: op.getLstView()) {
				OnAddView(v);
			}
		}
	}
	
	public CmpSetOperation getDataFromGui() {
		// A new object on each call; an empty row gives an operation with no views added.
		CmpSetOperation op = new CmpSetOperation();
		for(Component cmp: boxSelect.getComponents()) {
			if( cmp instanceof JViewBox) {
				JViewBox viewBox = (JViewBox)cmp;
				op.addView(viewBox.getView());
			}
		}
		
		return op;
	}
}
