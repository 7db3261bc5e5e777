/*
 * Shows development requirements, subjects and checked-out models as a tree, adding to
 * SvSubjectTreeView_Old a backlog-based subject creation, a popup menu that depends on the
 * selection, and live updates on requirement changes and subject renames. Creating a subject opens
 * a modal backlog picker that hides backlogs the current user has already checked out, then
 * creates an SVSubject under the chosen backlog and reloads the tree. Children of the root,
 * DevRoot and DevRequirement come from the server filtered by user; other levels and node types
 * fall back to the superclass. Debug mode changes several paths, exposing the superclass create
 * action, extra delete items and subject owners.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.SvBacklogTreeSelectView;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.Develop.DevRoot;
import modeldef.com.telrito.dfc.SubjectView.SVBase;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;

public class SvSubjectTreeView  extends SvSubjectTreeView_Old{
    
   
    
    //根据Backlog创建主题
    @Override
    public void OnBtnCreate() throws RemoteException, McException, Exception{
        // Entry point for the create action.
        ManagedData pMo = null ;
        MoNode selNode = getSelectedNode() ;
        if( selNode != null && selNode.mo != null ){
            pMo = selNode.mo ;
        }
        // Creation is refused when a subject node is selected; with no selection or any other node
        // the picker opens.
        if(pMo != null && pMo instanceof SVSubject){
            return ;
        }
        // Debug mode skips the backlog picker and uses the superclass creation instead.
        if(ToolUtilities.isDebug()){
            super.OnBtnCreate() ;
            return ;
        }
        //获取已经被检出的backlog列表
        final Set<String> chkBacklog = dfcutil.getDfcIntf().getCheckoutBacklogRdn(CNClientUtil.getUser()) ;
        //打开选择对话框
        SvBacklogTreeSelectView bklgView = new SvBacklogTreeSelectView(){
            //过滤掉已经检出的backlog
            @Override
            public MoNode insertNode(MoNode root, ManagedData mo){
                // Returning null keeps the backlog out of the picker; the set is fetched once,
                // before the dialog opens.
                if(mo != null && chkBacklog.contains(mo.getRDN())){
                    return null ;
                }
                return super.insertNode(root, mo);
            }
        } ;
        // Modal dialog of 600 by 300, centered, and shown again on each pass of the loop below.
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(bklgView, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true) ;
        dlg.setPreferredSize(new Dimension(600, 300));
        dlg.pack() ;
        GuiUtil.centerWindow(dlg);
        //如果没有选择则继续循环提示用户选择
        for (DevBacklog bklg = null; bklg == null; ) {
            //如果取消则直接退出
            if(!dlg.showModel()){
                return ;
            }
            // The loop ends on cancel or after one subject is created, since a non-null backlog
            // ends its condition; an empty choice shows a message and reopens the same dialog.
            bklg = bklgView.getSelectedBklg() ;
            if(bklg == null){
                JOptionPane.showMessageDialog(this, dfcutil.getString("Please select backlog for creating subject"));
            }else{
                //创建主题对象
                OnBtnCreateSubjectFromBklg(bklg) ;
            }
        }
    }
    
    public void OnBtnCreateSubjectFromBklg(DevBacklog bklg) throws Exception{
        SVSubject subject = new SVSubject();
        // The subject is placed under the backlog by its RDN, named after the backlog's title and
        // owned by the current user.
        subject.setPDN(bklg.getRDN()) ;
        subject.setName(bklg.getTitle()) ;
        subject.setUser(CNClientUtil.getUser()) ;
        subject = (SVSubject) dfcutil.getDfcIntf().createMo(subject) ;
        // The tree is reloaded with a null node and then expanded two levels deep.
        this.reloadData(null);
        GuiUtil.expandTreeLater(jTree, _root, 2);
    }
    
  //重写子节点的获取函数
    @Override
    public List getChildList(ManagedData pMo) throws Exception{
        // A null parent stands for the tree root, so the RootMD singleton is used in its place.
        Object o = pMo ;
        if(o == null ){
            o = RootMD.getInstance();
        }
        if( o != null && ( o instanceof RootMD 
                || o instanceof DevRoot || o instanceof DevRequirement)){
            List lst = null ;
            // Debug mode together with a root login passes an empty user string instead of the
            // current user.
            if(ToolUtilities.isDebug() && CNClientUtil.isRoot()){
                lst = dfcutil.getDfcIntf().getDevChildByUser(((ManagedData) o).getRDN(),"");
            }else{
                lst = dfcutil.getDfcIntf().getDevChildByUser(((ManagedData) o).getRDN() ,CNClientUtil.getUser());
            }
            // In debug mode the root level, and not DevRoot or DevRequirement, also appends the
            // superclass's children after the server's list.
            if(ToolUtilities.isDebug() && !(o instanceof DevRoot) && !(o instanceof DevRequirement)){
                lst.addAll(super.getChildList((ManagedData) o)); 
            }
            return lst ;
        }else{
            return super.getChildList((ManagedData) o);
        }
    }
    
    @Override
    public void renderMoNode(DefaultTreeCellRenderer renderer, MoNode node){
        if(node != null  && node.mo != null && node.mo instanceof DevRequirement){
            DevRequirement req = (DevRequirement) node.mo ;
            renderer.setText(req.getTitle());
            renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getDevRequirementIcon()));
        }else if(node != null  && node.mo != null && node.mo instanceof SVSubject){
            SVSubject subj = (SVSubject) node.mo ;
            // In debug mode the owner is appended, so a subject named Alpha owned by dev1 shows as
            // Alpha(dev1).
            renderer.setText(subj.getName() + (ToolUtilities.isDebug() ? "(" + subj.getUser() + ")" : ""));
            renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getDevBacklogIcon()));
        }else{
            super.renderMoNode(renderer, node);
        }
    }
    
    
    
    @Override
    public void OnRightClickTreeNode(int iSelRow, final MouseEvent e) throws Exception{
        // A fresh menu is built on every right click and always starts with Refresh.
        jPop_Menu = new JPopupMenu() ;
        jPop_Menu.add(jMItem_Refresh) ;
        List<MoNode> selNodes  = getSelectedNodes() ;
        if( ToolUtilities.isObjectEmpty(selNodes) ){
            //树上没有选中的节点
            jPop_Menu.add(jMItem_Create) ;
        }else if(selNodes.size() == 1){
            MoNode selNode  = selNodes.get(0) ;
            // A single selected node without a managed object returns before show, so no menu
            // appears, not even Refresh.
            if(selNode.mo == null)
                return ;
            String sModelRdn = null ;
            // Only MDBase objects supply a model RDN; for others it stays null for the inheritance
            // test below.
            if(selNode.mo instanceof MDBase){
                sModelRdn = ((MDBase)selNode.mo).getModelRDN() ;
            }
            // The SVBase test runs before the PSM inheritance test, so an SVBase node never gets
            // the PSM items.
            if(selNode.mo instanceof SVBase){
                jPop_Menu.add(jMItem_Delete) ;
                if(selNode.mo instanceof SVSubject){
                    if(ToolUtilities.isDebug()){
                        jPop_Menu.add(jMItem_Modify) ;
                    }
                    jPop_Menu.addSeparator() ;
                    jPop_Menu.add(jMItem_CreatePSM) ;
                    jPop_Menu.add(jMItem_CreatePIM) ;
                    jPop_Menu.add(jMItem_CreateEnv) ;
                    jPop_Menu.add(jMItem_CreateEnvVar) ;
                    jPop_Menu.add(jMItem_ImportPsmExcel) ;
                    jPop_Menu.addSeparator();
                    jPop_Menu.add(jMItem_CheckOutPSM) ;
                    jPop_Menu.add(jMItem_CheckOutFlow) ;
                    jPop_Menu.add(jMItem_CheckOutPIM) ;
                    jPop_Menu.add(jMItem_CheckOutEnv) ;
                    jPop_Menu.add(jMItem_CheckOutEnvVar) ;
                    jPop_Menu.addSeparator();
                    jPop_Menu.add(jMItem_CheckIn) ;
                }else{
                    jPop_Menu.add(jMItem_Modify) ;
                    jPop_Menu.add(jMItem_Create) ;
                }
            }else if( dfcutil.getDfcIntf().isInheritedFromClass(sModelRdn, MDUtil.getClassNameForMo(SVPSM.class))){
                if(ToolUtilities.isDebug()){
                    jPop_Menu.add(jMItem_Delete) ;   
                }
                jPop_Menu.addSeparator() ; 
                jPop_Menu.add(jMItem_Deletelocal) ;
                jPop_Menu.add(jMItem_UndeleteLocal) ;    
                jPop_Menu.addSeparator() ;
                jPop_Menu.add(jMItem_Unlock) ;
                if(LockUtil.canDoRevert(selNode.mo)){
                    jPop_Menu.add(jMItem_Revert) ; 
                }
            }else if(selNode.mo instanceof SVModelTag){ //如果是 SVPIM 则过滤掉删除节点的菜单
                jPop_Menu.addSeparator() ;
                jPop_Menu.add(jMItem_Deletelocal) ;  //只保留本地删除菜单
                jPop_Menu.add(jMItem_UndeleteLocal) ; 
                if(LockUtil.canDoRevert(selNode.mo)){
                    jPop_Menu.add(jMItem_Revert) ; 
                }
                // Tags offer Unlock only when unlocking is allowed and the tag has no
                // modifications.
                if(LockUtil.canDoUnlock(selNode.mo) && !LockUtil.isModified(selNode.mo)){
                    jPop_Menu.add(jMItem_Unlock) ;  
                }
            }else if(selNode.mo instanceof SVEnvMo ){
                // Environment objects get extra items only under an exclusive lock; otherwise
                // their menu holds just Refresh.
                if(LockUtil.isLockExclusive(selNode.mo)){
                    jPop_Menu.addSeparator() ;
                    jPop_Menu.add(jMItem_Deletelocal) ;  //只保留本地删除菜单
                    jPop_Menu.add(jMItem_UndeleteLocal) ; 
                    if(LockUtil.canDoRevert(selNode.mo)){
                        jPop_Menu.add(jMItem_Revert) ; 
                    }
                    if(LockUtil.canDoUnlock(selNode.mo)){
                        jPop_Menu.add(jMItem_Unlock) ;  
                    }
                }
            }else if(selNode.mo instanceof SVDCoreRoot){
                SVDCoreRoot flowRoot = (SVDCoreRoot) selNode.mo ;
                // Only temporary flows can be deleted from this menu.
                if(flowRoot.isTempFlow()){
                    jPop_Menu.add(jMItem_Delete) ;
                }
            }else if( ToolUtilities.isDebug() ){
                jPop_Menu.add(jMItem_Delete) ;
            }
        }else{
            if(ToolUtilities.isDebug()){
                jPop_Menu.add(jMItem_Delete) ;   
            }
            // With several nodes, the PSM items appear if any selected node is a PSM, and Revert
            // if any PSM can be reverted; for example, two PSMs of which one is revertible plus
            // one other node give local delete, undelete, Unlock and Revert.
            boolean hasPsm = false ;
            boolean canRevert = false ;
            for (MoNode node : selNodes) {
                if(node.mo != null &&  SvGuiUtil.isSvPsm(node.mo) ){
                    hasPsm = true ;
                    if(LockUtil.canDoRevert(node.mo)){
                        canRevert = true ;
                    }
                }
            }
            if(hasPsm){
                jPop_Menu.addSeparator() ;
                jPop_Menu.add(jMItem_Deletelocal) ;  //只保留本地删除菜单
                jPop_Menu.add(jMItem_UndeleteLocal) ; 
                jPop_Menu.addSeparator() ;
                jPop_Menu.add(jMItem_Unlock) ;
                if(canRevert){
                    jPop_Menu.add(jMItem_Revert) ;
                }
            }
        }
        //显示弹出菜单
        jPop_Menu.show(jTree, e.getPoint().x + 5, e.getPoint().y + 5);
    }
    
    
    @Override
    public void initGuiEventLsnr(){
        // Superclass listeners are registered first; the requirement listener is wired by method
        // name, so renaming OnEvent_ReqModified breaks it.
        super.initGuiEventLsnr() ;
        //注册需求变更监听器
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DEV_REQUIRE_MODIFIED, //
                this,"OnEvent_ReqModified");
        //注册主题重命名监听器
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_SUBJECT_RENAME, //
                new GuiEventListener(){
                    @Override
                    public Component getBindComponent(){
                        return SvSubjectTreeView.this ;
                    }
                    @Override
                    public boolean handleEvent(GuiEvent evt){
                        // Parameters 0 and 2 carry the subject RDN and the new name;
                        // OnSubjectRenamed is invoked later by its name, so the string and the
                        // method name must stay in step.
                        GuiUtil.invokeLater(SvSubjectTreeView.this, "OnSubjectRenamed", new Object[]{ evt.getString(0), evt.getString(2) });
                        return false ;
                    }
                });
    }
    
    
    
    
    
//    ******************************************************************************************************************************************************
//    *   Gui Event process                                                                                                              *
//    ******************************************************************************************************************************************************
    
    public void OnEvent_ReqModified(GuiEvent evt){
        // Searches the tree from its root for the requirement's RDN; a requirement not in the tree
        // is ignored, otherwise reloadData is called on that node and a failure is printed rather
        // than thrown.
        String reqRDN = evt.getString(0) ;
        MoNode node = findNodeByMoId(null, reqRDN) ;
        if(node == null || node.mo == null){
            return ;
        }
        try{
            reloadData(node) ;
        }catch(Exception exp){
            exp.printStackTrace();
        }
        
    }
    
    public void OnSubjectRenamed(String subjectRDN, String newName){
        MoNode node = findNodeByMoId(null, subjectRDN) ;
        // Nodes that are absent or not subjects are ignored.
        if(node == null || node.mo == null || !(node.mo instanceof SVSubject)){
            return ;
        }
        SVSubject subj = (SVSubject) node.mo ;
        try{
            // Only the cached subject's name is changed here; a validation failure is printed and
            // the node is still redrawn.
            subj.setName(newName) ;
        }catch(McValidationException exp){
            exp.printStackTrace();
        }
        GuiUtil.updateTreeNode(jTree, node);
    }
    
    
    
    
}
