/*
 * Edits a fragment flow as a graph of pool and pump cells, built on BaseDataFlowPanel. Users add
 * pools by picking PSM objects in a filter dialog, and each of the picked objects' flows becomes a
 * new cell. Links are drawn through a LinkCreater that checks targets. Refresh reads the current
 * nodes and pipes back from the graph, clears it and rebuilds it with DataFlowLayouter. When cells
 * are added, OnCellsAdded gives pools their initial run state and styles cells for the current
 * layout direction; both the add and refresh paths first cancel any link being drawn.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.CustomView.PsmFilterSettingPanel;
import com.telrito.dfc.gui.DataCoreLayer.BaseDataFlowPanel;
import com.telrito.dfc.gui.DataCoreLayer.DCoreCell;
import com.telrito.dfc.gui.DataCoreLayer.DataFlowLayouter;
import com.telrito.dfc.gui.DataCoreLayer.LinkCreater;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.DataCoreLayer.PumpCell;
import com.telrito.dfc.gui.MainEditorTabView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.LayoutEdge;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCoreSimpleLink;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * 可视化编辑片段流
 */
public class FragmentFlowPanel extends BaseDataFlowPanel implements GuiEventIniter {
	public static final String ACT_CMD_ADD_POOL = "ACT_CMD_ADD_POOL";
	public static final String ACT_CMD_REFRESH = "ACT_CMD_REFRESH";

	public DockKey getDockKey() {
		// The key is created once, but the anonymous subclass computes getKey on every call from
		// the current flow root, so the key follows whichever flow the panel shows.
		if (key == null) {

			key = new DockKey(this.getClass().getName(), "", "") {// 定义了一个匿名子类
				public String getKey() {// 覆盖getKey()方法
					return MainEditorTabView.getChildDockKey(getFlowRoot());
				}
			};
		}
		return key;
	}

	public FragmentFlowPanel() {
		setLayourDir(false);
		initListener();
	}

	public void initListener() {
		super.initGuiEventLsnr();
	}

	public JComponent createToolBar() {
		JComponent toolBar = super.createToolBar();

		toolBar.add(MBox.HGlue());
		// Inserted at fixed indices 0 to 3, so refresh, add pool, add link and a separator lead
		// the bar ahead of the base buttons, while the glue added above stays at the end. The
		// layout-direction button is removed, so the direction cannot be switched here.
		toolBar.add(createToolButton(ACT_CMD_REFRESH, "refresh.png", dfcutil.getString("Refresh"), true), 0);
		toolBar.add(createToolButton(ACT_CMD_ADD_POOL, "add.gif", dfcutil.getString("Add Pool"), true), 1);
		toolBar.add(jBtn_AddLink, 2);
		toolBar.add(MBox.newSeparator(), 3);

		toolBar.remove(jBtn_ChangeLayoutDir);
		return toolBar;
	}

	public void initLinkCreater() {
		// Unmounting the previous creator first keeps only one attached to the graph component.
		if (linkCreater != null) {
			linkCreater.unmount();
		}
		linkCreater = new LinkCreater(graph, graphCmp, jBtn_AddLink, this) {
			public boolean canBeLinkTarget(Object src, Object dst) {
				// A link may not end on a read-only pool or join two pump cells; all other pairs
				// are allowed, including those with null ends.
				if (dst != null && dst instanceof PoolCell && ((PoolCell) dst).isReadOnly()) {
					return false;
				}
				// 主泵对主泵不建立连接
				if (src != null && src instanceof PumpCell && dst != null && dst instanceof PumpCell) {
					return false;
				}

				return true;
			}
		};
	}

	public boolean OnRightClickCell(MouseEvent e, DefaultCell cell) {
		// Only a DCoreCell that has a node gets the PSM edit menu, shown 10 pixels off the
		// pointer; every path returns true.
		if (cell != null && cell instanceof DCoreCell) {
			DCoreCell coreCell = (DCoreCell) cell;
			DCoreCacheNode node = coreCell.getNode();
			if (node == null) {
				return true;
			}
			JPopupMenu jPop = new JPopupMenu();
			createRMenu_EditPSM(jPop, node);
			jPop.show(e.getComponent(), e.getX() + 10, e.getY() + 10);
			return true;
		}
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		// The base class handles its own commands first; the two commands here are then matched by
		// name, and any exception they throw is shown in a dialog.
		super.actionPerformed(e);
		try {
			if (ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_ADD_POOL, true) == 0) {
				OnBtnAddPool();
			}

			else if (ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_REFRESH, true) == 0) {
				OnBtnRefresh();
			}

		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void OnBtnAddPool() throws Exception {
		cancelLinkCreate();

		// showData(null) opens the filter with nothing preset; if the dialog is cancelled, nothing
		// is added.
		PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel();
		filterPanel.showData(null);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, this, dfcutil.getInstance(), false);
		if (!dlg.showModel()) {
			return;
		}

