/*
 * Handles the root node of the development tree, whose children are the requirements. Its
 * right-click menu offers creating a requirement and uploading production, and actionPerformed
 * routes each command to its handler, showing any exception in an error dialog over the topology
 * window. Creating a requirement stores it under the development root, reloads this node, selects
 * the new child and then runs the tree's double-click handler. Uploading only opens a dialog
 * around SvUploadProductionPanel.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.SvUploadProductionPanel;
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

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.Develop.DevRequirement;

public class DevRootProc extends BaseNodeProc implements ActionListener{
    static final String CMD_CREATE_RQ = "CMD_CREATE_RQ";
    static final String CMD_UPLOAD_PRODUCTION = "CMD_UPLOAD_PRODUCTION";
    
    public DevRootProc(SvHomeTreeView parentTree,MoNode node) {
        super(parentTree,node);
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        // The root has no detail panel of its own, so null is returned.
        return null;
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
        JMenuItem jM_CreateRQ=new JMenuItem(dfcutil.getString("Create Requirement"),GuiResource.getIcon(SvGuiUtil.getDevRequirementIcon()));
        jM_CreateRQ.setActionCommand(CMD_CREATE_RQ);
        jM_CreateRQ.addActionListener(this);
        pop.add(jM_CreateRQ);
        pop.addSeparator();
        
        JMenuItem jM_UploadProduction=new JMenuItem(dfcutil.getString("Upload Production"),GuiResource.getIcon("dfc/upload_16.png"));
        jM_UploadProduction.setActionCommand(CMD_UPLOAD_PRODUCTION);
        jM_UploadProduction.addActionListener(this);
        pop.add(jM_UploadProduction);
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        renderer.setIcon(GuiResource.getIcon("dev/requirement_polder.png"));
        renderer.setText(getNodeLable());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try{
            if(CMD_CREATE_RQ.equals(e.getActionCommand())){
                OnCreateRQ();
            }else if(CMD_UPLOAD_PRODUCTION.equals(e.getActionCommand())){
                OnUploadProduction();
            }
        }catch(Exception exp){
            DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
        }
    }

    
    public void OnCreateRQ() throws Exception{
        // Nothing is created when the entered title is empty.
        String sTitle=JOptionPane.showInputDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Input Requirement Title"));
        if(ToolUtilities.isObjectEmpty(sTitle)){
            return;
        }
        DevRequirement rq=new DevRequirement();
        rq.setTitle(sTitle);
        // The parent is the development root fetched from the dfc interface, not read from this
        // node's object.
        rq.setPDN(dfcutil.getDfcIntf().getDevRoot().getRDN());
        // The object returned by createMo is kept because its RDN is needed to locate the new tree
        // node.
        rq=(DevRequirement)dfcutil.getDfcIntf().createMo(rq);
        // The synchronous reload runs before the selection so that the child for the new RDN is
        // already in the tree when selectMoNodeImmediat looks for it.
        _parentTreeView.reloadData(_node,true);
        _parentTreeView.selectMoNodeImmediat(_node, rq.getRDN());
        _parentTreeView.OnDoubleClickTreeNode();
    }
    
    public void OnUploadProduction() {
        SvUploadProductionPanel panel =new SvUploadProductionPanel();
        GuiUtil.JSimpleDialog dlg=GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), false);
        dlg.setTitle(dfcutil.getString("Upload Production"));
        // The dialog's own button bar is hidden, so only the panel's content is shown.
        dlg.getButtonBar().setVisible(false);
        dlg.pack();
        dlg.showModel();
    }
    
    @Override
    public List getChildList() throws Exception {
        // Children are every child object of this node's object, in the order the interface
        // returns them.
        return dfcutil.getDfcIntf().getChildMos(_node.mo.getRDN());
    }
    @Override
    public boolean isLeaf() {
        // Always reported as non-leaf, so the root stays expandable even when it has no
        // requirements.
        return false;
    }
    @Override
    public String getNodeLable(){
        // The label is the node's string form passed through dfcutil.getString, the same call the
        // menu texts use.
        return dfcutil.getString(""+_node);
    }
}
