/*
 * Handles one requirement node of the home tree: it draws the node with the requirement icon and
 * title, shows that requirement's backlog table as its detail panel, and offers delete and modify
 * items on the right-click menu. Each menu item carries an action command that actionPerformed
 * routes to OnDeleteRQ or OnUpdateRQ. Both handlers change stored requirements through the dfc
 * interface and then ask the tree to reload this node's parent, so that removed nodes and new
 * titles show up.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.DevBacklogTableView;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.Develop.DevRequirement;

public class DevRequireProc extends BaseNodeProc implements ActionListener{
    static final String CMD_UPDATE_RQ = "CMD_UPDATE_RQ";
    static final String CMD_DELETE_RQ = "CMD_DELETE_RQ";
    
    public DevRequireProc(SvHomeTreeView parentTree,MoNode node) {
        super(parentTree,node);
    }
    
    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getDevRequirementIcon()));
        renderer.setText(getNodeLable());
    }

    @Override
    public String getNodeLable() {
        return ((DevRequirement)_node.mo).getTitle();
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        // A new backlog table is built on every call and filled from this node's requirement.
        DevBacklogTableView backlogTbl=new DevBacklogTableView();
        backlogTbl.showBacklogList((DevRequirement)_node.mo);
        return backlogTbl;
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
        GuiUtil.JUserMenuItem jM_DeleteRQ=new GuiUtil.JUserMenuItem(dfcutil.getString("Delete Requirement"),GuiResource.getIcon("remove.png"));
        jM_DeleteRQ.setActionCommand(CMD_DELETE_RQ);
        jM_DeleteRQ.addActionListener(this);
        pop.add(jM_DeleteRQ);
        
        GuiUtil.JUserMenuItem jM_UpdateRQ=new GuiUtil.JUserMenuItem(dfcutil.getString("Modify Requirement"),GuiResource.getIcon("modify.png"));
        jM_UpdateRQ.setActionCommand(CMD_UPDATE_RQ);
        jM_UpdateRQ.addActionListener(this);
        pop.add(jM_UpdateRQ);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A failure is reduced to its root cause and printed to the console; no dialog is shown to
        // the user.
        try{
            if(CMD_DELETE_RQ.equals(e.getActionCommand())){
                OnDeleteRQ();
            }
            if(CMD_UPDATE_RQ.equals(e.getActionCommand())){
                OnUpdateRQ();
            }
        }catch(Exception exp){
            dfcutil.printlnConsoleError(ToolUtilities.getExceptionRootCause(exp));
        }
    }

    
    public void OnDeleteRQ() throws Exception{
        // Works on every selected node, not only this one; selected entries whose object is not a
        // requirement are skipped, so a mixed selection deletes just its requirements.
        List<MoNode> lstNodes=_parentTreeView.getSelectedNodes();
        for(MoNode node:lstNodes){
            if(node.mo!=null && node.mo instanceof DevRequirement){
                dfcutil.getDfcIntf().deleteMo(node.mo.getRDN());
            }
        }
        // The reload goes to this node's parent, the level where the deleted requirements were
        // listed.
        _parentTreeView.reloadDataLater((MoNode)_node.getParent(),true);
    }
    public void OnUpdateRQ() throws Exception{
        // Edits the tree's selected node rather than this proc's node; with nothing selected it
        // returns without doing anything.
        MoNode node=_parentTreeView.getSelectedNode();
        if(node==null){
            return;
        }
        DevRequirement req=(DevRequirement)node.mo;
        String sNewName=JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input Requirement Title"),req.getTitle());
        // Empty input ends the edit with nothing saved.
        if(ToolUtilities.isObjectEmpty(sNewName)){
            return;
        }
        // The new title is written into the selected node's existing object and then sent through
        // updateMo; the value updateMo returns is not used.
        req.setTitle(sNewName);
        dfcutil.getDfcIntf().updateMo(req);
        _parentTreeView.reloadDataLater((MoNode)_node.getParent(),true);
    }
}
