/*
 * Shows one SQL component stream cell of an mxGraph diagram as a Swing panel: a title bar with
 * buttons, an optional set-operation panel and a three-column table of fields. initCell captures
 * the stream's flags and meta when a cell is bound. showCellData and updateTitle fill the view
 * from the cell, and getRowData, getDataRowMap and getDataFrmGui copy table edits back into
 * CmpField and CStreamData objects. Table changes queue a graph refresh through a LazyPool unless
 * the _showing flag set by beginShow is on. Field expressions are kept with UUIDs and converted to
 * names or labels, following mapEditor.isShowLabel, only while a dialog edits them; after an edit
 * the incoming edges are rebuilt from the columns the expression references.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.extend.CE_Enum;
import com.telrito.dfc.gui.model.extend.CR_Enum;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpHeader;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.CmpSetOperation;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.sqlComponent.SCmpUtil;
import com.telrito.dfc.mgr.sqlComponent.SqlColumnInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlContext;
import com.telrito.dfc.mgr.sqlComponent.SqlScanner;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.mxgraph.model.mxCell;
import com.mxgraph.swing.examples.editor.BasicTableGraphRenderer;
import com.mxgraph.swing.mxCellRendererHelper;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxCellState;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.component.BasicCmpStream;

/**
 * Renderer and button listener for a single CmpStreamCell; initPanel must run before updateTitle
 * or showCellData, because those use the components it creates.
 */
