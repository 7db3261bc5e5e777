/*
 * Shows the managed data (MO) of one selected model as a paged, sortable table, with add, edit,
 * delete and keyword search. A model-selection GUI event calls showModelData. That method rebuilds
 * the columns from the model's attributes and asks the paging panel to reload. The paging panel's
 * overrides fetch a page through loadPage and hand the rows to showMos. Column 0 of every row
 * holds the ManagedData itself, so selection, edit and delete read it back from there. tmodel is
 * replaced on each model change, and mo2row relies on its column keys.
 */
package com.telrito.dfc.gui.model;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.PsmFlow.PSMEditorPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JMultiPagePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class MoTablePanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 3117434874050024689L;
	/**
	 * Replaced by a read-only model in rebuildTableStructure; column 0 is keyed by the string MO
	 * and the other columns by their Attribute.
	 */
	SortButtonRenderer.SortableModel tmodel = new SortButtonRenderer.SortableModel();
	/**
	 * Model whose data is shown; it is null until the first model-selection event, and loadPage
	 * returns null while it is.
	 */
	Model _modelMo = null;
	JTable jTbl_MO = new JTable();
	JPopupMenu jPop_Menu = new JPopupMenu();

	JButton jBtn_Add = new JButton(GuiResource.getIcon("add.gif"));
	JButton jBtn_Modify = new JButton(GuiResource.getIcon("modify.png"));
	JButton jBtn_Delete = new JButton(GuiResource.getIcon("remove.png"));
	JMenuItem jMItem_Delete = new JMenuItem(dfcutil.getString("Delete"), GuiResource.getIcon("remove.png"));

	JTextField jTxt_Search = new JTextField();
	JButton jBtn_Search = new JButton(GuiResource.getIcon("search.png"));
	/**
	 * Draws the MO column with a fixed element icon next to the default cell text;
	 * rebuildTableStructure installs it on column 0.
	 */
	class CRMo extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 6873228020781927624L;
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setIcon(GuiResource.getIcon("etl/element.png"));
			return this;
		}
	}
	/**
	 * Paging control whose overrides send page loads to loadPage, received rows to showMos and
	 * load failures to an error dialog.
	 */
	JMultiPagePanel jMultiPagePanel = new JMultiPagePanel(dfcutil.getInstance())
	{
		private static final long serialVersionUID = -8206204542018330088L;

		@Override
		protected MultiPageResult CallBack_LoadPage(int startPos, int iPageSize) throws Exception
		{
			return loadPage(startPos, iPageSize);
		}

		public void showData(List lstData)
		{
			// 将从服务器获取的MO显示在模型窗口中
			showMos(lstData, true);
		}

		public void showError(Throwable err)
		{
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to load data from server") + "\n" + ToolUtilities.getExceptionMessage(err, true), err);
		}
	};

	/**
	 * Fetches one page of the current model's MOs, starting at startPos with page size iPageSize,
	 * filtered by the current search text.
	 */
	protected MultiPageResult loadPage(int startPos, int iPageSize) throws Exception
	{
		if (_modelMo == null)
			return null;
		// 调用DFC请求服务器获取MO数据
		return dfcutil.getDfcIntf().getMoDataByModel(_modelMo, getSearchCondition(), null, startPos, iPageSize);
	}

	// 将关键字转化为对模型各属性模糊匹配的查询条件
	public NameValuePair getSearchCondition() throws RemoteException, McValidationException, McException, Exception
	{
		// Stays null when the search box is empty or no attribute qualifies; otherwise it becomes
		// an OR of LIKE matches on %text% over the model's attributes, which are fetched from the
		// server on each call.
		NameValuePair filter = null;
		String sSearch = jTxt_Search.getText();
		if (!ToolUtilities.isStringEmpty(sSearch))
		{
			String sFilter = "";
			List<NameValuePair> nvs = new ArrayList<>();
			// 将模型的所有属性都放入查询条件进行查询
			List<Attribute> attrs = dfcutil.getDfcIntf().getModelAttrList(_modelMo.getRDN());
			Iterator<Attribute> itAttr = attrs.iterator();
			while (itAttr.hasNext())
			{
				Attribute attr = itAttr.next();
				String sType = attr.getType();
				// Customer extensions are left out; String attributes take part only if their max,
				// read with -1 as fallback, lies in 1..3999, and attributes of any other type are
				// always included.
				if (attr.isCustomerExtension())
					continue; //客户扩展不能用于字串模糊匹配
				if (ToolUtilities.compareString(sType, "String") == 0)
				{
					// only strings with a max length between 1 and 3999 take part in the like match
					int iMax = ToolUtilities.getInteger(attr.getMax(), -1);
					if (iMax <= 0 || iMax >= 4000)
						continue;
				}
				// For example, the text abc with name (String, max 64), note (String, max 4000)
				// and size (Integer) gives name LIKE %abc% OR size LIKE %abc%.
				nvs.add(new LikeNameValuePair(attr.getName(), "%" + sSearch + "%", true));
			}
			if (!nvs.isEmpty())
			{
				filter = new OrOPNameValue(nvs);
			}
		}
		return filter;
	}

	public MoTablePanel()
	{
		jPop_Menu.add(jMItem_Delete);
		jMItem_Delete.addActionListener(this);
		// Columns keep their own widths, so a model with many attributes scrolls horizontally
		// inside the scroll pane.
		jTbl_MO.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		jTbl_MO.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A right click opens the delete popup, and a double click with any other button
				// edits the selected row.
				if (e.getButton() == MouseEvent.BUTTON3)
				{
					OnRightClick(e);
				} else if (e.getClickCount() >= 2)
				{
					OnBtnModify();
				}
			}
		});
		setLayout(new GridLayout(1, 1));

		/* 布局 */
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.createHBar(22, new Component[]
		{ jBtn_Add, jBtn_Modify, jBtn_Delete, MBox.HStrut(10), MBox.HGlue(), jTxt_Search, jBtn_Search }));
		mainBox.add(new JScrollPane(jTbl_MO));
		mainBox.add(MBox.VStrut(5));

		mainBox.add(MBox.createHBar(22, new Component[]
		{ MBox.HGlue(), jMultiPagePanel, MBox.HGlue() }));
		mainBox.add(MBox.VStrut(7));
		add(mainBox);

		/* 初始化部件 */
		// 文本框
		jTxt_Search.setToolTipText(dfcutil.getString("Input text to search after pressing 'ENTER'"));
		jTxt_Search.setMinimumSize(new Dimension(100, 22));
		jTxt_Search.setMaximumSize(new Dimension(400, 22));
		jTxt_Search.setPreferredSize(new Dimension(200, 22));
		jTxt_Search.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				// Enter re-runs the query, so the new text takes effect through
				// getSearchCondition.
				if (e.getKeyChar() == '\n')
				{
					jMultiPagePanel.reloadData();
				}
			}
		});
		jBtn_Search.addActionListener(this);

		jBtn_Add.addActionListener(this);
		jBtn_Modify.addActionListener(this);
		jBtn_Delete.addActionListener(this);

		initGuiEventLsnr();
	}

	public void initGuiEventLsnr()
	{
		// 实现模型界面中的事件监听
		dfcutil.addListener(AllGuiEvents.MDA_SELECT_ONE_MODEL, new GuiEventListener()
		{
			public boolean handleEvent(GuiEvent evt)
			{
				String modelRdn = evt.getString(0);
				Model model = (Model) evt.getParam(1);
				try
				{
					showModelData(model);
				} catch (Exception exp)
				{
					exp.printStackTrace();
				}
				return false;
			}

			public Component getBindComponent()
			{
				return MoTablePanel.this;
			}
		});
	}

	/**
	 * MO最左侧列的行号渲染器
	 * 
	 */
	class MyRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Column 0 shows the zero-based view row index instead of its value.
			if (column == 0)
				setText("" + row);
			return this;
		}

	}
	/**
	 * 点击数据列表的右键时响应的函数
	 * 
	 * @param e -参数-事件
	 */
	public void OnRightClick(MouseEvent e)
	{
		// 如果列表中没有数据，直接退出
		if (tmodel == null || tmodel.getRowCount() <= 0) return;
		// The popup appears only when the table has rows and at least one of them is already
		// selected.
		int[] iRow = jTbl_MO.getSelectedRows();
		if (iRow == null || iRow.length <= 0) return;
		// 在事件发生的位置显示一个菜单
		jPop_Menu.show(jTbl_MO, e.getX(), e.getY());
	}

	/**
	 * 获取默认的父管理数据的DN
	 * 
	 * @return 默认的父管理数据的DN
	 * @throws RemoteException 远程过程调用异常
	 * @throws Exception 异常
	 */
	public String getDefaultPDN() throws RemoteException, McValidationException, McException, Exception
	{
		// New MOs get the RDN of the PIM root as their parent DN.
		return dfcutil.getDfcIntf().getPIMRoot().getRDN();
	}

	public void OnBtnAdd()
	{
		ManagedData mo = null;
		try
		{
			// The server creates a blank MO of the current model, and the dialog edits a clone of
			// it.
			mo = dfcutil.getDfcIntf().newMoByModel(_modelMo);
			mo.setPDN(getDefaultPDN());
		} catch (Exception exp)
		{
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to create mo"), exp);
			return;
		}

		MoAttributePanel attrPanel = new MoAttributePanel();
		attrPanel.showMo((ManagedData) mo.clone(), true, true, true, false, true);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(attrPanel, this, dfcutil.getInstance(), false);
		dlg.setPreferredSize(new Dimension(600, 400));
		dlg.setTitle(dfcutil.getString("Create Data"));
		if (!dlg.showModel())
			return;
		// Retry loop: when a create fails, the error is shown and the same dialog, still holding
		// the user's input, opens again; it ends on success or when the user cancels.
		while (true)
		{
			try
			{
				ManagedData newMo = attrPanel.getDatafrmUI();
				newMo = dfcutil.getDfcIntf().createPSM(newMo);
				// The MO as returned by the server is placed in the top row and selected.
				int iNewRow = insertRow(newMo, 0);
				jTbl_MO.getSelectionModel().setSelectionInterval(0, 0);
				break;
			} catch (Exception err)
			{
				DetailErrorMsg.showError(this, dfcutil.getString("Failed to create mo"), err);
				if (!dlg.showModel())
					break;
			}
		}
	}

	// 通过双击操作或者编辑按钮触发，修改一个被选中的管理数据中的属性值
	public void OnBtnModify()
	{
		// Only the RDN reaches PSMEditorPanel; a null result means the user cancelled, and
		// otherwise the row is replaced in place by the returned MO and selected again.
		int iRow = jTbl_MO.getSelectedRow();
		if (iRow < 0) return;
		try
		{
			ManagedData mo = (ManagedData) tmodel.getValueAt(iRow, 0);
			if (mo == null) return;
			ManagedData newMo = PSMEditorPanel.showEditDialog(mo.getRDN());
			if (newMo == null) // cancel by user
				return;
			tmodel.removeRow(iRow);
			insertRow(newMo, iRow);
			jTbl_MO.getSelectionModel().setSelectionInterval(iRow, iRow);
		} catch (Exception exp)
		{
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to modify mo"), exp);
		}
	}

	public void OnClickMenuDelete()
	{
		// 在模型中选中多个记录，右键删除
		int selRows[] = jTbl_MO.getSelectedRows();
		if (tmodel == null || selRows == null || selRows.length <= 0) return;
		// Only Yes (0) goes on; No or closing the dialog returns.
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure want to delete all these MOs and their children") + "?\n" + dfcutil.getString("Count") + " : " + selRows.length, dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
				return;
		MultipleException multiException = null;
		List lstDeleted = new ArrayList();
		// 删除选中的数据
		for (int i = selRows.length - 1; i >= 0; i--)
		{
			int iRow = selRows[i];
			ManagedData mo = (ManagedData) tmodel.getValueAt(iRow, 0);
			// A failed server delete keeps its row and is collected, so one failure does not stop
			// the others; all failures are shown together at the end.
			try
			{
				dfcutil.getDfcIntf().deleteMo(mo.getRDN());
				tmodel.removeRow(iRow);
				lstDeleted.add(mo);
			} catch (Throwable exp)
			{
				if (multiException == null) multiException = new MultipleException();
				multiException.addException(exp);
			}
		}
		if (multiException != null)
		{
			DetailErrorMsg.showError(multiException);
		}
	}

	public synchronized void showModelData(Model model) throws RemoteException, McValidationException, McException, Exception
	{
		// 根据新的模型显示列表和数据
		_modelMo = model;
		// The search text is cleared so the first load of a new model is unfiltered, and
		// reloadData comes last so the load uses the new model and columns.
		jTxt_Search.setText("");
		rebuildTableStructure(model);
		jMultiPagePanel.reloadData();
	}

	public void rebuildTableStructure(Model model) throws RemoteException, McValidationException, McException, Exception
	{
		// A fresh model drops all old rows and columns; cells are read-only, since editing goes
		// through the dialogs.
		tmodel = new SortButtonRenderer.SortableModel()
		{
			private static final long serialVersionUID = 2167674365164844865L;

			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		jTbl_MO.setModel(tmodel);
		// The plain string MO is the key mo2row uses to place the ManagedData; attribute columns
		// are keyed by the Attribute so mo2row can read their values.
		tmodel.addColumn(new KeyValuePair("MO", ""));
		if (model != null)
		{
			List<Attribute> lstAttrs = dfcutil.getDfcIntf().getModelAttrList(model.getRDN());
			Iterator<Attribute> it = lstAttrs.iterator();
			while (it.hasNext())
			{
				Attribute attMeta = it.next();
				tmodel.addColumn(new KeyValuePair(attMeta, attMeta.getNameText()));
			}
		}
		// Column 0 is capped at 10 pixels, leaving little beyond the icon.
		jTbl_MO.getColumnModel().getColumn(0).setMaxWidth(10);
		jTbl_MO.getColumnModel().getColumn(0).setCellRenderer(new CRMo());
		try
		{
			// A failure to install the sortable header is only printed, so the rest of the rebuild
			// still runs.
			SortButtonRenderer.setHeader(jTbl_MO);
		} catch (Exception exp)
		{
			exp.printStackTrace();
		}
		GuiUtil.adjustTableColumnWidth(jTbl_MO);
		updateUI();
	}

	public int insertRow(ManagedData mo, int indx)
	{
		// Returns indx unchanged; rows at or after it move down by one.
		tmodel.insertRow(indx, mo2row(mo));
		return indx;
	}
	public int insertRow(ManagedData mo)
	{
		// Appends at the end and returns the index of the new last row.
		tmodel.addRow(mo2row(mo));
		return tmodel.getRowCount() - 1;
	}
	public Object[] mo2row(ManagedData mo)
	{
		// Fills each column by its key: the MO column gets the ManagedData, a null attribute value
		// becomes an empty string, a Date value is formatted by time2String from its long form,
		// and other values stay as the MOFMOAttribute.
		Object row[] = new Object[tmodel.getColumnCount()];
		for (int i = 0; i < row.length; i++)
		{
			KeyValuePair attrPair = (KeyValuePair) tmodel.getColumnObject(i);
			Object colKey = attrPair.getKey();
			if (colKey instanceof String)
			{
				if (ToolUtilities.getString(colKey, "").equals("MO"))
				{
					row[i] = mo;
				}
			} else if (colKey instanceof Attribute)
			{
				Attribute attrDef = (Attribute) attrPair.getKey();
				if (attrDef.isCustomerExtension())
				{
					// For a customer extension only the emptiness of the value matters: the cell
					// shows the localized description of the extension type, not the value itself.
					String sValue = mo.getAttribute(attrDef.getName()).toString();
					if (!ToolUtilities.isStringEmpty(sValue))
					{
						String sExtDef = attrDef.getCustomerExtension();
						row[i] = dfcutil.getString(PIMBase.getExtTypeDesc(sExtDef));
					} else
						row[i] = "";
				} else
				{
					MOFMOAttribute attValue = mo.getAttribute(attrDef.getName());
					if (attValue.getValue() == null)
					{
						row[i] = "";
					} else if (attrDef.getType().equals("Date"))
					{
						row[i] = ToolUtilities.time2String(attValue.toLong(), true);
					} else
						row[i] = attValue;
				}
			}
		}
		return row;
	}

	public void showMos(List<ManagedData> lstMos, boolean blShowSystem)
	{
		// Every row is removed, then each MO is appended in list order and the columns are resized
		// to the new content.
		while (tmodel.getRowCount() > 0)
			tmodel.removeRow(0);
		Iterator<ManagedData> itMo = lstMos.iterator();
		while (itMo.hasNext())
		{
			ManagedData mo = itMo.next();
			insertRow(mo);
		}
		GuiUtil.adjustTableColumnWidth(jTbl_MO);
		updateUI();
	}

	public ManagedData getSelectMo()
	{
		// Returns the MO in column 0 of the first selected row, or null when nothing is selected.
		int iRow = jTbl_MO.getSelectedRow();
		if (iRow < 0) return null;
		return (ManagedData) tmodel.getValueAt(iRow, 0);
	}

	public List<ManagedData> getSelectMOs()
	{
		int[] iRows = jTbl_MO.getSelectedRows();
		// Returns null rather than an empty list when nothing is selected; otherwise the MOs come
		// in ascending row order.
		if (iRows == null || iRows.length <= 0) return null;
		List<ManagedData> lstSelMos = new ArrayList<ManagedData>();
		for (int i = 0; i < iRows.length; i++)
		{
			lstSelMos.add((ManagedData) tmodel.getValueAt(iRows[i], 0));
		}
		return lstSelMos;
	}
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The Delete button and the popup item share one delete path, and any error thrown
			// here is shown in a dialog instead of being passed on.
			if (e.getSource() == jMItem_Delete)
			{
				OnClickMenuDelete();
			} else if (e.getSource() == jBtn_Modify)
			{
				OnBtnModify();
			} else if (e.getSource() == jBtn_Add)
			{
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Delete)
			{
				OnClickMenuDelete();
			} else if (e.getSource() == jBtn_Search)
			{
				jMultiPagePanel.reloadData();
			}
		} catch (Throwable err)
		{
			DetailErrorMsg.showError(this, err);
		}
	}
}
