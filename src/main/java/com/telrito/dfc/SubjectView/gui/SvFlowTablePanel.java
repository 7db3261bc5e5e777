/*
 * Shows one data flow as a paged table in which each row is a link between a source pool and a
 * target pool, with each end's run status beside it. showData stores the flow root, rebuilds the
 * table, toolbar and paging panel in jbInit, and queues reload. Reload fetches a page from the
 * server through loadPage, and showRows fills the table from it. Two synchronized indexes kept by
 * showRows, addRow and removeRow let the server notification handlers in initGuiEventLsnr ignore
 * events for nodes and links not on screen. Status events patch cells in place, relation updates
 * swap a single row, and flow changes pass through a batching lazy pool that refetches the root
 * and reloads. Toolbar and popup actions call the server interface and then reload, while a
 * background thread refreshes the statistics panel every second as long as the panel is visible.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.UserParam;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.SubjectView.SvLock;
import com.telrito.dfc.SubjectView.SvPsmJobBean;
import com.telrito.dfc.SubjectView.SvPsmJobLink;
import com.telrito.dfc.SubjectView.gui.MainEditor.SvDataDependViewOpener;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.DataCoreLayer.DCoreStatusDetailPanel;
import com.telrito.dfc.gui.coreJob.DCoreStasticPanel;
import com.telrito.dfc.gui.coreJob.SvFlowStasticPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.dfc.mgr.PsmJobBean;
import com.telrito.dfc.mgr.PsmJobLink;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JMultiPagePanel;
import com.project.gui.common.JWaitDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * The panel is its own ActionListener for most toolbar buttons and both reset menu items;
 * actionPerformed tells them apart by comparing the event source.
 */
public class SvFlowTablePanel extends DFCBaseDockView implements ActionListener {
	/**
	 * These are the column titles in model order, and each is translated through dfcutil.getString
	 * when the columns are added. The empty titles belong to the two narrow status columns. The
	 * order must match the index constants below and the row array that addRow builds.
	 */
	public static final String[] _header = { "", "Source Node", "Link", "", "Target Node" };

	/**
	 * These are column indexes into the row array built by addRow. The renderer, the selection
	 * helpers, the double-click handler and the status updates all read cells through them.
	 */
	static final int _iSrcStatus = 0;
	static final int _iSrc = 1;
	static final int _iLink = 2;
	static final int _iDstStatus = 3;
	static final int _iDst = 4;

	//*******************************************************************
	SortButtonRenderer.SortableModel _model;
	/**
	 * The table reads from _model. Because header reordering is disabled, a view column index
	 * equals the model column constant.
	 */
	JTable jtable;

	/**
	 * The paging panel shows 500 rows per page. Its callbacks send page requests to loadPage and
	 * loaded rows to showRows.
	 */
	JMultiPagePanel jMultiPage;

	/** 决算时间 */
	protected JOpTimePanel jopTimePanel;

	protected JButton jBtnOffline;
	protected JButton jBtnUndelete;
	protected JButton jBtnRefresh;
	protected JButton jBtn_Delete;
	protected JButton jBtnNewPool;
	protected JButton jBtn_ConfPoolSize;
	protected JButton jBtn_Start;
	protected JButton jBtn_Stop;
	protected JButton jBtnClearRunStatus;

	protected JMenuItem jMenu_ClearAllErrorRunStatus;
	protected JMenuItem jMenu_ClearAllRunStatus;

	/**
	 * This panel is filled by refreshStastic, which is called both from reload and from the
	 * background refresh thread.
	 */
	DCoreStasticPanel jStatusPanel;

	//*******************************************************************
	DCoreRoot _flowRoot;

