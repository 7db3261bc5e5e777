/*
 * Handles FBom folder nodes, including the FBom root, in the home tree: children are fetched for
 * this folder's RDN and sorted with folders first, and the right-click menu offers creating an
 * FBom or a subfolder, renaming, deleting and a compile check. Each menu click lands in
 * actionPerformed, which dispatches by comparing the event source with the item references and
 * shows any Throwable in an error dialog. Each action ends by reloading the affected tree nodes
 * and, when something was created, selecting it by RDN. The static helpers take the tree and node
 * as arguments, so they work without a handler instance.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.FBomOpener;
import com.telrito.dfc.SubjectView.gui.ModelSelectView;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.FBomFolder;
import modeldef.com.telrito.dfc.mda.FBomRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class FBomFolderProc extends BaseNodeProc implements ActionListener
{

    /**
     * Each item is built per handler with this object as its listener; actionPerformed compares
     * event sources against these references.
     */
    protected JMenuItem jMItem_Delete          = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
    protected JMenuItem jMItem_Modify          = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
    protected JMenuItem jMItem_CreateFolder    = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder"), this);
    protected JMenuItem jMItem_Create          = GuiUtil.createMenuItem("dfc/cpim.png", dfcutil.getString("New FBom"), this);
    protected JMenuItem jMItem_CompileCheck    = GuiUtil.createMenuItem("dev/compile_16.png", dfcutil.getString("Compile Check"), this);

    public FBomFolderProc(SvHomeTreeView tree, MoNode mnode)
    {
        super(tree, mnode);
    }

    public List getChildList() throws Exception
    {
        return sortChild(dfcutil.getDfcIntf().getFolderChild(getMo().getRDN()));
    }

    public List sortChild(List lstChild)
    {

        // Collections.sort reorders the given list in place, so the returned list is the same
        // object; folders are separated from other MOs first, and entries of the same kind are
        // then ordered by GUID.
        Collections.sort(lstChild, new Comparator()
        {

            public int compare(Object o1, Object o2)
            {
                // Nulls and entries that are not ManagedData compare as equal to everything
                // instead of throwing.
                if (o1 == null || o2 == null)
                    return 0;
                if (!(o1 instanceof ManagedData) ||
                        !(o2 instanceof ManagedData))
                    return 0;
                ManagedData mo1 = (ManagedData) o1;
                ManagedData mo2 = (ManagedData) o2;

                // A FolderMo gets -1 and any other MO gets 0; for a folder against an FBom this
                // gives compareInt(-1, 0), so if that ordering is ascending the folder comes
                // first.
                int folder1 = 0;
                int folder2 = 0;
                if (mo1 instanceof FolderMo)
                    folder1 = -1;
                if (mo2 instanceof FolderMo)
                    folder2 = -1;
                if (folder1 != folder2)
                    return ToolUtilities.compareInt(folder1, folder2);

                return ToolUtilities.compareString(PIMBase.getGUID(mo1), PIMBase.getGUID(mo2), true);
            }
        });

        return lstChild;
    }

	public Dockable getDetailPanel() throws Exception
	{
		return null;
	}

    public boolean isLeaf()
    {
        return false;
    }

    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode)
    {
        pop.addSeparator();
        pop.add(jMItem_Create);
        pop.addSeparator();
        pop.add(jMItem_CreateFolder);
        // The FBom root itself is never offered Modify or Delete, only its subfolders are; Compile
        // Check is added in every case.
        if(!(getMo() instanceof FBomRoot)){
            pop.add(jMItem_Modify);
            pop.addSeparator();
            pop.add(jMItem_Delete);
        }
        pop.add(jMItem_CompileCheck);
    }

    public void renderNode(DefaultTreeCellRenderer render)
	{
		render.setIcon(GuiResource.getIcon("dfc/fbom_folder.png"));
        render.setText(_node.mo.getName());
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == jMItem_Modify)
                OnModify();
            else if (e.getSource() == jMItem_Delete)
                OnDelete();
            else if (e.getSource() == jMItem_CreateFolder)
                OnBtnCreateFolder(_parentTreeView,_node);
            else if (e.getSource() == jMItem_CreateFolder)
                OnBtnCreateFolder(_parentTreeView,_node);
            else if (e.getSource()== jMItem_Create)
                OnCreateFBom(getTree(),getNode());
            else if (e.getSource()== jMItem_CompileCheck)
                OnCompileCheck();
        } catch (Throwable exp)
        {
            DetailErrorMsg.showError(_parentTreeView,exp);
        }
    }

    public void OnModify() throws Exception
    {
        // Returns without any change when the answer is empty or equal to the current name.
        String sNewName = JOptionPane.showInputDialog(_parentTreeView,dfcutil.getString("Input new name"),_node.mo.getName());
        if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName,_node.mo.getName()) == 0)
            return;

        // The clone is renamed and sent to updateMo; the MO that comes back replaces the node's MO
        // before the tree node is repainted and reloaded.
        FolderMo newMo = (FolderMo)_node.mo.clone();
        newMo.setName(sNewName);
        newMo = (FolderMo)dfcutil.getDfcIntf().updateMo(newMo);
        _node.mo = newMo;
        GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
        _parentTreeView.reloadDataLater(_node, true, true);
    }

	public void OnDelete() throws Exception
	{
        // Any answer other than YES_OPTION (0) cancels the delete.
        if(0!=JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items") , "" , JOptionPane.YES_NO_OPTION))
            return;

        // Every deleted folder passes the FBom root's RDN to deleteFolderAndMove as the move
        // target.
        String rootRdn = dfcutil.getDfcIntf().getFBomRoot().getRDN();
        List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
        // With nothing selected, only this node's folder is deleted; otherwise this node is
        // handled only if it is itself among the selected FBomFolder nodes.
        if (ToolUtilities.isObjectEmpty(selNodes))
            dfcutil.getDfcIntf().deleteFolderAndMove(_node.mo.getRDN(),rootRdn);
        else
        {
            for (MoNode selNode : selNodes)
            {
                // Only folders are deleted; null nodes and other kinds of object are skipped.
                if (selNode != null && selNode.getMo() instanceof FBomFolder)
                    dfcutil.getDfcIntf().deleteFolderAndMove(selNode.getMo().getRDN(),rootRdn);
            }
        }
        // The parent is reloaded to drop the deleted folders, and the root node, if it is found in
        // the tree, is reloaded as well because its RDN was the move target.
        _parentTreeView.reloadData((MoNode)_node.getParent(), true);
        MoNode rootNode = _parentTreeView.findNodeByMoId(null,rootRdn);
        if(rootNode != null)
            _parentTreeView.reloadData(rootNode, true);
    }

    public static Model showSelectPIM() throws Exception
    {
        // The picker lists only models that CPIMBase.isCPIM accepts.
        ModelSelectView selView = new ModelSelectView(){
            public boolean isModelVisible(Model mo){
                return CPIMBase.isCPIM(mo);
            }
        };
        selView.OnRefreshAll();

        selView.setBorder(BorderFactory.createLineBorder(Color.gray));
        // The undecorated 340x400 dialog is placed at the mouse position within the topology
        // window.
        Point ptM = CNClientUtil.getTopoWindow().getMousePosition();
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(selView,
                CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
        dlg.setPreferredSize(new Dimension(340, 400));
        GuiUtil.setDialogUndecorated(dlg, true);
        dlg.pack();
        dlg.setLocation(ptM);

        // Returns null when the dialog is dismissed or the selected node does not hold a Model.
        if (!dlg.showModel(true))
            return null;
        ModelTreeView.ModelNode modelNode = selView.getSelectedNode();
        if(modelNode==null || !(modelNode.mo instanceof Model))
            return null;
        return (Model) modelNode.mo;
    }

	public static void OnCreateFBom(SvHomeTreeView tree,MoNode pNode)throws Exception
	{
        FBom fbom = (FBom)dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(FBom.class)) ;
        // The ID is set to the negation of a freshly allocated random number before the MO is
        // created.
        fbom.setID(-1L*ToolUtilities.allocRandomID());
        // The new FBom is first parented under the FBom root, then moved into the clicked folder
        // after createMo.
        fbom.setPDN(dfcutil.getDfcIntf().getFBomRoot().getRDN());

        String name = "FBomNew";
        // Probes FBomNew1, FBomNew2 and so on, stopping at the first name with no existing FBom;
        // for example, if FBomNew1 and FBomNew2 exist, the name becomes FBomNew3.
        for(int i=1;i<Integer.MAX_VALUE;i++){
            name = "FBomNew"+i;
            ManagedData exist = dfcutil.getDfcIntf().getMoByName(MDUtil.getClassNameForMo(FBom.class),null,name);
            if(exist==null)
                break;
        }
        // Initial code is generated from the chosen name and set on the MO before it is created.
        String code = FBom.initDefaultCode(name);
        fbom.setCode(code, true);
        fbom = (FBom)dfcutil.getDfcIntf().createMo(fbom);
        dfcutil.getDfcIntf().moveMo2Folder(fbom.getRDN(), pNode.getMoID(), false);
        // The editor opens first, then a reload of the folder and a selection of the new FBom by
        // RDN are queued.
        FBomOpener.openEditor(fbom);
        tree.reloadDataLater(pNode, true);
        tree.selectMoNodeLater(fbom.getRDN());
    }

    public static void OnBtnCreateFolder(SvHomeTreeView tree,MoNode treeNode) throws Exception
    {
        String sNewName = JOptionPane.showInputDialog(tree, dfcutil.getString("Input new name") + " : ");

        if (ToolUtilities.isStringEmpty(sNewName))
            return;
        // Saves a folder with the entered name under this node's MO ID, then queues a reload of
        // that node and a selection of the new folder.
        FBomFolder folder =  dfcutil.getDfcIntf().saveFBomFolder(sNewName, treeNode.getMoID(), false);
        tree.reloadDataLater(treeNode, true);
        tree.selectMoNodeLater(folder.getRDN());
    }

    public void OnCompileCheck() throws Exception
    {
        // Runs the DFC interface method named compileCheckChildFBom, with this node's RDN as its
        // only argument, while a wait dialog is shown; this node is reloaded afterwards.
        JWaitDialog.showWaitDialog(dfcutil.getString("Compile Check"), getTree(), dfcutil.getDfcIntf(),
                "compileCheckChildFBom", new Object[]{getRDN()});
        getTree().reloadDataLater(getNode(), true);
    }
}