		List lstCells = new ArrayList();
		Set<String> allKey = new TreeSet();
		Set<PsmSimpleObject> setData = filterPanel.getDataFromUI();
		for (PsmSimpleObject psm : setData) {
			ManagedData psmMo = dfcutil.getDfcIntf().getMo(psm.getRDN());
			Map<String, String> flows = PIMBase.getAllFlow(psmMo);
			// A PSM with no flows adds no cell.
			if (ToolUtilities.isObjectEmpty(flows)) {
				continue;
			}

			// One cell per flow key: two PSMs with three flows between them give three cells, each
			// moved 150 across and 50 down. Their keys are collected so that all of them are
			// selected once added.
			for (String job : flows.keySet()) {
				DCoreCacheNode node = createEmptyCoreNode(psmMo, job);
				DCoreCell cell = DataFlowLayouter.createNewCell(node, this._flowRoot.getOpTimeMill());
				cell.initCellStyle(this.blLayoutVertical);
				graph.moveCells(new Object[] { cell }, 150, 50);
				lstCells.add(cell);
				allKey.add(cell.getKey());
			}
		}
		addCells(lstCells);
		this.setSelectedCellsLater(allKey);
	}

	public void refreshLater() {
		// Calls OnBtnRefresh later by its method name, so that name must stay in step with the
		// method.
		GuiUtil.invokeLater(this, "OnBtnRefresh", null);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void OnBtnRefresh() {
		cancelLinkCreate();

		Map<String, DCoreCacheNode> allNodes = new TreeMap<String, DCoreCacheNode>();
		List<KeyValuePair> allPipes = new ArrayList<KeyValuePair>();
		// Nodes and pipes have to be read from the graph before removeAll clears it, because they
		// are the only source for the rebuild.
		getDataFromUI(allNodes, allPipes);

		graph.removeAll();

		// Cells go into a TreeMap keyed by cell key, so the layouter receives them in key order.
		Map allPoolCells = new TreeMap();// <key, DCoreCell>
		for (DCoreCacheNode node : allNodes.values()) {
			DCoreCell cell = DataFlowLayouter.createNewCell(node, this.getOpTimeMill());
			allPoolCells.put(cell.getKey(), cell);
		}
		List<LayoutEdge> lstLinks = new ArrayList<LayoutEdge>();
		for (KeyValuePair pair : allPipes) {
			String src = (String) pair.getKey();
			String dst = (String) pair.getValue();
			// For each pipe pair, the key and value are the source and destination cell keys of
			// one link.
			lstLinks.add(new DCoreSimpleLink(src, dst));
		}
		DataFlowLayouter layouter = new DataFlowLayouter(allPoolCells, lstLinks);
		Map<String, LayoutNode> allLayoutCelles = layouter.doLayout(isLayoutVertical(), null, 50, 0, false);

		addCells(allLayoutCelles.values());

	}

	@Override
	public void OnCellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target, boolean absolute) {
		if (cells != null && cells.length > 0) {
			for (int i = 0; i < cells.length; i++) {
				Object cellObj = cells[i];
				if (cellObj != null) {
					if (cellObj instanceof PoolCell) {
						PoolCell poolCell = (PoolCell) cellObj;
						// 新添加的池初始化运行状态
						poolCell.getNode().setLastRunResult(1);
						poolCell.getNode().setRunStatus(1);
						poolCell.getNode().setPeriodic(_flowRoot.getPeriodic());
					}
					// Every DefaultCell gets its style and overlay for the current layout
					// direction.
					if (cellObj instanceof DefaultCell) {
						((DefaultCell) cellObj).initCellStyle(this.isLayoutVertical());
						initCellOverlay((DefaultCell) cellObj, isLayoutVertical());
					}

				}
			}
		}
	}

	@Override
	public boolean isModifiable() {
		return true;
	}

	@Override
	public long getOpTimeMill() {
		return this._flowRoot.getOpTimeMill();
	}
}