	//*******************************************************************定义表格渲染器
	class MyRenderer extends DefaultTableCellRenderer {
		/**
		 * One label is reused for every cell. The base call sets the text, colours and selection
		 * look, and the column branches below then override the icon, foreground or text.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// An empty cell keeps only the base rendering.
			if (value == null)
				return this;

			// For the node columns, the foreground defaults to dark gray and the icon depends on
			// the lock at that end of the row's link. The link is read from the _iLink cell of the
			// same row.
			if (column == _iSrc || column == _iDst) {
				setForeground(Color.darkGray);

				PsmJobLink link = (PsmJobLink) table.getValueAt(row, _iLink);
				if (link instanceof SvPsmJobLink) {
					SvPsmJobLink svLink = (SvPsmJobLink) link;
					SvLock lock = null;

					// The source column uses the link's source lock and the target column uses its
					// destination lock.
					if (column == _iSrc)
						lock = svLink.getSrcLock();
					else
						lock = svLink.getDstLock();

					if (lock != null) {
						// The order of the checks sets the priority: deleted, then created, then
						// modified, then exclusive, then join, then the plain pool icon. For
						// example, a lock that is both created and exclusively held shows the add
						// icon in blue.
						if (lock.isDeleted()) {
							setForeground(Color.red);
							setIcon(GuiResource.getIcon("dev/pool_offline.png"));
						} else if (lock.isCreated()) {
							setForeground(Color.blue);
							setIcon(GuiResource.getIcon("dev/pool_add.png"));
						} else if (lock.isModified())
							setIcon(GuiResource.getIcon("dev/pool_edit.png"));
						else if (lock.isLockExclusive())
							setIcon(GuiResource.getIcon("dev/pool_lock_exclusive.png"));
						else if (lock.isLockJoin())
							setIcon(GuiResource.getIcon("dev/pool_lock_join.png"));
						else
							setIcon(GuiResource.getIcon("dev/pool.png"));
					} else {
						setIcon(null);
					}
				} else {
					// Links that are not SvPsmJobLink carry no lock, so their node cells always
					// show the plain pool icon.
					setIcon(GuiResource.getIcon("dev/pool.png"));
				}
			} else if (column == _iLink) {
				// The link column holds the PsmJobLink object itself, so its text is blanked and
				// only an icon is shown.
				setText("");
				setVerticalTextPosition(SwingConstants.BOTTOM);
				setHorizontalTextPosition(SwingConstants.CENTER);
				PsmJobLink link = (PsmJobLink) value;
				// A link without a target has no icon. SvPsmJobLink rows use 48-pixel icons chosen
				// with the same lock priority as the node columns, and other links use a small
				// generic link icon.
				if (link.hasTarget()) {
					if (link instanceof SvPsmJobLink) {
						SvLock lock = ((SvPsmJobLink) link).getLinkLock();
						if (lock == null) {
							return this;
						}

						if (lock.isDeleted())
							setIcon(GuiResource.getIcon("dev/link_offline_48.png"));
						else if (lock.isCreated())
							setIcon(GuiResource.getIcon("dev/link_new_48.png"));
						else if (lock.isModified())
							setIcon(GuiResource.getIcon("dev/link_edit_48.png"));
						else if (lock.isLockExclusive())
							setIcon(GuiResource.getIcon("dev/link_exclusive_48.png"));
						else if (lock.isLockJoin())
							setIcon(GuiResource.getIcon("dev/link_join_48.png"));
						else
							setIcon(GuiResource.getIcon("dev/link_48.png"));
					} else {
						setIcon(GuiResource.getIcon("dev/link_16.png"));
					}
				} else {
					setIcon(null);
				}
			} else if (column == _iSrcStatus || column == _iDstStatus) {
				setText("");
				// A status value that is not numeric becomes -1 and falls to the default case.
				// Only the listed codes 2 to 8 and 10 get an icon, and every other value shows an
				// empty cell.
				int iCmbStatus = ToolUtilities.getInteger(value, -1);
				switch (iCmbStatus) {
				case 2:
					setIcon(GuiResource.getIcon("etl/pause_16.gif"));
					break;
				case 3:
					setIcon(GuiResource.getIcon("dfc/pooling.gif"));
					break;
				case 4:
					setIcon(GuiResource.getIcon("busy4.png"));
					break;
				case 5:
					setIcon(GuiResource.getIcon("OK_16.png"));
					break;
				case 6:
					setIcon(GuiResource.getIcon("dfc/Error_flash_16.png"));
					break;
				case 7:
					setIcon(GuiResource.getIcon("dfc/ignoreError_16.png"));
					break;
				case 8:
					setIcon(GuiResource.getIcon("dfc/terminate_16.png"));
					break;
				case 10:
					setIcon(GuiResource.getIcon("dfc/clock_cn_16.png"));
					break;
				default:
					setIcon(null);
					break;
				}
			}
			return this;
		}
	}

	//*******************************************************************
	public void showData(DCoreRoot flowRoot) throws Exception {
		// setFlowRoot updates the dock key and name before the icon and tooltip are set from the
		// same root.
		setFlowRoot(flowRoot);
		this.getDockKey().setIcon(GuiResource.getIcon(SvGuiUtil.getFlowIcon(flowRoot)));
		// For a subject-view flow, the tooltip is prefixed with the name of the parent object,
		// which is fetched by the root's PDN and cast to SVSubject.
		if (flowRoot instanceof SVDCoreRoot) {
			SVSubject subject = (SVSubject) dfcutil.getDfcIntf().getMo(_flowRoot.getPDN());
			this.getDockKey().setTooltip(subject.getName() + " / " + flowRoot.getName());
		} else {
			this.getDockKey().setTooltip(flowRoot.getName());
		}
		// The whole UI is rebuilt on every call, including calls from OnOptimeChanged. Loading is
		// deferred through reloadLater, so the rows arrive after the new components are in place.
		jbInit();
		reloadLater();
	}

	public void jbInit() {
		// Removing the old components first makes a repeated jbInit replace the layout instead of
		// stacking a second copy.
		removeAll();
		_model = new SortButtonRenderer.SortableModel() {
			@Override
			public int compareValue(Object objLeft, Object objRight) throws Exception {
				return super.compareValue(objLeft, objRight);
			}
		};
		jtable = new JTable(_model);

		// The model gets exactly one column per _header entry, so there are five columns.
		for (String header : _header) {
			_model.addColumn(dfcutil.getString(header));
		}

		// A single renderer class serves every column and branches on the column index.
		for (int i = 0; i < _model.getColumnCount(); i++) {
			jtable.getColumnModel().getColumn(i).setCellRenderer(new MyRenderer());
		}
		// The status columns are capped at 22 pixels. The link column is fixed at 56 pixels, which
		// leaves room for the 48-pixel link icons.
		jtable.getColumnModel().getColumn(_iSrcStatus).setMaxWidth(22);
		jtable.getColumnModel().getColumn(_iLink).setPreferredWidth(56);
		jtable.getColumnModel().getColumn(_iLink).setMaxWidth(56);
		jtable.getColumnModel().getColumn(_iDstStatus).setMaxWidth(22);

		// Reordering stays off because the selection and click handlers compare view column
		// indexes directly with the model constants.
		jtable.getTableHeader().setReorderingAllowed(false);

		try {
			// If the sortable header cannot be installed, the error is only printed and the table
			// still works.
			SortButtonRenderer.setHeader(jtable);
		} catch (Exception exp1) {
			exp1.printStackTrace();
		}
		// Cell selection is on so that the selected column decides whether an action works on the
		// source pool, the link or the target pool.
		jtable.setCellSelectionEnabled(true);
		jtable.setRowHeight(20);

		jtable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A right click opens the context menu for the current selection. Any other button
				// with two or more clicks opens an editor for the lead cell, and errors from
				// either path are shown in a dialog.
				if (e.getButton() == MouseEvent.BUTTON3) {
					try {
						OnRightClickTable(e.getPoint());
					} catch (Exception exp) {
						DetailErrorMsg.showError(SvFlowTablePanel.this, exp);
					}
				} else if (e.getClickCount() >= 2) {
					try {
						OnDBClickTable();
					} catch (Exception exp) {
						DetailErrorMsg.showError(SvFlowTablePanel.this, exp);
					}
				}
			}
		});

		//*******************************************************************
		jMultiPage = new JMultiPagePanel(dfcutil.getInstance(), 1) {
			public void showError(Throwable exp) {
				DetailErrorMsg.showError(SvFlowTablePanel.this, exp);
			}

			public void showData(List lstData) {
				SvFlowTablePanel.this.showRows(lstData);
			}

			protected MultiPageResult CallBack_LoadPage(int startPos, int pageSize) throws Exception {
				return loadPage(startPos, pageSize);
			}
		};
		jMultiPage.setPageSize(500, false);
		jMultiPage.setMaximumSize(new Dimension(250, 40));

		//*******************************************************************
		jStatusPanel = new SvFlowStasticPanel();
		jStatusPanel.setMaximumSize(new Dimension(200, 40));

		//*******************************************************************
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(createToolBar());
		mainBox.add(new JScrollPane(jtable));
		// The bottom bar puts the statistics panel on the left and the paging controls on the
		// right, separated by glue.
		mainBox.add(MBox.createHBar(40, jStatusPanel, MBox.HStrut(10), MBox.HGlue(), MBox.HStrut(10), MBox.createVBar(250, jMultiPage)));
		setLayout(new GridLayout(1, 1));
		add(mainBox);

		// initTimerRefresh returns early while an earlier refresh thread is still alive, so
		// rebuilding the UI does not start a second thread.
		initTimerRefresh();
	}

	//*******************************************************************
	public JComponent createToolBar() {
		// Changing the operation time sends it to the server through OnOptimeChanged. The reload
		// sits in finally, so the table is refreshed even when that call fails.
		jopTimePanel = new JOpTimePanel() {
			public void OnChanged() {
				try {
					OnOptimeChanged();
				} catch (Exception exp) {
					DetailErrorMsg.showError(this, exp);
				} finally {
					reloadLater();
				}
			}
		};

		//*******************************************************************
		if (jBtn_Delete != null) {
			jBtn_Delete.setVisible(false);
		}

		// The refresh button has its own listener that calls reload directly.
		jBtnRefresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reload();
			}
		});

		// These buttons get this panel as their listener when they are created; the buttons
		// created below without one are registered with addActionListener afterwards.
		jBtnOffline = GuiUtil.createToolButton("dev/recycle_16.png", dfcutil.getString("Offline"), this);
		jBtnUndelete = GuiUtil.createToolButton("dev/undelete_16.png", dfcutil.getString("Undelete"), this);

		jBtnNewPool = GuiUtil.createToolButton("dev/pool_add.png", dfcutil.getString("New Pool"), this);
		jBtn_ConfPoolSize = GuiUtil.createToolButton("dfc/config.gif", dfcutil.getString("Set Pool Size"));

		jBtn_Start = GuiUtil.createToolButton("start_16.png", dfcutil.getString("Startup Data Flow"));

		jBtn_Stop = GuiUtil.createToolButton("stop_16.png", dfcutil.getString("Terminate Data Flow"));

		jBtnClearRunStatus = GuiUtil.createToolButton("dfc/clear_all_16.png", dfcutil.getString("Reset Run Status"));
		// These two menu items are not on the toolbar. OnBtnResetRunStatus shows them in a popup
		// under the reset button, and actionPerformed handles their clicks.
		jMenu_ClearAllErrorRunStatus = new JMenuItem(dfcutil.getString("Reset All Error Run Status"), GuiResource.getIcon("dfc/clear_16.png"));
		jMenu_ClearAllRunStatus = new JMenuItem(dfcutil.getString("Reset All Run Status(Include Succeed)"), GuiResource.getIcon("dfc/warning_16.png"));

		jBtn_ConfPoolSize.addActionListener(this);
		jBtn_Start.addActionListener(this);
		jBtn_Stop.addActionListener(this);
		jBtnClearRunStatus.addActionListener(this);
		jMenu_ClearAllErrorRunStatus.addActionListener(this);
		jMenu_ClearAllRunStatus.addActionListener(this);

		//*******************************************************************
		JToolBar toolBar = MBox.createToolBar(22, jBtnRefresh, MBox.newSeparator(), jBtnNewPool, jBtnOffline, jBtnUndelete, MBox.newSeparator(), jBtn_ConfPoolSize, jBtn_Start, jBtn_Stop, jBtnClearRunStatus, MBox.HGlue(), jopTimePanel);
		return toolBar;
	}

	/**
	 * This asks the server for one page of cached links for this flow's RDN, using the given start
	 * position and page size. Checked exceptions are wrapped in RuntimeException because this
	 * method declares none.
	 */
	protected MultiPageResult<PsmJobLink> loadPage(int startPos, int pageSize) {
		try {
			return dfcutil.getDfcIntf().getDCoreCache(_flowRoot.getRDN(), startPos, pageSize);
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	//*******************************************************************
	protected Set<String> _PoolIndex = new TreeSet();

	/**
	 * The pool index holds the pool keys that appear as a source or target in the current rows.
	 * Every accessor synchronizes on this panel so that readers in the notification handlers see a
	 * consistent set.
	 */
	protected synchronized void clearIndex_Pool() {
		_PoolIndex.clear();
	}

	protected synchronized void addIndex_Pool(String sPoolRdn) {
		_PoolIndex.add(sPoolRdn);
	}

	protected synchronized void removeIndex_Pool(String sPoolRdn) {
		_PoolIndex.remove(sPoolRdn);
	}

	protected synchronized boolean isPoolIndexed(String sPoolRdn) {
		return _PoolIndex.contains(sPoolRdn);
	}

	//*******************************************************************
	protected Set<Pair<String, String>> _LinkIndex = new TreeSet();

	/**
	 * The link index holds one (source key, target key) pair per shown row. The relation-updated
	 * handler checks it before scanning the table.
	 */
	protected synchronized void clearIndex_Link() {
		_LinkIndex.clear();
	}

	protected synchronized void addIndex_Link(String sLinkSrc, String sLinkDst) {
		_LinkIndex.add(new Pair(sLinkSrc, sLinkDst));
	}

	protected synchronized boolean isLinkIndexed(String sLinkSrc, String sLinkDst) {
		return _LinkIndex.contains(new Pair(sLinkSrc, sLinkDst));
	}

	protected synchronized void removeIndex_Link(String sLinkSrc, String sLinkDst) {
		_LinkIndex.remove(new Pair(sLinkSrc, sLinkDst));
	}

	//*******************************************************************
	protected void showRows(List<PsmJobLink> lstData) {
		// Both indexes and all rows are cleared before the new page is added, so the indexes
		// describe only the rows now on screen.
		clearIndex_Pool();
		clearIndex_Link();
		// Rows are removed from the front one at a time until the model is empty.
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}

		for (int i = 0; i < lstData.size(); i++) {
			addRow(lstData.get(i), i);
		}
		try {
			// The model's sort is applied again after every refill. A sort failure is only
			// printed, and the rows stay in list order.
			_model.reSort();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * The row array follows the column order: source status, "guid.jobName" of the source, the
	 * link object, target status, and the target label. The target label is empty when there is no
	 * target; for example, guid g1 with job Load gives "g1.Load". Pool keys are indexed only for
	 * ends that exist, but the link pair is always indexed.
	 */
	public void addRow(PsmJobLink link, int iRow) {
		_model.insertRow(iRow, new Object[] { link.getSrcStatus(), link.getSrcGuid() + "." + link.getSrcJobName(), link, link.getDstStatus(), link.hasTarget() ? (link.getDstGuid() + "." + link.getDstJobName()) : "" });

		if (link.hasSource()) {
			addIndex_Pool(link.getSourceKey());
		}
		if (link.hasTarget()) {
			addIndex_Pool(link.getTargetKey());
		}
		addIndex_Link(link.getSourceKey(), link.getTargetKey());
	}

	/**
	 * Indexes outside the table are ignored. The link is read before the row is removed, and a
	 * pool key is dropped from the index only if no remaining row still uses it. For example, if
	 * pool P is the source of rows 0 and 3, removing row 0 keeps P indexed because row 3 still has
	 * it.
	 */
	public void removeRow(int iRow) {
		if (iRow < 0 || iRow >= _model.getRowCount())
			return;

		PsmJobLink link = (PsmJobLink) _model.getValueAt(iRow, _iLink);

		_model.removeRow(iRow);
		if (link.hasSource() && !isPoolShown(link.getSourceKey())) {
			removeIndex_Pool(link.getSourceKey());
		}
		if (link.hasTarget() && !isPoolShown(link.getTargetKey())) {
			removeIndex_Pool(link.getTargetKey());
		}
		removeIndex_Link(link.getSourceKey(), link.getTargetKey());
	}

	/**
	 * This scans every row, checking both ends of each link, so its cost grows with the row count.
	 */
	private boolean isPoolShown(String sPoolRdn) {
		for (int i = 0; i < _model.getRowCount(); i++) {
			PsmJobLink other = (PsmJobLink) _model.getValueAt(i, _iLink);
			if ((other.hasSource() && ToolUtilities.isStringEqual(other.getSourceKey(), sPoolRdn)) || (other.hasTarget() && ToolUtilities.isStringEqual(other.getTargetKey(), sPoolRdn)))
				return true;
		}
		return false;
	}

	public void reloadLater() {
		// The reload method is named by a string, so renaming reload would silently break this
		// deferred call.
		GuiUtil.invokeLater(this, "reload", null);
	}

	/**
	 * The operation-time picker is synced with the root first. jMultiPage.reloadData then drives
	 * loadPage and showRows for the current page, and the statistics are refreshed last, with any
	 * failure only printed.
	 */
	public void reload() {
		if (getFlowRoot() != null)
			jopTimePanel.setOpTime(getFlowRoot().getOpTimeMill());
		jMultiPage.reloadData();
		try {
			refreshStastic();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * With no flow root this does nothing. Otherwise it fetches the flow's statistics from the
	 * server and pushes them into the status panel.
	 */
	public void refreshStastic() throws Exception {
		DCoreRoot flowRoot = getFlowRoot();
		if (flowRoot == null)
			return;

		DCoreStastic stastic = dfcutil.getDfcIntf().getDCoreStastic(flowRoot);
		jStatusPanel.updateData(stastic);
	}

	/**
	 * This holds the most recently started refresh thread, so initTimerRefresh can tell whether
	 * one is still running.
	 */
	Thread _threadRefresh;

	public void initTimerRefresh() {
		if (_threadRefresh != null && _threadRefresh.isAlive())
			return;

		Thread thrd = new Thread("Refresh_Stastic_" + (getFlowRoot() == null ? "Unknown" : getFlowRoot().getName())) {
			@Override
			public void run() {
				// The loop sleeps one second and then refreshes, so the statistics are refreshed
				// at least once. It keeps going while the panel is visible, and once the panel is
				// hidden the thread ends until jbInit calls initTimerRefresh again.
				do {
					ToolUtilities.sleep(1000);
					try {
						refreshStastic();
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				} while (GuiUtil.isComponentVisible(SvFlowTablePanel.this));
			}
		};
		_threadRefresh = thrd;
		thrd.start();
	}

	//*******************************************************************
	public void OnBtnOffline() throws Exception {
		List<String> lstSel = getSelectedObjs();
		if (ToolUtilities.isObjectEmpty(lstSel))
			return;

		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure to delete these datas") + " ? \n\n" + dfcutil.getString("Offline_Definition"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;

		JWaitDialog.showWaitDialog("", this, this, "_doOffline", null);
	}

	/**
	 * The selection is read again because this runs after the dialog. Only objects that were newly
	 * created or are exclusively locked are taken offline for the current user; missing objects
	 * and objects in any other state are skipped without a message. The reload in finally runs
	 * even if a later item fails, and earlier items stay offline.
	 */
	public void _doOffline() throws Exception {
		List<String> lstSel = getSelectedObjs();
		if (ToolUtilities.isObjectEmpty(lstSel))
			return;

		try {
			for (String moRdn : lstSel) {
				ManagedData mo = dfcutil.getDfcIntf().getMo(moRdn);
				if (mo == null)
					continue;
				if (LockUtil.isCreated(mo) || LockUtil.isLockExclusive(mo)) {
					dfcutil.getDfcIntf().offlineLockedMo(mo, CNClientUtil.getUser());
				}
			}
		} finally {
			reloadLater();
		}
	}

	/**
	 * Unlike offline, this asks for no confirmation, and the empty-selection check happens inside
	 * _doUndelete.
	 */
	public void OnBtnUndelete() throws Exception {
		JWaitDialog.showWaitDialog("", this, this, "_doUndelete", null);
	}

	public void _doUndelete() throws Exception {
		List<String> lstSel = getSelectedObjs();
		if (ToolUtilities.isObjectEmpty(lstSel))
			return;

		try {
			for (String moRdn : lstSel) {
				ManagedData mo = dfcutil.getDfcIntf().getMo(moRdn);
				if (mo == null)
					continue;
				// Only objects that are both exclusively locked and deleted are brought back
				// online.
				if (LockUtil.isLockExclusive(mo) && LockUtil.isDeleted(mo)) {
					dfcutil.getDfcIntf().onlineLockedMo(mo, CNClientUtil.getUser());
				}
			}
		} finally {
			reloadLater();
		}
	}

	//*******************************************************************
	public DCoreRoot getFlowRoot() {
		return _flowRoot;
	}

	/**
	 * A null root is stored but leaves the dock key alone. The dock key is set to the flow RDN,
	 * and the flow-deleted handler and the lazy pool use it to close this tab.
	 */
	protected void setFlowRoot(DCoreRoot flowRoot) {
		_flowRoot = flowRoot;
		if (flowRoot != null) {
			this.getDockKey().setKey(flowRoot.getRDN());
			this.getDockKey().setName(flowRoot.getName());
		}
	}

	/**
	 * The picked operation time is sent to the server, which returns an updated root. showData
	 * then rebuilds the whole panel for that root.
	 */
	public void OnOptimeChanged() throws Exception {
		DCoreRoot selFlow = getFlowRoot();
		DCoreRoot newRoot = dfcutil.getDfcIntf().setFlowOptime(selFlow.getRDN(), jopTimePanel.getOpTime());
		showData(newRoot);
	}

	//*******************************************************************
	public Object getSelectObject() {
		// This works only on the lead selected cell. Status columns give null, and the source
		// column gives the source key even when the link has no target.
		int iRow = jtable.getSelectedRow();
		int iCol = jtable.getSelectedColumn();

		if (iRow < 0 || iCol < 0)
			return null;

		if (iCol != _iSrc && iCol != _iDst && iCol != _iLink)
			return null;

		PsmJobLink link = (PsmJobLink) _model.getValueAt(iRow, _iLink);

		if (iCol == _iSrc)
			return link.getSourceKey();
		// The target and link columns give a value only when the link has a target; otherwise the
		// method falls through to null.
		if (link.hasTarget()) {
			if (iCol == _iDst)
				return link.getTargetKey();
			else if (iCol == _iLink)
				return link.getLinkID();
		}
		return null;
	}

	/**
	 * This returns the cross product of the selected rows and columns, and it never returns null.
	 * For example, rows {1,2} with columns {Source, Link} give four entries: source key row 1,
	 * link ID row 1, source key row 2, link ID row 2. Status columns are skipped and duplicates
	 * are kept, so a pool that is the source of two selected rows appears twice.
	 */
	public List<String> getSelectedObjs() {
		List<String> lstRet = new ArrayList();

		int[] iSelRows = jtable.getSelectedRows();
		int[] iSelCols = jtable.getSelectedColumns();

		if (ToolUtilities.isObjectEmpty(iSelRows) || ToolUtilities.isObjectEmpty(iSelCols))
			return lstRet;

		for (int i = 0; i < iSelRows.length; i++) {
			int iRow = iSelRows[i];
			for (int j = 0; j < iSelCols.length; j++) {
				int iCol = iSelCols[j];
				if (iCol != _iSrc && iCol != _iDst && iCol != _iLink)
					continue;

				PsmJobLink link = (PsmJobLink) _model.getValueAt(iRow, _iLink);

				//*******************************************************************
				if (iCol == _iSrc) {
					lstRet.add(link.getSourceKey());
				} else if (link.hasTarget()) {
					if (iCol == _iDst)
						lstRet.add(link.getTargetKey());
					else if (iCol == _iLink)
						lstRet.add(link.getLinkID());
				}
			}
		}
		return lstRet;
	}

	//*******************************************************************
	public void OnBtnStart() throws RemoteException, TimeoutException, McException, Exception {
		// The cast means this works only for subject-view flow roots. The table is not reloaded
		// here.
		SVDCoreRoot coreJob = (SVDCoreRoot) getFlowRoot();
		dfcutil.getDfcIntf().executeTmpFlow(coreJob);
	}

	public void OnBtnStop() throws RemoteException, Exception {
		SVDCoreRoot coreJob = (SVDCoreRoot) getFlowRoot();
		dfcutil.getDfcIntf().stopRunOneTmpFlow(coreJob);
	}

	public void OnBtnResetRunStatus() {
		JPopupMenu jPop = new JPopupMenu();
		jPop.add(jMenu_ClearAllErrorRunStatus);
		jPop.add(jMenu_ClearAllRunStatus);
		// The reset menu pops up 25 pixels below the reset button.
		jPop.show(jBtnClearRunStatus, 0, 25);
	}

	public void OnBtnSetPoolSize() throws Exception {
		DCoreRoot selFlow = getFlowRoot();
		// The prompt is prefilled with the flow's current maximum pool size, and an empty answer
		// returns without a change.
		String s = JOptionPane.showInputDialog(this, dfcutil.getString("Input pool size") + " : ", selFlow.getMaxPoolSize());
		if (ToolUtilities.isStringEmpty(s))
			return;
		// Text that is not a number becomes -1 and fails the range check. Sizes from 0 to the
		// limit from smGuiUtil are accepted, both ends included; with a limit of 8, "8" is
		// accepted and "9" throws "... : 0 - 8". actionPerformed shows the exception.
		int poolSize = ToolUtilities.getInteger(s, -1);
		int iSize = smGuiUtil.getMaxPoolSize(selFlow);
		if (poolSize < 0 || poolSize > iSize) {
			throw new Exception(dfcutil.getString("Please input an integer between") + " : 0 - " + iSize);
		}
		// Only the stored root is replaced with the server's copy; the table is not reloaded.
		DCoreRoot newRoot = dfcutil.getDfcIntf().setFlowPoolSize(selFlow.getRDN(), poolSize);
		setFlowRoot(newRoot);
	}

	/**
	 * False resets only the nodes in error, which is what the error-only menu item passes. True
	 * also resets nodes that finished successfully. The wait cursor is restored in finally even if
	 * the server call throws.
	 */
	public void OnMenuResetAllErrorNodes(boolean blResetSuccessFinished) throws RemoteException, McValidationException, MultipleException, McException, Exception {
		DCoreRoot coreRoot = getFlowRoot();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			dfcutil.getDfcIntf().resetTmpFlowErrorNodes(coreRoot, blResetSuccessFinished);
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public void OnRightClickTable(Point pt) throws Exception {
		// The popup appears only when the first selected object resolves to an SVDCorePool. A
		// selection that starts on a link cell shows no menu.
		List<String> selRdns = getSelectedObjs();
		if (ToolUtilities.isObjectEmpty(selRdns))
			return;

		String firstRdn = selRdns.get(0);
		ManagedData mo = dfcutil.getDfcIntf().getMo(firstRdn);
		if (mo instanceof SVDCorePool) {
			JPopupMenu pop = new JPopupMenu();

			SVDCorePool selPool = (SVDCorePool) mo;
			createRMenu_EditPSM(pop);
			createRMenu_ResetRunStatus(pop);

			//*******************************************************************
			pop.addSeparator();
			// The precondition item appears only when exactly one column is selected and that
			// column is a node column. The RDN list is stored on the item when the menu is built,
			// so the click uses the selection as it was at that moment.
			if (jtable.getSelectedColumnCount() == 1 && (jtable.getSelectedColumns()[0] == _iSrc || jtable.getSelectedColumns()[0] == _iDst)) {
				GuiUtil.JUserMenuItem mItem = new GuiUtil.JUserMenuItem(dfcutil.getString("Add Precondition Nodes"));
				mItem.setUserObject(selRdns);
				mItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						List<String> selRdns = (List<String>) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
						OnMItemAddPreCondition(selRdns);
					}
				});
				pop.add(mItem);
			}

			//*******************************************************************获取所有Job分
			JMenu jMenu_ChoseJob = new JMenu(dfcutil.getString("Chose PSM Job"));
			// The submenu lists the jobs of the PSM that the first selected pool depends on, and
			// the pool's current job gets the selected icon. The job name travels in a UserParam,
			// and OnMItem_ChangeJob applies it to every pool that is selected when the item is
			// clicked.
			Map<String, TJob_Flow> allJobs = dfcutil.getDfcIntf().getAllJobofPsm(selPool.getDependPSM());
			for (TJob_Flow job : allJobs.values()) {
				GuiUtil.JUserMenuItem jMItem_Job = new GuiUtil.JUserMenuItem(job.getName(), GuiResource.getIcon("dfc/job_16.png"));
				if (ToolUtilities.isStringEqual(selPool.getDependJob(), job.getName())) {
					jMItem_Job.setIcon(GuiResource.getIcon("dfc/job_select_16.png"));
				}
				jMItem_Job.setUserObject(new UserParam(job.getName()));
				jMItem_Job.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						UserParam param = (UserParam) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
						try {
							OnMItem_ChangeJob(param.getString(0));
						} catch (Exception exp) {
							// A failed job change is only printed; no dialog is shown.
							exp.printStackTrace();
						}
					}
				});
				jMenu_ChoseJob.add(jMItem_Job);
			}
			pop.add(jMenu_ChoseJob);

			//*******************************************************************
			pop.show(this.jtable, pt.x + 5, pt.y + 5);
		}
	}

	//*******************************************************************
	public void createRMenu_ResetRunStatus(JPopupMenu pop) {
		// The item is added only if something is selected. Its click handler reads the selection
		// again and asks the server to reset the run status of those RDNs within this flow.
		List<String> selRdns = getSelectedObjs();
		if (ToolUtilities.isObjectEmpty(selRdns))
			return;

		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Reset Run Status"), GuiResource.getIcon("dfc/clear_16.png"));
		jMenu_ResetStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<String> selRdns = getSelectedObjs();
				if (ToolUtilities.isObjectEmpty(selRdns))
					return;
				try {
					dfcutil.getDfcIntf().resetRunStatus(getFlowRoot(), selRdns);

				} catch (Exception exp) {
					DetailErrorMsg.showError(SvFlowTablePanel.this, exp);
				}
			}
		});
		pop.add(jMenu_ResetStatus);
	}

	//*******************************************************************
	public void OnMItem_ChangeJob(String sNewJob) throws Exception {
		// Selected RDNs that are not pools, such as link IDs, are skipped. A failure on one pool
		// is written to the console and the loop moves on, and the reload and cursor reset in
		// finally always run.
		List<String> selRdns = getSelectedObjs();
		if (ToolUtilities.isObjectEmpty(selRdns))
			return;

		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			for (String rdn : selRdns) {
				ManagedData mo = dfcutil.getDfcIntf().getMo(rdn);
				if (!(mo instanceof DCorePool))
					continue;
				DCorePool pool = (DCorePool) mo;

				try {
					dfcutil.getDfcIntf().changeJob_IfExist(pool.getRDN(), sNewJob);
				} catch (Exception exp) {
					dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(exp, true));
					exp.printStackTrace();
				}
			}
		} finally {
			reloadLater();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	//*******************************************************************
	public void createRMenu_EditPSM(JPopupMenu jPop) {
		try {
			//**************************************************************
			JMenuItem JMenu_EditPSM = new JMenuItem(dfcutil.getString("Edit PSM"), GuiResource.getIcon("modify.png"));
			JMenu_EditPSM.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						List<String> selCells = getSelectedObjs();
						for (String s : selCells) {
							ManagedData mo = null;
							try {
								mo = dfcutil.getDfcIntf().getMo(s);
							} catch (Exception exp) {
								exp.printStackTrace();
								continue;
							}
							if (mo == null || !(mo instanceof SVDCorePool))
								continue;

							SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(((SVDCorePool) mo).getDependPSM()));
						}
					} catch (Exception exp) {
						DetailErrorMsg.showError(SvFlowTablePanel.this, exp);
					}
				}
			});
			jPop.add(JMenu_EditPSM);

		} catch (Exception exp1) {
			exp1.printStackTrace();
		}
	}

	//*******************************************************************
	public void OnMItemAddPreCondition(List<String> selRdns) {
		//获取可用节点
		SVPoolTablePanel poolPanel = new SVPoolTablePanel();
		// The selected pools and their (PSM, job) pairs are collected as exclusions for the
		// server's candidate list. Each job the user picks becomes a pool in this flow if none
		// exists yet, and is then linked to every selected pool, with the picked job passed first
		// and the selected pool second.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			//准备已有节点表
			List<SVDCorePool> selPools = new ArrayList();
			Set<PsmJobBean> exclude = new TreeSet();
			for (String selRdn : selRdns) {
				ManagedData mo = dfcutil.getDfcIntf().getMo(selRdn);
				if (!(mo instanceof SVDCorePool))
					continue;
				SVDCorePool pool = (SVDCorePool) mo;
				selPools.add(pool);
				exclude.add(new PsmJobBean(pool.getDependPSM(), pool.getDependJob()));
			}

			// JWaitDialog calls prepareSvImportNode by name on the interface, passing the flow
			// RDN, two flags and the exclusions, and the result is cast to a list. An empty result
			// ends with an error dialog.
			List<SvPsmJobBean> poolNode = (List<SvPsmJobBean>) JWaitDialog.showWaitDialog(dfcutil.getString("Prepare valid core pool to input flow"), this, dfcutil.getDfcIntf(), "prepareSvImportNode", new Object[] { getFlowRoot().getRDN(), true, true, exclude });
			if (ToolUtilities.isObjectEmpty(poolNode))
				throw new Exception(dfcutil.getString("There is not selectable nodes to this flow"));
			poolPanel.showData(poolNode);

			//选择新建Pool节点
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(poolPanel, this, dfcutil.getInstance(), true);
			dlg.setTitle(dfcutil.getString("Select PSM job to create pool"));
			// Cancelling the dialog returns here, and finally still restores the cursor.
			if (!dlg.showModel())
				return;

			MultipleException exp = new MultipleException(dfcutil.getString("Some node can not be added into this flow"));

			//创建选择的节点
			List<SvPsmJobBean> selRows = poolPanel.getSelectRows();
			for (SvPsmJobBean psmJob : selRows) {
				try {
					DCoreCacheNode existNode = dfcutil.getDfcIntf().getDCoreNodeOfPsm(getFlowRoot(), psmJob.getJobName(), psmJob.getPsmRDN());
					if (existNode == null)
						dfcutil.getDfcIntf().createSvDCorePool((SVDCoreRoot) getFlowRoot(), psmJob.getPsmRDN(), psmJob.getJobName());

					//建立依赖
					for (SVDCorePool selPool : selPools) {
						dfcutil.getDfcIntf().createSvLink(psmJob.getPsmRDN(), psmJob.getJobName(), selPool.getDependPSM(), selPool.getDependJob(), getFlowRoot().getRDN());
					}

				} catch (Throwable err) {
					// A failure for one picked job is collected and the loop continues, so the
					// other jobs are still added.
					exp.addException(err);
				}
			}

			// The reload comes before the combined exception is thrown, so the jobs that succeeded
			// appear even when some failed.
			reload();
			if (exp.hasChildException()) {
				throw exp;
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	//*******************************************************************
	public void OnDBClickTable() throws Exception {
		// This works on the lead selected cell. Node and link columns open a dependency view
		// through an asynchronous GUI event, using both end objects of the SVLink for the link
		// column. Status columns show the node's status detail at the flow's operation time. The
		// target, link and target-status columns do nothing when the row has no target.
		int iRow = jtable.getSelectedRow();
		int iCol = jtable.getSelectedColumn();
		if (iRow < 0 || iCol < 0)
			return;
		PsmJobLink link = (PsmJobLink) _model.getValueAt(iRow, _iLink);

		if (iCol == _iSrc) {
			ManagedData mo = dfcutil.getDfcIntf().getMo(link.getSourceKey());
			if (mo != null) {
				dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new SvDataDependViewOpener(mo.getRDN()));
			}
		} else if (iCol == _iDst) {
			if (!link.hasTarget())
				return;
			ManagedData mo = dfcutil.getDfcIntf().getMo(link.getTargetKey());
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new SvDataDependViewOpener(mo.getRDN()));
		} else if (iCol == _iLink) {
			if (!link.hasTarget())
				return;
			SVLink linkMo = (SVLink) dfcutil.getDfcIntf().getMo(link.getLinkID());
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new SvDataDependViewOpener(linkMo.getSourceMO(), linkMo.getTargetMO()));
		} else if (iCol == _iSrcStatus) {
			DCoreCacheNode node = dfcutil.getDfcIntf().getDCoreCacheNode(link.getSourceKey());
			DCoreStatusDetailPanel.showStatusDetailDialog(node, _flowRoot.getOpTimeMill());
		} else if (iCol == _iDstStatus) {
			if (!link.hasTarget())
				return;
			DCoreCacheNode node = dfcutil.getDfcIntf().getDCoreCacheNode(link.getTargetKey());
			DCoreStatusDetailPanel.showStatusDetailDialog(node, _flowRoot.getOpTimeMill());
		}
	}

	//*******************************************************************
	public void OnBtnCreatePool() {
		//获取可用节点
		SVPoolTablePanel poolPanel = new SVPoolTablePanel();
		// This is the same pick-and-create flow as adding preconditions, but with no exclusions
		// and different flags. It only creates pools, and failures are collected and reported
		// after the reload.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			List<SvPsmJobBean> psmJobs = (List<SvPsmJobBean>) JWaitDialog.showWaitDialog(dfcutil.getString("Prepare valid core pool to input flow"), this, dfcutil.getDfcIntf(), "prepareSvImportNode", new Object[] { getFlowRoot().getRDN(), false, true, null });
			if (ToolUtilities.isObjectEmpty(psmJobs)) {
				throw new Exception(dfcutil.getString("There is not selectable nodes to this flow"));
			}
			poolPanel.showData(psmJobs);

			//选择新建Pool节点
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(poolPanel, this, dfcutil.getInstance(), true);
			dlg.setTitle(dfcutil.getString("Select PSM job to create pool"));
			if (!dlg.showModel())
				return;

			MultipleException exp = new MultipleException(dfcutil.getString("Some node can not be added into this flow"));

			//创建选择的节点
			List<SvPsmJobBean> selRows = poolPanel.getSelectRows();
			for (SvPsmJobBean psmJob : selRows) {
				try {
					dfcutil.getDfcIntf().createSvDCorePool((SVDCoreRoot) getFlowRoot(), psmJob.getPsmRDN(), psmJob.getJobName());
				} catch (Throwable err) {
					exp.addException(err);
				}
			}
			reload();
			if (exp.hasChildException()) {
				throw exp;
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	//*******************************************************************

	//-----------------------------------------------------------Event
	public void actionPerformed(ActionEvent e) {
		// Sources are matched by identity. Every Throwable from a handler is caught here and shown
		// in the error dialog, so the handlers may simply throw.
		try {
			if (e.getSource() == jBtnRefresh) {
				reload();
			} else if (e.getSource() == jBtnNewPool) {
				OnBtnCreatePool();
			} else if (e.getSource() == jBtnOffline) {
				OnBtnOffline();
			} else if (e.getSource() == jBtnUndelete) {
				OnBtnUndelete();
			} else if (e.getSource() == jBtn_Start) {
				OnBtnStart();
			} else if (e.getSource() == jBtn_Stop) {
				OnBtnStop();
			} else if (e.getSource() == jBtn_ConfPoolSize) {
				OnBtnSetPoolSize();
			} else if (e.getSource() == jBtnClearRunStatus) {
				OnBtnResetRunStatus();
			} else if (e.getSource() == jMenu_ClearAllErrorRunStatus) {
				OnMenuResetAllErrorNodes(false);
			} else if (e.getSource() == jMenu_ClearAllRunStatus) {
				OnMenuResetAllErrorNodes(true);
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Listeners bound to this component are removed first, so calling this again does not register
	 * duplicates. Every listener names this panel as its bound component.
	 */
	@Override
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this);

		//************************************************************************************
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_NODE_NAME_STATUS_CHANGED, new GuiEventListener() {
			public Component getBindComponent() {
				return SvFlowTablePanel.this;
			}

			public boolean handleEvent(GuiEvent evt) {
				// Argument 1 is the pool RDN and argument 4 is its status. Pools that are not on
				// the current page are dropped using the index alone.
				String sPoolRdn = evt.getString(1);
				if (!isPoolIndexed(sPoolRdn))
					return false;

				int iCmbStatus = evt.getInt(4);

				OnStatusChanged(sPoolRdn, iCmbStatus);
				return false;
			}
		});
		//************************************************************************************
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_FLOW_DELETED, new GuiEventListener() {
			public Component getBindComponent() {
				return SvFlowTablePanel.this;
			}

			public boolean handleEvent(GuiEvent evt) {
				// The tab closes only when the deleted flow's RDN matches this panel's flow.
				String subFlowRDN = evt.getString(0);
				if (ToolUtilities.isStringEqual(subFlowRDN, getFlowRoot().getRDN())) {
					SvGuiUtil.closeMainTabView(getDockKey().getKey(), true);
				}
				return false;
			}
		});
		//************************************************************************************
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_FLOW_CHANGED, new GuiEventListener() {
			public Component getBindComponent() {
				return SvFlowTablePanel.this;
			}

			public boolean handleEvent(GuiEvent evt) {
				// The changed flow's RDN is only queued. The lazy pool acts later on the batch and
				// ignores flows other than this one.
				String sRefreshFlow = evt.getString(0);
				_lazyReloadPool.add(sRefreshFlow);
				return false;
			}
		});

		//************************************************************************************
		GuiEventListener linkLsnr_CD = new GuiEventListener() {
			public Component getBindComponent() {
				return SvFlowTablePanel.this;
			}

			public boolean handleEvent(GuiEvent evt) {
				// For added or deleted relations, argument 2 is the flow RDN. A match queues a
				// full reload, because a row has to appear or disappear.
				String sFlowRdn = evt.getString(2);
				if (!ToolUtilities.isStringEqual(sFlowRdn, getFlowRoot().getRDN())) {
					return false;
				}
				_lazyReloadPool.add(getFlowRoot().getRDN());
				return false;
			}
		};
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_RELATION_ADDED, linkLsnr_CD);
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_RELATION_DELETED, linkLsnr_CD);

		GuiEventListener linkLsnr_U = new GuiEventListener() {
			public Component getBindComponent() {
				return SvFlowTablePanel.this;
			}

			public boolean handleEvent(GuiEvent evt) {
				// Argument 4 is the flow RDN; arguments 0 to 3 are the new source, new target, old
				// source and old target. Events for old pairs that are not indexed are ignored.
				String sFlowRdn = evt.getString(4);
				if (!ToolUtilities.isStringEqual(sFlowRdn, getFlowRoot().getRDN())) {
					return false;
				}
				try {
					String src = evt.getString(0);
					String dst = evt.getString(1);
					String oldSrc = evt.getString(2);
					String oldDst = evt.getString(3);

					if (!isLinkIndexed(oldSrc, oldDst))
						return false;
					for (int i = 0; i < _model.getRowCount(); i++) {
						PsmJobLink link = (PsmJobLink) _model.getValueAt(i, _iLink);
						// The first row with the old pair is replaced by the link fetched for the
						// new pair, at the same index, so the row order stays the same. Any
						// failure falls back to a full reload through the lazy pool.
						if (ToolUtilities.isStringEqual(link.getSourceKey(), oldSrc) && ToolUtilities.isStringEqual(link.getTargetKey(), oldDst)) {
							PsmJobLink newLink = dfcutil.getDfcIntf().getDCoreLink(src, dst);
							removeRow(i);
							addRow(newLink, i);
							return false;
						}
					}

				} catch (Throwable err) {
					err.printStackTrace();
					_lazyReloadPool.add(getFlowRoot().getRDN());
				}
				return false;
			}
		};
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_RELATION_UPDATED, linkLsnr_U);
	}

	//*******************************************************************
	LazyPool<String> _lazyReloadPool = new LazyPool<String>(1000) {
		// This receives a batch of queued flow RDNs and acts only if the batch contains this flow.
		// If the root still exists it is stored and a reload is queued; if it is gone the tab is
		// closed by its dock key, and exceptions are only printed.
		public void handle(List<String> objects) {
			if (objects.contains(getFlowRoot().getRDN())) {
				try {
					SVDCoreRoot newRoot = (SVDCoreRoot) dfcutil.getDfcIntf().getMo(getFlowRoot().getRDN());
					if (newRoot != null) {
						setFlowRoot(newRoot);
						reloadLater();
					} else {
						SvGuiUtil.closeMainTabView(getDockKey().getKey());
					}
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}
	};

	/**
	 * Every row that uses the pool is updated, both the link object and the visible cell. For
	 * example, if pool P is the source of row 0 and the target of row 2, row 0's source status and
	 * row 2's target status both get the new value.
	 */
	public void OnStatusChanged(String poolRdn, int iCmbStatus) {
		for (int iRow = 0; iRow < _model.getRowCount(); iRow++) {
			PsmJobLink link = (PsmJobLink) _model.getValueAt(iRow, _iLink);
			if (ToolUtilities.isStringEqual(link.getSourceKey(), poolRdn)) {
				link.setSrcStatus(iCmbStatus);
				_model.setValueAt(iCmbStatus, iRow, _iSrcStatus);
			}
			if (ToolUtilities.isStringEqual(link.getTargetKey(), poolRdn)) {
				link.setDstStatus(iCmbStatus);
				_model.setValueAt(iCmbStatus, iRow, _iDstStatus);
			}
		}
	}
}
