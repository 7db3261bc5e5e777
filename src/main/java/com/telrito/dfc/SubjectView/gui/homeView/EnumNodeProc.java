/*
 * Tree node handler for the fixed enum-definition entry: it renders the enum icon and a localized
 * label, adds no right-click items, and supplies an enum manager panel as its detail view.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.enumDef.EnumMgrPanel;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class EnumNodeProc extends BaseNodeProc
{

    public EnumNodeProc(SvHomeTreeView tree, MoNode mnode)
    {
        super(tree, mnode);
    }

    public void renderNode(DefaultTreeCellRenderer render)
    {
        render.setIcon(GuiResource.getIcon(SvGuiUtil.getEnumIcon()));
        render.setText(getNodeLable());
    }

    /**
     * Unlike its sibling handlers, this method declares no checked exception; a fresh panel comes
     * from the plugin manager on each call and the node's MO is ignored.
     */
    public Dockable getDetailPanel()
    {
        EnumMgrPanel enumPanel = GuiPluginMgr.newInstance(EnumMgrPanel.class);
        return enumPanel;
    }

    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode)
    {
    }

    public String getNodeLable()
    {
        return dfcutil.getString("Enum Define");
    }

}
