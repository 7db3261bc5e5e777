/*
 * Shows the data objects of one selected model in a paged, sortable, read-only table, and lets the
 * user search, filter, create, edit, delete, copy and paste, drag, export and restore them from
 * version history. A model-selection event reaches doShowModelData on the event thread, which
 * resets the search state and rebuilds the columns; reloadData then asks the pager to load a page,
 * which calls loadPage with getSearchCondition and hands the result to showMos, which fills rows
 * through mo2row. Column 0 of every row holds the row's object itself, and getMoByRow and
 * getRdnByRow read it back to reach the server copy. _modelMo, _advFilter and tmodel are shared by
 * nearly every handler, and tmodel is replaced whenever a model is shown. Listeners registered in
 * initGuiEventLsnr keep rows in step with GUI and server notifications, and a static copy buffer
 * lets a copy in one panel be pasted in another.
 */
package com.telrito.dfc.gui.psm;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.CustomView.PsmFilterSettingPanel;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.PsmFlow.PSMEditorPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.gui.svn.SvnLogTablePanel;
import com.telrito.dfc.mgr.BriefAttachObject;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.mgr.MDUtil;
import com.mxgraph.swing.util.mxSwingConstants;
import com.mxgraph.swing.util.mxGraphTransferable;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxRectangle;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JMultiPagePanel;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.JWaitingPanel;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * Dockable view that handles the clicks of its own buttons and delete menu item in
 * actionPerformed, and registers its event handlers in initGuiEventLsnr.
 */
public class PSMTableMiniPanel extends DFCBaseDockView implements ActionListener, GuiEventIniter {
	private static final long serialVersionUID = 2144691011601283665L;
	/**
	 * Row store for jTbl_MO; rebuildTableStructure swaps in a new non-editable instance each time
	 * a model is shown, discarding all old rows and columns.
	 */
	protected SortButtonRenderer.SortableModel tmodel = new SortButtonRenderer.SortableModel();
	public final static String EVENT_MO_DBCLICK = "EVENT_MO_DBCLICK";

