/*
 * Hosts a home tree in a vertical box and rebuilds that box each time a tree-node selection event
 * arrives. The node's processor can add a panel above and below the tree. Show and hide notices
 * from the dock are passed on to the tree. Popup menus get a "Select Visible Items" entry that
 * triggers the tree's visible-item selection.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.dfc.SubjectView.gui.homeView.NodeProcessor;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class SvHomeView extends DFCBaseDockView implements ActionListener {

	/**
	 * Created with this view as its listener, so its clicks arrive in actionPerformed.
	 */
	protected JMenuItem jMItem_SelectVisibleItems = GuiUtil.createMenuItem("option.png", dfcutil.getString("Select Visible Items"), this);
	protected SvHomeTreeView jTree;
	protected Box jMainBox;

	public SvHomeView() {
		this.getDockKey().setIcon(GuiResource.getIcon("dev/homeBase.png"));
		jbInit();
	}

	public void jbInit() {
		this.removeAll();
		initTree();
		jMainBox = Box.createVerticalBox();
		jMainBox.add(jTree);

		this.setLayout(new GridLayout(1, 1));
		this.add(jMainBox);

	}

	public void initTree() {
		// The tree instance comes from GuiPluginMgr rather than a direct constructor call.
		jTree = GuiPluginMgr.newInstance(SvHomeTreeView.class);
	}

	@Override
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this);
		// The handler is bound by its method name string, so renaming OnSelectTreeNode would break
		// the binding.
		dfcutil.addListener(AllGuiEvents.SV_HOME_ON_SELECT_TREE_NODE, this, "OnSelectTreeNode");
	}

	@Override
	public void OnShowThis(DockableState newState) {
		super.OnShowThis(newState);
		jTree.OnShowThis(newState);
	}

	@Override
	public void OnHideOrClose(DockableState newState) {
		super.OnHideOrClose(newState);
		jTree.OnHideOrClose(newState);
	}

	public void OnSelectTreeNode(GuiEvent evt) {
		// Resetting to just the tree keeps panels from the previously selected node from piling
		// up.
		jMainBox.removeAll();
		jMainBox.add(jTree);
		try {
			// Parameter 0 must be the tree view and 1 the MoNode; a wrong type throws, but finally
			// still schedules the UI refresh.
			SvHomeTreeView treeView = (SvHomeTreeView) evt.getParam(0);
			MoNode node = (MoNode) evt.getParam(1);
			NodeProcessor proc = treeView.getNodeProcess(node);
			if (proc != null) {
				Component botPanel = proc.getAdtionalPanel();
				if (botPanel != null) {
					jMainBox.add(botPanel);
				}
				Component topPanel = proc.getTopPanel();
				if (topPanel != null) {
					// Index 0 puts the top panel above the tree, while the extra panel was
					// appended below it.
					jMainBox.add(topPanel, 0);
				}

			}
		} finally {
			GuiUtil.updateUILater(this);
		}

	}

	/**
	 * 滚动选定节点到可见位置。
	 */
	public void scrollToSelectNode() {
		TreePath path = jTree.getTree().getSelectionPath();
		if (path != null) {
			// Scrolling is deferred through GuiUtil.invokeLater, which calls scrollPathToVisible
			// by name with the path.
			GuiUtil.invokeLater(jTree.getTree(), "scrollPathToVisible", new Object[] { path });
		}
	}

	public boolean preparePopupMenu(JPopupMenu popMenu) {
		// An empty menu just gets the item. Otherwise the item and a separator go before the last
		// entry: [A, B] becomes [A, item, B], then [A, item, separator, B].
		if (popMenu.getComponentCount() <= 0) {
			popMenu.add(jMItem_SelectVisibleItems);
		} else {
			popMenu.add(jMItem_SelectVisibleItems, popMenu.getComponentCount() - 1);
			popMenu.add(new JPopupMenu.Separator(), popMenu.getComponentCount() - 1);
		}
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == jMItem_SelectVisibleItems) {
			jTree.OnBtnSelectVisibleItems();
		}
	}
}
