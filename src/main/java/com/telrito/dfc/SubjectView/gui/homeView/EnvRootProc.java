/*
 * Handles the environment root folder in the home tree: its children are the environment MOs
 * returned by the DFC interface, it has no detail panel, and its right-click menu may offer New
 * Environment. That item goes through actionPerformed to OnBtnCreate, which asks for a name,
 * creates the environment, reloads this node and selects the new child.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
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

public class EnvRootProc extends BaseNodeProc implements ActionListener
{

    /**
     * Added to the menu only when the client is writable and the ENV_CREATE_UPDATE privilege
     * holds; actionPerformed identifies it by reference.
     */
    JMenuItem jMItem_Add = GuiUtil.createMenuItem("add.gif", dfcutil.getString("New Environment"), this);

    public EnvRootProc(SvHomeTreeView tree, MoNode mnode)
    {
        super(tree, mnode);
    }

    public Dockable getDetailPanel() throws Exception
    {
        return null;
    }

    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode)
    {
        if (smGuiUtil.isNormalWritable() && smGuiUtil.hasPrivilege("ENV_CREATE_UPDATE"))
        {
            pop.addSeparator();
            pop.add(jMItem_Add);
        }
    }

    public List getChildList() throws Exception
    {
        return dfcutil.getDfcIntf().getAllEnvMos();
    }

    public void renderNode(DefaultTreeCellRenderer render)
    {
        render.setIcon(GuiResource.getIcon("dev/env_folder.png"));
        render.setText(dfcutil.getString("Environment"));
    }

    public String getNodeLable()
    {
        return dfcutil.getString("Environment");
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == jMItem_Add)
                OnBtnCreate();
        } catch (Exception exp)
        {
            DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
        }
    }

    /**
     * Always reports itself as a non-leaf, so the node is shown as a folder even when no
     * environment exists.
     */
    public boolean isLeaf()
    {
        return false;
    }

    public void OnBtnCreate() throws Exception
    {
        // The prompt is prefilled with "env"; a cancelled or empty answer, as judged by
        // isStringEmpty, returns before anything is created.
        String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input name of environment"), "env");
        if (ToolUtilities.isStringEmpty(sNewName))
            return;
        EnvMO envMo = null;
        try
        {
            // The entered name is passed as both arguments of createEnv.
            envMo = dfcutil.getDfcIntf().createEnv(sNewName, sNewName);
        } catch (Exception exp)
        {
            DetailErrorMsg.showError(_parentTreeView, exp);
        } finally
        {
            // Runs in finally, so this node is reloaded even when creation failed; selection by
            // RDN happens only when an environment was actually returned.
            _parentTreeView.reloadData(getNode(), true);

            if (envMo != null)
                _parentTreeView.selectMoNode(envMo.getRDN());
        }
    }

}
