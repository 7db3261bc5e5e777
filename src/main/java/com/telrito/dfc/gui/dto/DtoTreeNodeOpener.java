/*
 * Opens a node's detail as a dockable keyed by the node's key, running getDetailPanel by name
 * through the wait dialog call.
 */
package com.telrito.dfc.gui.dto;

import com.telrito.client.util.CNClientUtil;
import com.telrito.dfc.SubjectView.gui.MainEditor.AbstractMoOpener;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import javax.swing.tree.DefaultTreeCellRenderer;

public class DtoTreeNodeOpener extends AbstractMoOpener {

	public static String getDockKey(DtoTreeNode node) {
		return node.getKey();
	}

	DtoNodeProc _nodeProc = null;
	DtoTreeNode _node = null;

	public DtoTreeNodeOpener(DtoNodeProc nodeProc, DtoTreeNode node) {
		super(getDockKey(node));
		_nodeProc = nodeProc;
		_node = node;
	}

	public boolean isShowWaitDialog() {
		return false;
	}

	public Dockable openNewEditor() throws Exception {
		Dockable dockView;
		// 这里的 null 是代表不显示进度条窗口, 交给 显示 Detail 窗口的地方 去做
		dockView = (Dockable) JWaitDialog.showWaitDialog(_nodeProc.getNodeLable(), CNClientUtil.getTopoWindow(),
				_nodeProc, "getDetailPanel", null);

		// A proc without a detail panel, like the base DtoNodeProc, yields null here, so nothing
		// opens.
		if (dockView == null)
			return null;

		dockView.getDockKey().setKey(getDockKey(_node));

		// A throwaway renderer just collects the text and icon the node shows in the tree, so the
		// tab matches its tree row.
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		_nodeProc.renderNode(renderer, _node, true, true, true, 0, true);

		dockView.getDockKey().setName(renderer.getText());
		dockView.getDockKey().setIcon(renderer.getIcon());

		return dockView;
	}

	public String getName() {
		return dfcutil.getString("Home View") + " : " + _nodeProc.getNodeLable();
	}

}
