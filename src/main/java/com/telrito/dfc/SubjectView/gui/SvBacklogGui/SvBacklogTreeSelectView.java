/*
 * Tree for picking one backlog item, starting at the development root and walking its children.
 * Below each requirement it loads that requirement's backlogs ordered by time, and it draws
 * requirements and backlogs with their own icons and titles. The root is hidden, and the tree is
 * expanded after each reload. When the view sits in a GuiUtil.JSimpleDialog, a double click on a
 * backlog confirms that dialog, and getSelectedBklg returns the chosen item.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.physical.PhysicalTreeView;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JToolBar;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;

/**<pre>显示全链的DevBacklog基类
 */
public class SvBacklogTreeSelectView extends PhysicalTreeView
{

	public SvBacklogTreeSelectView()
	{
		jTree.setRootVisible(false);
	}

	@Override
	public void reloadData(MoNode rootNode, boolean blReloadChild) throws Exception
	{
		super.reloadData(rootNode, blReloadChild);
		// Expansion is requested after the superclass reload, so it applies to the newly built
		// nodes.
		GuiUtil.expandTreeLater(jTree, getRootNode(), -1);
	}

	@Override
	public JToolBar createToolBar()
	{
		return null;
	}

	@Override
	public void OnRightClickTreeNode(int iSelRow, MouseEvent e) throws Exception
	{
		// The menu is cleared on every right click and offers only Refresh, whatever node was
		// clicked.
		jPop_Menu.removeAll();
		jPop_Menu.add(jMItem_Refresh);

		// 显示弹出菜单
		jPop_Menu.show(jTree, e.getPoint().x + 5, e.getPoint().y + 5);
	}

	@Override
	public List getChildList(ManagedData pMo) throws Exception
	{
		// A null parent stands for the top level and is replaced by the development root.
		if (pMo == null)
		{
			pMo = dfcutil.getDfcIntf().getDevRoot();
		}

		// Requirements yield only their DevBacklog children ordered by "time"; any other object
		// yields all of its children.
		if (pMo instanceof DevRequirement)
		{
			return dfcutil.getDfcIntf().getChildMos(pMo.getRDN(), MDUtil.getClassNameForMo(DevBacklog.class), null, new OrderByPair("time", 1), 0, Integer.MAX_VALUE);
		}
		else
		{
			return dfcutil.getDfcIntf().getChildMos(pMo.getRDN());
		}
	}

	@Override
	public boolean isNodeLeaf(MoNode node)
	{
		// Backlogs are always leaves, so they are never expanded; other nodes defer to the
		// superclass.
		if (node != null && node.mo != null && node.mo instanceof DevBacklog)
			return true;
		return super.isNodeLeaf(node);
	}

	public DevBacklog getSelectedBklg()
	{
		MoNode moNode = getSelectedNode();
		if (moNode != null && moNode.mo != null && moNode.mo instanceof DevBacklog)
		{
			return (DevBacklog) moNode.mo;
		}
		return null;
	}

	@Override
	public void renderMoNode(DefaultTreeCellRenderer renderer, MoNode node)
	{
		// Nodes holding any other object type keep the renderer's existing text and icon.
		if (node != null && node.mo != null)
		{
			if (node.mo instanceof DevRequirement)
			{
				renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getDevRequirementIcon()));
				renderer.setText(((DevRequirement) node.mo).getTitle());
			}
			else if (node.mo instanceof DevBacklog)
			{
				renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getDevBacklogIcon()));
				renderer.setText(((DevBacklog) node.mo).getTitle());
			}
		}
	}

	@Override
	public void OnDoubleClickTreeNode()
	{
		DevBacklog bklg = this.getSelectedBklg();
		// A double click on anything but a backlog does nothing.
		if (bklg == null)
			return;

		// 双击OK
		Window wnd = GuiUtil.getWindowForComponent(this);
		// Outside a JSimpleDialog the double click selects only, with nothing confirmed.
		if (wnd instanceof GuiUtil.JSimpleDialog)
		{
			((GuiUtil.JSimpleDialog) wnd).OnBtnOK();
		}
	}
}
