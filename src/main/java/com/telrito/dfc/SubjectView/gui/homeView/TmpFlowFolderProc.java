/*
 * Handles a folder of temporary jobs in the home tree. Its children are the temp flows listed
 * under the folder's RDN. The popup offers create, rename and delete entries according to the
 * user's privileges, plus an export entry that is always there. actionPerformed routes each item
 * to a handler and shows any exception in an error dialog. Each handler changes data through the
 * data interface and then reloads part of the tree so the view matches. Folder creation and export
 * are delegated to static helpers of TmpFlowRootProc and TmpFlowNodeProc.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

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

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;

/**
 * <p>临时作业组树节点处理适配器</p>
 *
 */
public class TmpFlowFolderProc extends BaseNodeProc implements ActionListener {

    public TmpFlowFolderProc(SvHomeTreeView homeTreeViewPanel, MoNode _node) {
        super(homeTreeViewPanel, _node);
    }

    /**
     * Each processor builds its own items with itself as listener, so actionPerformed tells them
     * apart by reference.
     */
    JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
    JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
    JMenuItem jMItem_CreateFolder = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder"), this);
    JMenuItem jMItem_CreateFlow = GuiUtil.createMenuItem("dfc/core_job_16.png", dfcutil.getString("Create Temp Job"), this);

    public JMenuItem jMItem_ExportFlows = GuiUtil.createMenuItem(dfcutil.getString("Export Flows"), GuiResource.getIcon("dfc/export_flow.png"), this);


    @Override
    public List getChildList() throws Exception {
        // The children are read fresh for this folder's RDN on every call.
        return dfcutil.getDfcIntf().getChildTmpFlowMos(getRDN());
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        return null;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
        // The three privileges are checked independently, and each granted group is preceded by a
        // separator. For example, a user holding only FLOW_GROUP_DELETE sees a separator, Delete,
        // then Export.
        boolean bJobCU = smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE");
        boolean bFolderCU = smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE");
        boolean bFolderDel = smGuiUtil.hasPrivilege("FLOW_GROUP_DELETE");

        if (bJobCU) {
            pop.addSeparator();
            pop.add(jMItem_CreateFlow);
        }

        if (bFolderCU) {
            pop.addSeparator();
            pop.add(jMItem_CreateFolder);
            pop.add(jMItem_Modify);
        }

        if (bFolderDel) {
            pop.addSeparator();
            pop.add(jMItem_Delete);
        }
        // Export is added whatever the privileges are, with no separator before it.
        pop.add(jMItem_ExportFlows);
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        renderer.setIcon(GuiResource.getIcon("dfc/schedulefolder.png"));
        // The text is the object's name; unlike other processors there is no null guard on the
        // node or its object.
        renderer.setText(_node.mo.getName());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Any exception from a handler is caught below and shown against the tree view instead
            // of escaping the event.
            if (e.getSource() == jMItem_Modify) {
                OnModify();
            } else if (e.getSource() == jMItem_Delete) {
                OnDelete();
            } else if (e.getSource() == jMItem_CreateFolder) {
                // Folder creation is shared with the root processor, given this view and node.
                TmpFlowRootProc.OnBtnCreateFlowFolder(_parentTreeView, _node);
            } else if (e.getSource() == jMItem_CreateFlow) {
                OnCreateFlow();
            } else if (e.getSource() == jMItem_ExportFlows) {
                TmpFlowNodeProc.OnExportTempFlow( _parentTreeView);
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(_parentTreeView, exp);
        }
    }

    public void OnModify() throws Exception {
        // The dialog starts with the current name filled in.
        String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), _node.mo.getName());
        // An empty answer ends the rename, and so does an unchanged name, so no update is sent
        // that would change nothing.
        if (ToolUtilities.isStringEmpty(sNewName))
            return;
        if (ToolUtilities.compareString(sNewName, _node.mo.getName()) == 0)
            return;

        // The new name is set on the object returned by clone(), and _node.mo is replaced only
        // with what updateMo returns. If updateMo throws, the node keeps its old object.
        TmpFlowFolder newMo = (TmpFlowFolder) _node.mo.clone();
        newMo.setName(sNewName);
        newMo = (TmpFlowFolder) dfcutil.getDfcIntf().updateMo(newMo);
        _node.mo = newMo;
        // The node is redrawn at once, and a fuller reload of it is scheduled for later.
        GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
        _parentTreeView.reloadDataLater(_node, true, true);
    }

    public void OnDelete() throws Exception {
        // 0 is YES_OPTION; any other answer, including closing the dialog, cancels the delete.
        int result = JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"), "", JOptionPane.YES_NO_OPTION);
        if (0 != result)
            return;

        // The delete covers the tree's current selection. Only when nothing is selected is this
        // folder itself removed by its own RDN.
        List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
        if (ToolUtilities.isObjectEmpty(selNodes)) {
            dfcutil.getDfcIntf().deleteMo(_node.mo.getRDN());
        } else {
            for (MoNode selNode : selNodes) {
                // Only folders are deleted; null nodes and other kinds of object are skipped.
                if (selNode == null || !(selNode.getMo() instanceof TmpFlowFolder)) {
                    continue;
                }
                dfcutil.getDfcIntf().deleteMo(selNode.getMo().getRDN());
            }
        }
        // The root is reloaded, since the deleted folders may have different parents; without a
        // root node, this node's parent is reloaded. The cast assumes the parent is a MoNode.
        MoNode rootNode = _parentTreeView.findNodeByMoId(null, dfcutil.getDfcIntf().getTmpFlowRootRoot().getRDN());
        _parentTreeView.reloadData(rootNode != null ? rootNode : (MoNode) getNode().getParent(), true);
    }

    public void OnCreateFlow() throws Exception {
        // The name is asked for with no default text.
        String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name") + " : ");
        if (ToolUtilities.isStringEmpty(sNewName))
            return;

        DCoreRoot job = new DCoreRoot();
        job.setName(sNewName);
        // The parent RDN is this folder's, so the new temp job is created inside it.
        job.setPDN(getRDN());
        // The object returned by createTmpFlow is kept, because its RDN is the one selected after
        // the reload.
        job = dfcutil.getDfcIntf().createTmpFlow(job);

        // This folder is reloaded first, and then the new job is selected by its RDN.
        _parentTreeView.reloadData(_node, true);
        _parentTreeView.selectMoNode(job.getRDN());
    }


}