public class SqlCmpTableRender extends BasicTableGraphRenderer implements ActionListener,
		mxCellRendererHelper
{

	/**
	 * Each row holds a KeyValuePair of name and label, the data type as an integer, and the
	 * CmpField object itself at col_Ext.
	 */
	protected SortButtonRenderer.SortableModel model;

	protected JLabel jLabelTitle;

	protected Box jTitleBar;

	public JLabel jLab_Alias;

	public JButton jBtn_Edit;

	public JButton jBtn_Add;

	public JButton jBtn_Delete;

	public JButton jBtn_Up;

	public JButton jBtn_Down;

	public JComboBox<CmpSetOperation.OpType> jCmbOp;

	public JSetOperatePanel jSetOpPanel;

	public boolean showLabel = true;

	public final static int col_Field = 0;

	public final static int col_DType = 1;

	/**
	 * Column col_Ext holds the live CmpField, which getRowData updates in place before returning
	 * it.
	 */
	public final static int col_Ext = 2;

	public SqlCmpMapEditor mapEditor = null;

	protected CStreamData _orgData; // 最初始的值(渲染表格时的值)

	protected boolean _isSetOperation; // 最初始的值(渲染表格时的值)

	protected boolean _isBlackSql; // 最初始的值(渲染表格时的值)

	protected boolean _isBatchSql; // 最初始的值(渲染表格时的值)

	protected boolean _isReferOutput; // 最初始的值(渲染表格时的值)

	/**
	 * Written back into the stream by getDataFrmGui when the cell is a refer-output node.
	 */
	protected String referOutput;

	/**
	 * Supplies the header IDs (name, label, data type, expression) used to read and write CmpField
	 * values throughout this class.
	 */
	protected CmpMeta _orgMeta;

	/**
	 * updateTitle and getSqlContext check mapEditor for null; isShowLabel and the expression
	 * converters call it directly.
	 */
	public SqlCmpTableRender(CmpStreamCell cell, mxGraphComponent graphCmp, SqlCmpMapEditor mapEditor)
	{
		super(cell, graphCmp);
		this.mapEditor = mapEditor;
	}

	@Override
	protected void initCell(Object cell)
	{
		super.initCell(cell);
		// The cast means only CmpStreamCell instances can be bound to this renderer.
		_orgData = ((CmpStreamCell) cell).getStream(); // 最初始的值(渲染表格时的值)
		_isSetOperation = _orgData.isSetOperation();
		_isBlackSql = _orgData.isBlackSql();
		_isBatchSql = _orgData.isBatchSql();
		_isReferOutput = _orgData.isReferOutput();
		referOutput = _orgData.getReferOutput();
		_orgMeta = _orgData.getMeta();
	}

	public CmpStreamCell getCell()
	{
		return (CmpStreamCell) cell;
	}

	/**
	 * Only captures the new cell's data; the title and table are not redrawn until showCellData or
	 * updateTitle runs.
	 */
	public void updateCell(CmpStreamCell newCell)
	{
		initCell(newCell);
	}

	public CStreamData getOrgData()
	{
		return _orgData;
	}

	public CmpMeta getOrgMeta()
	{
		return _orgMeta;
	}

	public void updateTitle()
	{

		try
		{
			// The "desc" attribute is used only when mapEditor exists, labels are shown and it is
			// non-empty. For example, desc "Orders" on an internal cell named t1 gives
			// "Orders[t1]", and on an external cell with alias o gives "Orders[o]". Any exception,
			// such as a missing attribute, falls back to the bare cell name.
			CStreamData csData = getCell().getStream();
			String label = csData.getRealMo().getAttribute("desc").toString();
			label = (mapEditor != null && isShowLabel() && !ToolUtilities.isStringEmpty(label))
					? label
					: getCell().getName();
			if (getCell().isExternal())
				jLabelTitle.setText(label + "[" + getCell().getExtAlias() + "]");
			else
				jLabelTitle.setText(label + "[" + getCell().getName() + "]");
		}
		catch (Exception e)
		{
			jLabelTitle.setText(getCell().getName());
		}

		if (getCell().isExternal())
		{
			jLab_Alias.setVisible(true);
			if (!ToolUtilities.isStringEmpty(getCell().getExtAlias()))
				jLab_Alias.setText(dfcutil.getString("Alias") + ":" + getCell().getExtAlias());
			else
				jLab_Alias.setText(dfcutil.getString("None Alias"));
		}
		else
		{
			jLab_Alias.setVisible(false);
		}

		// 集合运算节点没有增删和移动行按钮
		jBtn_Add.setVisible(!isSetOperation());
		// showCellData sets these buttons again after it calls updateTitle, so whichever method
		// runs last decides their visibility.
		jBtn_Delete.setVisible(!isSetOperation());
		jBtn_Down.setVisible(!isSetOperation());
		jBtn_Up.setVisible(!isSetOperation());

		// The branches are tested in order and the first match wins, so a black-SQL cell that is
		// also a set operation gets the grey SQL styling.
		if (isBlackSql())
		{
			jTitleBar.setBackground(new Color(120, 121, 131));
			jLabelTitle.setIcon(GuiResource.getIcon("dfp/sql.png"));
		}
		else if (isBatchSql())
		{
			jTitleBar.setBackground(new Color(120, 121, 131));
			jLabelTitle.setIcon(GuiResource.getIcon("dfp/sql.png"));
		}
		else if (isReferOutput())
		{
			jTitleBar.setBackground(new Color(120, 121, 131));
			jLabelTitle.setIcon(GuiResource.getIcon("dfp/sql.png"));
		}
		else if (isSetOperation())
		{
			jTitleBar.setBackground(new Color(200, 211, 255));
			jLabelTitle.setIcon(GuiResource.getIcon("dfp/importField.png"));
		}
		else if (getCell().isExternal())
		{
			jTitleBar.setBackground(new Color(180, 180, 180));
			jLabelTitle.setIcon(GuiResource.getIcon("dfp/entry.png"));
		}
		else if (getCell().getType() == 1)
		{
			jTitleBar.setBackground(new Color(200, 191, 231));
			jLabelTitle.setIcon(GuiResource.getIcon("dfp/exportTable.png"));
		}
		else if (getCell().getType() == 2)
		{
			jTitleBar.setBackground(new Color(255, 200, 160));
			jLabelTitle.setIcon(GuiResource.getIcon("dfp/importField.png"));
		}
		else if (getCell().isGlobalTable())
		{
			jTitleBar.setBackground(new Color(230, 230, 255));
			jLabelTitle.setIcon(GuiResource.getIcon("dfc/fixedTable.png"));
		}
		else
		{
			jTitleBar.setBackground(new Color(180, 180, 180));
			jLabelTitle.setIcon(GuiResource.getIcon("dfp/entry.png"));
		}
		jSetOpPanel.setVisible(isSetOperation());

		jCmbOp.setVisible(isSetOperation());
	}

	/**
	 * Refuses to rename when mapEditor reports targets for this external GUID and stream name. A
	 * cancelled or empty input leaves the alias unchanged, and a new alias only queues a redraw.
	 */
	public void OnModifyAlias() throws McValidationException
	{

		if (mapEditor.hasTarget(getCell().getExtGuid(), getCell().getStream().getName()))
		{
			JOptionPane.showMessageDialog(CNClientUtil.getTopoWindow(),
					dfcutil.getString("Changing alias will affect followed nodes"), dfcutil.getString("Warning"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		String newAlias = JOptionPane.showInputDialog(dfcutil.getString("Modify Alias") + " : ", getCell().getExtAlias());

		if (ToolUtilities.isStringEmpty(newAlias))
			return;

		getCell().setExtAlias(newAlias);
		lazyUpdateCellGraph();

	}

	public Box initPanel()
	{
		// Build order: the title bar, then the hidden set-operation panel and combo, then the
		// table, then the data fill; a validation error during the fill is shown and then rethrown
		// as a runtime exception.
		Box mainBox = Box.createVerticalBox();
		jLabelTitle = new JLabel();

		jBtn_Edit = GuiUtil.createToolButton("modify.png", dfcutil.getString("Edit Detail"), this);

		jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New Stream Class"), this);
		jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete Stream Class"), this);
		jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"), this);
		jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"), this);

		jSetOpPanel = new JSetOperatePanel(this)
		{
			// Any edit in the set-operation panel asks mapEditor to rebuild the operation;
			// failures are only printed.
			public void OnChanged()
			{
				try
				{
					if (SqlCmpTableRender.this.mapEditor != null)
						SqlCmpTableRender.this.mapEditor.rebuildSetOperation();
				}
				catch (Exception exp)
				{
					exp.printStackTrace();
				}
			}
		};
		jLab_Alias = new JLabel();
		GuiUtil.setCursor(jLab_Alias, Cursor.HAND_CURSOR);
		jLab_Alias.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		jLab_Alias.setToolTipText(dfcutil.getString("Modify Alias"));
		jLab_Alias.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (GuiUtil.isSingleClickLeft(e))
					try
					{
						OnModifyAlias();
					}
					catch (Exception exp)
					{
						DetailErrorMsg.showError(exp);
					}
			}
		});

		// Offers only the visible op types, each shown as the localized text of its string form.
		jCmbOp = new JComboBox<CmpSetOperation.OpType>(CmpSetOperation.OpType.getVisibleItems());
		jCmbOp.setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setText(dfcutil.getString("" + value));
				return this;
			}
		});
		jTitleBar = MBox.createHBar(23, MBox.HStrut(3), jLabelTitle, MBox.HGlue(), jBtn_Edit, jBtn_Add, jBtn_Delete, MBox.HSeperator(), jBtn_Up, jBtn_Down, MBox.HSeperator(),
				jLab_Alias, jCmbOp);
		jTitleBar.setOpaque(true);

		mainBox.add(MBox.VStrut(1));
		mainBox.add(MBox.createHBar(23, MBox.HStrut(1), jTitleBar));
		// Hidden here; updateTitle, called from showCellData below, shows them only for
		// set-operation cells.
		jSetOpPanel.setVisible(false);
		jCmbOp.setVisible(false);
		mainBox.add(jSetOpPanel);

		mainBox.add(iniTableScrollPane());

		try {
			showCellData();
		} catch (McValidationException exp) {
			DetailErrorMsg.showError(this, exp);
			ToolUtilities.throwRuntimeException(exp);
		}
		// A single-cell GridLayout lets mainBox fill the whole renderer.
		setLayout(new GridLayout(1, 1));
		add(mainBox);

		return mainBox;
	}

	/**
	 * Cells of type 3 are read-only: no row editing, and showCellData hides the buttons.
	 */
	public boolean isEditable()
	{
		if (getCell().getType() == 3)
			return false;
		return true;
	}

	public JTable initTable()
	{
		BasicTableGraphRenderer.DragTable table = new BasicTableGraphRenderer.DragTable(this);
		model = new SortButtonRenderer.SortableModel()
		{
			public boolean isCellEditable(int row, int column)
			{
				// Set-operation rows come from the source views, so none of their cells can be
				// edited.
				if(SqlCmpTableRender.this.isSetOperation())
					return false;
				return SqlCmpTableRender.this.isEditable();
			}
		};
		table.setModel(model);
		model.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				try
				{
					// While _showing is on, bulk row changes do not each queue a refresh; endShow
					// queues one at the end.
					if (!_showing)
						lazyUpdateCellGraph();
				}
				catch (Throwable exp)
				{
					exp.printStackTrace();
				}
			}
		});
		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (GuiUtil.isDoubleClickLeft(e))
					OnDbClickTable();
			}
		});
		return table;
	}

	public boolean isSetOperation()
	{
		return _isSetOperation;
	}

	public boolean isBlackSql()
	{
		return _isBlackSql;
	}

	public boolean isBatchSql()
	{
		return _isBatchSql;
	}

	public boolean isReferOutput()
	{
		return _isReferOutput;
	}

	/**
	 * beginShow and endShow use a plain boolean, so an inner endShow clears the flag even while an
	 * outer beginShow is still pending.
	 */
	public void beginShow()
	{
		_showing = true;
	}

	public void endShow()
	{
		_showing = false;
		lazyUpdateCellGraph();
	}

	/**
	 * The handler ignores the collected timestamps and names foreceUpdateCellGraph as a string, so
	 * renaming that method needs this string changed too.
	 */
	LazyPool _lazyRefreshCell = new LazyPool(200)
	{
		public void handle(List objects)
		{
			GuiUtil.invokeLater(SqlCmpTableRender.this, "foreceUpdateCellGraph");
		}
	};

	/**
	 * 现在脏数据，稍后刷新
	 */
	public void lazyUpdateCellGraph()
	{
		// Java runs field initializers after the superclass constructor, so a call made while that
		// constructor runs finds the pool still null and is skipped.
		if (_lazyRefreshCell != null)
			_lazyRefreshCell.add(System.currentTimeMillis());

	}

	public void foreceUpdateCellGraph()
	{
		// touchCell makes the graph redraw this cell; nothing happens when no graph is attached.
		if (graph != null)
			graph.touchCell(getCell());
	}

	public boolean _showing = false;

	public void showCellData() throws McValidationException
	{

		// Runs the whole fill between beginShow and endShow, so clearing and re-adding rows queues
		// one refresh in total.
		beginShow();
		try
		{
			updateTitle();

			if (isSetOperation())
			{
				CmpSetOperation op = _orgData.getSetOperation();
				jSetOpPanel.showData(op);
				// With no operation stored the combo selection is cleared.
				jCmbOp.setSelectedItem(op == null ? null : op.getOpType());
			}

			try
			{
				initHeader(getTable());
			}
			catch (McValidationException exp)
			{
				// A header failure is only printed; the rows are still loaded into whatever
				// columns exist.
				exp.printStackTrace();
			}
			GuiUtil.clearTableRows(model);
			List<CmpField> rows = getCell().getStream().getMetaRows();
			for (CmpField row : rows)
				addRow(row);

			if (isReferOutput())
			{
				jBtn_Edit.setVisible(false);
				jBtn_Add.setVisible(false);
				jBtn_Delete.setVisible(false);
				jBtn_Up.setVisible(false);
				jBtn_Down.setVisible(false);
			}
			else
			{
				jBtn_Edit.setVisible(isEditable());
				jBtn_Add.setVisible(isEditable());
				jBtn_Delete.setVisible(isEditable());
				jBtn_Up.setVisible(isEditable());
				jBtn_Down.setVisible(isEditable());
			}
		}
		finally
		{
			endShow();
		}
	}

	/**
	 * Resets the model to exactly three columns and installs their renderers and editors. The
	 * data-type column's minimum width is the larger of 50 and its widest enum item text; for
	 * example, items 40 and 72 pixels wide give 72, capped by a maximum of 120. If the enum lookup
	 * fails, the renderer and editor get null and no minimum is set.
	 */
	public void initHeader(JTable table) throws McValidationException
	{
		model.setColumnCount(0);
		model.addColumn(SrvRes.getString("Field"));
		model.addColumn(SrvRes.getString("dataType"));
		model.addColumn("");

		table.getColumnModel().getColumn(0).setCellEditor(new CE_Field());
		table.getColumnModel().getColumn(0).setCellRenderer(new CR_Field());
		String eName = getOrgMeta().getDTypeHeader().getEnumName();
		MDEnum mdEnum = null;
		try
		{
			mdEnum = dfcutil.getDfcIntf().getEnumByName(eName);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}

		table.getColumnModel().getColumn(0).setMinWidth(80);

		table.getColumnModel().getColumn(1).setCellRenderer(new CR_Enum(mdEnum));
		table.getColumnModel().getColumn(1).setCellEditor(new CE_Enum(mdEnum));
		if (mdEnum != null)
		{
			int iMinW = 50;
			for (EnumItem item : mdEnum.getItemSet().getItems())
				iMinW = Math.max(iMinW, GuiUtil.getTextWidth(item.toDisplayText(), false));
			table.getColumnModel().getColumn(1).setMinWidth(iMinW);
		}
		table.getColumnModel().getColumn(1).setMaxWidth(120);

		// Only internal cells narrow the column to a 26-pixel "..." button; external cells leave
		// it wide for CR_Ext's text.
		if (!getCell().isExternal())
			table.getColumnModel().getColumn(2).setMaxWidth(26);

		table.getColumnModel().getColumn(2).setCellRenderer(new CR_Ext());
		table.getColumnModel().getColumn(2).setCellEditor(new CE_Ext());
	}

	public boolean isShowLabel()
	{
		return mapEditor.isShowLabel();
	}

	/**
	 * Shows the label half of the pair in label mode and the name half otherwise.
	 */
	public class CR_Field extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (value != null && value instanceof KeyValuePair)
			{
				KeyValuePair kv = (KeyValuePair) value;
				if (isShowLabel())
					setText((String) kv.getValue());
				else
					setText((String) kv.getKey());
			}
			return this;
		}
	}

	/**
	 * Edits only the visible half of the pair; the hidden half keeps its value because the pair
	 * taken from the cell is reused.
	 */
	public class CE_Field extends DefaultCellEditor
	{
		KeyValuePair v = new KeyValuePair();

		public CE_Field()
		{
			super(new JTextField());
		}

		@Override
		public Object getCellEditorValue()
		{
			String txt = getTextField().getText();
			if (txt == null)
				return null;

			// A cell that held null gets a fresh pair with only the edited half set.
			if (v == null)
				v = new KeyValuePair();
			if (isShowLabel())
				v.setValue(txt);
			else
				v.setKey(txt);
			return v;
		}

		public JTextField getTextField()
		{
			return (JTextField) getComponent();
		}

		/** {@inheritDoc} */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{

			super.getTableCellEditorComponent(table, value, isSelected, row, column);
			v = (KeyValuePair) value;
			if (v != null)
			{
				if (isShowLabel())
					getTextField().setText((String) v.getValue());
				else
					getTextField().setText((String) v.getKey());
			}
			return getComponent();
		}
	}

	/**
	 * For external cells this shows the half that the field column is not showing: the name in
	 * label mode and the label otherwise. All other cells show "...".
	 */
	public class CR_Ext extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			int nameCol = getOrgMeta().getNameHeaderID();
			int labelCol = getOrgMeta().getLabelHeaderID();

			if (getCell().isExternal() && (value instanceof CmpField))
			{
				if (isShowLabel())
					setText(((CmpField) value).getString(nameCol, null));
				else
					setText(((CmpField) value).getString(labelCol, null));
			}
			else
			{
				setText("...");
			}
			return this;
		}
	}

	/**
	 * The JCheckBox only satisfies the superclass constructor; getComponent and
	 * getTableCellEditorComponent return the "..." button, and the editor value is the row's
	 * CmpField.
	 */
	public class CE_Ext extends DefaultCellEditor
	{

		CmpField orgField = null;

		JButton jBtn = new JButton("...");

		int row = -1;

		public CE_Ext()
		{
			super(new JCheckBox());

			jBtn.addActionListener(new ActionListener()
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					OnBtnEditColumnExt();
				}

			});
		}

		public void OnBtnEditColumnExt()
		{
			// Set-operation fields are derived, so their extra attributes are not edited.
			if(isSetOperation())
				return ;
			Point ptBtn = jBtn.getLocationOnScreen(); // 获取按钮的座标
			try
			{
				// Opens the dialog at the button's top-right corner on screen; on OK the returned
				// field becomes the editor value.
				CmpField newField = popupModifyColumnExt(row, (int) (ptBtn.getX() + jBtn.getWidth()), (int) (ptBtn.getY()));
				if (newField == null)
					return;
				orgField = newField;
			}
			catch (McValidationException exp)
			{
				DetailErrorMsg.showError(exp);
			}
		}

		@Override
		public Object getCellEditorValue()
		{
			return orgField;
		}

		@Override
		public Component getComponent()
		{
			return jBtn;
		}

		/** {@inheritDoc} */
		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, // the value of cell
				boolean isSelected, int row, int column
		)
		{

			orgField = (CmpField) value;
			// The row is remembered because the button's action later needs it to pick the field
			// to edit.
			this.row = row; // 保留起来给popupModifyColumnExt用
			super.getTableCellEditorComponent(table, value, isSelected, row, column);
			return jBtn;
		}
	}

	/**
	 * Active only in debug mode and on external cells; the dialog opens at this renderer's
	 * position converted to screen coordinates.
	 */
	public void OnDbClickTable()
	{
		if (!ToolUtilities.isDebug())
			return;

		try
		{
			if (!getCell().isExternal())
				return;
			Point ptGraph = graphCmp.getLocationOnScreen();
			ptGraph.translate(getX(), getY());
			popupModifyColumnExt(jTable.getSelectedRow(), ptGraph.x, ptGraph.y);
		}
		catch (McValidationException exp)
		{
			DetailErrorMsg.showError(exp);
		}
	}

	public CmpField popupModifyColumnExt(int row, int x, int y) throws McValidationException
	{

		// getRowData first copies the table's name or label and data type into the row's CmpField,
		// and that same object is changed on success.
		CmpField orgField = getRowData(row);
		SCmpFieldEditor editor = new SCmpFieldEditor()
		{

			@Override
			public boolean isShowLabel()
			{
				return SqlCmpTableRender.this.mapEditor.isShowLabel();
			}

			// Hides header 3 always, header 2 in label mode and header 1 in name mode; headers 5
			// to 9 appear only for global-table cells.
			public boolean isRowVisible(CmpHeader header)
			{
				if (isShowLabel() && header.getId() == 2) // 显示标签时不显示名称
					return false;
				if (!isShowLabel() && header.getId() == 1) // 显示名称时不显示标签
					return false;
				if (header.getId() == 3)
					return false;
				if (!SqlCmpTableRender.this.getCell().isGlobalTable()// 只有全局表才显示外预设
						&& (header.getId() == 5
								|| header.getId() == 6
								|| header.getId() == 7
								|| header.getId() == 8
								|| header.getId() == 9))
					return false;
				return true;

			}
		};

		try
		{
			// The scanner turns text typed in names or labels back into UUIDs; the editor reports
			// its parse errors through it.
			editor.setSqlConvertor(this.getSqlConverter_Gui2Uuid());
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}

		CmpField newField = orgField;
		try
		{
			// The dialog edits a clone whose expression uses display names, so cancelling leaves
			// the stored UUID form untouched.
			newField = convertExpression2Gui(newField);
		}
		catch (Exception exp)
		{
			DetailErrorMsg.showError(exp);
		}

		editor.showData(getOrgMeta(), newField);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), false);
		dlg.setPreferredSize(new Dimension(450, 400));
		dlg.setLocation(x, y);
		GuiUtil.adjustWindowInsideScreen(dlg);
		GuiUtil.setGlobalKeyAction(editor, KeyEvent.VK_ESCAPE, 0, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dlg.OnBtnCancel();
			}
		});
		// Each pass follows one confirmation. Scanner errors or a failed conversion show a message
		// and reopen the dialog; success copies the values into the row's field and rebuilds its
		// links; cancelling returns null.
		while (dlg.showModel(true))
		{
			if (editor.getSqlConvertor().hasError())
			{
				DetailErrorMsg.showError(editor.getSqlConvertor().getFirstError());
				continue;
			}
			newField = editor.getDataFromGui();
			try
			{
				newField = convertExpression_Gui2Uuid(newField);
			}
			catch (Exception exp)
			{
				DetailErrorMsg.showError(exp);
				continue;
			}

			orgField.setValues(newField);
			rebuildColumnSourceLink(row, orgField);
			return orgField;
		}

		return null; // 放弃修改了
	}

	/**
	 * Replaces every incoming link of the field: all existing source links are removed, then one
	 * edge is added from each column the expression references in each related table. An empty
	 * expression leaves the field with no source links, and tables without a field list are
	 * skipped.
	 */
	public void rebuildColumnSourceLink(int row, CmpField field)
	{
		// 删除所有的源头链接线
		mapEditor.removeAllSourceLink(getCell(), field.getUuid());

		// 加上源头的链接线
		String newExp = field.getString(getOrgMeta().getExpHeaderID(), null);
		if (!ToolUtilities.isStringEmpty(newExp))
		{
			try
			{
				List<SqlTableInfo> lstTblInfo = SCmpUtil.searchRelatedFieldInSQL(newExp, getSqlContext());
				if (lstTblInfo != null)
				{

					for (SqlTableInfo srcTbl : lstTblInfo)
					{
						mxCell srcCell = mapEditor.findCellByName(srcTbl.getCellName());

						if (srcTbl.getFields() == null)
							continue;

						for (SqlColumnInfo srcCol : srcTbl.getFields())
							mapEditor.addEdge(srcCell, srcCol.getUuid(), getCell(), field.getUuid());

					}
				}
			}
			catch (Exception exp)
			{
				DetailErrorMsg.showError(exp);
			}
		}
	}

	/**
	 * Works on a clone, so the caller's field keeps its display-form expression; an empty
	 * expression returns the clone unchanged.
	 */
	public CmpField convertExpression_Gui2Uuid(CmpField field) throws Exception
	{
		field = field.clone();
		int expID = getOrgMeta().getExpHeaderID();
		String exp = field.getString(expID, null);
		if (!ToolUtilities.isStringEmpty(exp))
		{
			SqlContext ctx = getSqlContext();
			if (mapEditor.isShowLabel())
				exp = SCmpUtil.convertSqlExp_Label2Uuid(exp, ctx, false);
			else
				exp = SCmpUtil.convertSqlExp_Name2Uuid(exp, ctx, false);
			field.setValue(expID, exp);
		}
		return field;
	}

	/**
	 * Returns null when there is no map editor or cell; otherwise the context is looked up by this
	 * cell's name.
	 */
	public SqlContext getSqlContext() throws Exception
	{
		if (mapEditor != null && getCell() != null)
			return mapEditor.getSqlContext(getCell().getName());
		return null;
	}

	/**
	 * Reverse of convertExpression_Gui2Uuid: UUID references become labels or names, depending on
	 * the current display mode.
	 */
	public CmpField convertExpression2Gui(CmpField field) throws Exception
	{
		field = field.clone();
		int expID = getOrgMeta().getExpHeaderID();
		String exp = field.getString(expID, null);
		if (!ToolUtilities.isStringEmpty(exp))
		{
			SqlContext ctx = getSqlContext();
			if (mapEditor.isShowLabel())
				exp = SCmpUtil.convertSqlExp(exp, ctx);
			else
				exp = SCmpUtil.convertSqlExp_Uuid2Name(exp, ctx);
			field.setValue(expID, exp);
		}
		return field;
	}

	/**
	 * The scanner variant must match the display mode, since the editor text holds labels in label
	 * mode and names otherwise.
	 */
	public SqlScanner getSqlConverter_Gui2Uuid() throws Exception
	{
		SqlContext ctx = getSqlContext();
		SqlScanner cvt = null;
		if (mapEditor.isShowLabel())
			cvt = SqlScanner.newScanner_Label2Uuid();
		else
			cvt = SqlScanner.newScanner_Name2Uuid();
		cvt.setContext(ctx);
		return cvt;
	}

	public int addRow(CmpField row) throws McValidationException
	{
		return addRow(row, -1);
	}

	/**
	 * A negative insertPos appends; the result is the row index used. For example, with 3 rows
	 * addRow(f) returns 3, and addRow(f, 1) returns 1 and shifts the old rows 1 and 2 down. A
	 * missing data type is stored as -1.
	 */
	public int addRow(CmpField row, int insertPos) throws McValidationException
	{

		CmpMeta meta = getOrgMeta();
		String name = meta.getName(row, null);
		String label = meta.getLabel(row, null);
		Object rowData[] = new Object[]
		{ new KeyValuePair(name, label), row.getInteger(getOrgMeta().getDTypeHeaderID(), -1), row };

		if (insertPos < 0)
		{
			model.addRow(rowData);
			return model.getRowCount() - 1;
		}
		else
		{
			model.insertRow(insertPos, rowData);
			return insertPos;
		}

	}

	public void rebuildAllLinks()
	{
		// Rebuilds the incoming edges of every row from its stored expression.
		for (int i = 0; i < model.getRowCount(); i++)
		{
			CmpField f = (CmpField) model.getValueAt(i, col_Ext);
			rebuildColumnSourceLink(i, f);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == jBtn_Add)
			{
				onBtnAdd();
			}
			else if (e.getSource() == jBtn_Delete)
			{
				onBtnDelete();
			}
			else if (e.getSource() == jBtn_Up)
			{
				OnBtnUp();
			}
			else if (e.getSource() == jBtn_Down)
			{
				OnBtnDown();
			}
			else if (e.getSource() == jBtn_Edit)
			{
				OnBtnEdit();
			}

		}
		catch (Exception exp)
		{
			DetailErrorMsg.showError(exp);
		}
	}

	/**
	 * Picks the first free name by checking the current table rows. With "Field" and "Field1"
	 * taken, pass 1 finds "Field" and switches to "Field1", pass 2 finds "Field1" and switches to
	 * "Field2", and pass 3 finds no match, so "Field2" is set as both name and label.
	 */
	public void onBtnAdd() throws McValidationException
	{
		CmpField row = new CmpField();

		String name = "Field";
		CmpMeta meta = getETableFrmGui();
		for (int i = 1; i < Integer.MAX_VALUE; i++)
		{
			boolean exist = false;
			for (CmpField col : meta.getRows())
			{
				if (ToolUtilities.isStringEqual(meta.getName(col, null), name, true))
				{
					name = "Field" + i;
					exist = true;
					break;
				}
			}
			if (!exist)
			{
				meta.setLabel(row, name);
				meta.setName(row, name);
				break;
			}

		}
		// New rows always start with the fixed data-type value "4".
		row.setValue(getOrgMeta().getDTypeHeaderID(), "4"); //$NON-NLS-1$
		addRow(row);
	}

	public void onBtnDelete() // 删除选中的栏位
	{
		beginShow();
		try
		{
			int[] rows = getTable().getSelectedRows();
			if (rows == null)
				return;
			// Removes from the highest index down so the earlier indices stay valid; selected rows
			// 1 and 3 are removed as 3, then 1.
			for (int i = rows.length - 1; i >= 0; i--)
				model.removeRow(rows[i]);
		}
		finally
		{
			endShow();
		}

	}

	public void OnBtnUp()
	{
		// Stopping the editor first commits any pending edit to the row before it moves.
		GuiUtil.stopTableEditor(getTable());
		int iRow = getTable().getSelectedRow();
		if (iRow < 0)
			return;
		// Row 0 clamps to itself and returns early; otherwise the selection follows the moved row.
		int iNewRow = Math.max(0, iRow - 1);
		if (iNewRow == iRow)
			return;
		model.moveRow(iRow, iRow, iNewRow);
		getTable().getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public void OnBtnDown()
	{
		GuiUtil.stopTableEditor(getTable());
		int iRow = getTable().getSelectedRow();
		if (iRow < 0)
			return;

		// Clamps at the last row, so the bottom row does not move.
		int iMax = model.getRowCount() - 1;
		int iNewRow = Math.min(iMax, iRow + 1);
		if (iNewRow == iRow)
			return;
		model.moveRow(iRow, iRow, iNewRow);
		getTable().getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public List<CmpField> getDataRowMap() throws McValidationException
	{
		// The second argument makes a cell still being edited commit first, so its value is
		// included in the result.
		GuiUtil.stopTableEditor(getTable(), true);

		List<CmpField> rows = new ArrayList<CmpField>();
		for (int i = 0; i < model.getRowCount(); i++)
		{
			CmpField oneRow = getRowData(i);
			rows.add(oneRow);
		}
		return rows;
	}

	/**
	 * Returns null for an invalid index. Otherwise it writes the visible half of the name/label
	 * pair and the data-type column into the CmpField held at col_Ext and returns that same
	 * object; in label mode the name header keeps whatever it held before.
	 */
	public CmpField getRowData(int rowIdx) throws McValidationException
	{
		if (!GuiUtil.isTableCellValid(model, rowIdx, col_Ext))
			return null;
		CmpField oneRow = (CmpField) model.getValueAt(rowIdx, col_Ext);
		KeyValuePair kv = (KeyValuePair) model.getValueAt(rowIdx, 0);
		if (kv != null)
		{
			if (isShowLabel())
				oneRow.setValue(getOrgMeta().getLabelHeaderID(), (String) kv.getValue());
			else
				oneRow.setValue(getOrgMeta().getNameHeaderID(), (String) kv.getKey());
		}

		String v = ToolUtilities.getString(model.getValueAt(rowIdx, 1), null);
		oneRow.setValue(getOrgMeta().getDTypeHeaderID(), v);
		return oneRow;
	}

	public CmpMeta getETableFrmGui() throws McValidationException
	{
		// Current table rows combined with the headers captured at bind time.
		return new CmpMeta(getOrgMeta().getHeaders(), getDataRowMap());
	}

	public CStreamData getDataFrmGui() throws McValidationException
	{
		// The stream is cloned, but its meta rows are the table's own CmpField objects.
		CStreamData stream = getCell().getStream().clone();
		List<CmpField> lstData = getDataRowMap();
		stream.setMetaRows(lstData);
		// Geometry sizes are cast to int, so fractions are dropped.
		stream.setWidth((int) getCell().getGeometry().getWidth());
		stream.setHeight((int) getCell().getGeometry().getHeight());

		if (isSetOperation())
		{ // 如果是集合运算，生成集合数据
			CmpSetOperation op = jSetOpPanel.getDataFromGui();
			op.setOpType((CmpSetOperation.OpType) jCmbOp.getSelectedItem());
			stream.setSetOperation(op);
		}
		else if (isReferOutput())
		{
			// Refer-output cells get back the value captured in initCell; all other non-set cells
			// have both fields cleared.
			stream.setSetOperation(null);
			stream.setReferOutput(referOutput);
		}
		else
		{
			stream.setSetOperation(null);
			stream.setReferOutput(null);
		}

		return stream;
	}

	/**
	 * Linear search by UUID; returns -1 when no row matches.
	 */
	public int getRowNo(String rowKey)
	{
		for (int i = 0; i < model.getRowCount(); i++)
		{
			String rowUuid = getRowKey(i);
			if (rowUuid != null && ToolUtilities.isStringEqual(rowUuid, rowKey))
				return i;
		}
		return -1;
	}

	public String getRowKey(int row)
	{
		try
		{
			CmpField oneRow = (CmpField) model.getValueAt(row, col_Ext);
			return oneRow == null ? null : oneRow.getUuid();
		}
		catch (java.lang.ArrayIndexOutOfBoundsException exp)
		{
			return null;
		}
	}

	public void afterUpdateCellValue(int row, int col, Object orgValue, Object newValue)
	{
	}

	/**
	 * Dropping onto the same cell or onto an external cell is refused.
	 */
	public boolean isDragAcceptable(BasicTableGraphRenderer sourceTable, int[] dragSourceRows)
	{
		CmpStreamCell srcCell = ((SqlCmpTableRender) sourceTable).getCell();
		CmpStreamCell dstCell = this.getCell();
		if (srcCell.equals(dstCell))
			return false;
		if (dstCell.isExternal())
			return false;

		return true;
	}

	/**
	 * Only set-operation cells rebuild their columns. Rows are cleared first, so a missing
	 * context, an empty view list, an unknown first view or a missing source cell leaves the table
	 * empty. Columns come from the first view; a row whose name already exists keeps its old UUID,
	 * so edges keyed by that UUID still match, and each row gets an edge from its source column.
	 */
	public void rebuildMetaColumns() throws Exception
	{
		if(!isSetOperation())
			return ;
	
		CmpMeta orgMeta = getCell().getStream().getMeta();
		GuiUtil.clearTableRows(model);

		SqlContext ctx = this.getSqlContext();
		if (ctx == null)
			return;

		CmpSetOperation op = jSetOpPanel.getDataFromGui();

		if (op == null || ToolUtilities.isObjectEmpty(op.getLstView()))
			return;
		String firstV = (String) op.getLstView().get(0);

		SqlTableInfo tbl = ctx.findTable(firstV);
		if (tbl == null)
			return;
		mxCell srcCell = mapEditor.findCellByName(tbl.getCellName());
		if (srcCell == null)
			return;

		List<SqlColumnInfo> srcF = tbl.getFields();
		for (SqlColumnInfo info : srcF)
		{
			CmpField f = new CmpField();
			orgMeta.setName(f, info.getFieldName());
			orgMeta.setLabel(f, info.getFieldLabel());
			orgMeta.setDType(f, info.getDtype());

			CmpField existF = orgMeta.findRow("name", info.getFieldName());
			if (existF != null)
				f.setUuid(existF.getUuid());
			this.addRow(f);
			mapEditor.addEdge(srcCell, info.getUuid(), getCell(), f.getUuid());
		}
	}

	public void onDrop(DropTargetDropEvent e, BasicTableGraphRenderer sourceTable, int[] dragSourceRows)
	{
		// Graph changes share one model update, and rows added here queue a single refresh; the
		// finally block also runs after the set-operation return.
		beginShow();
		graph.getModel().beginUpdate();
		try
		{
			if(isSetOperation())
				return ;
			
			if (sourceTable instanceof SqlCmpTableRender)
			{
				SqlCmpTableRender srcTable = ((SqlCmpTableRender) sourceTable);
				CmpMeta srcMeta = srcTable.getETableFrmGui();
				CmpMeta thisMeta = getOrgMeta();

				int dstRow = getTable().rowAtPoint(e.getLocation());
				List<CmpField> srcRows = srcTable.getDataRowMap();
				// A dragged row whose UUID already exists here is reused; otherwise a copy with
				// this table's headers is inserted at the drop row, with the label taken from the
				// name (default "Label") and the expression set to the quoted view name, or the
				// external alias, followed by "." and the source UUID.
				for (int iRow : dragSourceRows)
				{ // 源表的栏位
					String srcRowKey = srcTable.getRowKey(iRow);
					int dstRowIdx = getRowNo(srcRowKey); // 找到当前表的对应栏位
					String dstRowKey = null;
					if (dstRowIdx < 0)
					{ // 没有找到,新栏位,按照源表复制一个新的栏位，再去获取key
						CmpField srcRow = srcRows.get(iRow);
						CmpField newRow = srcMeta.cloneNewField(srcRow, thisMeta.getHeaders());

						if (thisMeta.getLabel(newRow, null) == null)
							thisMeta.setLabel(newRow, thisMeta.getName(newRow, "Label")); //$NON-NLS-1$
						dstRowKey = newRow.getUuid();

						String viewName = srcTable.getCell().getName();
						if (srcTable.getCell().isExternal())
							viewName = srcTable.getCell().getExtAlias();
						String exp = "\"" + viewName + "\"" + "." + srcRow.getUuid(); //$NON-NLS-1$
						newRow.setValue(getOrgMeta().getExpHeaderID(), exp);
						// New rows all go to the same drop index, so rows A then B dropped at
						// index 2 end up as B, A; a drop below the last row gives -1 and appends.
						this.addRow(newRow, dstRow);
					}
					else
					{// 找到，直接用
						dstRowKey = this.getRowData(dstRowIdx).getUuid();
					}

					// 插入边关系
					String style = mxUtils.setStyle("", "sourceRow", "" + srcRowKey); //$NON-NLS-1$
					style = mxUtils.setStyle(style, "targetRow", "" + dstRowKey); //$NON-NLS-1$

					Object edge = graph.insertEdge(null, null, null, srcTable.cell, this.cell, style);
					graph.addSelectionCell(edge);
				}
			}
		}
		catch (Throwable err)
		{
			err.printStackTrace();
		}
		finally
		{
			graph.getModel().endUpdate();
			endShow();
		}
	}

	/**
	 * Opens a property editor on a snapshot of the current GUI data. On OK the new object replaces
	 * the stream's managed data, the cell is renamed and the title redrawn; black-SQL cells also
	 * reload their rows and rebuild all links. Any exception shows the error and reopens the
	 * dialog, while cancelling ends the loop.
	 */
	public void OnBtnEdit() throws Exception
	{
		SqlCmpViewPropEditor editor = GuiPluginMgr.newInstance(SqlCmpViewPropEditor.class);
		CStreamData newData = getDataFrmGui();
		editor.showData(mapEditor, newData);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), false);
		dlg.setPreferredSize(new Dimension(560, 600));
		dlg.pack();
		while (dlg.showModel(true))
		{
			try
			{
				ManagedData newS = editor.getMoFromGui();
				getCell().getStream().setRealMo(newS);
				getCell().setCellName(BasicCmpStream.getName(newS));
				updateTitle();
				lazyUpdateCellGraph();

				if (isBlackSql())
				{
					showCellData();
					rebuildAllLinks();
				}
			}
			catch (Throwable exp)
			{
				DetailErrorMsg.showError(this, exp);
				continue;
			}
			break;

		}
	}

	/**
	 * Refreshes only the title bar and button visibility; the table rows are left as they are.
	 */
	public void updateComponent(mxCellState state)
	{
		updateTitle();
	}

}
