/*
 * Shows a laid-out graph of the data sources that feed a chosen core node, one page at a time. It
 * also shows the chain of nodes walked from the main node to the node being traced, and the nodes
 * and links that getAllDCoreTargets returns for the main node. showDependent stores the trace path
 * as DataFlowFilter objects, traced node first and main node last, each with its own status set,
 * start position and page size. The inner panel's CallBack_LoadPage queries, filters and pages the
 * traced node's sources; its showData merges and lays out the cells, and the outer showData
 * repaints the graph on the Swing event thread. Reloads, relation events and cell imports are
 * ignored while a load runs, and every step of one load uses the run time read from the flow root
 * at its start.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.NodePath;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.telrito.dfc.gui.graph.base.LayoutCard;
import com.telrito.dfc.gui.graph.base.LayoutEdge;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.gui.userIcon.GuiIconMgr;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DCoreSimpleLink;
import com.telrito.dfc.mgr.PsmJobLink;
import com.mxgraph.swing.util.mxCellOverlay;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckComboBox;
import com.project.gui.common.JMultiPagePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/*
 * 用来显示任务数据源图
 */
public class DataDependPanel extends BaseDataFlowPanel implements GuiEventIniter
{
	/**
	 * Action command of the refresh button that createToolBar puts first on the toolbar;
	 * actionPerformed compares against it ignoring case.
	 */
	protected static final String ACT_CMD_DATADEPEND_REFRESH						= "ACT_CMD_DATADEPEND_REFRESH";

	/**
	 * Only read to build the dock title in setCoreNode; showDependent resets it to null on every
	 * load.
	 */
	protected DCoreCacheNode									_coreNode			= null;
	
	/**
	 * Run time of the flow root, fixed at the start of each showDependent load and returned by
	 * getOpTimeMill. It stays -1 until the first load reaches a flow root.
	 */
	protected long _opTime = -1;
	/**
	 * Multi-select status filter. Selected item keys are the status codes stored in the traced
	 * node's filter by updateFilterFromGui.
	 */
	protected JCheckComboBox									jCmb_CmbStatus		= null;
	/**
	 * Bar holding the go-back button and the read-only path text; setTSPath shows it only while
	 * the path has more than one node.
	 */
	protected JComponent										jBox_TroubleShooting;
	protected JTextField										jTxt_TSPath;
	protected JButton											jBtn_TSGoBack;
	
	/**
	 * Paging panel that owns one load. CallBack_LoadPage builds the page of source cells and the
	 * path cells and links into the three lists below; showData then reads those lists, so both
	 * must run for the same load and in that order.
	 */
	protected class MyMultiPagePanel extends JMultiPagePanel<DCoreCell>
	{
		/**
		 * Main node of the current load, used by showData to find the cell the graph is built
		 * around.
		 */
		public String _rootRDN = null;
		/**
		 * Node being traced in the current load, or null when the main node itself is shown;
		 * showData falls back to the main node's cell when it is absent.
		 */
		public String _tsRootRDN = null;
		public List<DCoreCell> _tailNodes = new ArrayList<DCoreCell>(); // 前续节点
		public List<DCoreSimpleLink> _tailLinks = new ArrayList<DCoreSimpleLink>(); // 前续节点之间的连接
		public List<DCoreSimpleLink> _sourceLinks = new ArrayList<DCoreSimpleLink>(); // 前续节点与本级状态节点的连接
		public MyMultiPagePanel()
		{
			super(dfcutil.getInstance(), 1);
			setAsynchronizeLoad(false);
		}

		/**
		 * Offers fixed page sizes. The last entry uses Integer.MAX_VALUE as its size with a text
		 * label instead of a number. Afterwards the default of 5 is selected.
		 */
		protected void initPageCombox()
		{
			jCmb_PageSize.addItem(new KeyValuePair<Integer, Integer>(5, 5));
			jCmb_PageSize.addItem(new KeyValuePair<Integer, Integer>(10, 10));
			jCmb_PageSize.addItem(new KeyValuePair<Integer, Integer>(15, 15));
			jCmb_PageSize.addItem(new KeyValuePair<Integer, Integer>(25, 25));
			jCmb_PageSize.addItem(new KeyValuePair<Integer, Integer>(50, 50));
			jCmb_PageSize.addItem(new KeyValuePair<Integer, Integer>(100, 100));
			jCmb_PageSize.addItem(new KeyValuePair<Integer, String>(Integer.MAX_VALUE, dfcutil.getString("No Limiting")));
			GuiUtil.setComboSelValue(jCmb_PageSize, getDefaultPageSize());
		} 

		public int getDefaultPageSize()
		{
			return 5;
		}

		/**
		 * Starts a load from scratch: it resolves the flow root and main node, finds the trace
		 * path, restores the traced node's saved filter into the controls, then loads its saved
		 * page. If the flow root or main node cannot be found, an empty graph is shown and the
		 * load is ended here.
		 */
		public void showDependent(String sRootRDN, String sTSRootRDN)
				throws RemoteException, Exception
		{
			_rootRDN = sRootRDN;
			_tsRootRDN = sTSRootRDN;

			setFlowRoot(dfcutil.getDfcIntf().getJobFlowByPool(_rootRDN));
			
			DCoreCacheNode rootNode = dfcutil.getDfcIntf().getDCoreCacheNode(_rootRDN);
			if (rootNode == null || getFlowRoot() ==null)
			{
				DataDependPanel.this.showData(null, null);
				endLoadData();
				return;
			}
			
			//确保之后的所有动作，使用的是同一个任务池的运行时刻
			_opTime = getFlowRoot().getOpTimeMill();
			
			// This cell is discarded when CallBack_LoadPage clears _tailNodes; that method
			// rebuilds the tail from the whole trace path.
			_tailNodes.add(DataFlowLayouter.createNewCell(rootNode, getOpTimeMill()));
  
			// The path is searched from the traced node to the main node and is steered by the
			// previous path when several exist. When nothing is found, the path is just the main
			// node.
			NodePath<String>  tsPath = null;
			if(!ToolUtilities.isStringEmpty(_tsRootRDN))
				tsPath = getTSPath(_tsRootRDN, _rootRDN, getCurrentTSPathRDN());
  
			if (ToolUtilities.isObjectEmpty(tsPath))	
				tsPath = new NodePath<String>(_rootRDN);
						
			// Element 0 is the traced node, whose sources are paged.
			String sourceRoot = tsPath.get(0);			
			
			setTSPath(tsPath);			
			DataFlowFilter filter = getExistFilter(sourceRoot);		
			
			// The saved start position is read before updateCurrentFilter, because that call
			// overwrites it with the paging panel's current position. Loading then uses the saved
			// value.
			int iStartPos = filter.getStartPos();
			showFilterToGui(filter);
			
			updateCurrentFilter(); 
			
			loadPageData(iStartPos);
		}

