/*
 * Tree node handler for the fixed entity-rule entry: it renders the entity-rule image and a
 * localized label, adds nothing to the right-click menu, and returns an entity rule manager panel
 * as the detail view.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.entityTypeMgr.EntityRuleMgrPanel;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class EntityRuleProc extends BaseNodeProc
{

    public EntityRuleProc(SvHomeTreeView tree, MoNode mnode)
    {
        super(tree, mnode);
    }

    public void renderNode(DefaultTreeCellRenderer render)
    {
        render.setIcon(GuiResource.getIcon("dfc/entityRule.gif"));
        render.setText(getNodeLable());
    }

    public Dockable getDetailPanel() throws Exception
    {
        // Built anew through the plugin manager on every call without reading the node's MO, so
        // each request yields a separate panel that does not depend on the clicked node.
        EntityRuleMgrPanel panel = GuiPluginMgr.newInstance(EntityRuleMgrPanel.class);
        return panel;
    }

    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode)
    {
    }

    public String getNodeLable()
    {
        return dfcutil.getString("Define Entity Rule");
    }

}
