/*
 * Shows every icon held by GuiIconMgr in a two-column table (image, name), and lets the user
 * reload, add, edit or delete icons from toolbar buttons or by double-clicking. Button clicks
 * reach actionPerformed, which dispatches to the OnBtn handlers. Each handler opens an
 * IconChoosePanel dialog or calls GuiIconMgr directly, then calls refresh to rebuild all rows from
 * getAllIcons. Table rows are only changed by refresh, so the view is rebuilt in full rather than
 * patched. The constructor builds the UI before the first refresh and registers
 * OnIconCachedReloaded by name, so a cache reload elsewhere also rebuilds the table.
 */
package com.telrito.dfc.gui.userIcon;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.BasicDockView;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class IconMgrPanel extends BasicDockView implements ActionListener
{
	/**
	 * Header keys are passed through dfcutil.getString for the column titles; their order fixes
	 * the column indexes _icon and _name.
	 */
	public static final String[]	_header	= new String[] { "Icon", "Name" };

	/**
	 * Column indexes into _model; they must match the header order and the row arrays built in
	 * refresh.
	 */
	final int						_name	= 1;
	final int						_icon	= 0;
	SortButtonRenderer.SortableModel	_model	= new SortButtonRenderer.SortableModel();

	JTable							jTbl_Icon				= new JTable(_model);
	public JButton					jBtn_Refresh			= GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
	public JButton					jBtn_Add				= GuiUtil.createToolButton("add.gif", dfcutil.getString("New"), this);																	// 新建
	public JButton					jBtn_Modify				= GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify Variable"), this);																	// 修改
	public JButton					jBtn_Delete				= GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete Variable"), this);																	// 删除

	/**
	 * Draws ImageIcon values as a centred picture with no text; any other value keeps the default
	 * text rendering.
	 */
	class MyRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null && value instanceof ImageIcon)
			{
				setIcon((ImageIcon) value);
				// Clears the text the default renderer set from the value's toString, so only the
				// image shows.
				setText("");
				setHorizontalAlignment(CENTER);
				// A white 2-pixel border pads the image inside the 40-pixel rows.
				setBorder(BorderFactory.createLineBorder(Color.white, 2));
			}
			return this;
		}
	};

	public IconMgrPanel()
	{
		jbInit();
		refresh();
		dfcutil.addListener(AllGuiEvents.USER_ICON_CACHED_RELOADED, this, "OnIconCachedReloaded");
	}

	public void jbInit()
	{
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createToolBar(22, jBtn_Refresh, MBox.newSeparator(), jBtn_Add, jBtn_Modify, jBtn_Delete, MBox.HGlue()));

		// Columns must exist in the model before the column model is asked for column _icon below;
		// by default JTable creates its table columns from the model's columns.
		for (String header : _header)
		{
			_model.addColumn(dfcutil.getString(header));
		}
		// Icon列特殊显示
		jTbl_Icon.getColumnModel().getColumn(_icon).setCellRenderer(new MyRenderer());// 显示image
		jTbl_Icon.getColumnModel().getColumn(_icon).setMaxWidth(48);// 设置ICON列的宽度
		jTbl_Icon.setRowHeight(40);
		jTbl_Icon.addMouseListener(new MouseAdapter()			// 双击点击表格编辑
		{
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					// Only a left-button double click opens the editor for the selected row, and
					// errors are shown in a dialog instead of escaping the listener.
					if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1)
					{
						OnBtnEdit();
					}
				}
				catch (Exception exp)
				{
					DetailErrorMsg.showError(IconMgrPanel.this, exp);
				}
			}
		});
		mainBox.add(new JScrollPane(jTbl_Icon));

		setLayout(new GridLayout(1, 1));
		add(mainBox);

		setPreferredSize(new Dimension(230, 500));
	}

	public void refresh()
	{
		// Clears by removing row 0 until the model is empty, then adds one {icon, name} row per
		// map entry in the map's iteration order.
		while (_model.getRowCount() > 0)
		{
			_model.removeRow(0);
		}

		Map<String, ImageIcon> map = GuiIconMgr.getInstance().getAllIcons();
		for (Map.Entry<String, ImageIcon> entry : map.entrySet())
		{
			_model.addRow(new Object[] { entry.getValue(), entry.getKey() });
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Dispatches by button identity; an exception from any handler is shown in an error
			// dialog rather than passed back to Swing.
			if (e.getSource() == jBtn_Refresh)
			{
				refresh();
			}
			else if (e.getSource() == jBtn_Add)
			{
				OnBtnAdd();
			}
			else if (e.getSource() == jBtn_Delete)
			{
				OnBtnDelete();
			}
			else if (e.getSource() == jBtn_Modify)
			{
				OnBtnEdit();
			}
		}
		catch (Exception exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void OnBtnAdd()
	{
		IconChoosePanel panel = new IconChoosePanel();
		panel.showData("NewIcon", GuiResource.getIconWithFullPath("images/dfc/pool_32.png"));

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), true);
		dlg.pack();
		// Shows the same dialog again after a failed createIcon so the user can correct the input;
		// cancelling returns with no change, and only a successful create refreshes the table.
		while (true)
		{
			if (!dlg.showModel(true))
			{
				return;
			}
			try
			{
				GuiIconMgr.getInstance().createIcon(panel.getName(), panel.getIcon());
			}
			catch (Exception exp)
			{
				DetailErrorMsg.showError(dlg, exp);
				continue;
			}
			refresh();
			return;
		}
	}

	public void OnBtnDelete() throws Exception
	{
		int[] sels = jTbl_Icon.getSelectedRows();
		if (sels == null)
		{
			return;
		}
		// Deletes each selected icon by the name in column _name; refresh runs only after the
		// loop, so the selected row indexes keep pointing at the same rows throughout.
		for (int sel : sels)
		{
			String name = (String) _model.getValueAt(sel, _name);
			GuiIconMgr.getInstance().deleteIcon(name);
		}
		refresh();
	}

	public void OnBtnEdit() throws Exception
	{
		int selRow = jTbl_Icon.getSelectedRow();
		// getSelectedRow gives -1 when nothing is selected, and then no dialog opens.
		if (selRow < 0)
		{
			return;
		}

		String name = (String) _model.getValueAt(selRow, _name);
		ImageIcon icon = (ImageIcon) _model.getValueAt(selRow, _icon);

		IconChoosePanel panel = new IconChoosePanel();
		panel.showData(name, icon);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), true);
		dlg.pack();

		// Places the dialog at the table's left edge, half a dialog height below its top, then
		// lets GuiUtil pull it back inside the screen.
		dlg.setLocation(jTbl_Icon.getLocationOnScreen().x, jTbl_Icon.getLocationOnScreen().y + dlg.getHeight() / 2);
		GuiUtil.adjustWindowInsideScreen(dlg);

		if (!dlg.showModel(true))
		{
			return;
		}
		// The old name is passed with the new one, so an edit can rename the icon as well as
		// change its image.
		GuiIconMgr.getInstance().replaceIcon(name, panel.getName(), panel.getIcon());
		refresh();
	}

	public void OnIconCachedReloaded(GuiEvent evt)
	{
		// Registered by name in the constructor; hands refresh to GuiUtil.invokeLater instead of
		// calling it directly.
		GuiUtil.invokeLater(this, "refresh");
	}
}
