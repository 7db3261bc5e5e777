/*
 * Represents the component stream definition node: a fixed icon and localized label, no
 * context-menu entries, and a CmpStreamMgrPanel made through GuiPluginMgr as its detail panel.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.component.CmpStreamMgrPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CmpStreamRootProc extends BaseNodeProc {

	public CmpStreamRootProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfp/fieldMapping.png"));
		renderer.setText(getNodeLable());
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		// Each call makes a new panel instance through the plugin manager.
		CmpStreamMgrPanel dstTable = GuiPluginMgr.newInstance(CmpStreamMgrPanel.class);
		return dstTable;
	}

	/**
	 * Adds nothing, so selecting this node contributes no menu items of its own.
	 */
	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {

	}

	@Override
	public String getNodeLable() {
		return dfcutil.getString("Component Stream Define");

	}
}