		/**
		 * Builds one page and the path around it. Sources of the traced node are kept only if the
		 * filter accepts them at the op time. The start is clamped to the last index: with 12 kept
		 * sources, start 15 and size 5, the start becomes 11 and the page holds only index 11.
		 * Each source also gets its link to the traced node. Path neighbours are linked in path
		 * order, from each node to the next one toward the main node.
		 */
		@Override
		protected MultiPageResult<DCoreCell> CallBack_LoadPage( int startPos,
				int pageSize)
				throws Exception
		{
			// Pairs with endLoadData in showData, or in showError when this method throws.
			beginLoadData();
			MultiPageResult<DCoreCell> result = new MultiPageResult<DCoreCell>();
			// These lists are shared with showData and would keep cells and links from the
			// previous page if not cleared.
			_tailNodes.clear(); 
			_tailLinks.clear(); 
			_sourceLinks.clear();
			
			NodePath<DataFlowFilter> tsPath = getCurrentTSPath();
			DataFlowFilter thisFilter = getCurrentFilter();
			String sourceRoot = thisFilter.getRootRDN();
			
			List<DCoreCacheNode> srcNodes = dfcutil.getDfcIntf()
					.getDCoreSource(sourceRoot);

			if (!ToolUtilities.isObjectEmpty(srcNodes))
			{
				Iterator<DCoreCacheNode> it = srcNodes.iterator();
				while (it.hasNext())
				{
					DCoreCacheNode node = it.next();
					if (!thisFilter.isDataValid(node, getOpTimeMill()))
						it.remove();
				}
				result.setTotalCount(srcNodes.size());
				// After filtering the list may be empty, in which case no start position is set
				// and the page is empty while the path is still built.
				if (!ToolUtilities.isObjectEmpty(srcNodes))
				{ 
					if (startPos >= srcNodes.size())
						startPos = srcNodes.size() - 1;
					result.setStartPos(startPos);
					for (int i = startPos; i < srcNodes.size()
							&& i < startPos + pageSize; ++i)
					{ 
						DCoreCacheNode node = srcNodes.get(i);
						DCoreCell cell = DataFlowLayouter.createNewCell(node, getOpTimeMill());  
						// Marks cells that have sources of their own, so the user can see which
						// ones can be traced further.
						cell.setDrawSourceExpander(dfcutil.getDfcIntf().hasDCoreSources(node.getRDN())); 
						result.addData(cell);
						
						PsmJobLink link = dfcutil.getDfcIntf().getDCoreLink(
								node.getRDN(), sourceRoot);

						_sourceLinks.add(link);
					}
				}
			}

			// Stores the clamped start and page size into the traced node's filter so a later
			// reload returns to the same page.
			updateCurrentFilter(startPos, pageSize);
			 
			DCoreCacheNode srcNode = null;
			DCoreCacheNode dstNode = null; 
			// The first node only becomes the link source. Each later node gets a link from the
			// node before it, so a path of three nodes yields three tail cells and two tail links.
			for (DataFlowFilter filter : tsPath)
			{
				DCoreCacheNode node = dfcutil.getDfcIntf().getDCoreCacheNode(
						filter.getRootRDN());
				_tailNodes.add(DataFlowLayouter.createNewCell(node, getOpTimeMill()));

				if (srcNode == null)
				{
					srcNode = node;
					continue;
				}
				dstNode = node;
				PsmJobLink link = dfcutil.getDfcIntf().getDCoreLink(
						srcNode.getKey(), dstNode.getKey());
				_tailLinks.add(link);
				srcNode = dstNode;
			} 
			return result;
		}

