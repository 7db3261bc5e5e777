/*
 * Supplies the grouping node labelled "Traditional Flow" in the home tree. It has no menu, detail
 * panel or action handling, and its only work is listing child roots held by the tree view.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TraditionalFlowRootProc extends BaseNodeProc implements ActionListener {
    public TraditionalFlowRootProc(SvHomeTreeView parentTree, MoNode node) {
        super(parentTree, node);
    }

    @Override
    public List getChildList() throws Exception {
        List lst = new ArrayList();
        lst.add(getTree()._mo_FixFlowRoot);
        lst.add(getTree()._mo_ScheduleFlowRoot);
        lst.add(getTree()._mo_StrFlowRoot);
        lst.add(getTree()._mo_TmpFlowRoot);
        return lst;
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        renderer.setIcon(GuiResource.getIcon("com/schedulefolder.png"));
        renderer.setText(dfcutil.getString("Traditional Flow"));
    }

    @Override
    public String getNodeLable() {
        return dfcutil.getString("Traditional Flow");
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }
}
