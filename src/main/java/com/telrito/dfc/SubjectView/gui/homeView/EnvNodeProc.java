/*
 * Handles one environment node in the home tree: the detail view is an environment-variable table
 * filled from the node's EnvMO, and the right-click menu can carry a Delete item. Choosing Delete
 * goes through actionPerformed to OnBtnDelete, which asks for confirmation, removes the
 * environment by name and then reloads the parent node so the tree no longer shows it.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.env.JEnvVarTablePanel_WithSys;
import com.telrito.dfc.gui.env.JSvEnvVarTablePanel;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.env.EnvMO;

public class EnvNodeProc extends BaseNodeProc implements ActionListener
{
    /**
     * Created once per handler with this object as its listener, so actionPerformed can recognize
     * it by reference; it is only added to a menu when prepareRightMenu's checks pass.
     */
    JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);

    public EnvNodeProc(SvHomeTreeView tree, MoNode mnode)
    {
        super(tree, mnode);
    }

    public void renderNode(DefaultTreeCellRenderer render)
    {
        render.setIcon(GuiResource.getIcon("dfc/env.png"));
        render.setText(getNodeLable());
    }

    public Dockable getDetailPanel() throws Exception
    {
        JEnvVarTablePanel_WithSys jTbl_vars = GuiPluginMgr.newInstance(JSvEnvVarTablePanel.class);
        // Casts the node's MO to EnvMO, so this handler must only be attached to nodes that hold
        // an environment.
        jTbl_vars.showData((EnvMO) _node.mo);
        return jTbl_vars;
    }

    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode)
    {

        // Both writable mode and the general ENV_DELETE privilege must hold; otherwise no Delete
        // entry appears.
        if (smGuiUtil.isNormalWritable() && smGuiUtil.hasPrivilege("ENV_DELETE"))
        {
            pop.addSeparator();
            pop.add(jMItem_Delete);
        }

    }

    public void OnBtnDelete() throws Exception
    {
        // Any answer other than YES_OPTION (0), including closing the dialog, cancels the delete.
        if (0 != JOptionPane.showConfirmDialog(_parentTreeView,
                dfcutil.getString("Are you sure want to delete all selected items") + "?" + "\n" + dfcutil.getString("This is a dangerous operation") + " ! ! !",
                dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
            return;
        try
        {

            // The checks are repeated here, with the privilege tested against this MO; when they
            // fail nothing is removed and no message is shown, but the reload below still runs.
            if (smGuiUtil.isNormalWritable() && smGuiUtil.hasPrivilege("ENV_DELETE", this.getMo()))
                dfcutil.getDfcIntf().removeEnv(this.getMo().getName());

        } catch (Exception exp)
        {
            DetailErrorMsg.showError(_parentTreeView, exp);
        } finally
        {
            // Placed in finally so the parent is refreshed after a success, an error or a refused
            // check alike.
            _parentTreeView.reloadDataLater((MoNode) getNode().getParent(), true);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == jMItem_Delete)
                OnBtnDelete();

        } catch (Exception err)
        {
            DetailErrorMsg.showError(_parentTreeView, err);
        }
    }

}