		/**
		 * Merges the tail cells and the page cells into one map keyed by cell key. A page cell
		 * replaces a tail cell with the same key, and a PoolCell for each node from
		 * getAllDCoreTargets replaces both. The combined cells and edges are laid out and passed
		 * to the outer showData. The load always ends in finally, even when nothing is drawn.
		 */
		public void showData(List lstData)
		{
			try
			{
				List<DCoreCell> allCells = new ArrayList<DCoreCell>();
				allCells.addAll(_tailNodes);
				allCells.addAll(lstData);

				Map<String, DCoreCell> mapNodes = new TreeMap<String, DCoreCell>();
 
				for (DCoreCell cell : allCells)
				{
					mapNodes.put(cell.getKey(), cell);
				}
				
				DCoreCell rootCell = mapNodes.get(_rootRDN);
				
				DCoreCell tsRootCell = null;
				if(_tsRootRDN != null)
					tsRootCell = mapNodes.get(_tsRootRDN);
				
				// The traced node may be absent from the map, so the main node's cell is selected
				// instead.
				if (tsRootCell == null)
						tsRootCell = rootCell;
				
				if (rootCell == null)   //如果自身被删除，则所有节点都消失
					return;

				List<DCoreSimpleLink> allLinks = new ArrayList<DCoreSimpleLink>();
				allLinks.addAll(_tailLinks);
				allLinks.addAll(_sourceLinks); 	 

				List<LayoutEdge> allEdges = new ArrayList<LayoutEdge>();
				allEdges.addAll(allLinks);

				// Adds the main node's target nodes and links, even when no source page or trace
				// path exists.
				Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>  allSources = dfcutil.getDfcIntf().getAllDCoreTargets(rootCell.getKey());
				if(allSources != null && allSources.left != null)
				{
					if(!ToolUtilities.isCollectionEmpty(allSources.right))
						allEdges.addAll(allSources.right);

					for(DCoreCacheNode node : allSources.left)
					{
						DCoreCell oneCell = new PoolCell(getOpTimeMill(), node);
						mapNodes.put(oneCell.getKey(), oneCell);	
					} 
				}
 
				Map<String, LayoutNode> cellsAfterLayout = null;
 
				// The flow layouter is tried first. On any Throwable it falls back to the original
				// tree layout around the main cell and places the source cells separately.
				try
				{
					cellsAfterLayout = DataFlowLayouter.doFlowCellLayout(mapNodes.values(), allEdges, getOpTimeMill(),
								isLayoutVertical(), 70, 0);
				}
				catch(Throwable err)
				{
					err.printStackTrace();
					
					DataFlowLayouter layouter = new DataFlowLayouter(mapNodes, allEdges);
					cellsAfterLayout = layouter.doLayoutOrg(rootCell, isLayoutVertical(), rootCell, 30, 30, false);
	
					// 手动设置sourceCell的位置
					cellsAfterLayout.putAll(DataFlowLayouter.layoutSource(rootCell, getOpTimeMill(),
									isLayoutVertical(), false, true));
				}  
				
				DataDependPanel.this.showData(tsRootCell, ToolUtilities.list2Array(cellsAfterLayout.values()));  
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
				DetailErrorMsg.showError(this, exp);
			}
			finally
			{
				endLoadData();
			}
		}

		/**
		 * Without this, a query failure would leave the panel marked as loading and every later
		 * reload would be skipped.
		 */
		@Override
		public void showError(Throwable err)
		{
			err.printStackTrace();
			endLoadData(); // the load begun in CallBack_LoadPage ends also when its query fails
		}
	}

	/**
	 * Paging panel created in createBottomBar; it holds the per-load state read by showData.
	 */
	protected MyMultiPagePanel					jMPagePanel			= null;
	
	/*
	 * 存储排查路径上各节点的过滤条件
	 */
	protected NodePath<DataFlowFilter>	_tsPath	= null;

	public DataDependPanel()
	{
		jMainBox.add(MBox.VStrut(1));
		jMainBox.add(createBottomBar());

		// The false argument is passed to the base class before any load; layout direction is read
		// again on every layout.
		setLayourDir(false);
	}

	/**
	 * Builds the bottom bar: the paging panel on the left and the status filter on the right.
	 * Status items are added in the order 3, 10, 4, 2, 5, 6, 7, 8, 9, and the renderer gives each
	 * code its own icon, with a gray icon for any other code.
	 */
	public Box createBottomBar()
	{
		jMPagePanel = new MyMultiPagePanel();

		// 范围选项
		jCmb_CmbStatus = new JCheckComboBox()
		{
			// Runs only when the popup closed with a changed selection: the new statuses go into
			// the traced node's filter, then the graph reloads with them.
			protected void OnClosedPopup(boolean isSelectChanged)
			{
				if (isSelectChanged == false)
					return;
				updateCurrentFilter();
				try
				{ 
					reloadData();
				}
				catch (Exception exp)
				{
					exp.printStackTrace();
				}
			};
		};
		jCmb_CmbStatus.setItemRenderer(new JCheckComboBox.CheckItemRenderer()
		{
			public Icon getRenderedComponet(JCheckBox checkBox,
					JCheckComboBox.ItemPair value)
			{
				int iCmbStatus = (Integer) ((KeyValuePair) value
						.getValue()).getKey();
				switch (iCmbStatus)
				{
					case 2 :
						return GuiResource.getIcon("dfc/block_sky.png");
						
					case 3 :
						return GuiResource.getIcon("dfc/block_blue.png");
						
					case 4 :
						return GuiResource.getIcon("dfc/block_yellow.png");
						
					case 5 :
						return GuiResource.getIcon("dfc/block_green.png");
						
					case 6 :
						return GuiResource.getIcon("dfc/block_red.png");
						
					case 7 :
						return GuiResource.getIcon("dfc/block_orange.png");
						
					case 8 :
						return GuiResource.getIcon("dfc/block_magenta.png");
						
					case 9 :
						return GuiResource.getIcon("dfc/block_white.png");
						
					case 10 :
						return GuiResource.getIcon("dfc/block_pink.png");
						
					default :
						return GuiResource.getIcon("dfc/block_gray.png");
				}
			}
		});

		jCmb_CmbStatus.setPreferredSize(new Dimension(60, 22));
		jCmb_CmbStatus.addItem(new KeyValuePair<Integer, String>(
				3,
				dfcutil.getString(DCoreBase
						.getStatusDesc(3))));

		jCmb_CmbStatus.addItem(new KeyValuePair<Integer, String>(
				10,
				dfcutil.getString(DCoreBase
						.getStatusDesc(10))));

		jCmb_CmbStatus.addItem(new KeyValuePair<Integer, String>(
				4,
				dfcutil.getString(DCoreBase
						.getStatusDesc(4))));

		jCmb_CmbStatus.addItem(new KeyValuePair<Integer, String>(
				2,
				dfcutil.getString(DCoreBase
						.getStatusDesc(2))));

		jCmb_CmbStatus.addItem(new KeyValuePair<Integer, String>(
				5,
				dfcutil.getString(DCoreBase
						.getStatusDesc(5))));

		jCmb_CmbStatus.addItem(new KeyValuePair<Integer, String>(
				6,
				dfcutil.getString(DCoreBase
						.getStatusDesc(6))));

		jCmb_CmbStatus.addItem(new KeyValuePair<Integer, String>(
				7, dfcutil.getString(DCoreBase
						.getStatusDesc(7))));

		jCmb_CmbStatus.addItem(new KeyValuePair<Integer, String>(
				8,
				dfcutil.getString(DCoreBase
						.getStatusDesc(8))));

		jCmb_CmbStatus.addItem(new KeyValuePair<Integer, String>(
				9,
				dfcutil.getString(DCoreBase
						.getStatusDesc(9))));
  

		return MBox.createHBar(22, jMPagePanel, MBox.HGlue(), new JLabel(
				dfcutil.getString("Status Filter") + " : "), MBox.HStrut(5),
				jCmb_CmbStatus);
	}

