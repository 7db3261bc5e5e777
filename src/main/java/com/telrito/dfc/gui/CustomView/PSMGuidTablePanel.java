/*
 * Shows PSM objects in a dockable three-column table (the object itself with an icon, its GUID and
 * its model name) and loads them a page at a time from the server. The search box becomes a LIKE
 * condition on guid. Pressing Enter calls reloadData, which asks jMultiPagePanel to load the
 * current position; the panel calls back loadPage and passes its rows to showMos, which refills
 * tmodel. showModelData rebuilds the table model and columns before the models are stored and the
 * reload runs, and mo2row reads the _realShowModels that loadPage stored to fill the model-name
 * column. Selected rows can be deleted on the server, copied into a class-wide list, or dragged
 * out as new, unsaved pool cells built by createEmptyCoreNode.
 */
package com.telrito.dfc.gui.CustomView;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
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
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * Several members only return defaults (getCellIcon a fixed icon, getCellColor null,
 * OnDoubleClick, actionPerformed and setToolBarVisible nothing) and, being non-final, can be
 * overridden to change icons, colors or click handling.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PSMGuidTablePanel extends DFCBaseDockView implements ActionListener, GuiEventIniter {

	private static final long			serialVersionUID			= 2483545811304000354L;
	// rebuildTableStructure replaces this model, and both renderers read whichever model is
	// current. Column 0 of each row holds the ManagedData itself, not text.
	SortButtonRenderer.SortableModel	tmodel						= new SortButtonRenderer.SortableModel();
	public static final String			EVENT_MO_DELETE				= "EVENT_MO_DELETE";
	public static final String			EVENT_MO_DBCLICK			= "EVENT_MO_DBCLICK";
	// The order here must match _iMo, _iGuid and _iPim and the array built by mo2row.
	public static final String[]		_header						= new String[] { " ", "GUID", "PIM" };
	final static int					_iMo							= 0;
	final static int					_iGuid						= 1;
	final static int					_iPim							= 2;
	// Models chosen through showModelData. When null or empty, loadPage falls back to every PIM
	// model, but only if a search condition is set.
	Collection<Model>					_selectModels				= null;
	// Models used by the last loadPage that got past its empty-search check; mo2row looks up model
	// names here.
	Collection<Model>										_realShowModels	= null;

	protected JTable jTbl_MO = new JTable();
	protected JWaitingPanel	jWaitPanel					= null;
	public JTextField_Search		jTxt_Search					= new JTextField_Search();
	protected ImageIcon getCellIcon(ManagedData psm) {
		return GuiResource.getIcon("etl/element.png");
	}
	// Ties paging to this panel: loading goes to loadPage, results to showMos, errors to a detail
	// dialog, and the begin and stop hooks switch jWaitPanel between its waiting and main views.
	protected JMultiPagePanel							jMultiPagePanel			= new JMultiPagePanel(dfcutil.getInstance(), 1) {
	
																				@Override
																				protected MultiPageResult CallBack_LoadPage(int startPos, int iPageSize) throws Exception {
																					return loadPage(startPos, iPageSize);
																				}
	
																				@Override
																				public void showData(List lstData) {
																					try {
																						// showData cannot throw checked exceptions, so
																						// failures from showMos are rethrown unchecked.
																						showMos(lstData, true);
																					} catch (Exception exp) {
																						throw new RuntimeException(exp);
																					}
																				}
	
																				@Override
																				public void showError(Throwable err) {
																					DetailErrorMsg.showError(this, dfcutil.getString("Failed to load data from server") + "\n" + ToolUtilities.getExceptionMessage(err, true), err);
																				}
	
																				@Override
																				protected void OnBeginLoadData() {
																					// jWaitPanel is assigned in the constructor body, so
																					// it must exist before any page load begins.
																					jWaitPanel.showWaitPanel();
																				}
	
																				@Override
																				protected void OnStopLoadData() {
																					jWaitPanel.showMainPanel();
																				}
																			};
	
	// If no models are selected and the search box is blank, this returns null and loads nothing.
	// With selected models and a blank search, nv is null and the server query runs unfiltered
	// across those models' RDNs, ordered on ID.
	protected MultiPageResult loadPage(int startPos, int iPageSize) throws Exception {
		NameValuePair nv = getSearchCondition();
		//筛选要显示的模型
		if (ToolUtilities.isObjectEmpty(_selectModels)) {
			if (nv == null) { return null; }
			_realShowModels = dfcutil.getDfcIntf().getAllPIMModel().values();
		} else {
			_realShowModels = _selectModels;
		}
		
		List<String> classes = new ArrayList<String>();
		for (Model model : _realShowModels) {
			classes.add(model.getRDN());
		}
		OrderByPair order = new OrderByPair("ID", 0);
		return dfcutil.getDfcIntf().getBriefPsmByModelRdns(classes, nv, order, startPos, iPageSize);
	}

	// Trims the text, turns each * into % and wraps it in %, so "ab*c" becomes a LIKE pattern
	// "%ab%c%" on guid. Blank text gives null, meaning no filter.
	public NameValuePair getSearchCondition() throws RemoteException, McValidationException, McException, Exception {
		String sSearch = jTxt_Search.getText().trim();
		sSearch = ToolUtilities.replaceAll(sSearch, "*", "%");
		if (!ToolUtilities.isStringEmpty(sSearch)) {
			return new LikeNameValuePair("guid", "%" + sSearch + "%", true);
		} else {
			return null;
		}
	}

	public PSMGuidTablePanel() {
		getDockKey().setFloatEnabled(true);
		jTbl_MO.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
		jTbl_MO.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// Any left-button click with a count of two or more calls OnDoubleClick, so a
				// triple click also fires it.
				if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
					OnDoubleClick();
				}
			}
		});
		jTbl_MO.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.isControlDown()) {
				}
			}
		});
		// A 1x1 grid makes the single vertical box fill the whole dock view.
		setLayout(new java.awt.GridLayout(1, 1));
		Box mainBox = MBox.createVerticalBox();
		JComponent jCmp = createToolBar();
		// createToolBar may return null when overridden; the toolbar row is then left out.
		if (jCmp != null) {
			mainBox.add(jCmp);
		}
		// The wait panel wraps the table's scroll pane so the table can be swapped for a waiting
		// view while a page loads.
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

			public void keyTyped(KeyEvent e) {
				// reloadData reloads at the current page position, so a new search keeps the
				// paging position rather than returning to the start.
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					reloadData();
				}
			}
		});
	}

	protected JComponent createToolBar() {
		return MBox.createToolBar(22, new Component[] { jTxt_Search });
	}

	protected JComponent createBottomBar() {
		return MBox.createHBar(22, new Component[] { jMultiPagePanel });
	}

	@Override
	public void initGuiEventLsnr() {
		// Removes every listener dfcutil holds for this component and registers none.
		dfcutil.removeAllListenerOfComponent(this);
	}

	// 列第一列的renderer
	@SuppressWarnings("serial")
	class CRMo extends DefaultTableCellRenderer {

		/**
		 * Column 0 renderer: the cell value is the row's ManagedData, used for the icon and the
		 * colors. Selected cells keep the default selection colors. Otherwise getCellColor's pair
		 * gives the foreground (left) and background (right), and null gives black on white. The
		 * colors are set on every call because one renderer component paints many cells.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setIcon(getCellIcon((ManagedData) value));
			if (isSelected == true) { // 选择状态时使用系统默认
				return this;
			}
			Pair<Color, Color> pairColor = getCellColor((ManagedData) value);
			if (pairColor != null) {
				setForeground(pairColor.left);
				setBackground(pairColor.right);
			} else {
				setForeground(Color.black);
				setBackground(Color.white);
			}
			return this;
		}
	}

	// GUID、PIM列的renderer
	class MyRenderer extends DefaultTableCellRenderer {

		/**
		 * Renders the GUID and PIM columns. It takes the ManagedData from column 0 of tmodel at
		 * the row index it is given and applies the same color rules as CRMo.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (isSelected == true) { // 选择状态时使用系统默认
				return this;
			}
			ManagedData mo = (ManagedData) tmodel.getValueAt(row, 0);
			Pair<Color, Color> pairColor = getCellColor(mo);
			if (pairColor != null) {
				setForeground(pairColor.left);
				setBackground(pairColor.right);
			} else {
				setForeground(Color.black);
				setBackground(Color.white);
			}
			return this;
		}
	}

	// Returning null gives every unselected row black text on a white background.
	public Pair<Color, Color> getCellColor(ManagedData psm) {
		return null;
	}

	// 把一个PSM转换成一个新的Pool节点(未保存Server端)
	public static DCoreCacheNode createEmptyCoreNode(ManagedData psm) throws Exception {
		// The pool is created through the server's factory by class name but gets a temporary ID,
		// so it is not saved. Its dependent PSM is set first by RDN and then with the PSM object
		// and job name.
		DCorePool newPool = (DCorePool) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(DCorePool.class));
		newPool.setID(dfcutil.allocateTmpID());
		newPool.setDependPSM(psm.getRDN());
		// Stays "" when the PSM has no flows. Otherwise it is the first key returned by the flow
		// map's iterator.
		String sJobName = "";
		Map<String, String> allFlows = PIMBase.getAllFlow(psm);
		if (allFlows != null && !allFlows.isEmpty()) {
			sJobName = allFlows.keySet().iterator().next();

		}
		newPool.setDependPSM(psm, sJobName);
		return new DCoreCacheNode(newPool);
	}

	// 把一个PSM的Flow转换成一个新的Pool节点
	public static DCoreCacheNode createEmptyCoreNode(ManagedData psm, String sJobName) throws Exception {
		// Same as the overload above, except the caller chooses the job name instead of taking the
		// first flow.
		DCorePool newPool = (DCorePool) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(DCorePool.class));
		newPool.setID(dfcutil.allocateTmpID());
		newPool.setDependPSM(psm.getRDN());
		newPool.setDependPSM(psm, sJobName);
		return new DCoreCacheNode(newPool);
	}

	// Does nothing without a selected row. It builds an unsaved pool node for the selected PSM,
	// then fires two synchronous events in order: first show the precondition view, then open the
	// flow editor with the new node and the given flow root. Any failure is shown in an error
	// dialog.
	public void OnCreatePrecondition(DCoreRoot flowRoot) {
		ManagedData psm = getSelectMo();
		if (psm == null)
			return;
		try {
			DCoreCacheNode coreNode = createEmptyCoreNode(psm);
			dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, new Object[] { "ACT_CMD_VIEW_PSM_PRECONDITION", true }));
			dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.OPEN_PSM_FLOW_EDITOR, new Object[] { coreNode, flowRoot }));
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	// The selected row is only checked for presence; the editor opened depends on coreNode alone.
	// A pool with no periodic setting opens its temporary flow in the job editor. Any other pool
	// opens the flow editor with the node and its job flow.
	public void OnModifyPrecondition(DCoreCacheNode coreNode) {
		ManagedData psm = getSelectMo();
		if (psm == null)
			return;
		try {
			if (coreNode.getPeriodicObj().equals(DCorePeriodic.PERIODIC_NONE)) // 无定期
			{
				DCoreRoot coreJob = dfcutil.getDfcIntf().getTmpFlowByPoolRDN(coreNode.getRDN());
				dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND, "ACT_CMD_VIEW_PSM_PRECONDITION", AllGuiEvents.OPEN_DCORE_JOB_EDITOR, coreJob);
			} else {
				DCoreRoot flowRoot = dfcutil.getDfcIntf().getJobFlowByPool(coreNode.getRDN());
				dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND, "ACT_CMD_VIEW_PSM_PRECONDITION", AllGuiEvents.OPEN_PSM_FLOW_EDITOR, coreNode, flowRoot);
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public String getDefaultPDN() throws RemoteException, McValidationException, McException, Exception {
		// The default parent is the RDN of the server's PIM root.
		return dfcutil.getDfcIntf().getPIMRoot().getRDN();
	}

	// 从table中construct出一个mo对象
	public ManagedData getMoByRow(int iRow) {
		// The table cell holds a brief object; this fetches a fresh copy from the server by its
		// RDN, so each call is a remote round trip. Any failure, including a bad row index, is
		// rethrown unchecked.
		try {
			ManagedData moRow = (ManagedData) tmodel.getValueAt(iRow, 0);
			return dfcutil.getDfcIntf().getSimpleMo(moRow.getRDN(), false);
		} catch (Throwable err) {
			throw new RuntimeException(err);
		}
	}

	// 找到对象的RDN
	public String getRdnByRow(int iRow) {
		try {
			// Unlike getMoByRow, this reads the RDN from the local cell and makes no server call.
			ManagedData moRow = (ManagedData) tmodel.getValueAt(iRow, 0);
			return moRow.getRDN();
		} catch (Throwable err) {
			throw new RuntimeException(err);
		}
	}

	public void OnDoubleClick() {

	}

	// 删除
	public void OnClickMenuDelete() {
		int[] selRows = jTbl_MO.getSelectedRows();
		if (tmodel != null && selRows != null && selRows.length > 0) {
			// 0 is JOptionPane.YES_OPTION; any other answer, including closing the dialog, cancels
			// the delete.
			if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure want to delete all these MOs and their children") + "?\n" + dfcutil.getString("Count") + " : " + selRows.length, dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
				return;
			}
			try {
				// The delete runs under a wait dialog that is given the method name
				// "_doDeleteSelectMos" as a string, so renaming that method breaks this call.
				JWaitDialog.showWaitDialog(dfcutil.getString("Deleting selected mos"), this, this, "_doDeleteSelectMos", null);
			} catch (Exception exp) {
				DetailErrorMsg.showError(this, exp);
			}
		}
	}

	// Reads the selection again and deletes from the last selected row back to the first. Because
	// getSelectedRows is ascending, the queued removeRow calls also run from high index to low, so
	// each removal leaves the lower indices still to remove unchanged. One failed delete is
	// collected into a MultipleException and does not stop the rest. EVENT_MO_DELETE carries the
	// list of deleted objects as its new value, and the finally block queues a reload even when
	// something failed.
	public void _doDeleteSelectMos() {
		int[] selRows = jTbl_MO.getSelectedRows();
		if (tmodel != null && selRows != null && selRows.length > 0) {
			try {
				MultipleException multiException = null;
				List lstDeleted = new ArrayList();
				// 删除选中的MO
				for (int i = selRows.length - 1; i >= 0; i--) {
					int iRow = selRows[i];
					ManagedData mo = getMoByRow(iRow);
					if (mo != null) {
						try {
							dfcutil.getDfcIntf().deleteMo(mo.getRDN());
							GuiUtil.invokeLater(tmodel, "removeRow", new Object[] { iRow });
							lstDeleted.add(mo);
						} catch (Throwable exp) {
							if (multiException == null) {
								multiException = new MultipleException();
							}
							multiException.addException(exp);
						}
					}
				}
				firePropertyChange(EVENT_MO_DELETE, null, lstDeleted);
				if (multiException != null) {
					DetailErrorMsg.showError(multiException);
				}
			} finally {
				GuiUtil.invokeLater(this, "reloadData", null);
			}
		}
	}

	// 根据模型来显示PSM
	public void showModelData(Collection<Model> models) {
		// The table structure is rebuilt at once, but storing the models and reloading are queued
		// by method name. Any exception here is only printed.
		try {
			// 给table赋值（创建新的表头内容）
			rebuildTableStructure();
			GuiUtil.invokeLater(this, "doShowModelData", new Object[] { models });
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public synchronized void doShowModelData(Collection<Model> models) throws RemoteException, McValidationException, McException, Exception {
		// _selectModels is read by the next loadPage that reloadData triggers.
		_selectModels = models;
		reloadData();
	}

	public void reloadData() {
		jMultiPagePanel.loadPageDataLater(jMultiPagePanel.getCurrentPos());
	}

	public int insertRow(ManagedData mo, int indx) throws Exception {
		// Returns the index it was given; the other overload appends and returns the new last
		// index.
		tmodel.insertRow(indx, mo2row(mo));
		return indx;
	}

	public int insertRow(ManagedData mo) throws Exception {
		tmodel.addRow(mo2row(mo));
		return tmodel.getRowCount() - 1;
	}

	protected boolean isAttrVisible(String attrName) {
		return PIMBase.isAttrVisible(attrName);
	}

	// 给table赋值（创建新的表头内容）
	public void rebuildTableStructure() throws RemoteException, McValidationException, McException, Exception {
		// Each rebuild creates a fresh, read-only model, so old rows and columns are dropped.
		// Columns are added in _header order, and the icon column is capped at 19 pixels wide.
		tmodel = new SortButtonRenderer.SortableModel() {

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;  
			}
		};
		jTbl_MO.setModel(tmodel);
		for (String header : _header) {
			tmodel.addColumn(header);
		}
		jTbl_MO.getColumnModel().getColumn(_iMo).setMaxWidth(19);
		jTbl_MO.getColumnModel().getColumn(_iMo).setCellRenderer(new CRMo());
		jTbl_MO.getColumnModel().getColumn(_iGuid).setCellRenderer(new MyRenderer());
		jTbl_MO.getColumnModel().getColumn(_iPim).setCellRenderer(new MyRenderer());
		GuiUtil.adjustTableColumnWidth(jTbl_MO);
		updateUI();
	}

	// Scans _realShowModels for models whose RDN equals the object's model RDN; the last match
	// gives the name, and no match leaves "". The object must be an MDBase for the cast to
	// succeed. The result is {mo, GUID, model name}, matching _header.
	public Object[] mo2row(ManagedData mo) throws Exception {
		String sModelName = "";
		for (Model model : _realShowModels) {
			if (model.getRDN().equals(((MDBase) mo).getModelRDN())) {
				sModelName = model.getNameText();
			}
		}
		return new Object[] { mo, PIMBase.getGUID(mo), sModelName };
	}

	public void showMos(List<ManagedData> lstMos, boolean blShowSystem) throws Exception {
		// Clears the table by removing row 0 until none are left, then appends rows in list order.
		while (tmodel.getRowCount() > 0) {
			tmodel.removeRow(0);
		}
		for (Iterator itMo = lstMos.iterator(); itMo.hasNext();) {
			ManagedData mo = (ManagedData) itMo.next();
			insertRow(mo);
		}
		jTbl_MO.updateUI();
		GuiUtil.adjustTableColumnWidth(jTbl_MO);
	}

	// 得到Table中被选中Mo
	public ManagedData getSelectMo() {
		int iRow = jTbl_MO.getSelectedRow();
		// getSelectedRow returns -1 when nothing is selected.
		if (iRow < 0) {
			return null;
		}
		return getMoByRow(iRow);
	}

	// 得到所有选中的MO
	public List<ManagedData> getSelectMOs() {
		int[] iRows = jTbl_MO.getSelectedRows();
		// Returns null rather than an empty list when no rows are selected. Each element is
		// fetched again from the server through getMoByRow.
		if (iRows != null && iRows.length > 0) {
			List lstSelMos = new ArrayList();
			for (int i = 0; i < iRows.length; i++) {
				lstSelMos.add(getMoByRow(iRows[i]));
			}
			return lstSelMos;
		}
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}


	// Builds one unsaved pool cell per selected PSM and starts a graph drag with them. A PSM whose
	// node cannot be created is skipped. A node that is not a pool, or any other error, aborts the
	// whole drag, the latter with an error dialog. Cells are staggered: x = i*10 and y =
	// i*(width+5), so with a width of 80 the third cell (i = 2) sits at x 20, y 170.
	public void OnBeginDrag(DragGestureEvent e) {
		List<ManagedData> psms = getSelectMOs();
		if (ToolUtilities.isCollectionEmpty(psms)) {
			return;
		}
		// 创建Pool
		List cells = new ArrayList();
		for (int i = 0; i < psms.size(); i++) {
			ManagedData psm = psms.get(i);
			try {
				DCoreCacheNode node = null;
				if (node == null) {
					try {
						node = createEmptyCoreNode(psm);
					} catch (Exception exp) {
						continue;
					}
				}
				if (node.isMoClass(DCorePool.class)) {
					PoolCell cell = new PoolCell(-1, node);
					cell.getGeometry().setX(i * 10);
					cell.getGeometry().setY(i * (cell.getGeometry().getWidth() + 5));
					cells.add(cell);
				} else {
					return;
				}
			} catch (Exception exp) {
				DetailErrorMsg.showError(this, exp);
				return;
			}
		}
		if (ToolUtilities.isCollectionEmpty(cells))
			return;
		// 等所有的Pool都创建好后，开始
		// 开始拖动
		mxRectangle bounds = new mxRectangle(new Rectangle2D.Double(0, 0, 100, 100));
		mxGraphTransferable t = new mxGraphTransferable(ToolUtilities.list2Array(cells), bounds);
		e.startDrag(null, mxSwingConstants.EMPTY_IMAGE, new Point(), t, null);
	}

	public void setToolBarVisible(boolean visible) {

	}
	
	// Static, so one copied list is shared by every instance of this panel. Access goes through
	// the class-synchronized setter and getter.
	static List<ManagedData> 		_copyMos = null;
	protected static synchronized void setCopyedMos(List<ManagedData> mos) {
		_copyMos = mos;
	}
	protected static synchronized List<ManagedData>  getCopyedMos() {
		return _copyMos;
	}
	
	// 拷贝选中的MO
	public void OnCopy() {
		List<ManagedData> allMos = getSelectMOs();
		// An empty selection leaves any earlier copy in place.
		if (allMos == null || allMos.isEmpty())
			return;
		setCopyedMos(allMos);
	}
	

	// newPsmRDN must not be null. It finds the first row with that RDN and replaces it at the same
	// index with a fresh brief object from the server. The selection is restored only if that row
	// was the selected one (getSelectedRow). If no row matches, nothing changes.
	public void OnPsmIsModified(String newPsmRDN) throws Exception {
		int iRow = -1;
		for (int i = 0; i < tmodel.getRowCount(); i++) {
			String sRDN = getRdnByRow(i);
			if (newPsmRDN.equals(sRDN)) {
				iRow = i;
				break;
			}
		}
		if (iRow < 0)
			return;
		boolean isSelect = jTbl_MO.getSelectedRow() == iRow;
		tmodel.removeRow(iRow);
		ManagedData newPsm = dfcutil.getDfcIntf().getBriefPsm(newPsmRDN);
		insertRow(newPsm, iRow);
		if (isSelect) {
			jTbl_MO.getSelectionModel().setSelectionInterval(iRow, iRow);
		}
	}

	

}
