/*
 * Tree node handler for the fixed entity-definition entry: it draws the node with the entity icon
 * and a localized label, offers no right-click items, and gives the tree an entity class manager
 * panel as its detail view.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.entityTypeMgr.EntityClassMgrPanel;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class EntityNodeProc extends BaseNodeProc
{

    public EntityNodeProc(SvHomeTreeView tree, MoNode mnode)
    {
        super(tree, mnode);
    }

    public void renderNode(DefaultTreeCellRenderer render)
    {
        render.setIcon(GuiResource.getIcon(SvGuiUtil.getEntityIcon()));
        render.setText(getNodeLable());
    }

    public Dockable getDetailPanel() throws Exception
    {
        // A new panel is built through the plugin manager on each call, and the node's MO is not
        // read, so the panel is the same whichever node was clicked.
        EntityClassMgrPanel entityTable = GuiPluginMgr.newInstance(EntityClassMgrPanel.class);
        return entityTable;
    }

    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode)
    {
    }

    public String getNodeLable()
    {
        return dfcutil.getString("Entity Define");
    }

}
