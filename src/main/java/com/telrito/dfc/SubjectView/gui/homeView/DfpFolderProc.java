/*
 * Handles a folder node in the E.BOM tree. Its children are fetched from the folder and sorted so
 * that sub-folders are grouped apart from other objects. Its right-click menu offers a new E.BOM,
 * a new sub-folder, renaming and deleting. The four menu items are built once per instance with
 * this object as their listener, and actionPerformed tells them apart by event source. Each
 * handler asks for input, changes objects through the dfc interface, then reloads the tree view
 * and, after a creation, selects the new node.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.DFlowPattern.DfpFolder;
import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class DfpFolderProc extends BaseNodeProc implements ActionListener {
    /**
     * actionPerformed matches items by reference, so the popup must add these same instances, not
     * new ones.
     */
    JMenuItem jMItem_NewDFP=GuiUtil.createMenuItem("add.gif", dfcutil.getString("New E.Bom"), this);
    
    protected JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
    protected JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
    protected JMenuItem jMItem_CreateFolder = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder"), this);
    
    public DfpFolderProc(SvHomeTreeView parentTree, MoNode node) {
        super(parentTree, node);
    }
    
    @Override
    public List getChildList() throws Exception {
        List lstChild = dfcutil.getDfcIntf().getFolderChild(getMo().getRDN());
        return sortChild(lstChild);
    }

    
    /**
     * Sorts the given list in place, so it must be modifiable, and returns that same reference
     * rather than a copy.
     */
    public List sortChild(List lstChild){
        Collections.sort(lstChild, new Comparator(){
            @Override
            public int compare(Object o1, Object o2) {
                // Nulls and entries that are not ManagedData compare equal to every other entry.
                if(o1 == null  || o2 == null || !(o1 instanceof ManagedData) || !(o2 instanceof ManagedData)){
                    return 0;
                }
                ManagedData mo1 = (ManagedData)o1;
                ManagedData mo2 = (ManagedData)o2;
                
                // A folder maps to -1 and any other object to 0, so a folder compared with a DFP
                // gives compareInt(-1, 0). The mapped values differ only when exactly one of the
                // pair is a folder.
                int folder1 = 0;
                int folder2 = 0;
                if(mo1 instanceof FolderMo)folder1 = -1;
                if(mo2 instanceof FolderMo)folder2 = -1;
                
                if(folder1 != folder2){
                    return ToolUtilities.compareInt(folder1, folder2);
                }
                
                // Only pairs that are both folders or both non-folders reach this step, and they
                // are ordered by GUID.
                return ToolUtilities.compareString(PIMBase.getGUID(mo1), PIMBase.getGUID(mo2), true);
            }});
        
        return lstChild;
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
        pop.add(jMItem_NewDFP);
        pop.addSeparator();
        pop.add(jMItem_CreateFolder);
        pop.add(jMItem_Modify);
        pop.addSeparator();
        pop.add(jMItem_Delete);
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        renderer.setIcon(GuiResource.getIcon("dfc/folder_16.png"));
        renderer.setText(_node.mo.getName());
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        try{
            // Dispatch compares the event source with the item fields; any other source does
            // nothing.
            if(e.getSource() == jMItem_NewDFP){
                OnCreateDFP();
            }else if(e.getSource() == jMItem_Modify){
                OnModify();
            }else if(e.getSource() == jMItem_Delete){
                OnDelete();
            }else if(e.getSource() == jMItem_CreateFolder){
                OnBtnCreateFolder(_parentTreeView, _node);
            }
        }catch(Exception exp){
            DetailErrorMsg.showError(_parentTreeView , exp);
        }
    }
    
    
    public void OnCreateDFP() throws Exception{
        // The dialog is pre-filled with a default name, and empty input stops here.
        String sNewName=JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"),"New E.BOM");
        if(ToolUtilities.isStringEmpty(sNewName)){
            return;
        }
        
        DFP dfPat = new DFP();
        // The entered name becomes the new pattern's GUID, which is also the key that sortChild
        // orders by.
        dfPat.setGUID(sNewName);
        dfPat = dfcutil.getDfcIntf().createDFPattern(dfPat);
        //移动到当前的目录下
        dfcutil.getDfcIntf().moveMo2Folder(dfPat.getRDN(), this.getRDN(), false);
        
        // This folder is reloaded before the new pattern is selected, so that its node exists
        // beneath it.
        _parentTreeView.reloadData(_node,true);
        _parentTreeView.selectMoNodeLater(dfPat.getRDN());
    }
    
    /**
     * Takes the tree and node as parameters instead of this proc's fields. The new folder's parent
     * DN is that node's object id, so the folder nests under whichever node is passed.
     */
    public static void OnBtnCreateFolder(SvHomeTreeView tree, MoNode treeNode) throws Exception{
        String sNewName=JOptionPane.showInputDialog(tree, dfcutil.getString("Input new name") + " : ");
        if(ToolUtilities.isStringEmpty(sNewName))return;
        
        DfpFolder folder = (DfpFolder) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(DfpFolder.class));
        folder.setPDN(treeNode.getMoID());
        folder.setName(sNewName);
        folder = (DfpFolder)dfcutil.getDfcIntf().createMo(folder);
        tree.reloadDataLater(treeNode, true);
        tree.selectMoNodeLater(folder.getRDN());
    }
    
    
    public void OnModify() throws Exception{
        String sNewName=JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"),_node.mo.getName());
        // A name equal to the current one by compareString skips the update call entirely.
        if(ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName,_node.mo.getName())==0){
            return;
        }
        // The rename is made on a clone, and this node's object is replaced only by what updateMo
        // returns, so a failed update leaves the node as it was.
        FolderMo newMo = (FolderMo)(_node.mo.clone());
        newMo.setName(sNewName);
        newMo = (FolderMo)dfcutil.getDfcIntf().updateMo(newMo);
        _node.mo = newMo;
        
        // 更新Tree显示
        GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
        _parentTreeView.reloadDataLater(_node ,true,true);
    }
    
    public void OnDelete() throws Exception{
        // showConfirmDialog returns 0 for YES_OPTION; any other answer, including closing the
        // dialog, aborts.
        if(0!=JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"),"",JOptionPane.YES_NO_OPTION)){
            return;
        }
        List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
        // With no selection, only this node's own object is deleted, whatever its type. Otherwise
        // the selection decides, and this node is deleted only if it is among the selected
        // folders.
        if(ToolUtilities.isObjectEmpty(selNodes)){
            dfcutil.getDfcIntf().deleteMo(_node.mo.getRDN());
        }else{
            for(MoNode selNode : selNodes){
                // Only folders are deleted; null nodes and other kinds of object are skipped.
                if(selNode != null && selNode.getMo() instanceof DfpFolder){
                    dfcutil.getDfcIntf().deleteMo(selNode.getMo().getRDN());
                }
            }
        }
        // The deleted folders may have different parents, so the root is reloaded; without a root
        // node, this node's parent is reloaded.
        MoNode rootNode = _parentTreeView.findNodeByMoId(null, dfcutil.getDfcIntf().getDFPRoot().getRDN());
        _parentTreeView.reloadData(rootNode != null ? rootNode : (MoNode)_node.getParent() ,true);
    }
}
