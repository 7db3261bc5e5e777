/*
 * Lets the user pick queues or queue groups from a tree under a flow root. The tree is filled
 * recursively from the dfc interface, and each node keeps the managed object it shows. A type code
 * fixed at construction sets the mode: pick one group, pick one queue, or tick several queues. The
 * mode decides whether queues are loaded, whether checkboxes are shown and how
 * `getSelectQueueOrGroup` reads the choice. `showSelectDialog` ties these steps together in a
 * modal dialog.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckBoxTree;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class DCQueueTreePanel extends JPanel {

	/**
	 * Mode codes passed to the constructor. Only the multiple-queue mode uses checkboxes; the two
	 * single modes use the plain tree selection.
	 */
	public static final int TYPE_SINGLE_SELECT_GROUP = 0;
	public static final int TYPE_MULTI_SELECT_QUEUE = 1;
	public static final int TYPE_SINGLE_SELECT_QUEUE = 2;

	protected int _type;
	DTreeNode _RootNode;

	JCheckBoxTree jTree;

	public DCQueueTreePanel(int iType) {
		this._type = iType;

		_RootNode = new DTreeNode(dfcutil.getString("Data Flow"), null);
		if (isSingleSelectGroup() || isSingleSelectQueue()) {
			_RootNode.setShowCheckBox(false);
		}
		jTree = new JCheckBoxTree(_RootNode, true, true, true, true);
		// Editing is off only in group mode; in the queue modes the tree is editable.
		jTree.setEditable(!isSingleSelectGroup());

		setLayout(new GridLayout(1, 1));
		add(new JScrollPane(jTree));
	}

	public boolean isSingleSelectGroup() {
		return _type == TYPE_SINGLE_SELECT_GROUP;
	}

	public boolean isMultipleSelectQueue() {
		return _type == TYPE_MULTI_SELECT_QUEUE;
	}

	public boolean isSingleSelectQueue() {
		return _type == TYPE_SINGLE_SELECT_QUEUE;
	}

	/**
	 * Sets the root's object before loading, because `loadChild` reads the children of `_mo`. The
	 * tree is then expanded five levels deep.
	 */
	public void showData(DCoreRoot flowRoot) throws Exception {
		_RootNode._mo = flowRoot;

		GuiUtil.updateTreeNode(jTree, _RootNode);

		loadChild(_RootNode);

		GuiUtil.expandTree(jTree, _RootNode, 5);
	}

	/**
	 * Estimates a height from the visible rows: 19 pixels per row in group mode, 23 per row plus 5
	 * otherwise. For example, 10 rows in queue mode give 235.
	 */
	public int calPreferHeight() {
		if (isSingleSelectGroup()) {
			return jTree.getRowCount() * 19;
		} else {
			return 5 + jTree.getRowCount() * 23;
		}
	}

	/**
	 * Builds the tree depth-first. For each node, its queues (skipped in group mode) come first,
	 * then its groups, and each child is loaded before the next sibling is added.
	 */
	protected void loadChild(DTreeNode pNode) throws Exception {

		List lstAllChild = new ArrayList();
		if (!isSingleSelectGroup()) {
			//load queue
			List lstQueue = dfcutil.getDfcIntf().getChildQueueOfParent(pNode._mo);
			if (!ToolUtilities.isObjectEmpty(lstQueue)) {
				lstAllChild.addAll(lstQueue);
			}
		}

		//load group
		List lstGroup = dfcutil.getDfcIntf().getChildQGroup(pNode._mo.getRDN());
		if (!ToolUtilities.isObjectEmpty(lstGroup)) {
			lstAllChild.addAll(lstGroup);
		}

		if (ToolUtilities.isObjectEmpty(lstAllChild)) {
			return;
		}

		for (Object child : lstAllChild) {
			ManagedData mo = (ManagedData) child;
			DTreeNode node = new DTreeNode(mo.getName(), mo);
			if (isSingleSelectGroup() || isSingleSelectQueue()) {
				node.setShowCheckBox(false);
			}
			GuiUtil.insertTreeNode(jTree, pNode, node);
			loadChild(node);
		}
	}

	class DTreeNode extends JCheckBoxTree.JCheckNode {

		ManagedData _mo;

		public DTreeNode(String sLabel, ManagedData mo) {
			super(sLabel);
			this._mo = mo;
		}
	}

	/**
	 * Always returns a list, never null. Single modes yield at most one item. Group mode returns
	 * whatever node is selected, so picking the root returns the flow root itself. Multiple mode
	 * keeps only the ticked nodes that hold a `DCoreQueue`.
	 */
	public List<ManagedData> getSelectQueueOrGroup() {
		List<ManagedData> lstData = new ArrayList<ManagedData>();
		if (isSingleSelectGroup()) {
			TreePath path = jTree.getSelectionPath();
			if (path == null) {
				return lstData;
			}
			DTreeNode node = (DTreeNode) path.getLastPathComponent();
			if (node != null) {
				lstData.add(node._mo);
				return lstData;
			}
		} else if (isMultipleSelectQueue()) {
			List lstNode = jTree.getAllCheckedNode();
			if (ToolUtilities.isObjectEmpty(lstNode)) {
				return lstData;
			}
			for (Object node : lstNode) {
				if (node instanceof DTreeNode && ((DTreeNode) node)._mo != null) {
					ManagedData mo = ((DTreeNode) node)._mo;
					if (mo instanceof DCoreQueue) {
						lstData.add(mo);
					}
				}
			}
		} else if (isSingleSelectQueue()) {
			TreePath path = jTree.getSelectionPath();
			if (path == null) {
				return lstData;
			}
			DTreeNode node = (DTreeNode) path.getLastPathComponent();
			if (node != null && node._mo instanceof DCoreQueue) {
				lstData.add(node._mo);
				return lstData;
			}
		}

		return lstData;
	}

	public static List<ManagedData> showSelectDialog(Point ptScreen, DCoreRoot flowRoot, int iType) throws Exception {

		DCQueueTreePanel panel = new DCQueueTreePanel(iType);
		panel.showData(flowRoot);
		// The height is capped at 350 pixels; taller trees scroll.
		panel.setPreferredSize(new Dimension(200, Math.min(350, panel.calPreferHeight())));

		GuiUtil.JSimpleDialog sdlg = GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		sdlg.pack();
		sdlg.setLocation(ptScreen);

		GuiUtil.adjustWindowInsideScreen(sdlg);

		sdlg.setModal(true);
		sdlg.setVisible(true);

		// Null means the dialog was cancelled, while an empty list means it was confirmed with
		// nothing suitable chosen.
		if (!sdlg.isOK()) {
			return null;
		}

		return panel.getSelectQueueOrGroup();
	}
}
