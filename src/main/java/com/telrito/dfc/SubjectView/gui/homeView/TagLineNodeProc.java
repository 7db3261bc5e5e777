/*
 * Tree node for tag-line management. It shows a version icon with a fixed localized label and adds
 * nothing to the popup menu. It builds a new tag-line table view each time details are asked for.
 * Child list and leaf state are not overridden here.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvBacklogGui.VerTagLineTableView;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TagLineNodeProc extends BaseNodeProc {

    public TagLineNodeProc(SvHomeTreeView parentTree, MoNode node) {
        super(parentTree, node);
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        renderer.setIcon(GuiResource.getIcon("dev/version.png"));
        renderer.setText(getNodeLable());
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        // A new view is made on every call, so nothing carries over from an earlier opening.
        VerTagLineTableView dock = new VerTagLineTableView();
        return dock;
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
    }

    @Override
    public String getNodeLable() {
        // The label is a fixed localized string and does not depend on the node's object.
        return dfcutil.getString("Tag-Line Management");
    }


}
