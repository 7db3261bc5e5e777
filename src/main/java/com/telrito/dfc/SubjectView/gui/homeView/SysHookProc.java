/*
 * Handles a single system-hook node in the home tree. It is a leaf with no child list and no popup
 * entries. It draws a hook icon beside the hook's label, and it builds an editor for the hook when
 * details are asked for. The editor is filled from a fresh read by RDN, not from the object cached
 * in the node.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.systemHook.SysHookEditorView;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.System.SystemHookMo;

/**
 * <p>系统钩子节点处理适配器</p>
 *
 */
public class SysHookProc extends BaseNodeProc implements ActionListener {

    public SysHookProc(SvHomeTreeView homeTreeViewPanel, MoNode _node) {
        super(homeTreeViewPanel, _node);
    }

    @Override
    public List getChildList() throws Exception {
        // Null rather than an empty list; isLeaf reports true for this node.
        return null;
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        SysHookEditorView sysHookView = new SysHookEditorView();
        // The hook is read again through the data interface by this node's RDN, so the editor
        // shows what is stored rather than _node.mo. The cast requires that RDN to name a
        // SystemHookMo.
        sysHookView.showData((SystemHookMo) dfcutil.getDfcIntf().getMo(getRDN()));
        return sysHookView;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        renderer.setIcon(GuiResource.getIcon("dfc/hook_point.png"));
        renderer.setText(getNodeLable());
    }

    @Override
    public String getNodeLable() {
        // Without a node or object the label is an empty string, never null. The factory above
        // chooses this processor for SystemHookMo objects, which the cast relies on.
        if (_node != null && _node.mo != null) {
            return ((SystemHookMo) _node.mo).getLabel();
        }
        return "";
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
    }
}
