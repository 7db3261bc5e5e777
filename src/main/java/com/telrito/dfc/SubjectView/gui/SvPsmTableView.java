/*
 * Shows one PIM model of a subject as a dockable view holding a single SvPSMTablePanel, and keeps
 * that view in step with server notifications. showSvPsmList stores the subject and model and
 * builds the view through jbInit. initGuiEventLsnr then registers the panel's listeners plus four
 * server listeners bound to this view. A modification of the shown model rebuilds the view with
 * the new model. A deletion of the model, or a deletion or emptying of a checkout tag of this
 * subject that names the model, closes the tab. showSvPsmList must run before initGuiEventLsnr,
 * because the panel field is set only in jbInit.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;

public class SvPsmTableView extends DFCBaseDockView{
    
    /**
     * Model whose RDN is matched against every modify and delete notification; while it is null
     * every such notification is ignored.
     */
    Model _svPim ;
    
    /**
     * Subject owning the model; its RDN filters tag events, and it is passed back unchanged when a
     * modification rebuilds the view.
     */
    SVSubject      _subject ;
    
    SvPSMTablePanel _jTbl_Psm;

    
    public void showSvPsmList(SVSubject subject, Model svPim){
        _subject = subject ;
        _svPim = svPim;
        jbInit() ;
    }
    
    /**
     * Rebuilds the whole view so it can be called again on each model change; removeAll drops the
     * previous panel, and the dock key is recomputed from the subject and model, so both must be
     * non-null.
     */
    public void jbInit(){
        removeAll() ;
        //设置单元KEY
        this.getDockKey().setIcon(GuiResource.getIcon("dev/pim_table.png")) ;
        this.getDockKey().setKey(SvGuiUtil.getPimGroupKey(_subject, _svPim)) ;
        this.getDockKey().setName(_svPim.getNameText()) ;
        this.getDockKey().setTooltip(_subject.getName() + " / " + _svPim.getFullName()) ;
        
        // A null old panel marks the first build, where the panel's listeners are left to
        // initGuiEventLsnr.
        SvPSMTablePanel oldPanel = _jTbl_Psm ;
        _jTbl_Psm = new SvPSMTablePanel() ;
        _jTbl_Psm.showModelData(_subject, _svPim);
        
        // A one-cell grid makes the panel fill the whole view.
        this.setLayout(new GridLayout(1,1));
        this.add(_jTbl_Psm);
        // On a rebuild the replaced panel's listeners move to the new one.
        if( oldPanel != null ){
            dfcutil.removeAllListenerOfComponent(oldPanel) ;
            _jTbl_Psm.initGuiEventLsnr() ;
        }
        revalidate() ;
        repaint() ;
    }
    
    @Override
    public void initGuiEventLsnr(){
        _jTbl_Psm.initGuiEventLsnr() ;
        //注册PIM变更监听器
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_MODEL_MODIFIED, //
                new GuiEventListener(){
                    @Override
                    public Component getBindComponent(){
                        return SvPsmTableView.this ;
                    }
                    @Override
                    public boolean handleEvent(GuiEvent evt){
                        // The modified model comes as parameter 1 here, while the delete event
                        // below carries it as parameter 0.
                        Model pim = (Model) evt.getParam(1) ;
                        OnNotifyPimModified(pim) ;
                        return false;
                    }
                });
        //注册PIM删除监听器
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_MODEL_DELETED, //
                new GuiEventListener(){
                    @Override
                    public Component getBindComponent(){
                        return SvPsmTableView.this ;
                    }
                    @Override
                    public boolean handleEvent(GuiEvent evt){
                        Model pim = (Model) evt.getParam(0) ;
                        OnNotifyPimDeleted(pim.getRDN()) ;
                        return false;
                    }
                });
        //注册检出标签删除
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_TAG_DELETED, //
                new GuiEventListener(){
                    @Override
                    public Component getBindComponent(){
                        return SvPsmTableView.this ;
                    }
                    @Override
                    public boolean handleEvent(GuiEvent evt){
                        SVModelTag tag = (SVModelTag) evt.getParam(0) ;
                        // A tag is handled only if the RDN taken from its parent DN equals this
                        // subject's RDN; a tag of another subject, or one with no parent DN, is
                        // ignored even when its local PIM RDN matches.
                        if( _subject == null || tag.getPDN() == null 
                                || !ToolUtilities.isStringEqual(DNParser.getRDN(tag.getPDN()), _subject.getRDN()) ){
                            return false ;
                        }
                        OnNotifyPimDeleted(tag.getLocalPIMRdn()) ;
                        return false;
                    }
                });  
        //检出标签中的PSM列表为空事件
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_TAG_PSM_IS_ENMPTY, //
                new GuiEventListener(){
                    @Override
                    public Component getBindComponent(){
                        return SvPsmTableView.this ;
                    }
                    @Override
                    public boolean handleEvent(GuiEvent evt){
                        SVModelTag tag = (SVModelTag) evt.getParam(0) ;
                        if( _subject == null || tag.getPDN() == null 
                                || !ToolUtilities.isStringEqual(DNParser.getRDN(tag.getPDN()), _subject.getRDN()) ){
                            return false ;
                        }
                        OnNotifyPimDeleted(tag.getLocalPIMRdn()) ;
                        return false;
                    }
                });  
    }
    
    
    
//    ******************************************************************************************************************************************************
//    *   Server event receiver function define                                                                                                              *
//    ******************************************************************************************************************************************************
    
    public void OnNotifyPimModified(Model pim){
        if( pim == null ) return ;
        if( _svPim == null || !ToolUtilities.isStringEqual(_svPim.getRDN(), pim.getRDN())) return ;
        // The rebuild is queued through GuiUtil.invokeLater, which calls showSvPsmList by its
        // name, so renaming that method breaks this path.
        GuiUtil.invokeLater(this, "showSvPsmList", new Object[]{_subject, pim}) ;
    }
    
    public void OnNotifyPimDeleted(String sModelRdn){
        // A null RDN, an unset model or a different RDN leaves the tab open.
        if( sModelRdn == null || _svPim == null || !ToolUtilities.isStringEqual(_svPim.getRDN(), sModelRdn)) return ;
        //关闭该 PIM 相关TAB
        SvGuiUtil.closeMainTabView(this) ;
    }
    
}
