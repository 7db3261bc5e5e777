/*
 * Contract for each home tree node handler: label and rendering, reactions to selection and
 * double-click, the detail, additional and top panels, popup menu contents, children and leaf
 * status, re-reading the managed object, and drag support.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.inf.ManagedData;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSourceListener;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * 该类用于处理树节点事件
 */
public interface NodeProcessor {

	/**
	 * 双击
	 */
	public void OnDoubleClick() throws Exception;

	String getNodeLable();

	/**
	 * Simple form used by implementations such as MsRegRootProc, which set only an icon and the
	 * label here.
	 */
	public void renderNode(DefaultTreeCellRenderer renderer);
	/**
	 * 这个方法是为实现 TreeCellRender 准备的，用于描述 node.mo 在一个树中的显示形式
	 */
	public void renderNode(DefaultTreeCellRenderer renderer, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus);

	/**
	 * 当该节点被在树中选择时
	 */
	public void OnSelectNode();

	/**
	 * 创建详情面板
	 */
	public Dockable getDetailPanel() throws Exception;

	/**
	 * 获取补充面板
	 */
	public Component getAdtionalPanel();

	/**
	 * 获取顶部的控件
	 */
	public Component getTopPanel();

	/**
	 * selNode carries the tree's currently selected nodes, so the added items can act on all of
	 * them.
	 */
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode);

	public List getChildList() throws Exception;

	public boolean isLeaf();

	public ManagedData regetMo() throws Exception;

	/**
	 * Whether a double-click should expand the node as well as call OnDoubleClick.
	 */
	public boolean isExpandDBClick();

	public DragSourceListener startDrag();

	public Transferable getDragTransferable();

}
