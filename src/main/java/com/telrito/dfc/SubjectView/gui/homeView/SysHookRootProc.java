/*
 * Root node that groups the system hooks. Its children are the list returned by getAllHooks on the
 * data interface. It has no detail panel and no menu actions, and it shows a fixed localized title
 * with a hook icon.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * <p>系统钩子节点处理适配器</p>
 *
 */
public class SysHookRootProc extends BaseNodeProc implements ActionListener {

    public SysHookRootProc(SvHomeTreeView homeTreeViewPanel, MoNode _node) {
        super(homeTreeViewPanel, _node);
    }

    @Override
    public List getChildList() throws Exception {
        // The list is fetched from the data interface on every call, so it reflects the hooks
        // stored at that moment.
        return dfcutil.getDfcIntf().getAllHooks();
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        // Null means selecting the root opens no detail panel.
        return null;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        renderer.setIcon(GuiResource.getIcon("dfc/hook.png"));
        // The same localized key is used here and in getNodeLable, so the drawn text and the label
        // always agree.
        renderer.setText(dfcutil.getString("System Hook"));
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
    }

    @Override
    public String getNodeLable() {
        return dfcutil.getString("System Hook");
    }
}
