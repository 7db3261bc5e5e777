/*
 * A small bar for one table column that shows "table.field", a sort-direction arrow and a remove
 * button. Pressing the label with the left mouse button toggles the direction through
 * setOrderDown. setOrderDown updates the icon and calls the OnOrderChange hook only when the
 * direction actually changes. The remove button asks the enclosing JOrderFieldPanel to delete this
 * box.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.sqlComponent.SqlColumnInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JFieldBox extends JPanel implements ActionListener
{

	JLabel jLab = new JLabel();
	JButton jBtnDel = GuiUtil.createToolButton("remove.png", "Remove", this);

	boolean _showLabel = true;

	SqlTableInfo _tbl = null;
	SqlColumnInfo _col = null;

	public JFieldBox(SqlTableInfo tbl, SqlColumnInfo column, boolean showLabel)
	{
		_tbl = tbl;
		_col = column;
		_showLabel = showLabel;
		// With showLabel, the column label comes first and the field name is the alternative;
		// otherwise the order is reversed.
		String f = showLabel ? ToolUtilities.getFirstOrSecond(_col.getFieldLabel(), _col.getFieldName())
				: ToolUtilities.getFirstOrSecond(_col.getFieldName(), _col.getFieldLabel());
		jLab.setText(_tbl.getTableFullName() + "." + f);
		jLab.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					setOrderDown(!orderDown);
				}
			}
		});
		// orderDown is already false here, so this call only sets the up-arrow icon and does not
		// fire OnOrderChange.
		setOrderDown(false);
		int h = 20;
		Box subBox = MBox
				.createHBar(MBox.createToolBar(h, new Component[] { jLab, MBox.HStrut(1), jBtnDel }));
		Box mainBox = MBox.createHBar(h, new Component[] { MBox.HStrut(1), subBox, MBox.HStrut(2) });
		jBtnDel.setFocusable(false);
		GuiUtil.setGridLayout(this, mainBox);
		subBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
	}

	boolean orderDown = false;

	public void setOrderDown(boolean isDown)
	{
		boolean isChange = orderDown != isDown;
		orderDown = isDown;
		jLab.setIcon(isDown ? GuiResource.getIcon("down_12.png") : GuiResource.getIcon("up_12.png"));
		if (isChange)
		{
			OnOrderChange();
		}
	}

	/**
	 * Empty hook that subclasses can override. It runs after the field and the icon have been
	 * updated.
	 */
	public void OnOrderChange()
	{

	}

	public SqlColumnInfo getColumn()
	{
		return _col;
	}

	public void setColumn(SqlColumnInfo col)
	{
		_col = col;
	}

	public SqlTableInfo getTable()
	{
		return _tbl;
	}

	public boolean isOrderDown()
	{
		return orderDown;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == jBtnDel)
		{
			OnDelete();
		}
	}

	/**
	 * Requires that this box sits inside a JOrderFieldPanel, which GuiUtil.getParent finds by
	 * walking up the containers.
	 */
	public void OnDelete()
	{
		JOrderFieldPanel p = (JOrderFieldPanel)GuiUtil.getParent(this, JOrderFieldPanel.class);
		p.OnDeleteField(this);
	}

}