	/**
	 * Renderer for column 0 only: it casts the cell value to ManagedData, which holds because
	 * mo2row stores the object itself in the "MO" column, and it adds the PSM icon to the text the
	 * default renderer produces.
	 */
	public class CRMo extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 7942796535525368363L;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setIcon(getPsmIcon((ManagedData) value));
			return this;
		}
	}

	// 返回PSM的图标
	protected ImageIcon getPsmIcon(ManagedData psm) {
		return GuiResource.getIcon(SvGuiUtil.getPsmIcon(psm));
	}

	/**
	 * Pager that drives loading: it calls back into loadPage for a page of data, passes the result
	 * to showMos, and shows the wait overlay while a load runs.
	 */
	protected JMultiPagePanel jMultiPagePanel = new JMultiPagePanel(dfcutil.getInstance(), 1) {
		private static final long serialVersionUID = -2552793564774616845L;

		@Override
		protected MultiPageResult CallBack_LoadPage(int startPos, int iPageSize) throws Exception {
			return loadPage(startPos, iPageSize);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void showData(List xList) {
			try {
				// showData cannot throw checked exceptions, so failures from filling the table are
				// wrapped unchecked.
				showMos(xList, true);
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}

		@Override
		public void showError(Throwable err) {
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to load data from server") + "\n"
					+ ToolUtilities.getExceptionMessage(err, true), err);
		}

		protected void OnBeginLoadData() {
			// jWaitPanel is only created in jbInit, so a load must not start before the
			// constructor has run.
			jWaitPanel.showWaitPanel();
		}

		protected void OnStopLoadData() {
			jWaitPanel.showMainPanel();
		}
	};

	@SuppressWarnings("rawtypes")
	protected MultiPageResult loadPage(int startPos, int iPageSize) throws Exception {
		Model origModel;
		MultiPageResult<?> res;
		do {
			if (_modelMo == null) {
				return null;
			}

			// Remember which model the request was made for, since doShowModelData may replace
			// _modelMo while the server call is running.
			origModel = _modelMo;
			OrderByPair order = new OrderByPair("ID", 0);
			res = dfcutil.getDfcIntf().getBriefMoDataByModelRdn(origModel.getRDN(), getSearchCondition(), order,
					startPos, iPageSize);
		} while (origModel != _modelMo);
		return res;
	}

	/**
	 * Builds the filter for loadPage and the export: a set advanced filter always wins; otherwise
	 * the search text becomes a contains match ORed over the model's attributes, or null when the
	 * text is empty or no attribute qualifies.
	 */
	public NameValuePair getSearchCondition()
			throws RemoteException, McValidationException, McException, Exception {
		if (_advFilter != null) {
			return _advFilter;
		}
		NameValuePair filter = null;
		String sSearch = jTxt_Search.getText().trim();
		// "*" is the user's wildcard and becomes "%"; for example "ab*c" ends up as the pattern
		// "%ab%c%" on each qualifying attribute.
		sSearch = ToolUtilities.replaceAll(sSearch, "*", "%");
		if (!ToolUtilities.isStringEmpty(sSearch)) {
			String sFilter = "";
			List<NameValuePair> nvs = new ArrayList<>();
			List<Attribute> attrs = dfcutil.getDfcIntf().getModelAttrList(_modelMo.getRDN());
			for (Iterator<Attribute> itAttr = attrs.iterator(); itAttr.hasNext();) {
				Attribute attr = itAttr.next();
				String sType = attr.getType();
				// Extension attributes and byte arrays are never searched.
				if (attr.isCustomerExtension()) {
					continue;
				}
				if (ToolUtilities.isStringEqual(sType, "ByteArray")) {
					continue;
				}
				if (ToolUtilities.compareString(sType, "String") == 0) {
					int iMax = ToolUtilities.getInteger(attr.getMax(), -1);
					// String attributes are searched only with a declared maximum length from 1 to
					// 4000: a max of "255" is kept, while "8000", or a missing max read as -1, is
					// skipped.
					if (iMax <= 0 || iMax > 4000) {
						continue;
					}
				}
				nvs.add(new LikeNameValuePair(attr.getName(), "%" + sSearch + "%", true));
			}

			if (!nvs.isEmpty()) {
				filter = new OrOPNameValue(nvs);
			}
		}
		return filter;
	}

	/**
	 * Field initializers, including those declared below, run before this body, so the buttons,
	 * table and pager already exist when jbInit wires them up.
	 */
	public PSMTableMiniPanel() {
		jbInit();
	}

	/**
	 * Model whose objects are listed; null until the first selection, and most handlers return
	 * early while it is null.
	 */
	protected Model _modelMo = null;
	protected JTable jTbl_MO = new JTable();
	protected JWaitingPanel jWaitPanel = null;

	/**
	 * Builds the whole view: popup entries, table mouse and key handling, then a vertical box with
	 * the toolbar on top, the table in its wait panel, and the pager below. Returns that box.
	 */
	public Box jbInit() {
		getDockKey().setFloatEnabled(true);

		// Delete is offered in the popup only when the client runs in writable mode.
		if (dfcutil.isNormalWritable()) {
			jPop_Menu.add(jMItem_Delete);
			jPop_Menu.addSeparator();
		}
		jPop_Menu.add(jMenu_EditPrecondition);
		jPop_Menu.add(jMenu_ShowDepend);
		jMItem_Delete.addActionListener(this);
		jMenu_ShowDepend.addActionListener(this);
		jTbl_MO.setGridColor(new Color(230, 230, 230));
		jTbl_MO.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jTbl_MO.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The button test comes first, so any right click, even a double one, opens the
				// popup; a double click with any other button opens the edit dialog.
				if (e.getButton() == MouseEvent.BUTTON3) {
					OnRightClick(e);
				} else if (e.getClickCount() >= 2) {
					OnDBClick(e);
				}
			}
		});

		// 添加快捷键
		jTbl_MO.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+V and Ctrl+C are consumed after handling so the table's own key bindings
				// for those keys do not run as well.
				if (e.isControlDown()) {
					char key = e.getKeyChar();
					if (e.getKeyCode() == KeyEvent.VK_V) {
						OnPaste();
						e.consume();
					} else if (e.getKeyCode() == KeyEvent.VK_C) {
						OnCopy();
						e.consume();
					}
				}
			}
		});
		// A 1x1 grid makes the single main box fill the whole panel.
		setLayout(new GridLayout(1, 1));
		Box mainBox = MBox.createVerticalBox();
		JComponent jCmp = createToolBar();
		if (jCmp != null) {
			mainBox.add(jCmp);
		}
		// The scroll pane sits inside the wait panel so OnBeginLoadData can replace the table with
		// a wait display during a page load.
		jWaitPanel = new JWaitingPanel(new JScrollPane(jTbl_MO));
		mainBox.add(jWaitPanel);
		mainBox.add(MBox.VStrut(2));
		mainBox.add(createBottomBar());
		add(mainBox);
		jTxt_Search.setToolTipText(dfcutil.getString("Please input filter and press 'ENTER'. Support * as wildcard"));
		jTxt_Search.setHintText(dfcutil.getString("Enter search condition"));
		jTxt_Search.setMinimumSize(new Dimension(100, 22));
		jTxt_Search.setMaximumSize(new Dimension(400, 22));
		jTxt_Search.setPreferredSize(new Dimension(250, 22));
		jTxt_Search.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Enter applies the search text by reloading at the pager's current position;
				// getSearchCondition reads the new text.
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					reloadData();
				}
			}
		});
		// Add, Modify and Delete were created without a listener argument, so they are wired to
		// actionPerformed here.
		jBtn_Add.addActionListener(this);
		jBtn_Modify.addActionListener(this);
		jBtn_Delete.addActionListener(this);
		initDragger();
		return mainBox;
	}

	/**
	 * Hides create/modify and delete buttons the user lacks privileges for, and shows the
	 * version-history buttons only if the server reports them enabled; if that query fails they
	 * keep their default visibility. Read-only mode gets a toolbar without the editing buttons.
	 */
	public JComponent createToolBar() {
		if (!smGuiUtil.hasPrivilege("PSM_CREATE_UPDATE")) {
			jBtn_Add.setVisible(false);
			jBtn_CreateDerivedPSM.setVisible(false);
			jBtn_Modify.setVisible(false);
		}
		if (!smGuiUtil.hasPrivilege("PSM_DELETE")) {
			jBtn_Delete.setVisible(false);
		}
		try {
			boolean enSvn = dfcutil.getDfcIntf().isSvnEnable();
			jBtn_QuerySvnHistory.setVisible(enSvn);
			jBtn_RestoreFromSvn.setVisible(enSvn);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		if (dfcutil.isNormalWritable()) {
			return MBox.createToolBar(22, jBtn_Refresh, MBox.HSeperator(), jBtn_Add,
					jBtn_CreateDerivedPSM, jBtn_Modify, jBtn_Delete, MBox.HStrut(1), jTxt_Search, MBox.HStrut(1),
					jBtn_Filter, MBox.HStrut(1), jBtn_Export, MBox.HStrut(1), jBtn_QuerySvnHistory, jBtn_RestoreFromSvn,
					MBox.HGlue());
		}
		return MBox.createToolBar(22, jBtn_Refresh, MBox.HSeperator(), jTxt_Search,
				MBox.HStrut(1), jBtn_Filter, MBox.HStrut(1), jBtn_Export, MBox.HStrut(1), jBtn_QuerySvnHistory,
				jBtn_RestoreFromSvn);
	}

	protected JComponent createBottomBar() {
		return MBox.createHBar(22, jMultiPagePanel);
	}

	/**
	 * Lets the panel accept any dropped data flavor and makes a drag started on the table, in copy
	 * mode, call OnBeginDrag.
	 */
	public void initDragger() {
		setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(JComponent comp, DataFlavor[] flavors) {
				return true;
			}
		});

		DragGestureListener dragGestureListener = new DragGestureListener() {
			@Override
			public void dragGestureRecognized(DragGestureEvent e) {
				OnBeginDrag(e);
			}
		};
		DragSource dragSource = new DragSource();
		dragSource.createDefaultDragGestureRecognizer(jTbl_MO, DnDConstants.ACTION_COPY, dragGestureListener);
	}

	/**
	 * Registers every handler bound to this panel; existing ones are removed first so a second
	 * call does not leave duplicates firing twice.
	 */
	@Override
	public void initGuiEventLsnr() {
		// 先移除所有与该面板相关的事件
		dfcutil.removeAllListenerOfComponent(this);
		// 为GUI添加事件接收者
		dfcutil.addListener(AllGuiEvents.MDA_SELECT_ONE_MODEL, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				String sEvtSrc = evt.getString(0);
				Model model = (Model) evt.getParam(1);
				OnSelectPIMModel(model);
				return false;
			}

			public java.awt.Component getBindComponent() {
				return PSMTableMiniPanel.this;
			}
		});

		// A modified PSM arrives as the object in parameter 0, and only its RDN is used to refresh
		// the matching row.
		dfcutil.addListener(AllGuiEvents.PSM_MODIFY_NOTIFICATION, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				ManagedData newPsm = (ManagedData) evt.getParam(0);
				try {
					OnPsmIsModified(newPsm.getRDN());
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				return false;
			}

			public java.awt.Component getBindComponent() {
				return PSMTableMiniPanel.this;
			}
		});
		// Registered by method name, so renaming OnEvtCreatePSM (and likewise OnEnumChanged,
		// OnImportPSM, OnEvtRefresh below) breaks the link without a compile error.
		dfcutil.addListener(AllGuiEvents.PSM_CREATE_NOTIFICATION, this, "OnEvtCreatePSM");

		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.CHECKIN_MO_MODIFIED, new GuiEventListener() {
			public java.awt.Component getBindComponent() {
				return PSMTableMiniPanel.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				try {
					// Server notice carries the PSM RDN in parameter 0 and its model RDN in
					// parameter 1; notices for other models are ignored.
					if (_modelMo != null && _modelMo.getRDN().equals(evt.getString(1))) {
						OnPsmIsModified(evt.getString(0));
					}
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				return false;
			}
		});
		
		// 添加枚举类型变更事件
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENUM_UPDATE, this, "OnEnumChanged");

		dfcutil.addListener(AllGuiEvents.BATCH_IMPORT_PSM, this, "OnImportPSM");
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");
	}

	/**
	 * 响应刷新事件
	 * 
	 * @param evt
	 */
	public void OnEvtRefresh(GuiEvent evt) {
		try {
			reloadData();
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}

	/**
	 * Renderer that replaces the text of column 0 with the zero-based row index.
	 */
	class MyRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (column == 0) {
				setText("" + row);
			}
			return this;
		}
	}

	/**
	 * Creates an unsaved pool node with a temporary ID bound to the PSM and to the first flow key
	 * returned by the PSM's flow map, or to "" when it has none. Used for dragging PSMs and for
	 * creating preconditions.
	 */
	public static DCoreCacheNode createEmptyCoreNode(ManagedData psm) throws Exception {
		DCorePool newPool = (DCorePool) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(DCorePool.class));
		newPool.setID(dfcutil.allocateTmpID());
		newPool.setDependPSM(psm.getRDN());
		String sJobName = "";
		Map<String, String> allFlows = PIMBase.getAllFlow(psm);
		if (allFlows != null && !allFlows.isEmpty()) {
			sJobName = allFlows.keySet().iterator().next();
		}
		newPool.setDependPSM(psm, sJobName);
		return new DCoreCacheNode(newPool);
	}

	/**
	 * Same as the overload above, but with the job name given by the caller.
	 */
	public static DCoreCacheNode createEmptyCoreNode(ManagedData psm, String sJobName) throws Exception {
		DCorePool newPool = (DCorePool) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(DCorePool.class));
		newPool.setID(dfcutil.allocateTmpID());
		newPool.setDependPSM(psm.getRDN());
		newPool.setDependPSM(psm, sJobName);
		return new DCoreCacheNode(newPool);
	}

	public void OnDBClick(MouseEvent e) {
		OnBtnModify();
	}

	/**
	 * Creates an empty pool node for the selected PSM and fires two synchronous events in order:
	 * show the precondition view, then open the flow editor with the node and the chosen flow.
	 */
	public void OnCreatePrecondition(DCoreRoot flowRoot) {
		ManagedData psm = getSelectMo();
		if (psm == null) {
			return;
		}
		try {
			DCoreCacheNode coreNode = createEmptyCoreNode(psm);
			// 显示前置编辑
			dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW,
					new Object[] { "ACT_CMD_VIEW_PSM_PRECONDITION", true }));
			dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.OPEN_PSM_FLOW_EDITOR, new Object[] { coreNode, flowRoot }));
		} catch (Exception exp) {
			DetailErrorMsg.showError(PSMTableMiniPanel.this, exp);
		}
	}

	/**
	 * Nodes with no periodic setting open their temporary job flow in the job editor; all others
	 * open the pool's job flow in the flow editor together with the node.
	 */
	public void OnModifyPrecondition(DCoreCacheNode coreNode) {
		ManagedData psm = getSelectMo();
		if (psm == null) {
			return;
		}
		try {
			// 创建前置的话 则使用创建前置的流程
			if (coreNode.getPeriodicObj().equals(DCorePeriodic.PERIODIC_NONE)) {
				DCoreRoot coreJob = dfcutil.getDfcIntf().getTmpFlowByPoolRDN(coreNode.getRDN());
				dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND,
						"ACT_CMD_VIEW_PSM_PRECONDITION", AllGuiEvents.OPEN_DCORE_JOB_EDITOR, coreJob);
			} else {
				DCoreRoot flowRoot = dfcutil.getDfcIntf().getJobFlowByPool(coreNode.getRDN());
				// 显示前置编辑
				dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND,
						"ACT_CMD_VIEW_PSM_PRECONDITION", AllGuiEvents.OPEN_PSM_FLOW_EDITOR, coreNode,
						flowRoot);
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(PSMTableMiniPanel.this, exp);
		}
	}

	/**
	 * Popup for the table; OnRightClick builds a fresh one on each right click.
	 */
	protected JPopupMenu jPop_Menu = new JPopupMenu();
	/**
	 * MO刷新
	 */
	protected JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("Create"));
	public JButton jBtn_CreateDerivedPSM = GuiUtil.createToolButton("dev/deriveNew.png",
			dfcutil.getString("New Derived PSM"), this);
	public JButton jBtn_Modify = GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify"));
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"));
	/**
	 * 查询SVN历史
	 */
	public JButton jBtn_QuerySvnHistory = GuiUtil.createToolButton("dfc/history.png",
			dfcutil.getString("Query Version History"), this);
	/**
	 * 恢复到历史版本
	 */
	public JButton jBtn_RestoreFromSvn = GuiUtil.createToolButton("dfc/restore.png",
			dfcutil.getString("Restore to History Version"), this);
	// 删除菜单
	protected JMenuItem jMItem_Delete = new JMenuItem(dfcutil.getString("Delete"),
			GuiResource.getIcon("remove.png"));
	/**
	 * 添加前置
	 */
	protected JMenu jMenu_EditPrecondition = new JMenu(dfcutil.getString("Edit Precondition"));
	/**
	 * 展示数据依赖的菜单
	 */
	protected JMenu jMenu_ShowDepend = new JMenu(dfcutil.getString("Show Data Dependence View"));

	public JTextField_Search jTxt_Search = new JTextField_Search();
	public JButton jBtn_Filter = GuiUtil.createToolButton("dfc/filter.png", dfcutil.getString("Advance Filter"),
			this);
	public JButton jBtn_Export = GuiUtil.createToolButton("dfc/exportExcel.png",
			dfcutil.getString("Export PSM Excel"), this);
	public JButton jBtn_BindingDomain = new JButton("Binding Domain");

	/**
	 * 右键菜单
	 * 
	 * @param e
	 */
	public void OnRightClick(MouseEvent e) {
		if (tmodel == null || tmodel.getRowCount() <= 0) {
			return;
		}
		int[] iRow = jTbl_MO.getSelectedRows();
		if (iRow == null || iRow.length <= 0) {
			return;
		}

		jPop_Menu = new JPopupMenu();
		if (dfcutil.isNormalWritable() && smGuiUtil.hasPrivilege("PSM_DELETE")) {
			jPop_Menu.add(jMItem_Delete);
		}

		// 创建查看依赖菜单
		createRMenu_ShowDependence(jPop_Menu);
		jPop_Menu.show(jTbl_MO, e.getX(), e.getY());
	}

	// PSM选择的时候 添加前置
	public void createRMenu_EditPrecondition(JPopupMenu pop) {
		ManagedData selMo = getSelectMo();
		jMenu_EditPrecondition.removeAll();
		try {
			jMenu_EditPrecondition.setVisible(true);
			ActionListener act = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					GuiUtil.JUserMenuItem userMenu = (GuiUtil.JUserMenuItem) e.getSource();
					Object data = userMenu.getUserObject();
					if (data instanceof DCoreRoot) {
						DCoreRoot fixFlow = (DCoreRoot) data;
						OnCreatePrecondition(fixFlow);
					} else if (data instanceof DCoreCacheNode) {
						DCoreCacheNode coreNode = (DCoreCacheNode) data;
						OnModifyPrecondition(coreNode);
					}
				}
			};
			List<DCoreCacheNode> lstCoreNode = dfcutil.getDfcIntf().getDCoreNodeOfPsm(selMo.getRDN());
			if (!ToolUtilities.isCollectionEmpty(lstCoreNode)) {
				for (DCoreCacheNode existNode : lstCoreNode) {
					DCoreRoot flow = (DCoreRoot) dfcutil.getDfcIntf().getMo(existNode.getPDN());
					String sMenuName = flow.getNameText();
					String sIcon = "etl/sequence_16.png";
					// A temporary flow is labelled by its job name with the dependent job in
					// brackets, when that job can be found.
					if (flow.isTempFlow()) {
						DCoreRoot coreJob = dfcutil.getDfcIntf().getTmpFlowByPoolRDN(existNode.getRDN());
						if (coreJob != null) {
							sMenuName = coreJob.getName() + "(" + existNode.getDependJob() + ")";
							sIcon = "dfc/core_job_16.png";
						}
					}
					GuiUtil.JUserMenuItem menu = new GuiUtil.JUserMenuItem(sMenuName, GuiResource.getIcon(sIcon));
					menu.setUserObject(existNode);
					menu.addActionListener(act);
					jMenu_EditPrecondition.add(menu);
				}
			}

			// 添加权限控制
			if (dfcutil.isNormalWritable()) {
				if (!ToolUtilities.isCollectionEmpty(lstCoreNode)) {
					jMenu_EditPrecondition.addSeparator();
				}
				List<DCoreRoot> allFixFlow = dfcutil.getDfcIntf().getAllFixedFlow();
				allFixFlow.addAll(dfcutil.getDfcIntf().getAllScheduledFlow());
				for (DCoreRoot fixFlow : allFixFlow) {
					boolean hasExistPool = false;
					// A flow counts as used when its RDN equals the RDN parsed from an existing
					// node's parent DN.
					if (!ToolUtilities.isObjectEmpty(lstCoreNode)) {
						for (DCoreCacheNode existNode : lstCoreNode) {
							if (ToolUtilities.isStringEqual(fixFlow.getRDN(), DNParser.getRDN(existNode.getPDN()))) {
								hasExistPool = true;
								break;
							}
						}
					}
					if (hasExistPool) {
						continue;
					}
					GuiUtil.JUserMenuItem menu = new GuiUtil.JUserMenuItem(fixFlow.getNameText(),
							GuiResource.getIcon("dfc/new_16.png"));
					menu.setUserObject(fixFlow);
					menu.addActionListener(act);
					jMenu_EditPrecondition.add(menu);
				}
				pop.add(jMenu_EditPrecondition);
			}
		} catch (Exception exp) {
			jMenu_EditPrecondition.setVisible(false);
			exp.printStackTrace();
		}
	}

	// PSM选择的时候 查看数据依赖
	public void createRMenu_ShowDependence(JPopupMenu pop) {
		ManagedData selMo = getSelectMo();
		boolean hasData = false;
		jMenu_ShowDepend.removeAll();
		try {
			jMenu_ShowDepend.setVisible(false);
			List<DCoreCacheNode> lstCoreNode = dfcutil.getDfcIntf().getDCoreNodeOfPsm(selMo.getRDN());
			if (!ToolUtilities.isCollectionEmpty(lstCoreNode)) {
				jMenu_ShowDepend.setVisible(true);
				for (int i = 0; i < lstCoreNode.size(); i++) {
					DCoreCacheNode coreNode = lstCoreNode.get(i);
					DCoreRoot flowRoot = dfcutil.getDfcIntf().getJobFlowByPool(coreNode.getRDN());
					String sMenuName = flowRoot.getName() + "(" + coreNode.getDependJob() + ")";
					String sIcon = "etl/sequence_16.png";
					if (!flowRoot.isTempFlow()) {
						// Nodes with no periodic setting are labelled with their temporary job's
						// name instead of the flow name.
						if (coreNode.getPeriodicObj().equals(DCorePeriodic.PERIODIC_NONE)) {
							DCoreRoot coreJob = dfcutil.getDfcIntf().getTmpFlowByPoolRDN(coreNode.getRDN());
							if (coreJob != null) {
								sMenuName = coreJob.getName() + "(" + coreNode.getDependJob() + ")";
								sIcon = "dfc/core_job_16.png";
							}
						}
						GuiUtil.JUserMenuItem menu = new GuiUtil.JUserMenuItem(sMenuName, GuiResource.getIcon(sIcon));
						menu.setUserObject(coreNode);
						menu.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								GuiUtil.JUserMenuItem menu = (GuiUtil.JUserMenuItem) e.getSource();
								DCoreCacheNode coreNode = (DCoreCacheNode) menu.getUserObject();
								OnClickShowDependView(coreNode);
							}
						});
						hasData = true;
						jMenu_ShowDepend.add(menu);
					}
				}
			}
			if (hasData) {
				pop.add(jMenu_ShowDepend);
			}
		} catch (Exception exp) {
			jMenu_ShowDepend.setVisible(false);
			exp.printStackTrace();
		}
	}

	/**
	 * 默认新建的PSM的父节点
	 * 
	 * @return
	 * @throws RemoteException
	 * @throws McValidationException
	 * @throws McException
	 * @throws Exception
	 */
	public String getDefaultPDN() throws RemoteException, McValidationException, McException, Exception {
		// New objects are placed under the PIM root.
		return dfcutil.getDfcIntf().getPIMRoot().getRDN();
	}

	/**
	 * Creates a blank object of the current model named "New Data" and opens the create dialog;
	 * does nothing without a model.
	 */
	public void OnBtnAdd() {
		if (_modelMo == null) {
			return;
		}
		ManagedData mo = null;
		try {
			mo = dfcutil.getDfcIntf().newMoByModel(_modelMo);
			PIMBase.setGUID(mo, "New Data");
			createNewMo(mo);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to create mo"), exp);
		}
	}

	/**
	 * Gives the object a negative random ID and the default parent, then opens the create dialog;
	 * a confirmed result is inserted and selected at row 0, a null result changes nothing, and
	 * dialog errors are only printed.
	 */
	public void createNewMo(ManagedData mo) {
		try {
			mo.setID(-1L * ToolUtilities.allocRandomID());
			mo.setPDN(getDefaultPDN());
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to create mo"), exp);
			return;
		}
		try {
			ManagedData newMo = PSMEditorPanel.showCreateDialog(mo);
			if (newMo != null) {
				insertRow(newMo, 0);
				jTbl_MO.getSelectionModel().setSelectionInterval(0, 0);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Opens the edit dialog for the first selected row's object, loaded by RDN, and reselects that
	 * row when the dialog returns an object.
	 */
	public void OnBtnModify() {
		int iRow = jTbl_MO.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		try {
			ManagedData mo = getMoByRow(iRow);
			if (mo == null) {
				return;
			}
			ManagedData newMo = PSMEditorPanel.showEditDialog(mo.getRDN());
			if (newMo != null) {
				jTbl_MO.getSelectionModel().setSelectionInterval(iRow, iRow);
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to modify mo"), exp);
		}
	}

	/**
	 * Temporary flows open the job editor focused on this node; other flows show the
	 * data-dependence view, then ask it asynchronously to display this pool.
	 */
	public void OnClickShowDependView(DCoreCacheNode coreNode) {
		int iRow = jTbl_MO.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		try {
			DCoreRoot coreRoot = dfcutil.getDfcIntf().getJobFlowByPool(coreNode.getRDN());
			if (coreRoot.isTempFlow()) {
				dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND,
						new Object[] { "ACT_CMD_VIEW_PSM_PRECONDITION",
								AllGuiEvents.OPEN_DCORE_JOB_EDITOR_WITH_CORENODE, coreRoot, coreNode.getRDN() }));
			} else {
				// 显示数据依赖图
				dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, "ACT_CMD_VIEW_DATA_DEPENDENCE");
				dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_DATA_DEPEND_VIEW_WITH_POOL, coreNode.getRDN());
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(PSMTableMiniPanel.this, exp);
		}
	}

	/**
	 * Column 0 holds the object the row was built from; this fetches a fresh simple copy from the
	 * server by its RDN, rethrowing any failure unchecked.
	 */
	public ManagedData getMoByRow(int iRow) {
		try {
			ManagedData moRow = (ManagedData) tmodel.getValueAt(iRow, 0);
			return dfcutil.getDfcIntf().getSimpleMo(moRow.getRDN(), false);
		} catch (Throwable err) {
			throw new RuntimeException(err);
		}
	}

	/**
	 * Reads only the RDN from column 0, without any server call.
	 */
	public String getRdnByRow(int iRow) {
		try {
			ManagedData moRow = (ManagedData) tmodel.getValueAt(iRow, 0);
			return moRow.getRDN();
		} catch (Throwable err) {
			throw new RuntimeException(err);
		}
	}

	/**
	 * Asks for confirmation with the number of selected rows, then runs _doDeleteSelectMos, named
	 * as a string, under a wait dialog.
	 */
	public void OnClickMenuDelete() {
		int[] selRows = jTbl_MO.getSelectedRows();
		if (tmodel == null || selRows == null || selRows.length <= 0) {
			return;
		}

		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
				dfcutil.getString("Are you sure want to delete all these MOs and their children") + "?" + "\n"
						+ dfcutil.getString("Count") + " : " + selRows.length,
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
			return;
		}
		try {
			JWaitDialog.showWaitDialog(dfcutil.getString("Deleting selected mos"), this, this,
					"_doDeleteSelectMos", null);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Deletes each selected object the user may delete, collects failures into one error shown at
	 * the end, and always reloads the page afterwards.
	 */
	public void _doDeleteSelectMos() {
		int[] selRows = jTbl_MO.getSelectedRows();
		if (tmodel == null || selRows == null || selRows.length <= 0) {
			return;
		}
		try {
			MultipleException multiException = null;
			List lstDeleted = new ArrayList();
			// Rows go from last to first so removals do not shift rows still to come: with rows 2
			// and 5 selected, 5 is removed before 2, whereas removing 2 first would make index 5
			// point at the old row 6.
			for (int i = selRows.length - 1; i >= 0; i--) {
				int iRow = selRows[i];
				ManagedData mo = getMoByRow(iRow);
				// Objects without delete privilege are skipped silently.
				if (mo == null || !smGuiUtil.hasPrivilege("PSM_DELETE", mo)) {
					continue;
				}
				try {
					dfcutil.getDfcIntf().deleteMo(mo.getRDN());
					// Row removal is queued through invokeLater by method name rather than done
					// directly here.
					GuiUtil.invokeLater(tmodel, "removeRow", new Object[] { iRow });
					lstDeleted.add(mo);
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.PSM_DELETED_NOTIFICATION, mo);
				} catch (Throwable exp) {
					if (multiException == null) {
						multiException = new MultipleException();
					}
					multiException.addException(exp);
				}
			}
			if (multiException != null) {
				DetailErrorMsg.showError(multiException);
			}
		} finally {
			GuiUtil.invokeLater(this, "reloadData", null);
		}
	}

	/**
	 * Defers the model switch to the event thread.
	 */
	public void showModelData(Model model) {
		try {
			GuiUtil.invokeLater(this, "doShowModelData", new Object[] { model });
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * 请求加载指定ModelMO
	 * 
	 * @param model
	 * @throws Exception
	 * @throws McException
	 * @throws McValidationException
	 * @throws RemoteException
	 */
	public synchronized void doShowModelData(Model model)
			throws RemoteException, McValidationException, McException, Exception {
		_modelMo = model;
		jTxt_Search.setText("");
		_advFilter = null;
		jTxt_Search.setEnabled(true);
		try {
			rebuildTableStructure(model);
		} catch (Exception exp) {
			Exception newExp = new Exception(dfcutil.getString("Model is invalid or deleted"), exp);
			DetailErrorMsg.showError(newExp);
			throw exp;
		}
		reloadData();
	}

	/**
	 * Reloads the page at the current position, so a new filter or refresh keeps the page
	 * position.
	 */
	public void reloadData() {
		jMultiPagePanel.loadPageDataLater(jMultiPagePanel.getCurrentPos());
	}

	/**
	 * Column 0 has the key "MO" and returns that string; attribute columns return the attribute
	 * name; any failure gives null.
	 */
	public String getColumnName(int column) {
		try {
			Object colObj = ((KeyValuePair) tmodel.getColumnObject(column)).getKey();
			if (colObj instanceof Attribute) {
				return ((Attribute) colObj).getName();
			}
			return colObj + "";
		} catch (Throwable err) {
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * Like getColumnName, but returns the attribute's display text.
	 */
	public String getColumnLabel(int column) {
		try {
			Object colObj = ((KeyValuePair) tmodel.getColumnObject(column)).getKey();
			if (colObj instanceof Attribute) {
				return ((Attribute) colObj).getNameText();
			}
			return colObj + "";
		} catch (Throwable err) {
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces the row store with an empty non-editable one and, for a non-null model, adds the
	 * "MO" column followed by one column per kept attribute. A null model leaves a table with no
	 * columns.
	 */
	public void rebuildTableStructure(Model model) throws Exception {
		tmodel = new SortButtonRenderer.SortableModel() {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		jTbl_MO.setModel(tmodel);
		if (model != null) {
			tmodel.addColumn(new KeyValuePair("MO", ""));
			List<Attribute> lstAttrs = dfcutil.getDfcIntf().getModelAttrList(model.getRDN());
			// 根据策略过滤掉相应的属性
			Iterator<Attribute> it = lstAttrs.iterator();
			// Drops hidden attributes, and extension attributes unless their extension is an
			// entity, data source or server.
			while (it.hasNext()) {
				Attribute attMeta = it.next();
				if (!isAttrVisible(attMeta.getName())) {
					it.remove();
					continue;
				}
				// 删除添加的动态属性值
				if (attMeta.isCustomerExtension()) { // 如果是用枚举扩展的话
					if (!PIMBase.isEntity(attMeta.getCustomerExtension())
							&& !PIMBase.isDS(attMeta.getCustomerExtension())
							&& !PIMBase.isServer(attMeta.getCustomerExtension())) {
						it.remove();
					}
				}
			}
			// 添加在合法允许范围内的属性列
			Iterator<Attribute> it1 = lstAttrs.iterator();
			while (it1.hasNext()) {
				Attribute attMeta = it1.next();
				if (!isAttrVisible(attMeta.getName())) {
					continue;
				}
				tmodel.addColumn(new KeyValuePair(attMeta, attMeta.getNameText()));
			}
			// The MO column is capped at 19 pixels because it shows little more than the icon.
			jTbl_MO.getColumnModel().getColumn(0).setMaxWidth(19);
			jTbl_MO.getColumnModel().getColumn(0).setCellRenderer(new CRMo());
		}
		try {
			SortButtonRenderer.setHeader(jTbl_MO);
		} catch(Exception exp) {
			exp.printStackTrace();
		}
		GuiUtil.adjustTableColumnWidth(jTbl_MO);
		updateUI();
	}

	/**
	 * 插入一行数据
	 * 
	 * @param mo
	 * @param indx
	 * @return
	 * @throws Exception
	 */
	public int insertRow(ManagedData mo, int indx) throws Exception {
		// Inserts at the given index and returns it; the row is built against the current columns,
		// so it must follow rebuildTableStructure.
		tmodel.insertRow(indx, mo2row(mo));
		return indx;
	}

	/**
	 * 提供统一的添加Row的方法
	 * 
	 * @param mo
	 * @return
	 * @throws Exception
	 */
	public int insertRow(ManagedData mo) throws Exception {
		// Appends at the end and returns the new row's index.
		tmodel.addRow(mo2row(mo));
		return tmodel.getRowCount() - 1;
	}

	/**
	 * 提供统一的属性展示策略接口
	 * 
	 * @param attrName
	 * @return
	 */
	protected boolean isAttrVisible(String attrName) {
		// In debug mode every attribute is shown.
		return ToolUtilities.isDebug() || PIMBase.isAttrVisible(attrName);
	}

	/**
	 * 返回一行需要显示的数据的语句
	 * 
	 * @param mo
	 * @return
	 * @throws Exception
	 */
	public Object[] mo2row(ManagedData mo) throws Exception {
		Object[] row = new Object[tmodel.getColumnCount()];
		for (int i = 0; i < row.length; i++) {
			try {
				KeyValuePair attrPair = (KeyValuePair) tmodel.getColumnObject(i);
				Object colKey = attrPair.getKey();
				if (colKey instanceof String) {
					if (ToolUtilities.getString(colKey, "").equals("MO")) {
						row[i] = mo;
					}
				} else if (colKey instanceof Attribute) {
					Attribute attrDef = (Attribute) attrPair.getKey();
					if (!isAttrVisible(attrDef.getName())) {
						continue;
					}

					// Entity, data source and server extensions show the raw value; any other
					// extension shows the description of its extension type, the same for every
					// row with a non-empty value. Empty values show "".
					if (attrDef.isCustomerExtension()) {
						String sValue = mo.getAttribute(attrDef.getName()).toString();
						row[i] = "";
						if (ToolUtilities.isStringEmpty(sValue)) {
							continue;
						}
						// 如果是这3种类型的话不用转换
						if (PIMBase.isEntity(attrDef.getCustomerExtension())
								|| PIMBase.isDS(attrDef.getCustomerExtension())
								|| PIMBase.isServer(attrDef.getCustomerExtension())) {
							row[i] = sValue;
						} else {
							String sExtDef = attrDef.getCustomerExtension();
							row[i] = dfcutil.getString(PIMBase.getExtTypeDesc(sExtDef));
						}
					} else {
						MOFMOAttribute attValue = mo.getAttribute(attrDef.getName());
						// Invalid or null values become ""; dates are formatted from their long
						// value; byte arrays show "Attached File : " plus a size read from the
						// byte string (0 if it is not a number); attached objects show toDisplay;
						// the rest keep the attribute object.
						if (!attValue.isValid() || attValue.getValue() == null) {
							row[i] = "";
						} else if (attrDef.getType().equals("Date")) {
							row[i] = ToolUtilities.time2String(attValue.toLong(), true);
						} else if (attrDef.getType().equals("ByteArray")) {
							int fileSize = ToolUtilities.getInteger(attValue.getByteString(), 0);
							row[i] = dfcutil.getString("Attached File") + " : "
									+ ToolUtilities.fileSize2String(fileSize);
						} else if (attrDef.getType().equals("AttachObject")) {
							AttachObject ato = (AttachObject) attValue.getValue();
							row[i] = ato.toDisplay();
						} else {
							row[i] = attValue;
						}
					}
				}
			} catch (Throwable err) {
				err.printStackTrace();
			}
		} // end for
		return row;
	}

	/**
	 * 显示MOList
	 * 
	 * @param lstMos
	 * @param blShowSystem
	 * @throws Exception
	 */
	public void showMos(List<ManagedData> lstMos, boolean blShowSystem) throws Exception {
		while (tmodel.getRowCount() > 0) {
			tmodel.removeRow(0);
		}
		Iterator<ManagedData> itMo = lstMos.iterator();
		while (itMo.hasNext()) {
			ManagedData mo = itMo.next();
			insertRow(mo);
		}
		GuiUtil.adjustTableColumnWidth(jTbl_MO);
	}

	/*
	 * 获取选中的MO
	 */
	public ManagedData getSelectMo() {
		int iRow = jTbl_MO.getSelectedRow();
		if (iRow < 0) {
			return null;
		}

		return getMoByRow(iRow);
	}

	/*
	 * 获取选中的MO
	 */
	public List<ManagedData> getSelectMOs() {
		int[] iRows = jTbl_MO.getSelectedRows();
		if (iRows == null || iRows.length <= 0) {
			return null;
		}
		List lstSelMos = new ArrayList();
		for (int i = 0; i < iRows.length; i++) {
			lstSelMos.add(getMoByRow(iRows[i]));
		}
		return lstSelMos;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Refresh) {
				reloadData();
			}

			if (e.getSource() == jMItem_Delete) {
				OnClickMenuDelete();
			} else if (e.getSource() == jBtn_Modify) {
				OnBtnModify();
			} else if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_CreateDerivedPSM) {
				OnBtnDerivedPSM();
			} else if (e.getSource() == jBtn_Delete) {
				OnClickMenuDelete();
			} else if (e.getSource() == jBtn_Filter) {
				OnBtnFilter();
			} else if (e.getSource() == jBtn_Export) {
				OnBtnExport();
			} else if (e.getSource() == jBtn_QuerySvnHistory) {
				OnBtnQueryHistory();
			} else if (e.getSource() == jBtn_RestoreFromSvn) {
				OnBtnRestoreSvn();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/**
	 * Advanced filter; when set it replaces the search text in getSearchCondition and the search
	 * box is disabled.
	 */
	NameValuePair _advFilter = null;

	/**
	 * Cancel keeps the old filter and skips the reload; a null result clears the filter and
	 * re-enables the text search.
	 */
	public void OnBtnFilter() {
		try {
			_advFilter = JMoFilterPanel.showFilterDialog(jBtn_Filter, _modelMo, _advFilter);
		} catch (JMoFilterPanel.CancelOperation exp) {
			return;
		}
		jTxt_Search.setEnabled(_advFilter == null);
		reloadData();
	}

	public void OnSelectPIMModel(Model model) {
		try {
			showModelData(model);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Turns each selected PSM into an empty pool node in a graph cell and starts a copy drag
	 * carrying them. Cells are staggered with x = i*10 and y = i*(width+5): at width 100 the
	 * second cell lands at (10, 105).
	 */
	public void OnBeginDrag(DragGestureEvent e) {
		List<ManagedData> psms = getSelectMOs();
		if (ToolUtilities.isCollectionEmpty(psms)) {
			return;
		}
		List cells = new ArrayList();
		for (int i = 0; i < psms.size(); i++) {
			ManagedData psm = psms.get(i);
			try {
				DCoreCacheNode node = null;

				if (node == null) {
					try {
						node = createEmptyCoreNode(psm);
					} catch (Exception exp) {
						// A PSM whose node cannot be created is skipped; any other failure shows
						// an error and cancels the drag.
						continue;
					}
				}
				if (node.isMoClass(DCorePool.class)) {
					PoolCell cell = new PoolCell(-1L, node);
					cell.getGeometry().setX(i * 10);
					cell.getGeometry().setY(i * (cell.getGeometry().getWidth() + 5));
					cells.add(cell);
				} else {
					// 不能添加作业
					return;
				}
			} catch (Exception exp) {
				DetailErrorMsg.showError(PSMTableMiniPanel.this, exp);
				return;
			}
		}
		if (ToolUtilities.isCollectionEmpty(cells)) {
			return;
		}
		// The transfer bounds are a fixed 100x100 box, and an empty image is used as the drag
		// image.
		mxRectangle bounds = new mxRectangle(new Rectangle2D.Double(0, 0, 100, 100));
		mxGraphTransferable t = new mxGraphTransferable(ToolUtilities.list2Array(cells), bounds);
		e.startDrag(null, mxSwingConstants.EMPTY_IMAGE, new Point(), t, null);
	}

	/**
	 * Sets all five editing buttons at once, regardless of the privilege checks in createToolBar.
	 */
	public void setToolBarVisible(boolean visible) {
		jBtn_Refresh.setVisible(visible);
		jBtn_Add.setVisible(visible);
		jBtn_CreateDerivedPSM.setVisible(visible);
		jBtn_Modify.setVisible(visible);
		jBtn_Delete.setVisible(visible);
	}

	/**
	 * Copy buffer kept in a static field, so it is shared by every instance of this panel; access
	 * goes through the synchronized getter and setter.
	 */
	static List<ManagedData> _copyMos = null;

	/**
	 * 设置复制的MO的内容 存储在静态变量中
	 * @param mos
	 */
	protected synchronized static void setCopyedMos(List<ManagedData> mos) {
		_copyMos = mos;
	}

	public boolean isPastable() {
		return dfcutil.isNormalWritable() && smGuiUtil.hasPrivilege("PSM_CREATE_UPDATE");
	}

	/**
	 * 粘贴MO
	 */
	public void OnPaste() {
		if (!isPastable()) {
			return;
		}
		setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
		try {
			List<ManagedData> lstMos = getCopyedMos();
			if (lstMos == null) {
				return;
			}
			for (ManagedData mo : lstMos) {
				ManagedData newMo = dfcutil.getDfcIntf().newMoByModel(_modelMo.getRDN());
				Map<String, MOFMOAttribute> attrs = mo.getAttributeMap();
				for (Map.Entry<String, MOFMOAttribute> attr : attrs.entrySet()) {
					if (attr.getValue() == null) {
						continue;
					}
					// Attached objects are not copied: the new object gets null for them, while
					// other non-null attributes are copied as they are.
					if (mo.getAttributeType(attr.getKey()).getClassType().equals("AttachObject")) {
						newMo.setAttribute(attr.getKey(), (AttachObject) null);
					} else {
						newMo.setAttribute(attr.getKey(), attr.getValue());
					}
				}
				// The copied name gets a suffix: "Order" becomes "Order_Copy".
				PIMBase.setGUID(newMo, PIMBase.getGUID(newMo) + "_Copy");
				createNewMo(newMo);
			}
		} catch (Throwable exp) {
			exp.printStackTrace();
		} finally {
			setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		}
	}

	protected synchronized static List<ManagedData> getCopyedMos() {
		return _copyMos;
	}

	/**
	 * 复制MO
	 */
	public void OnCopy() {
		// Stores the selected objects in the shared buffer only; nothing is put on the system
		// clipboard.
		List<ManagedData> allMos = getSelectMOs();
		if (allMos == null || allMos.isEmpty()) {
			return;
		}
		setCopyedMos(allMos);
	}

	/**
	 * 
	 * @param newPsmRDN
	 * @throws Exception
	 */
	public void OnPsmIsModified(String newPsmRDN) throws Exception {
		int iRow = -1;
		for (int i = 0; i < tmodel.getRowCount(); i++) {
			String sRDN = getRdnByRow(i);
			if (newPsmRDN.equals(sRDN)) {
				iRow = i;
				break;
			}
		}
		if (iRow < 0) {
			return;
		}

		boolean isSelect = jTbl_MO.getSelectedRow() == iRow;
		tmodel.removeRow(iRow);
		ManagedData newPsm = dfcutil.getDfcIntf().getBriefPsm(newPsmRDN);
		insertRow(newPsm, iRow);
		if (isSelect) {
			jTbl_MO.getSelectionModel().setSelectionInterval(iRow, iRow);
		}
	}

	/**
	 * Reloads only when the new PSM belongs to the displayed model.
	 */
	public void OnEvtCreatePSM(GuiEvent evt) {
		MDBase psm = (MDBase) evt.getParam(0);
		if (psm == null || _modelMo == null) {
			return;
		}
		if (ToolUtilities.isStringEqual(psm.getModelRDN(), _modelMo.getRDN())) {
			reloadData();
		}
	}

	/**
	 * Lets the user pick a folder (any return other than 0 stops), creates it if missing, then
	 * exports the current model with the current search condition on a background thread while the
	 * progress dialog is shown.
	 */
	public void OnBtnExport() throws IOException {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		// 类型为目录
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (0 != flChsr.showOpenDialog(this)) {
			return;
		}
		File exportFolder = flChsr.getSelectedFile();
		if (!exportFolder.exists()) {
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		GuiUtil.setLastFolder(exportFolder);
		Set<Model> selModels = new TreeSet<Model>();
		selModels.add(_modelMo);
		ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(this,
				dfcutil.getString("Export PSM Excel"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		new Thread(new ToolUtilities.USRunnable(new Object[] { progCtrl, selModels, exportFolder }) {
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
				Collection<Model> selModels = (Collection<Model>) getParam(1);
				File _exportFolder = (File) getParam(2);
				try {
					DataUtil.exportPSM2Excel(progCtrl, selModels, _exportFolder, dfcutil.getDfcIntf(),
							getSearchCondition());
				} catch (Exception exp) {
					DetailErrorMsg.showError(PSMTableMiniPanel.this, exp);
				}
			}
		}).start();
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * 当批量导入PSM发起事件后 如果相关是自己的模型 则刷新自己
	 * 
	 * @param evt
	 */
	public void OnImportPSM(GuiEvent evt) {
		if (_modelMo == null) {
			return;
		}
		Set<String> setRDNs = (Set<String>) evt.getParam(0);
		for (String rdn : setRDNs) {
			String modelRDN = DNParser.getModelRDN(rdn);
			if (ToolUtilities.isStringEqual(_modelMo.getRDN(), modelRDN)) {
				reloadData();
				return;
			}
		}
	}
	
	/**
	 * 枚举类型变化事件
	 * @param evt
	 */
	public void OnEnumChanged(GuiEvent evt) {
		// Parameter 1 is the set of affected model RDNs.
		Set<String> modelSet = (Set<String>)evt.getParam(1);
		if (_modelMo != null && modelSet.contains(_modelMo.getRDN())) {
			reloadData();
			return;
		}
	}

	/**
	 * Shows the version log of the selected PSM.
	 */
	public void OnBtnQueryHistory() throws Exception {
		ManagedData psm = getSelectMo();
		if (psm == null) {
			return;
		}
		SvnLogTablePanel.showDialog(psm);
	}

	/**
	 * 通过PSM去恢复历史任意版本到最新版本上
	 * 
	 * @throws Exception
	 */
	public void OnBtnRestoreSvn() throws Exception {
		ManagedData psm = getSelectMo();
		if (psm == null) {
			return;
		}
		SVNLogEntryExt svnEntry = SvnLogTablePanel.showSelectDialog(psm);
		if (svnEntry == null) {
			return;
		}
		ManagedData verMo = (ManagedData) JWaitDialog.showWaitDialog(
				dfcutil.getString("Get history version") + " : " + svnEntry.getRevision(), this, dfcutil.getDfcIntf(),
				"getHistoryVersion", new Object[] { psm, svnEntry });
		if (verMo == null) {
			throw new RuntimeException("Can't get history version of this : " + svnEntry.getRevision());
		}
		// 版本的MO恢复好后 就根据打开编辑的形式，但是不保存
		// 如果两个MO是可以互相兼容的则直接set 即可
		psm = (ManagedData) psm.clone();
		HashMap<String, AttributeType> mapAttr = psm.getAttributeNameTypes();
		for (Map.Entry<String, AttributeType> entry : mapAttr.entrySet()) {
			String attName = entry.getKey();
			// 跳过以下属性
			if (ToolUtilities.isStringEqual(attName, "CLASS") || ToolUtilities.isStringEqual(attName, "ID")
					|| ToolUtilities.isStringEqual(attName, "PDN") || ToolUtilities.isStringEqual(attName, "tmpltID")
					|| ToolUtilities.isStringEqual(attName, "copyFromPSM")
					|| ToolUtilities.isStringEqual(attName, "copyCount")
					|| ToolUtilities.isStringEqual(attName, "copyIndex")
					|| ToolUtilities.isStringEqual(attName, "copyInFlow")
					|| ToolUtilities.isStringEqual(attName, "parentDFP")) {
				continue;
			}
			AttributeType aType = entry.getValue();
			AttributeType verType = verMo.getAttributeType(attName);
			// 两个类型相同 或者兼容
			if (verType != null && (aType.equals(verType) || AttributeType.isCompatible(aType, verType))) {
				MOFMOAttribute attV = verMo.getAttribute(attName);
				// Historical attachments are wrapped as GUI attachments flagged modified and
				// changed before being set.
				if (attV != null && attV.getValue() != null && attV.getValue() instanceof AttachObject) {
					// 如果字段属性为附加类型的话需要重新修正一下参数
					BriefAttachObject guiAttach = new BriefAttachObject((AttachObject) attV.getValue());
					guiAttach.setModifiedByGui(true);
					guiAttach.setChanged(true);
					attV = new MOFMOAttribute(guiAttach);
				}
				psm.setAttribute(attName, attV);
			}
		}
		// 根据打开对话框编辑的形式打开
		SvGuiUtil.openGuiPSM(psm, true);
	}

	/**
	 * 当前PSM选中后，显示的树，选中部分PDR，其他全部隐藏，单选和多选模式，选择后创建继承PDR，弹出对话框，进行PSM编辑，提交后创建该PDR。
	 */
	public void OnBtnDerivedPSM() throws Exception {
		// 通过该模型生成树
		final Set<String> visibleModel = dfcutil.getDfcIntf().getAllBasicModel(_modelMo.getRDN());
		visibleModel.add(_modelMo.getRDN());
		PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel() {
			public void jbInit() {
				super.jbInit();
				GuiUtil.expandTreeLater(jPimTree.getTree(), null, -1);
			}

			// 只显示当前模型及其基础模型
			public boolean isModelVisible(Model mo) {
				return visibleModel.contains(mo.getRDN());
			}
		};
		filterPanel.showData(null);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, this, dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString(dfcutil.getString("Select Inherit PDR")));
		if (!dlg.showModel()) {
			return;
		}

		int i = 0;
		List<ManagedData> lstPsms = new ArrayList<ManagedData>();
		Set<String> setPsmKey = new TreeSet<String>();
		Set<PsmSimpleObject> setData = filterPanel.getDataFromUI();
		for (PsmSimpleObject psm : setData) {
			ManagedData psmMo = dfcutil.getDfcIntf().getMo(psm.getRDN());
			ManagedData psmIns = dfcutil.getDfcIntf().newMoByModel(_modelMo.getRDN()); // 创建的PSM
			// 初始化一些属性
			PIMBase.resetPsmInstance(psmIns);
			long rdmID = ToolUtilities.randomInt(4);
			psmIns.setID(-1 * rdmID);
			PIMBase.setGUID(psmIns, dfcutil.generatePsmGUID(PIMBase.getGUID(psmMo), "[", "]"));
			PIMBase.setTmpltID(psmIns, psmMo.getRDN());
			createNewMo(psmIns); // 直接创建
		}
	}
}