	/**
	 * Saves the controls into the traced node's filter, using the paging panel's current position
	 * and size.
	 */
	public void updateCurrentFilter()
	{
		updateCurrentFilter(jMPagePanel.getCurrentPos(), jMPagePanel
				.getPageSize());
	}

	public void updateCurrentFilter(int iStartPos, int iPageSize)
	{
		updateFilterFromGui(getTSRoot(), iStartPos, iPageSize);
	} 

	/**
	 * Does nothing when the node is not on the trace path, because there is no filter to update.
	 */
	public void updateFilterFromGui(String rootNodeRDN, int iStartPos,
			int iPageSize)
	{
		DataFlowFilter filter = getExistFilter(rootNodeRDN);
		if (filter == null)
			return;
		updateFilterFromGui(iStartPos, iPageSize, filter);
	}

	/**
	 * Replaces the filter's status set with the keys of all selected items, so an empty selection
	 * stores an empty set.
	 */
	public void updateFilterFromGui(int iStartPos, int iPageSize,
			DataFlowFilter filter)
	{
		Vector selItems = jCmb_CmbStatus.getSelectedItems();
		Set<Integer> cmbStatus = new TreeSet<Integer>();
		for (Object item : selItems)
		{
			KeyValuePair<Integer, String> pair = (KeyValuePair<Integer, String>) item;
			cmbStatus.add(pair.getKey());
		}
		filter.setCmbStatusFilter(cmbStatus);
		filter.setStartPos(iStartPos);
		filter.setPageSize(iPageSize);

	}

	/**
	 * Restores a node's saved page size and status selection. The selection is cleared first, so
	 * statuses from the previously traced node do not carry over.
	 */
	public void showFilterToGui(DataFlowFilter filter)
	{
		jMPagePanel.setPageSize(filter.getPageSize(), false); 
		jCmb_CmbStatus.clearSelected();

		if (!ToolUtilities.isObjectEmpty(filter))
		{
			for (int i : filter.getCmbStatusFilter())
				jCmb_CmbStatus.setItemSelected(new KeyValuePair<Integer, Integer>(i, i),
						true);
		} 
	} 

	/**
	 * Puts the refresh button and a separator at the front of the base toolbar, then stacks the
	 * toolbar above the hidden trace bar.
	 */
	@Override
	public JComponent createToolBar()
	{
		JToolBar toolBar = (JToolBar) super.createToolBar();

		Box newTool = MBox.createVerticalBox();

		toolBar.add(createToolButton(ACT_CMD_DATADEPEND_REFRESH, "refresh.png",
				dfcutil.getString("Refresh"), true), 0);
		toolBar.add(new JToolBar.Separator(), 1);

		newTool.add(toolBar);

		jTxt_TSPath = new JTextField();
		jTxt_TSPath.setEditable(false);

		jBtn_TSGoBack = new JButton(dfcutil.getString("Go Back"), GuiResource
				.getIcon("arrow_left_16.png"));
		jBtn_TSGoBack.addActionListener(this);
		jBox_TroubleShooting = MBox.createToolBar(26, jBtn_TSGoBack,
				MBox.HStrut(2), jTxt_TSPath);

		jBox_TroubleShooting.setVisible(false);

		newTool.add(jBox_TroubleShooting);

		return newTool;
	}

	/**
	 * Builds the new filter path and reuses the filter of any node already on the old path, so its
	 * statuses and page survive moving along the path. The old list is read by getExistFilter
	 * during the loop, so it is cleared only afterwards. The text is built by prepending names:
	 * path [C, B, A] gives "A/B/C/". A node whose lookup throws keeps its filter but is left out
	 * of the text.
	 */
	protected void setTSPath(NodePath<String> tsPath)
	{
		NodePath<DataFlowFilter> newPath = new NodePath<DataFlowFilter>();
		String sPath = ""; 
		
		if (!ToolUtilities.isObjectEmpty(tsPath))
		{
			for (String oneNodeRDN : tsPath)
			{
				DataFlowFilter existFilter = getExistFilter(oneNodeRDN);
				if (existFilter == null)
				{
					existFilter = createDefaultFilter(oneNodeRDN);
				}
				newPath.add(existFilter);
				try
				{ 
					DCoreCacheNode coreNode = dfcutil.getDfcIntf().getDCoreCacheNode(oneNodeRDN);
					sPath = coreNode.getName() + "/" + sPath;
				}
				catch (Exception exp)
				{
					exp.printStackTrace();
				}
			} 
		} 
		
		if (_tsPath != null)
			_tsPath.clear();
		
		_tsPath = newPath;

		jTxt_TSPath.setText(sPath);
		jBtn_TSGoBack.setEnabled(hasTSPath()); 
		jBox_TroubleShooting.setVisible(hasTSPath());
	}

