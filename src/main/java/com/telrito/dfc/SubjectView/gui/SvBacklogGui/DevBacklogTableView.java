/*
 * Shows the backlog items under one development requirement as a two-column table of title and
 * last edit time in a dockable tab. Toolbar buttons refresh, add, retitle and delete items.
 * showBacklogList must run first: it stores the requirement and builds the components in jbInit,
 * and later actions read _req, _model and jTbl_Backlogs. showData rebuilds every row from the
 * server's child list, and each edit reloads through it directly or via refreshAll. Server
 * notifications refresh the table when a backlog under this requirement is deleted, close the tab
 * when the requirement is deleted, and retitle the tab when it is modified.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;

public class DevBacklogTableView extends DFCBaseDockView
{

	/**
	 * Null until showBacklogList runs, and replaced with a refetched copy when a modify
	 * notification for it arrives.
	 */
	DevRequirement _req = null;

	protected JButton jBtn_Refresh;
	protected JButton jBtn_Add;
	protected JButton jBtn_Modify;
	protected JButton jBtn_Delete;

	/**
	 * These titles are evaluated once at class load. Their order must match i_Backlog, i_Time and
	 * the cell order in insertRow.
	 */
	static final String s_Header[] =
	{ dfcutil.getString("Backlog"), dfcutil.getString("Edit Time") };

	static final int i_Backlog = 0;
	static final int i_Time = 1;

	/**
	 * jbInit recreates this together with jTbl_Backlogs, and showData and insertRow always write
	 * to the current instance.
	 */
	SortButtonRenderer.SortableModel _model;
	JTable jTbl_Backlogs;

	/**
	 * A DevBacklog value is drawn with the backlog icon and its title, plus its UUID in brackets
	 * when ToolUtilities.isDebug() is true. Any other non-null value keeps the default rendering.
	 */
	class MyRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The super call applies selection colours and default text. The lines below then
			// override the text and icon for backlog objects.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value == null)
				return this;
			if (value instanceof DevBacklog)
			{
				DevBacklog bklg = (DevBacklog) value;
				setIcon(GuiResource.getIcon(SvGuiUtil.getDevBacklogIcon()));
				setText(bklg.getTitle() + (ToolUtilities.isDebug() ? ("(" + bklg.getUUID() + ")") : ""));
			}
			return this;
		}
	}

	/**
	 * A null requirement is ignored and the view is left as it was. jbInit runs before showData
	 * because showData needs the model and table it creates. A failed load is reported in an error
	 * dialog over the empty table.
	 */
	public void showBacklogList(DevRequirement req)
	{
		if (req == null)
			return;
		_req = req;
		jbInit();
		try
		{
			showData();
		} catch (Exception exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Used by the toolbar, the edit actions and notifications; a failure is only printed as a
	 * stack trace, with no dialog.
	 */
	public void refreshAll()
	{
		try
		{
			showData();
		} catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}

	protected void showData() throws Exception
	{
		// The table is emptied from the top before reloading, so rows are never appended to stale
		// ones.
		while (_model.getRowCount() > 0)
			_model.removeRow(0);

		// When no requirement is set, or getMo finds none on the server, the tab is closed instead
		// of showing an empty list.
		if (_req == null || null == dfcutil.getDfcIntf().getMo(_req.getRDN()))
		{
			SvGuiUtil.closeMainTabView(this);
			return;
		}

		// Only children of class DevBacklog under the requirement are loaded, ordered by "time".
		List lstData = dfcutil.getDfcIntf().getChildMos(_req.getRDN(), MDUtil.getClassNameForMo(DevBacklog.class), null, new OrderByPair("time", 1), 0,
				Integer.MAX_VALUE);
		// When isObjectEmpty reports the list empty, no rows are added, but the column widths are
		// still adjusted.
		if (!ToolUtilities.isObjectEmpty(lstData))
		{
			for (Object mo : lstData)
			{
				DevBacklog backlog = (DevBacklog) mo;
				insertRow(backlog);
			}
		}
		GuiUtil.adjustTableColumnWidth(jTbl_Backlogs);
	}

	/**
	 * Buttons appear as Refresh, separator, Add, Modify, Delete, then glue. Delete failures go
	 * only to the console as the root cause, while add and modify show an error dialog.
	 */
	protected JComponent createToolBar()
	{
		jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("Create") + dfcutil.getString("Backlog"), new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnBtnCreateBacklog();
			}
		});
		jBtn_Modify = GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify") + dfcutil.getString("Backlog"), new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnBtnModifyVar();
			}
		});
		jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete") + dfcutil.getString("Backlog"), new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					OnBtnDeleteVar();
				} catch (Exception exp)
				{
					dfcutil.printlnConsoleError(ToolUtilities.getExceptionRootCause(exp));
				}
			}
		});
		jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refreshAll();
			}
		});
		ArrayList lst = new ArrayList();

		lst.add(jBtn_Refresh);
		lst.add(MBox.HSeperator());
		lst.add(jBtn_Add);
		lst.add(jBtn_Modify);
		lst.add(jBtn_Delete);
		lst.add(MBox.HGlue());
		JComponent toolBar = MBox.createToolBar(22, (Component[]) lst.toArray(new Component[0]));
		return toolBar;
	}

	/**
	 * Rebuilds the whole view from nothing: it removes all children and sets the tab key to the
	 * requirement RDN and the name and tooltip to its title. It needs _req to be non-null.
	 */
	public void jbInit()
	{
		this.removeAll();
		this.getDockKey().setIcon(GuiResource.getIcon(SvGuiUtil.getDevRequirementIcon()));
		this.getDockKey().setKey(_req.getRDN());
		this.getDockKey().setName(_req.getTitle());
		this.getDockKey().setTooltip(_req.getTitle());
		Box mainBox = Box.createVerticalBox();

		_model = new SortButtonRenderer.SortableModel();
		jTbl_Backlogs = new JTable(_model);
		// Column 0 holds the backlog object and column 1 the edit time, following s_Header.
		for (int i = 0; i < s_Header.length; i++)
		{
			_model.addColumn(s_Header[i]);
		}
		jTbl_Backlogs.getColumnModel().getColumn(i_Backlog).setCellRenderer(new MyRenderer());
		// Capping the time column at 120 pixels leaves the remaining width to the title column.
		jTbl_Backlogs.getColumnModel().getColumn(1).setMaxWidth(120);
		jTbl_Backlogs.setRowHeight(26);

		try
		{
			// Any exception while installing the sortable header is swallowed, so the view still
			// opens.
			SortButtonRenderer.setHeader(jTbl_Backlogs);
		} catch (Exception e1)
		{

		}
		mainBox.add(createToolBar());
		mainBox.add(new JScrollPane(jTbl_Backlogs));
		mainBox.add(MBox.VStrut(5));
		setLayout(new GridLayout(1, 1));
		add(mainBox);

		// A left double-click behaves like the Modify button on the selected row.
		jTbl_Backlogs.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
				{
					OnDBClickTable();
				}
			}
		});
		setLayout(new GridLayout(1, 1));
		add(mainBox);

	}

	public void OnDBClickTable()
	{
		OnBtnModifyVar();
	}

	// 添加Backlog
	public void OnBtnCreateBacklog()
	{
		try
		{
			// Cancelling or entering a blank title, as judged by isObjectEmpty, creates nothing.
			// The new backlog takes the requirement RDN as its parent DN, and the table reloads
			// after the server call.
			String sTitle = JOptionPane.showInputDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Input Backlog Title"));
			if (ToolUtilities.isObjectEmpty(sTitle))
				return;
			DevBacklog bklg = new DevBacklog();
			bklg.setTitle(sTitle);
			bklg.setPDN(_req.getRDN());
			dfcutil.getDfcIntf().createBacklog(bklg);
			showData();
		} catch (Throwable exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}

	// 修改Backlog标题
	public void OnBtnModifyVar()
	{
		// getSelectedRow gives the lowest selected index, so only that one row is edited; with no
		// selection nothing happens.
		DevBacklog selMo = getSelectMO();
		if (selMo == null)
			return;
		try
		{
			String sTitle = JOptionPane.showInputDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Input Backlog Title"), selMo.getTitle());
			// Only Cancel, which returns null, aborts here; unlike creation, an empty title is
			// accepted and saved.
			if (sTitle == null)
				return;
			// The title changes on the object held in the row before updateMo runs. If updateMo
			// throws, that row keeps the new title until the next reload.
			selMo.setTitle(sTitle);
			dfcutil.getDfcIntf().updateMo(selMo);
			refreshAll();
		} catch (Throwable exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void insertRow(DevBacklog backlog)
	{
		// Column 0 holds the DevBacklog itself, which MyRenderer draws and getSelectMO reads back.
		// Column 1 holds the formatted modify time, or "" when the time is zero or negative.
		_model.addRow(new Object[] { backlog, backlog.getModifyTime() <= 0 ? "" : ToolUtilities.time2String(backlog.getModifyTime(), false) });
	}

	public DevBacklog getSelectMO()
	{
		int selRow = jTbl_Backlogs.getSelectedRow();
		if (selRow < 0)
			return null;
		return (DevBacklog) _model.getValueAt(selRow, i_Backlog);
	}

	/**
	 * Collects the selected backlogs in reverse row order, so rows 1, 3 and 4 give the objects of
	 * rows 4, 3 and 1. Returns an empty list, never null, when nothing is selected.
	 */
	public List<DevBacklog> getSelectMOs()
	{
		ArrayList<DevBacklog> selMos = new ArrayList<DevBacklog>();

		int[] selRows = jTbl_Backlogs.getSelectedRows();
		if (selRows == null || selRows.length <= 0)
			return selMos;
		for (int iRow = selRows.length - 1; iRow >= 0; iRow--)
		{
			DevBacklog selVar = (DevBacklog) _model.getValueAt(selRows[iRow], i_Backlog);
			selMos.add(selVar);
		}
		return selMos;
	}

	// 删除选中的Backlog
	public void OnBtnDeleteVar() throws Exception
	{
		// Deletes run one by one on the server. An exception stops the loop, keeps the deletions
		// already done and skips the refresh.
		List<DevBacklog> lstMos = getSelectMOs();
		for (DevBacklog log : lstMos)
		{
			dfcutil.getDfcIntf().deleteMo(log.getRDN());
		}
		// 删除后更新页面
		refreshAll();
	}

	@Override
	public void initGuiEventLsnr()
	{
		// Handlers are named as strings, so the compiler does not check that they match the
		// methods below.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DEV_BACKLOG_DELETED, this, "OnEvent_BacklogDeleted");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DEV_REQUIRE_DELETED, this, "OnEvent_ReqDeleted");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DEV_REQUIRE_MODIFIED, this, "OnEvent_ReqModified");
	}

	public void OnEvent_BacklogDeleted(GuiEvent evt)
	{
		// The second event string is reduced with DNParser.getRDN and compared with this
		// requirement's RDN. Only a match queues refreshAll, by name, through GuiUtil.invokeLater.
		String sBacklogRDN = (String) evt.getString(0);
		String sReqRDN = DNParser.getRDN(evt.getString(1));
		if (_req != null && _req.getRDN().equals(sReqRDN))
		{
			GuiUtil.invokeLater(this, "refreshAll", null);
		}
	}

	public void OnEvent_ReqDeleted(GuiEvent evt)
	{
		String sReqRDN = evt.getString(0);
		if (_req != null && _req.getRDN().equals(sReqRDN))
		{
			// Closes the tab by its dock key, which jbInit set to the requirement RDN.
			SvGuiUtil.closeMainTabView(this.getDockKey().getKey());
		}
	}

	public void OnEvent_ReqModified(GuiEvent evt)
	{
		String sReqRDN = (String) evt.getString(0);
		if (_req != null && _req.getRDN().equals(sReqRDN))
		{
			try
			{
				// The requirement is refetched so that later reads and the tab title use the
				// server's copy. A fetch failure is rethrown unchecked.
				_req = (DevRequirement) dfcutil.getDfcIntf().getMo(_req.getRDN());
				this.getDockKey().setName(_req.getTitle());
				this.getDockKey().setTooltip(_req.getTitle());
			} catch (Exception exp)
			{
				throw new RuntimeException(exp);
			}
		}
	}
}
