/*
 * Shows a tree of flow folders under a given root object and lets the user pick one. showData
 * points the root node at a ManagedData, asks the DFC interface for child folders by RDN, and
 * inserts them recursively, filtered through the overridable isMoVisible hook. getSelectMO maps
 * the selected tree node back to its ManagedData. showSelectDialog wraps all of this in a modal
 * picker that can leave out given RDNs.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckBoxTree;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;

public class FlowFolderTreePanel extends JPanel {
	ManagedData _flowRoot;
	DTreeNode _RootNode;
	JTree jTree;

	/*
	 * 流程树状图以Root为根节点开始加载
	 */
	public FlowFolderTreePanel(ManagedData flowRoot) {
		// The root node gets a fixed caption instead of its object's name; only child folders are
		// named from their objects.
		_flowRoot = flowRoot;
		this._RootNode = new DTreeNode(dfcutil.getString("Data Flow"), _flowRoot);

		jTree = new JTree(_RootNode);
		// _myRender is declared further down, but as a field initializer it is already set when
		// this constructor body runs.
		jTree.setCellRenderer(_myRender);
		setLayout(new GridLayout(1, 1));
		add(new JScrollPane(jTree));
	}

	public void showData(ManagedData flowRoot) throws Exception {
		_RootNode._mo = flowRoot;
		// The root's object is replaced in place, so the node is refreshed before children are
		// loaded under it.
		GuiUtil.updateTreeNode(jTree, _RootNode);
		loadChild(_RootNode);
		GuiUtil.expandTree(jTree, _RootNode, 5);
	}

	DefaultTreeCellRenderer _myRender = new DefaultTreeCellRenderer() {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			// A ScheduledFlowRoot node gets its own icon and a fixed caption in place of its
			// label; every other node, the root included, gets the folder icon.
			if (value instanceof DTreeNode && ((DTreeNode) value)._mo instanceof ScheduledFlowRoot) {
				this.setIcon(GuiResource.getIcon("dfc/ScheduleFlowRoot.png"));
				this.setText(dfcutil.getString("Scheduled Flow"));
			} else {
				this.setIcon(GuiResource.getIcon("dfc/schedulefolder.png"));
			}
			return this;
		}
	};

	/*
	 * 只加载数据流文件夹
	 */
	protected void loadChild(DTreeNode pNode) throws Exception {
		// Loads depth-first: each folder is inserted under its parent and then loaded in turn, so
		// the whole hierarchy is fetched with one interface call per node.
		List lstFolders = dfcutil.getDfcIntf().getChildFlowFolder(pNode._mo.getRDN());
		if (ToolUtilities.isObjectEmpty(lstFolders)) {
			return;
		}

		for (Object child : lstFolders) {
			ManagedData mo = (ManagedData) child;
			// A hidden folder's whole subtree is skipped as well, because loadChild is never
			// called for it.
			if (!isMoVisible(mo)) {
				continue;
			}

			DTreeNode node = new DTreeNode(mo.getName(), mo);
			GuiUtil.insertTreeNode(jTree, pNode, node);
			loadChild(node);
		}
	}

	/**
	 * Shows every folder; subclasses override this to filter, as showSelectDialog does.
	 */
	public boolean isMoVisible(ManagedData mo) {
		return true;
	}

	class DTreeNode extends JCheckBoxTree.JCheckNode {
		ManagedData _mo;

		public DTreeNode(String sLabel, ManagedData mo) {
			super(sLabel);
			_mo = mo;
		}

	}

	public ManagedData getSelectMO() {
		TreePath path = jTree.getSelectionPath();
		if (path == null) {
			return null;
		}
		// Every node in this tree is built as a DTreeNode, so the cast holds for any selection.
		DTreeNode node = (DTreeNode) path.getLastPathComponent();
		if (node != null) {
			return node._mo;
		}
		return null;
	}

	/**
	 * 显示一个选择对话框
	 */
	public static ManagedData showSelectDialog(Point ptScreen, ManagedData flowRoot, final Set<String> exclude) throws Exception {

		// Matching by RDN hides each excluded folder together with everything below it.
		FlowFolderTreePanel panel = new FlowFolderTreePanel(flowRoot) {
			public boolean isMoVisible(ManagedData mo) {
				if (exclude != null && exclude.contains(mo.getRDN())) {
					return false;
				}
				return true;
			}
		};
		panel.showData(flowRoot);
		GuiUtil.JSimpleDialog sdlg = GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		sdlg.setPreferredSize(new Dimension(220, 300));
		sdlg.pack();

		// Without a point the dialog keeps its default position; in either case it is then pulled
		// inside the screen.
		if (ptScreen != null) {
			sdlg.setLocation(ptScreen);
		}
		GuiUtil.adjustWindowInsideScreen(sdlg);

		sdlg.setModal(true);
		sdlg.setVisible(true);
		// Cancelling, or pressing OK with nothing selected, yields null.
		if (!sdlg.isOK()) {
			return null;
		}

		return panel.getSelectMO();
	}

}
