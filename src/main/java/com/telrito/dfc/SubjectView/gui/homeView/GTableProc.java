/*
 * Shows a tree node labelled with the localized "Global ETable" string and a fixed icon. Selecting
 * it opens a GTableMgrPanel as its detail view. It adds nothing to the context menu.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.psm.GTableMgrPanel;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class GTableProc extends BaseNodeProc {

    public GTableProc(SvHomeTreeView parentTree, MoNode node) {
        super(parentTree, node);
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        // The label comes from getNodeLable, so it does not depend on the node's managed object.
        renderer.setIcon(GuiResource.getIcon("dfc/gtable.png"));
        renderer.setText(getNodeLable());
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        // A fresh panel is built through GuiPluginMgr each time the detail view is requested, so
        // no panel state is shared between requests.
        GTableMgrPanel panel = GuiPluginMgr.newInstance(GTableMgrPanel.class);
        return panel;
    }

    /**
     * The popup is left as passed in, so this node contributes no context actions.
     */
    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
    }

    @Override
    public String getNodeLable() {
        return dfcutil.getString("Global ETable");
    }
}
