/*
 * Shows a read-only graph of one data-core pool and the nodes linked to it as sources, targets or
 * direct sources, depending on the chosen show type. Every request (double-click, refresh,
 * show-type change, the pool GUI event or a server relation/node change) goes through
 * showDependent. It marks the panel as loading, fetches the flow root and cache node, then hands
 * doShowDependent off the UI thread. That load gathers nodes and links, lays them out and passes a
 * root cell plus all cells to showData, which adds them to the graph on the Swing thread. The
 * current RDN, core node and operation time are shared across these steps, and a result is dropped
 * when the RDN changed during its load.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.LayoutCard;
import com.telrito.dfc.gui.graph.base.LayoutEdge;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.gui.userIcon.GuiIconMgr;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DCoreSimpleLink;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.util.mxConstants;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class FullDataDependPanel extends BaseDataFlowPanel implements GuiEventIniter
{
	/**
	 * Action command of the toolbar refresh button; actionPerformed matches it and calls
	 * OnBtnRefresh.
	 */
	static final String	ACT_CMD_DATADEPEND_REFRESH			= "ACT_CMD_DATADEPEND_REFRESH";

	/** 只显示依赖关系 */
	public static final String	TYPE_DEPEND_ONLY					= "TYPE_DEPEND_ONLY";

	/** 只显示关联关系 */
	public static final String	TYPE_INFECTION_ONLY				= "TYPE_INFECTION_ONLY";

	/** 同时显示依赖和关联关系 */
	public static final String	TYPE_BOTH_DEPEND_INFECTION		= "TYPE_BOTH_DEPEND_INFECTION";

	/** 直接显示依赖的关系, 不包含间接的链接关系 */
	public static final String	TYPE_DIRECT_DEPEND				= "TYPE_DIRECT_DEPEND";

	/**
	 * Items are KeyValuePairs of a show-type key and its localized label. doLoadDependData reads
	 * the selected key through getSelShowType, not the _showType field.
	 */
	protected JComboBox			jCmb_ShowType;

	/**
	 * RDN of the pool being shown. It is set before the load starts, compared by doShowDependent
	 * to discard stale results, and used by updateHighlightNode to find the flagged cell.
	 */
	protected String			_sCoreRDN							= null;

	/**
	 * Cleared at the start of every showDependent, so the dock title loses the node name until the
	 * new cache node is found.
	 */
	protected DCoreCacheNode	_coreNode							= null;

	/**
	 * Operation time of the loaded flow root, or -1 before any successful query. It reaches layout
	 * and status calculation through getOpTimeMill.
	 */
	protected long				_opTime								= -1;

	/** 依赖关系的显示类型 */
	protected String			_showType							= TYPE_DEPEND_ONLY;

	/**
	 * Each panel gets a fresh UUID as its dock key. The pool-view event handler below only acts
	 * when the key equals the view command name, so a panel built here ignores that event unless
	 * its key is later set to that name.
	 */
	public FullDataDependPanel()
	{
		getDockKey().setKey(ToolUtilities.allockUUID());
		getDockKey().setIcon(GuiResource.getIcon("dfc/flow_related.png"));
		this.setLayourDir(false);
	}

	@Override
	public JComponent createToolBar()
	{
		// Each item pairs a show-type key with its label; setShowType and getSelShowType work with
		// the key.
		jCmb_ShowType = new JComboBox(new Object[] {
				new KeyValuePair(TYPE_DEPEND_ONLY, dfcutil.getString(TYPE_DEPEND_ONLY)),
				new KeyValuePair(TYPE_INFECTION_ONLY, dfcutil.getString(TYPE_INFECTION_ONLY)),
				new KeyValuePair(TYPE_BOTH_DEPEND_INFECTION, dfcutil.getString(TYPE_BOTH_DEPEND_INFECTION)),
				new KeyValuePair(TYPE_DIRECT_DEPEND, dfcutil.getString(TYPE_DIRECT_DEPEND)) });
		// Guarantees a valid key before the first selection, falling back to depend-only.
		if (ToolUtilities.isStringEmpty(_showType))
			_showType = TYPE_DEPEND_ONLY;
		// The selection is made before the action listener is attached, so this initial choice
		// does not trigger a reload.
		setShowType(_showType);
		jCmb_ShowType.setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				// super supplies the text and colours from the item; only the icon is then chosen
				// by key, and an unmatched key keeps whatever icon super set.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null && (value instanceof KeyValuePair))
				{
					KeyValuePair kv = (KeyValuePair) value;
					if (ToolUtilities.compareString((String) kv.getKey(), FullDataDependPanel.TYPE_DEPEND_ONLY) == 0)
						setIcon(GuiResource.getIcon("dfc/flow_depend.png"));
					else if (ToolUtilities.compareString((String) kv.getKey(), TYPE_INFECTION_ONLY) == 0)
						setIcon(GuiResource.getIcon("dfc/flow_related.png"));
					else if (ToolUtilities.compareString((String) kv.getKey(), TYPE_BOTH_DEPEND_INFECTION) == 0)
						setIcon(GuiResource.getIcon("dfc/flow_depend_related.png"));
					else if (ToolUtilities.compareString((String) kv.getKey(), TYPE_DIRECT_DEPEND) == 0)
						setIcon(GuiResource.getIcon("dfc/flow_direct_depend.png"));
				}
				return this;
			}
		});
		jCmb_ShowType.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// An empty selection or a reselection of the current type does nothing. Otherwise
				// the new type is stored, then the current pool is reloaded, and failures are only
				// printed.
				if (ToolUtilities.isStringEmpty(getSelShowType())
						|| ToolUtilities.compareString(_showType, getSelShowType()) == 0)
					return;
				_setShowType(getSelShowType());
				try
				{
					reloadData();
				}
				catch (Exception exp)
				{
					exp.printStackTrace();
				}
			}
		});
		// The listener is attached now, but it returns early because the selected key equals
		// _showType, so no reload happens here.
		setShowType(_showType);
		JComponent toolBar = super.createToolBar();

		// Toolbar order: refresh button, the base class toolbar, a 5-pixel gap, then the show-type
		// combo.
		Box newTool = MBox.createHBar(22, new Component[] {
				createToolButton(ACT_CMD_DATADEPEND_REFRESH, "refresh.png", dfcutil.getString("Refresh"), true),
				toolBar,
				MBox.HStrut(5),
				jCmb_ShowType
		});

		return newTool;
	}

	public String getSelShowType()
	{
		return (String) GuiUtil.getComboValue(jCmb_ShowType);
	}

	protected void _setShowType(String sType)
	{
		_showType = sType;
	}

	/**
	 * Before createToolBar has run, only the field is stored; the combo picks it up when it is
	 * built.
	 */
	public void setShowType(String sType)
	{
		_setShowType(sType);
		if (jCmb_ShowType != null)
		{
			GuiUtil.setComboSelValue(jCmb_ShowType, _showType);
		}
	}

	protected void OnRelationAddOrDelete(GuiEvent evt)
	{
		// Events arriving during a load are ignored; the load in progress already reads the newest
		// server state.
		if (isLoadingData())
			return;
		//TODO 应该根据连线的关系, 进行数据的精准处理, 这里偷懒直接刷新整个图
		String dst = evt.getString(1);
		// Only relations whose destination (event parameter 1) is a cell in the current graph
		// cause a reload; changes elsewhere are ignored.
		DefaultCell targetCell = this.getCellByKey(dst);
		if (targetCell != null)
		{
			try
			{
				reloadData();
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Re-runs showDependent for the current RDN, unless a load is already running.
	 */
	public void reloadData() throws Exception
	{
		if (isLoadingData())
			return;
		if (ToolUtilities.isDebug())
			System.out.println("Reload depend flow");
		showDependent(getCurrentNode());
	}

	@Override
	public void OnBeginLoadData()
	{
		showWaitPanel();
		// The old cells are removed when a load begins, so each load draws into an empty graph.
		this.graph.removeAll();
	}

	@Override
	public void OnEndLoadData()
	{
		showMainPanel();
		// Focus is requested later on the event queue, after the main panel is back.
		GuiUtil.invokeLater(graphCmp, "grabFocus", null);
	}

	/**
	 * Also retitles the dock as "label : name", with an empty name while no node is set.
	 */
	protected void setCoreNode(DCoreCacheNode coreNode)
	{
		_coreNode = coreNode;
		getDockKey().setName(
				dfcutil.getString("ACT_CMD_VIEW_FULL_DATA_DEPENDENCE") + " : "
						+ (_coreNode == null ? "" : _coreNode.getName()));
	}

	public void setCurrentNode(String sNodeRDN)
	{
		_sCoreRDN = sNodeRDN;
	}

	public String getCurrentNode()
	{
		return _sCoreRDN;
	}

	/** 更新整个数据流 */
	public void showData(DCoreCell rootCell, Object[] cells)
	{
		//更新小图标
		try
		{
			// Icons are updated on the calling thread before drawing; a failure is shown in a
			// dialog, but the cells are still drawn.
			GuiIconMgr.setPoolUserObject(this, this.getFlowRoot(), ToolUtilities.array2List(cells), isLayoutVertical());
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			DetailErrorMsg.showError(this, exp);
		}
		SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] { rootCell, cells }) {

			@Override
			public void run()
			{
				// The begin/end pair groups the add, highlight and selection into one model
				// update; the finally block ends it even if adding the cells throws.
				FullDataDependPanel.this.graph.getModel().beginUpdate();
				try
				{
					FullDataDependPanel.this.graph.getGraphComponent().getVerticalScrollBar().getMaximum();

					DCoreCell rootCell = (DCoreCell) getParam(0);
					Object[] cells = (Object[]) getParam(1);
					FullDataDependPanel.this.graph.addCells(cells);
					// The highlight runs after addCells, because it looks up the root cell by key
					// in the graph.
					FullDataDependPanel.this.updateHighlightNode();
					FullDataDependPanel.this.setSelectedCells(new Object[] { rootCell });
				}
				finally
				{
					FullDataDependPanel.this.graph.getModel().endUpdate();
				}
			}
		});
	}

	public void showDependent(String sCoreRDN) throws Exception
	{
		// The same pool asked again while it loads (the event and a tab opener both ask) loads once.
		if (isLoadingData() && ToolUtilities.isStringEqual(sCoreRDN, getCurrentNode()))
			return;
		// Begin-load is marked before any remote query, so a second request for the same RDN made
		// while these queries run is dropped by the check above.
		beginLoadData();
		try
		{
			setCurrentNode(sCoreRDN);
			setCoreNode(null);

			// Both queries run synchronously on the caller's thread. A missing flow root or cache
			// node ends the load without drawing anything.
			DCoreRoot coreRoot = dfcutil.getDfcIntf().getJobFlowByPool(sCoreRDN);
			if (coreRoot == null)
				{ endLoadData(); return; }
			// The op time is stored before the load runs, because doLoadDependData reads it
			// through getOpTimeMill for layout.
			_opTime = coreRoot.getOpTimeMill();
			setFlowRoot(coreRoot);
			DCoreCacheNode rootNode = dfcutil.getDfcIntf().getDCoreCacheNode(sCoreRDN);
			if (rootNode == null)
			{
				endLoadData(); return;
			}
			setCoreNode(rootNode);
			// The wait cursor is restored only in doShowDependent's finally block, and only while
			// the RDN still matches.
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// The method is invoked by its name as a string, so renaming doShowDependent would
			// break this call without a compile error.
			ToolUtilities.asynCallFunction(this, "doShowDependent", new Object[] { sCoreRDN });
		}
		catch (Exception exp)
		{
			// A failed query ends the load, so later reloads and events are not ignored.
			endLoadData();
			throw exp;
		}
	}

	public void doShowDependent(String sCoreRDN) throws RemoteException, Exception
	{
		try
		{
			// Returns a pair of root cell and all cells. Any exception propagates to the caller
			// after the finally block has run.
			KeyValuePair data = (KeyValuePair) doLoadDependData(sCoreRDN);
			// The load runs off the UI thread, so the user may have opened another node meanwhile. A
			// result whose RDN no longer matches the current node is dropped here, and the cleanup
			// below is left to that node's own load.
			if (!ToolUtilities.isStringEqual(sCoreRDN, getCurrentNode()))
				return;//载入数据时, 发生了改变, 放弃结果
			// A pool with no cache node at load time yields a pair of nulls, which skips showData.
			DCoreCell rootCell = (DCoreCell) data.getKey();
			Collection<DefaultCell> allCells = (Collection) data.getValue();
			// Nothing is drawn when there is no root cell or no cells at all. The finally block
			// still restores the cursor and ends the load state, also when a query fails.
			if (null != rootCell && !ToolUtilities.isObjectEmpty(allCells))
				showData(rootCell, ToolUtilities.list2Array(allCells));
		}
		finally
		{
			if (ToolUtilities.isStringEqual(sCoreRDN, getCurrentNode()))
			{
				updateUI();
				// Queued behind the drawing that showData posts, so the drawn cells are not undoable.
				GuiUtil.invokeLater(this, "resetUndoManager", null);
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				endLoadData();
			}
		}
	}

	/**
	 * Collects the root node plus linked nodes and links for the selected type, lays them out,
	 * styles the cells and returns (root cell, all cells). Depend-only lists all sources,
	 * infection-only lists all targets, direct-depend lists direct sources only, and both-types
	 * lists sources then targets.
	 */
	public KeyValuePair doLoadDependData(String sCoreRDN) throws RemoteException, Exception
	{
		DCoreCacheNode rootNode = dfcutil.getDfcIntf().getDCoreCacheNode(sCoreRDN);
		if (rootNode == null)
			return new KeyValuePair(null, null);
		List<DCoreCacheNode> allNodes = new ArrayList<DCoreCacheNode>();
		List<LayoutEdge> allLinks = new ArrayList<LayoutEdge>();
		// The root node is always the first node passed to the layout, even when no links are
		// found.
		allNodes.add(rootNode);
		if (ToolUtilities.isStringEqual(getSelShowType(), TYPE_DIRECT_DEPEND))
		{
			Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> allSources = dfcutil.getDfcIntf().getDirectSource(
					rootNode.getRDN());
			if (allSources != null)
			{
				if (!ToolUtilities.isObjectEmpty(allSources.left))
					allNodes.addAll(allSources.left);
				if (!ToolUtilities.isObjectEmpty(allSources.right))
					allLinks.addAll((Collection) allSources.right);
			}
		}
		else if (ToolUtilities.isStringEqual(getSelShowType(), TYPE_INFECTION_ONLY))
		{
			Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> allTargets = dfcutil.getDfcIntf().getAllDCoreTargets(
					rootNode.getRDN());
			if (allTargets != null)
			{
				if (!ToolUtilities.isObjectEmpty(allTargets.left))
					allNodes.addAll(allTargets.left);
				if (!ToolUtilities.isObjectEmpty(allTargets.right))
					allLinks.addAll((Collection) allTargets.right);
			}
		}
		else
		{
			// This branch is reached for any key other than direct and infection-only. Sources are
			// listed here; targets follow only when the key is not depend-only.
			if (!ToolUtilities.isStringEqual(getSelShowType(), TYPE_INFECTION_ONLY))
			{
				//列出依赖节点
				Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> allSources = dfcutil.getDfcIntf().getAllDCoreSource(
						rootNode.getRDN());
				if (allSources != null)
				{
					if (!ToolUtilities.isObjectEmpty(allSources.left))
						allNodes.addAll(allSources.left);
					if (!ToolUtilities.isObjectEmpty(allSources.right))
						allLinks.addAll((Collection) allSources.right);
				}
			}
			if (!ToolUtilities.isStringEqual(getSelShowType(), TYPE_DEPEND_ONLY))
			{
				//列出被依赖节点
				Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> allTargets = dfcutil.getDfcIntf()
						.getAllDCoreTargets(rootNode.getRDN());
				if (allTargets != null)
				{
					if (!ToolUtilities.isObjectEmpty(allTargets.left))
						allNodes.addAll(allTargets.left);
					if (!ToolUtilities.isObjectEmpty(allTargets.right))
						allLinks.addAll((Collection) allTargets.right);
				}
			}
		}

		//计算自动布局
		Map<String, LayoutNode> allLayoutCelles = null;
		try
		{
			// Layout gets all nodes and links together with the op time and orientation; the
			// result is keyed by cell key.
			allLayoutCelles = DataFlowLayouter.doFlowLayout(allNodes, allLinks, this.getOpTimeMill(),
					this.isLayoutVertical(), 50, 0);
		}
		catch (Throwable err)
		{
			err.printStackTrace();
			allLayoutCelles = new TreeMap<String, LayoutNode>();
			DCoreCell rootCell = this.createNewCell(rootNode);
			allLayoutCelles.put(rootCell.getKey(), rootCell);

			if (ToolUtilities.isStringEqual(getSelShowType(), TYPE_DIRECT_DEPEND))
			{
				allLayoutCelles.putAll(DataFlowLayouter.layoutDirectSource(rootCell, this.getOpTimeMill(),
						this.isLayoutVertical()));
			}
			else if (ToolUtilities.isStringEqual(getSelShowType(), TYPE_INFECTION_ONLY))
			{
				rootCell.getGeometry().setX(80.0);
				rootCell.getGeometry().setY(50.0);
				allLayoutCelles.putAll(DataFlowLayouter.layoutSource(rootCell, this.getOpTimeMill(),
						this.isLayoutVertical(), false, true));
			}
			else
			{
				if (!ToolUtilities.isStringEqual(getSelShowType(), TYPE_INFECTION_ONLY))
					allLayoutCelles.putAll(DataFlowLayouter.layoutSource(rootCell, this.getOpTimeMill(),
							this.isLayoutVertical(), true, false));
				if (!ToolUtilities.isStringEqual(getSelShowType(), TYPE_DEPEND_ONLY))
					allLayoutCelles.putAll(DataFlowLayouter.layoutSource(rootCell, this.getOpTimeMill(),
							this.isLayoutVertical(), false, true));
			}
		}
		// Each cell is styled for the current orientation, and the root is found by matching its
		// key to the root RDN. If none matches, rootCell stays null and doShowDependent draws
		// nothing.
		DefaultCell rootCell = null;
		Iterator<LayoutNode> itCells = allLayoutCelles.values().iterator();
		while (itCells.hasNext())
		{
			// The cast assumes every laid-out node is a DefaultCell.
			DefaultCell cell = (DefaultCell) itCells.next();
			cell.initCellStyle(this.blLayoutVertical);
			if (ToolUtilities.isStringEqual(cell.getKey(), rootNode.getRDN()))
				rootCell = cell;
		}
		// Printed on every load, unlike the debug-gated messages.
		System.out.println("Loaded depend flow nodes : " + allLayoutCelles.size());
		return new KeyValuePair(rootCell, allLayoutCelles.values());
	}

	@Override
	public boolean isModifiable()
	{
		// The base panel treats this view as read-only.
		return false;//不能修改
	}

	@Override
	public void OnAfterImportCells(Object[] cells, double dx, double dy, Object target, Point location)
	{
		// Drops during a load are ignored.
		if (isLoadingData())
			return;
		//拖入, 处理数据源问题
		if (cells != null && cells.length > 0)
		{
			for (int i = 0; i < cells.length; i++)
			{
				Object cell = cells[i];
				if (null != cell && cell instanceof PoolCell)
				{
					final PoolCell poolCell = (PoolCell) cell;
					try
					{
						DCoreCacheNode coreNode = null;
						// Only a pool whose RDN has an ID of zero or less is instantiated into a
						// real core node. Pools with a positive ID leave coreNode null and are
						// skipped.
						long lID = DNParser.getID(poolCell.getNode().getRDN());
						if (lID <= 0) //虚的节点,需要实例化
							coreNode = dfcutil.getDfcIntf().getDCoreNodeOfPsm(this.getFlowRoot(),
									poolCell.getNode().getDependJob(), poolCell.getNode().getDependenceRDN());
						if (coreNode != null)
						{
							//图中处理拖入的节点
							Map<String, DefaultCell> allCells = new TreeMap<String, DefaultCell>();
							// The new node is converted into cells with a fresh LayoutCard and
							// collected by key into allCells.
							super.convertNode2Cell(coreNode, new LayoutCard(), null, allCells);
							// Removal is queued on the event queue. It finds the graph's cell by
							// the dropped cell's key and removes it if present.
							SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] { poolCell }) {

								@Override
								public void run()
								{
									DefaultCell cell = (DefaultCell) getParam(0);
									DefaultCell realCell = FullDataDependPanel.this.getCellByKey(cell.getKey());
									if (realCell != null)
										FullDataDependPanel.this.removeCell(realCell);
								}
							});

							DefaultCell offsetCell = (DefaultCell) allCells.get(coreNode.getKey());
							// The converted cells are added, offset by the drop delta relative to
							// the new node's own cell.
							super.addCellsWithLayout(allCells.values(), offsetCell, dx, dy);
						}
					}
					catch (Exception exp)
					{
						// A failure for one dropped cell is printed and the loop goes on with the
						// next cell.
						exp.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onBtnDelete()
	{}

	@Override
	public boolean OnDoubleClickedCell(DefaultCell cell)
	{
		// Double-clicking a pool re-centres the view on that pool and reports the click as
		// handled; other cells return false.
		if (null != cell && cell instanceof PoolCell)
		{
			try
			{
				showDependent(cell.getKey());
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}
			return true;
		}
		return false;
	}

	public void OnChangeLayoutDir()
	{
		super.OnChangeLayoutDir();
		// Reloads after a direction change because cell positions and styles are computed for the
		// orientation during the load.
		this.OnBtnRefresh();
	}

	public void OnBtnRefresh()
	{
		try
		{
			reloadData();
		}
		catch (Exception exp)
		{
			// Unlike the event-driven reloads, which only print, failures here are shown in a
			// dialog.
			DetailErrorMsg.showError(FullDataDependPanel.this, exp);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The base class handles its own commands first; refresh is then checked here.
		super.actionPerformed(e);
		if (ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_DATADEPEND_REFRESH, true) == 0)
		{
			OnBtnRefresh();
		}
	}

	@Override
	public void initGuiEventLsnr()
	{
		super.initGuiEventLsnr();
		// Relation add and relation delete events share OnRelationAddOrDelete.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_RELATION_ADDED,
				new GuiEventListener() {
					@Override
					public Component getBindComponent()
					{
						return FullDataDependPanel.this;
					}

					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						if (ToolUtilities.isDebug())
						{
							System.out.println("Depend view recieved msg : " + evt);
						}
						OnRelationAddOrDelete(evt);
						return false;
					}
				});
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_RELATION_DELETED,
				new GuiEventListener() {
					@Override
					public Component getBindComponent()
					{
						return FullDataDependPanel.this;
					}

					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						if (ToolUtilities.isDebug())
						{
							System.out.println("Depend view recieved msg : " + evt);
						}
						OnRelationAddOrDelete(evt);
						return false;
					}
				});
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_NODE_DELETED,
				new GuiEventListener() {
					@Override
					public Component getBindComponent()
					{
						return FullDataDependPanel.this;
					}

					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						if (ToolUtilities.isDebug())
						{
							System.out.println("Depend view recieved msg : " + evt);
						}
						// Parameter 0 is the removed node; the panel reloads only if that node is
						// drawn here.
						DCoreCacheNode rmNode = (DCoreCacheNode) evt.getParam(0);
						DefaultCell existCell = FullDataDependPanel.this.getCellByKey(rmNode.getRDN());
						if (existCell != null)
						{
							try
							{
								reloadData();
							}
							catch (Exception exp)
							{
								exp.printStackTrace();
							}
						}
						return false;
					}
				});
		dfcutil.addListener(AllGuiEvents.SHOW_FULL_DATA_DEPEND_VIEW_WITH_POOL, new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				if (ToolUtilities.isDebug())
				{
					System.out.println("Depend view recieved msg : " + evt);
				}
				// Only the main frame's view (keyed by the command its senders show) follows; a tab
				// keeps its own key and the pool it was opened for.
				if (!ToolUtilities.isStringEqual(getDockKey().getKey(), "ACT_CMD_VIEW_FULL_DATA_DEPENDENCE"))
					return false;
				// Parameter 0 is the pool RDN to show.
				String sPhysicalMoRDN = evt.getString(0);
				try
				{
					showDependent(sPhysicalMoRDN);
				}
				catch (Exception exp)
				{
					exp.printStackTrace();
				}
				return false;
			}

			@Override
			public Component getBindComponent()
			{
				return FullDataDependPanel.this;
			}
		});

	}

	@Override
	public long getOpTimeMill()
	{
		// Stays -1 until a flow root has been loaded.
		return _opTime;
	}

	public void createRMenu_ResetRunStatus(JPopupMenu jPop, DCoreCacheNode selNode)
	{
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Reset Run Status"), GuiResource.getIcon("dfc/clear_16.png"));
		jMenu_ResetStatus.setActionCommand(selNode.getRDN());
		jMenu_ResetStatus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// RDNs are collected from every selected DCoreCell at click time, not just
				// selNode, and reset in one remote call; a failure shows one error dialog.
				List<String> lstRdn = new ArrayList<String>();
				List<ImageCell> selCells = FullDataDependPanel.this.getSelectCells();
				for (ImageCell cell : selCells)
				{
					if (cell != null && cell instanceof DCoreCell)
					{
						DCoreCacheNode coreNode = ((DCoreCell) cell).getNode();
						lstRdn.add(coreNode.getRDN());
					}
				}
				try
				{
					dfcutil.getDfcIntf().resetRunStatus(FullDataDependPanel.this.getFlowRoot(), lstRdn);
				}
				catch (Exception exp)
				{
					DetailErrorMsg.showError(FullDataDependPanel.this, exp);
				}
			}
		});
		jPop.add(jMenu_ResetStatus);
	}

	@Override
	public void createRMenu_IgnoreErrorNodes(JPopupMenu jPop, DCoreCacheNode selNode)
	{
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Ignore Failed Nodes"), GuiResource.getIcon("dfc/ignoreError_16.png"));
		jMenu_ResetStatus.setActionCommand(selNode.getRDN());
		jMenu_ResetStatus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				List<String> lstRdn = new ArrayList<String>();
				MultipleException exp = new MultipleException(dfcutil.getString("Failed to ignore some nodes error"));
				boolean blFirst = true;
				String sIgnoreMsg = null;
				List<ImageCell> selCells = FullDataDependPanel.this.getSelectCells();
				for (ImageCell cell : selCells)
				{
					if (cell != null && cell instanceof DCoreCell)
					{
						DCoreCacheNode coreNode = ((DCoreCell) cell).getNode();
						// Only nodes whose last run failed are ignored; other selected nodes are
						// skipped silently.
						if (!coreNode.isLastRunFailed())
							continue;
						// The reason is asked once, at the first failed node. An empty or
						// cancelled reply aborts the whole action, so with three selected nodes of
						// which two failed there is one prompt and two remote calls.
						if (blFirst)
						{
							blFirst = false;
							sIgnoreMsg = JOptionPane.showInputDialog(FullDataDependPanel.this, "",
									dfcutil.getString("Please input reason of ignoring error") + " : ", JOptionPane.WARNING_MESSAGE);
							if (ToolUtilities.isStringEmpty(sIgnoreMsg))
							{
								return;
							}
						}
						try
						{
							dfcutil.getDfcIntf().ignoreFailedCoreNode(coreNode,
									dfcutil.getString("Ignore Reason") + " : " + sIgnoreMsg);
						}
						catch (Exception err)
						{
							// Failures are collected so every remaining node is still tried; they
							// are shown together at the end.
							exp.addException(err);
						}
					}
				}
				if (exp.hasChildException())
				{
					DetailErrorMsg.showError(FullDataDependPanel.this, exp);
				}
			}
		});
		jPop.add(jMenu_ResetStatus);
	}

	@Override
	public void createRMenu_SuspendActive(JPopupMenu jPop, DCoreCacheNode selNode)
	{
		if (selNode == null)
			return;
		GuiUtil.JUserMenuItem jMenu_SuspendActive = new GuiUtil.JUserMenuItem(
				dfcutil.getString("Activate/Suspend node"), GuiResource.getIcon("dfc/pause_16.png"));
		jMenu_SuspendActive.setUserObject(selNode);
		jMenu_SuspendActive.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				MultipleException mulException = new MultipleException(
						dfcutil.getString("Some node was failed to be suspended or activated"));
				List<ImageCell> selCells = FullDataDependPanel.this.getSelectCells();
				for (ImageCell cell : selCells)
				{
					if (cell != null && cell instanceof DCoreCell)
					{
						DCoreCacheNode coreNode = ((DCoreCell) cell).getNode();
						// Only nodes whose combined status is 9 or 2 are toggled; each gets the
						// opposite of its current suspend flag.
						int iStatus = DCorePeriodic.calculateCombinStatus(coreNode,
								FullDataDependPanel.this.getOpTimeMill());
						if (iStatus != 9 && iStatus != 2)
							continue;
						try
						{
							dfcutil.getDfcIntf().setNodeSuspend(coreNode, !coreNode.isSuspend());
						}
						catch (Exception exp)
						{
							mulException.addException(exp);
						}
					}
				}
				if (mulException.hasChildException())
				{
					// A single failure is shown as itself; several are shown as one combined
					// error.
					if (mulException.getExceptionList().size() == 1)
						DetailErrorMsg
								.showError(FullDataDependPanel.this, (Throwable) mulException.getExceptionList().get(0));
					else
						DetailErrorMsg.showError(FullDataDependPanel.this, mulException);
				}
			}
		});
		jPop.add(jMenu_SuspendActive);
	}

	/** 删除图中选区的节点 */
	public void createRMenu_DeleteNodes(JPopupMenu jPop, DCoreCacheNode selNode)
	{
		if (selNode == null)
			return;
		List lstSelCells = this.getSelectCells();
		if (lstSelCells == null || ToolUtilities.isCollectionEmpty(lstSelCells))
			return;
		GuiUtil.JUserMenuItem jMenu_SuspendActive = new GuiUtil.JUserMenuItem(
				dfcutil.getString("Delete core node"), GuiResource.getIcon("remove.png"));
		// The selection is captured when the menu is built, so the action deletes those cells even
		// if the selection changes before the click.
		jMenu_SuspendActive.setUserObject(lstSelCells);
		jMenu_SuspendActive.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				GuiUtil.JUserMenuItem mItem = (GuiUtil.JUserMenuItem) e.getSource();
				List lstSelCells = (List) mItem.getUserObject();
				if (ToolUtilities.isCollectionEmpty(lstSelCells))
					return;
				// Any answer other than YES_OPTION (0), including closing the dialog, cancels the
				// deletion.
				if (0 != JOptionPane.showConfirmDialog(FullDataDependPanel.this,
						dfcutil.getString("Warn_delete_dcore_nodes"), dfcutil.getString("Warning"),
						JOptionPane.YES_NO_OPTION))
				{
					return;
				}
				try
				{
					for (Object cell : lstSelCells)
					{
						if (!(cell instanceof PoolCell))
						{
							continue;
						}
						PoolCell pool = (PoolCell) cell;
						DCoreCacheNode coreNode = pool.getNode();
						if (coreNode == null)
							continue;
						try
						{
							dfcutil.getDfcIntf().deleteDCoreMo(coreNode.getRDN());
						}
						catch (Exception exp)
						{
							DetailErrorMsg
									.showError(FullDataDependPanel.this,
											dfcutil.getString("Failed_delete_dcore_node") + " : "
													+ coreNode.getName(), exp);
							// The first failure stops the remaining deletions; the return still
							// runs the finally block, so the view reloads in every case after
							// confirmation.
							return;
						}
					}
				}
				finally
				{
					try
					{
						reloadData();
					}
					catch (Exception exp)
					{
						exp.printStackTrace();
						DetailErrorMsg.showError(FullDataDependPanel.this, exp);
					}
				}
			}
		});
		jPop.add(jMenu_SuspendActive);
	}

	@Override
	public void createRightClickMenu(JPopupMenu jPop, DCoreCacheNode selNode)
	{
		try
		{
			List lstSel = getSelectCells();
			// With no selection no items are added. A single selection adds the edit, open and
			// history items and the single-node actions; a multiple selection gets only the batch
			// actions.
			int iSize = ToolUtilities.isObjectEmpty(lstSel) ? 0 : lstSel.size();
			if (iSize <= 0)
				return;
			if (iSize == 1)
			{
				createRMenu_EditPSM(jPop, selNode);
				createRMenu_OpenDFP(jPop, selNode);
				createRMenu_QueryHistory(jPop, selNode);
				jPop.addSeparator();
			}
			jPop.addSeparator();
			createRMenu_ResetRunStatus(jPop, selNode);
			createRMenu_IgnoreErrorNodes(jPop, selNode);
			if (iSize == 1)
			{
				createRMenu_SuspendActive(jPop, selNode);
				createRMenu_ResetDependAndRun(jPop, selNode);
				createRMenu_ShowDirectDependView(jPop, selNode);
			}
			jPop.addSeparator();
			// The delete item appears only when this permission check allows it.
			if (smGuiUtil.canCreateDeleteFlowNodeRelation())
			{
				createRMenu_DeleteNodes(jPop, selNode);
			}
			createRMenu_ChangeQueue(jPop);
			createRMenu_ChangePriority(jPop);
		}
		catch (Exception exp)
		{
			// A failure is printed, and the menu keeps whatever items were added before it.
			exp.printStackTrace();
		}
	}

	/**
	 * One overlay instance, created on first use and reused for every highlight.
	 */
	mxCellOverlay	_RootOverlayExpander	= null;

	public void updateHighlightNode()
	{
		if (!ToolUtilities.isStringEmpty(_sCoreRDN))
		{
			Object cell = this.getCellByKey(_sCoreRDN);
			if (cell != null)
			{
				// Removing the overlay from this cell before adding it stops it from being added
				// twice to the same cell when the same pool is redrawn.
				if (_RootOverlayExpander != null)
					graphCmp.removeCellOverlay(cell, _RootOverlayExpander);
				else
				{
					// Created once, with a red flag icon placed at the cell's top right.
					_RootOverlayExpander = new mxCellOverlay(GuiResource.getIcon("flag_red_16.png"),
							dfcutil.getString("Current Main Node"));
					_RootOverlayExpander.setAlign(mxConstants.ALIGN_RIGHT);
					_RootOverlayExpander.setVerticalAlign(mxConstants.ALIGN_TOP);
				}
				graphCmp.addCellOverlay(cell, _RootOverlayExpander);
			}
		}
	}
}