	/**
	 * Moves the traced node one step toward the main node. Element 1 of the path becomes the new
	 * traced node; when that is the main node, showDependent drops the trace.
	 */
	public void OnBtnTSGoBack()
	{
		NodePath<DataFlowFilter> tsPath = getCurrentTSPath();
		if(!hasTSPath())
			return;
 
		DataFlowFilter newRoot = tsPath.get(1);
		
		getTSRoot();

		try
		{
			showDependent(getRootRDN(), newRoot.getRootRDN());
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	public void OnKeyBackSpace()
	{ 
		OnBtnTSGoBack();
	}

	public NodePath<DataFlowFilter> getCurrentTSPath()
	{
		return _tsPath;
	}

	/**
	 * Linear search of the current path, returning the first filter whose root RDN matches.
	 * Returns null when there is no path or no match.
	 */
	public DataFlowFilter getExistFilter(String sRDN)
	{
		if(ToolUtilities.isObjectEmpty(_tsPath))
			return null;

		for (DataFlowFilter filter : _tsPath)
		{
			if (ToolUtilities.isStringEqual(filter.getRootRDN(), sRDN))
				return filter;
		}
		
		return null;
	}

	/**
	 * A node traced for the first time starts at position 0 with the default page size of 5 and
	 * all nine status codes offered by the filter combo selected.
	 */
	public DataFlowFilter createDefaultFilter(String sRDN)
	{
		DataFlowFilter newFilter = new DataFlowFilter();
		newFilter.setRootRDN(sRDN);
		newFilter.setPageSize(jMPagePanel.getDefaultPageSize());
		newFilter.setStartPos(0);
		 
		Set<Integer> cmbStatus = new TreeSet<Integer>(); 
		cmbStatus.add(2);
		cmbStatus.add(3);
		cmbStatus.add(4);
		cmbStatus.add(5);
		cmbStatus.add(6);
		cmbStatus.add(7);
		cmbStatus.add(8);
		cmbStatus.add(9);
		cmbStatus.add(10);
		
		newFilter.setCmbStatusFilter(cmbStatus);

		return newFilter;
	}

	/**
	 * Copies the path's RDNs in path order; returns an empty path when none is set.
	 */
	public NodePath<String> getCurrentTSPathRDN()
	{
		NodePath<String> path = new NodePath<String>();

		if (_tsPath != null)
			for (DataFlowFilter filter : _tsPath)
				path.add(filter.getRootRDN());
		return path;
	}

	public DataFlowFilter getCurrentFilter()
	{
		return ToolUtilities.isObjectEmpty(_tsPath) ? null : _tsPath.getFirst();
	}

	/**
	 * Traced node, or null before the first load; getRootRDN below returns the main node.
	 */
	public String getTSRoot()
	{
		return ToolUtilities.isObjectEmpty(_tsPath) ? null : _tsPath.getFirst()
				.getRootRDN();
	}
	
	public String getRootRDN()
	{
		return ToolUtilities.isObjectEmpty(_tsPath) ? null : _tsPath.getLast()
				.getRootRDN();
	}

	/**
	 * True only when the traced node differs from the main node, that is when the path has at
	 * least two nodes.
	 */
	public boolean hasTSPath()
	{
		return !ToolUtilities.isObjectEmpty(getCurrentTSPath())
				&& getCurrentTSPath().size() > 1;
	}

	/**
	 * Parameter 1 of the event is a node key. The view reloads only if that node currently has a
	 * cell, so changes elsewhere in the flow do not redraw it.
	 */
	protected void OnRelationAddOrDelete(GuiEvent evt)
	{
		if(isLoadingData())
			return;
		
		String dst = evt.getString(1);
		DefaultCell targetCell = getCellByKey(dst);
		if (targetCell == null)
			return;

		try
		{
			reloadData();
		} 
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	protected boolean blChangePeriodicWithoutRefresh = false;
	public void setSelectPeriodic(DCorePeriodic periodic, boolean blRefreshNow)
	{
	}
	

	@Override
	public void OnPeriodicSwithed( DCoreRoot newFlowRoot)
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

	/**
	 * Reloads the current main node and traced node, keeping their saved filters. Calls made
	 * during a load return at once.
	 */
	public void reloadData()throws Exception
	{
		if (this.isLoadingData())
			return;
		
		if(ToolUtilities.isDebug())
			System.out.println("Reload depend flow");

		if (this.hasTSPath())
			showDependent(getRootRDN(), this.getTSRoot());
		else
			showDependent(this.getRootRDN());
	}
	
	public void OnBeginLoadData()
	{
	}

	/**
	 * Focus is requested later on the event thread, after the queued graph update has run.
	 */
	public void OnEndLoadData()
	{
		GuiUtil.invokeLater(graphCmp, "grabFocus", null);
	}
	
	/**
	 * Flag overlays are created once and reused. Each is removed from its cell before being added
	 * again, so repeated highlight calls do not stack it.
	 */
	protected mxCellOverlay	_TSRootOverlayExpander = null;
	protected mxCellOverlay	_RootOverlayExpander = null;

	/**
	 * Flags the traced node when it differs from the main node, and always flags the main node
	 * when its cell exists.
	 */
	@Override
	public void updateHighlightNode( )
	{
		String sts = getTSRoot();
		String root = getRootRDN();
		
		if (!ToolUtilities.isStringEmpty(sts) && 
				!ToolUtilities.isStringEqual(sts, root))
		{
			Object cell = getCellByKey(sts);
			if (cell != null)
			{
				if (_TSRootOverlayExpander != null)
					graphCmp.removeCellOverlay(cell,_TSRootOverlayExpander);
				else
				{
					_TSRootOverlayExpander = new mxCellOverlay(GuiResource.getIcon("flag_blue3_16.png"), dfcutil.getString("Current Track Node"));
					_TSRootOverlayExpander.setAlign("right");
					_TSRootOverlayExpander.setVerticalAlign("top");
				}
				graphCmp.addCellOverlay(cell, _TSRootOverlayExpander);
			}
		}
 

		if (!ToolUtilities.isStringEmpty(root))
		{
			Object cell = getCellByKey(root);
			if (cell != null)
			{
				if (_RootOverlayExpander != null)
					graphCmp.removeCellOverlay(cell,_RootOverlayExpander);
				else
				{
					_RootOverlayExpander = new mxCellOverlay(GuiResource.getIcon("flag_red_16.png"), dfcutil.getString("Current Main Node"));
					_RootOverlayExpander.setAlign("right");
					_RootOverlayExpander.setVerticalAlign("top");
				}
				graphCmp.addCellOverlay(cell, _RootOverlayExpander);
			}
		}
 	}

	/**
	 * Sets the dock title, adding ": name" when a node is given.
	 */
	protected void setCoreNode(DCoreCacheNode coreNode)
	{
		_coreNode = coreNode;
		getDockKey().setName(
				dfcutil.getString("ACT_CMD_VIEW_DATA_DEPENDENCE")
						+ (_coreNode == null ? "" : " : " + _coreNode.getName()));
		
	}
	
	/**
	 * Attaches icon data to the cells, then on the event thread clears the graph and adds the new
	 * cells in one model update. The root cell is selected only after endUpdate.
	 */
	public void showData(DCoreCell rootCell, Object[] cells)
	{
		try
		{
			GuiIconMgr.setPoolUserObject(this, getFlowRoot(), ToolUtilities.array2List(cells), isLayoutVertical());
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			DetailErrorMsg.showError(this, exp);
		}
		
		SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[]{rootCell, cells})
		{ 
			@Override
			public void run()
			{
				DCoreCell rootCell = (DCoreCell)getParam(0);
				graph.getModel().beginUpdate();

				try
				{
					graph.removeAll();

					Object[] cells = (Object[])getParam(1);
					graph.addCells(cells);

					updateHighlightNode();
				}
				finally
				{
					graph.getModel().endUpdate();
				}  

				setSelectedCells(new Object[]{rootCell});
			}
		});
	}

	public void showDependent(String sCoreRDN) throws Exception
	{
		showDependent(sCoreRDN, null);
	}
	
	/**
	 * Tracing the main node itself is the same as not tracing, so equal RDNs clear the trace. A
	 * failed query ends the load before the exception is rethrown.
	 */
	public void showDependent(String sCoreRDN, String troubleSourceRDN)
			throws Exception
	{
		if(ToolUtilities.isStringEqual(sCoreRDN, troubleSourceRDN))
			troubleSourceRDN = null;

		this.beginLoadData();
		try
		{
			setCoreNode(null); 
			jMPagePanel.showDependent(sCoreRDN, troubleSourceRDN);
		}
		catch (Exception exp)
		{
			// A failed query ends the load, so later reloads and events are not ignored.
			endLoadData();
			throw exp;
		}
	}

	/**
	 * Asks for every path between the two nodes in the current flow. With one result it is used as
	 * is. With several, the first one consistent with the previous path is chosen: if that path
	 * already contains the traced node, the candidate the previous path ends with, otherwise the
	 * candidate that ends with the previous path. Null means no match.
	 */
	public NodePath<String> getTSPath(String src, String dst, NodePath<String> existPath)
			throws RemoteException, Exception
	{
		List<NodePath<String>> paths = dfcutil.getDfcIntf().getAllPathBetween(getFlowRoot(), src, dst);  
		if(ToolUtilities.isObjectEmpty(paths))
			return null;

		if(paths.size() == 1)
			return paths.get(0);

		for(NodePath<String> path : paths)
		{ 
			if(existPath.contains(src))
			{
				if(existPath.endWith(path))
					return path;
			}
			else
			{
				if(path.endWith(existPath))
					return path;
			}
		} 
		return null;
	}

	
	
	@Override
	public boolean isModifiable()
	{
		return false;
	}

	/**
	 * Each dropped PoolCell whose RDN ID is 0 or less is resolved to its real core node through
	 * its dependence job and RDN. The node is converted into cells and added at the drop offset,
	 * aligned on the node's own cell. The dropped cell is removed later, looked up again by key in
	 * case the graph changed meanwhile.
	 */
	@Override
	public void OnAfterImportCells( Object[] cells, double dx, double dy, Object target, Point location)
	{
		if(isLoadingData())
			return;
		
		if(cells != null && cells.length > 0)
		{
			for(int i = 0;i < cells.length; ++i)
			{
				Object cell = cells[i];
				if(cell instanceof PoolCell)
				{
					PoolCell poolCell = (PoolCell) cell;
					try
					{
						DCoreCacheNode coreNode = null;

						long lID =  DNParser.getID(poolCell.getNode().getRDN());  
						if(lID <= 0)
							coreNode = dfcutil.getDfcIntf().getDCoreNodeOfPsm(getFlowRoot(), poolCell.getNode().getDependJob(), poolCell.getNode().getDependenceRDN());
						
						if(coreNode != null)
						{
							Map<String, DefaultCell> allCells = new TreeMap<String, DefaultCell>();
							super.convertNode2Cell(coreNode, new LayoutCard(), null, allCells);
							
							SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[]{poolCell})
							{
								@Override
								public void run()
								{
									DefaultCell cell = (DefaultCell)getParam(0);
									cell = getCellByKey(cell.getKey());
									if(cell != null)
										removeCell(cell);
								}
							});
							
							//参考上游对齐
							DefaultCell offsetCell =  allCells.get(coreNode.getKey());
							super.addCellsWithLayout(allCells.values(), offsetCell, dx, dy);
						} 
					}
					catch(Exception exp)
					{
						exp.printStackTrace();
					}
				} 
			}
		}
	} 

	@Override
	public void onBtnDelete()
	{
		//不能删除数据流
	}
 
	/**
	 * Double-clicking a source cell makes it the traced node while keeping the main node. Returns
	 * true to report the click as handled.
	 */
	@Override
	public boolean OnDoubleClickedCell(DefaultCell cell)
	{
		if (cell != null && (cell instanceof PoolCell))
		{
			try
			{
				showDependent(getRootRDN(), cell.getKey());
			}
			catch(Exception exp)
			{
				exp.printStackTrace();
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Layout is only computed during a load, so a direction change needs a reload to take effect.
	 */
	@Override
	public void OnChangeLayoutDir()
	{
		super.OnChangeLayoutDir();
		OnBtnRefresh();
	}

	public void OnBtnRefresh()
	{
		try
		{
			reloadData();
		}
		catch(Exception exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}

	// 工具条触发动作
	@Override
	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);

		if (ToolUtilities.compareString(e.getActionCommand(),
				ACT_CMD_DATADEPEND_REFRESH, true) == 0)
		{
			OnBtnRefresh();
		}
		else if (e.getSource() == jBtn_TSGoBack)
		{
			OnBtnTSGoBack();
		}
	}

	/**
	 * Relation added, deleted and updated notices all go through OnRelationAddOrDelete. A deleted
	 * node reloads the view only if that node is shown. Both show-view events open the RDN in
	 * parameter 0 as a new main node without a trace. The expand event traces the given cell under
	 * the current main node.
	 */
	@Override
	public void initGuiEventLsnr()
	{
		super.initGuiEventLsnr();		
		
		EvtNotifyReceiver.getInstance().addServerNotifyListener(
				AllSrvEvents.DCORE_RELATION_ADDED, new GuiEventListener()
				{
					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						if (ToolUtilities.isDebug())
							System.out.println("Depend view recieved msg : "
									+ evt);

						DataDependPanel.this.OnRelationAddOrDelete(evt);
						return false;
					}

					@Override
					public Component getBindComponent()
					{
						return DataDependPanel.this;
					}
				});

		EvtNotifyReceiver.getInstance().addServerNotifyListener(
				AllSrvEvents.DCORE_RELATION_DELETED, new GuiEventListener()
				{ 
					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						if (ToolUtilities.isDebug())
							System.out.println("Depend view recieved msg : "
									+ evt);

						DataDependPanel.this.OnRelationAddOrDelete(evt);
						return false;
					}

					@Override
					public Component getBindComponent()
					{
						return DataDependPanel.this;
					}
				});

		EvtNotifyReceiver.getInstance().addServerNotifyListener(
				AllSrvEvents.DCORE_RELATION_UPDATED, new GuiEventListener()
				{
					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						if (ToolUtilities.isDebug())
							System.out.println("Depend view recieved msg : "
									+ evt);

						DataDependPanel.this.OnRelationAddOrDelete(evt);
						return false;
					}

					@Override
					public Component getBindComponent()
					{
						return DataDependPanel.this;
					}
				});

		EvtNotifyReceiver.getInstance().addServerNotifyListener(
				AllSrvEvents.DCORE_NODE_DELETED, new GuiEventListener()
				{
					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						if (ToolUtilities.isDebug())
							System.out.println("Depend view recieved msg : "
									+ evt);
				
						DCoreCacheNode rmNode = (DCoreCacheNode) evt.getParam(0);
						
						DefaultCell existCell = getCellByKey(rmNode.getRDN());
						if(existCell != null)
						{
							try
							{
								reloadData();
							}
							catch(Exception exp)
							{
								exp.printStackTrace();
							}
						} 
						
						return false;
					}

					@Override
					public Component getBindComponent()
					{
						return DataDependPanel.this;
					}
				});	
		 
		dfcutil.addListener(AllGuiEvents.SHOW_DATA_DEPEND_VIEW,
				new GuiEventListener()
				{
					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						if (ToolUtilities.isDebug())
							System.out.println("Depend view recieved msg : "
									+ evt);
						
						String sPhysicalMoRDN = evt.getString(0);
						try
						{
							showDependent(sPhysicalMoRDN);
						}
						catch(Exception exp)
						{
							exp.printStackTrace();
						}
						
						return false;
					}

					@Override
					public Component getBindComponent()
					{
						return DataDependPanel.this;
					}
				});
		
		dfcutil.addListener(AllGuiEvents.SHOW_DATA_DEPEND_VIEW_WITH_POOL,
				new GuiEventListener()
				{
					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						if (ToolUtilities.isDebug())
							System.out.println("Depend view recieved msg : "
									+ evt);
						
						String sPhysicalMoRDN = evt.getString(0);
						try
						{
							showDependent(sPhysicalMoRDN);
						}
						catch(Exception exp)
						{
							exp.printStackTrace();
						}
						
						return false;
					}

					@Override
					public Component getBindComponent()
					{
						return DataDependPanel.this;
					}
				});

		dfcutil.addListener(AllGuiEvents.EXPAND_TROUBLE_SHOOTING_SOURCE,
				new GuiEventListener()
				{
					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						if (ToolUtilities.isDebug())
							System.out.println("Depend view recieved msg : "
									+ evt);
						
						String cellRDN = evt.getString(0);
						try
						{ 
							showDependent(getRootRDN(), cellRDN);
						}
						catch(Exception exp)
						{
							exp.printStackTrace();
						}
						
						return false;
					}

					@Override
					public Component getBindComponent()
					{
						return DataDependPanel.this;
					}
				});  

		// Handler is given by method name, so OnEvtRefresh must keep that name and its GuiEvent
		// parameter.
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");
	}
	
	public void OnEvtRefresh(GuiEvent evt)
	{
		try
		{
			OnBtnRefresh();
		}
		catch(Exception exp)
		{
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}	


	@Override
	public long getOpTimeMill()
	{
		return _opTime;
	}
	
	/**
	 * The node passed in is stored as the action command, but the click resets every DCoreCell
	 * selected at click time.
	 */
	public void createRMenu_ResetRunStatus(JPopupMenu jPop, DCoreCacheNode selNode)
	{
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Reset Run Status"), GuiResource.getIcon("dfc/clear_16.png"));
		jMenu_ResetStatus.setActionCommand(selNode.getRDN());

		jMenu_ResetStatus.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				List<String>  lstRdn = new ArrayList<String>();
				List<ImageCell> selCells = getSelectCells();
				
				for(ImageCell cell : selCells)
				{
					if(cell == null || !(cell instanceof DCoreCell))
						continue;

					DCoreCacheNode coreNode = ((DCoreCell)cell).getNode();
					lstRdn.add(coreNode.getRDN());
				}
				
				try
				{
					dfcutil.getDfcIntf().resetRunStatus(getFlowRoot(), lstRdn);
				}
				catch(Exception exp)
				{
					DetailErrorMsg.showError(DataDependPanel.this, exp);
				}
			}
		});
		jPop.add(jMenu_ResetStatus);
	} 
	

	/**
	 * Shown only with a selection and permission to change flow nodes. The selection is captured
	 * when the menu is built. After the user confirms, only PoolCells are deleted, stopping at the
	 * first failure after showing it; the view reloads in every case.
	 */
	public void createRMenu_DeleteNodes(JPopupMenu jPop, DCoreCacheNode selNode)
	{
		if (selNode == null)
			return;
		
		if(!smGuiUtil.canCreateDeleteFlowNodeRelation())
			return;
		
		List lstSelCells = getSelectCells();

		if (lstSelCells == null || ToolUtilities.isCollectionEmpty(lstSelCells))
			return;

		GuiUtil.JUserMenuItem jMenu_SuspendActive = new GuiUtil.JUserMenuItem(
				dfcutil.getString("Delete core node"), GuiResource
						.getIcon("remove.png"));
		jMenu_SuspendActive.setUserObject(lstSelCells);

		jMenu_SuspendActive.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GuiUtil.JUserMenuItem mItem = (GuiUtil.JUserMenuItem) e
						.getSource();
				List lstSelCells = (List) mItem.getUserObject();
				if (ToolUtilities.isCollectionEmpty(lstSelCells))
					return;
				
				if (0 != JOptionPane.showConfirmDialog(DataDependPanel.this, dfcutil.getString("Warn_delete_dcore_nodes"),
						dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
					return;
				
				try
				{
					for (Object cell : lstSelCells)
					{
						if(!(cell instanceof PoolCell))
							continue;
						
						PoolCell pool = (PoolCell)cell;
						DCoreCacheNode coreNode = pool.getNode();
						if(coreNode == null)
							continue;
						
						try
						{
							dfcutil.getDfcIntf().deleteDCoreMo(coreNode.getRDN());
						}
						catch (Exception exp)
						{ 
							DetailErrorMsg.showError(DataDependPanel.this, dfcutil.getString("Failed_delete_dcore_node") + " : "+ coreNode.getName(), exp);
							break;
						}
					} 
				}
				finally
				{
					try
					{
						reloadData();
					}
					catch(Exception exp)
					{
						exp.printStackTrace();
						DetailErrorMsg.showError(DataDependPanel.this, exp);
					}
				}
			}
		});
		jPop.add(jMenu_SuspendActive);
	}
	
	/**
	 * The delete-relations item is offered only when the client is writable and the user may
	 * change flow node relations.
	 */
	@Override
	public void createRightClickLinkMenu(JPopupMenu jPop, PipeLink link)
	{
		if (!dfcutil.isNormalWritable() || !smGuiUtil.canCreateDeleteFlowNodeRelation())
			return;
					
		createRMenu_DeleteLinks(jPop, link);
	}
	
	
	/**
	 * Captures the selected links when the menu is built. After confirmation it deletes each
	 * PipeLink's relation by its source and target keys, stops at the first failure and always
	 * reloads.
	 */
	public void createRMenu_DeleteLinks(JPopupMenu jPop, PipeLink link)
	{
		if (link == null)
			return;
		
		List<DefaultLink> lstSelCells = getSelectLinks();

		if (lstSelCells == null || ToolUtilities.isCollectionEmpty(lstSelCells))
			return;

		GuiUtil.JUserMenuItem jMenu_SuspendActive = new GuiUtil.JUserMenuItem(
				dfcutil.getString("Delete Relations"), GuiResource
						.getIcon("remove_all.png"));
		jMenu_SuspendActive.setUserObject(lstSelCells);

		jMenu_SuspendActive.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GuiUtil.JUserMenuItem mItem = (GuiUtil.JUserMenuItem) e
						.getSource();
				List lstSelCells = (List) mItem.getUserObject();
				if (ToolUtilities.isCollectionEmpty(lstSelCells))
					return;
				
				if (0 != JOptionPane.showConfirmDialog(DataDependPanel.this, dfcutil.getString("Warn_delete_dcore_relation"),
						dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
					return;
				
				try
				{
					for (Object cell : lstSelCells)
					{
						if(!(cell instanceof PipeLink))
							continue;
						
						PipeLink link = (PipeLink)cell;
						
						try
						{
							dfcutil.getDfcIntf().deleteDCoreRelation(link.getSourceKey(), link.getTargetKey());
						}
						catch (Exception exp)
						{ 
							DetailErrorMsg.showError(DataDependPanel.this, dfcutil.getString("Failed_delete_dcore_relation") + " : "+ link.toString(), exp);
							break;
						}
					} 
				}
				finally
				{
					try
					{
						reloadData();
					}
					catch(Exception exp)
					{
						exp.printStackTrace();
						DetailErrorMsg.showError(DataDependPanel.this, exp);
					}
				}
			}
		});
		jPop.add(jMenu_SuspendActive);
	} 

	/**
	 * Does nothing without a selection. The base menu, history and direct-dependence items need
	 * exactly one selected cell; queue, priority, status, suspend and delete items act on any
	 * selection.
	 */
	@Override
	public void createRightClickMenu(JPopupMenu jPop,DCoreCacheNode selNode)
	{
		try
		{
			List lstSel = getSelectCells();
			int iSize = ToolUtilities.isObjectEmpty(lstSel) ? 0 : lstSel.size();
			if (iSize <= 0)
				return;

			if (iSize == 1)
				super.createRightClickMenu(jPop, selNode);

			createRMenu_ChangeQueue(jPop);
			createRMenu_ChangePriority(jPop);  
			jPop.addSeparator();

			createRMenu_ResetRunStatus(jPop, selNode);
			createRMenu_IgnoreErrorNodes(jPop, selNode);
			createRMenu_SuspendActive(jPop, selNode);
			
			if(dfcutil.isNormalWritable())
				createRMenu_RenameJob(jPop);
			
			jPop.addSeparator();

			if (iSize == 1)
			{
				createRMenu_QueryHistory(jPop, selNode); 
				
				createRMenu_ShowDirectDependView(jPop, selNode);
			}

			if(dfcutil.isNormalWritable())
				createRMenu_DeleteNodes(jPop, selNode);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
	} 

}
