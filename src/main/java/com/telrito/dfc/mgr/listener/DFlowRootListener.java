/*
 * Keeps the flow manager's cache, component data and GUI notifications in step with the creation,
 * update and deletion of flow root objects. Each handler first ignores null sources, sources that
 * are not DCoreRoot, and ScheduleTaskMo instances, then refreshes FlowMgr's flow cache. Delete and
 * update go on to fire server events and clear component IO data. All three handlers return true;
 * stopAndClearCache, OnDCoreRootUpdated and the delete-time component clear are wrapped so that
 * their errors are only logged.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.CheckoutMgr;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.FlowMgr;
import com.telrito.dfc.mgr.component.CmpMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;

public class DFlowRootListener extends DefaultChangeListener{
    public static final String LOG = "DCoreJob Mo Listener";
	static DFlowRootListener _instance=null;
	public static synchronized DFlowRootListener getInstance() {
		if(_instance==null)
			_instance=new DFlowRootListener();
		return _instance;
	}
    private DFlowRootListener() {
    }
    
    @Override
    public boolean notifyDelete(MDDataEvent event) {
        ManagedData mo=event.getSourceMO();
        // ScheduleTaskMo instances are skipped even when they are DCoreRoot objects, so their
        // events pass through with no effect.
        if(mo==null || !(mo instanceof DCoreRoot) || mo instanceof ScheduleTaskMo)
            return true;

        // The cache update runs before the system-fixed check, so a fixed flow is still refreshed
        // in the cache but gets none of the cleanup below; delete and create pass false here,
        // update passes true.
        FlowMgr.getInstance().updateFlowCache((DCoreRoot)mo,false);

        DCoreRoot flowRoot = (DCoreRoot)mo;
    	
        if(flowRoot.isSystemFixedFlow())
            return true;

        if(flowRoot.isTempFlow())
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.TEMP_FLOW_DELETED, new Object[]{mo});
        
        // Cache stop and component clear sit in separate try blocks, so a failure in the first
        // still lets the second run.
        try{
            FlowMgr.getInstance().stopAndClearCache(mo.getRDN(),true);
        }catch(Throwable exp){
            ToolUtilities.error(LOG,"Failed to clean cache when delete 'Core Job'",exp);
        }
        
        try{
        	CmpMgr.getInstance().fireClearFlowData(flowRoot);
        }catch(Throwable err){
            ToolUtilities.error(LOG,"Failed to fire clear flow Component-IO data when delete 'Core Job' : "+mo.getName(),err);
        }
        return true;
    }
    
    @Override
    public boolean notifyUpdate(MDUpdateEvent event) {
        ManagedData mo=event.getSourceMO();
        if(mo==null || !(mo instanceof DCoreRoot) || mo instanceof ScheduleTaskMo) {
            return true;
        }
        // The original is assumed to be a DCoreRoot as well; this cast has no guard.
        DCoreRoot orgFlow=(DCoreRoot) event.getOriginalMO();
        DCoreRoot newFlow=(DCoreRoot) mo;

        FlowMgr.getInstance().updateFlowCache(newFlow,true);
        try{
            FlowMgr.getInstance().OnDCoreRootUpdated(newFlow);
        }catch(Throwable exp){
            ToolUtilities.error(LOG,"Failed to update cache when modify 'Core Root'",exp);
        }
        

        // On a rename, the name-changed event is fired before CheckoutMgr is told about the new
        // name.
        if(!ToolUtilities.isStringEqual(newFlow.getName(),orgFlow.getName())){
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.FLOW_NAME_CHANGED, new Object[]{mo});
            CheckoutMgr.getInstance().OnFlowChangeName((DCoreRoot)mo);
        }
        if(mo instanceof SVDCoreRoot)
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_FLOW_CHANGED, new Object[]{mo.getRDN()});

        EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_CHANGED, new Object[]{mo});

        // When the app operation timestamp changes, the component data clear is given the previous
        // timestamp; unlike the delete path, this call has no try block around it.
        if(newFlow.getAppOpTimeMill() != orgFlow.getAppOpTimeMill()){
            CmpMgr.getInstance().fireClearFlowData(newFlow,orgFlow.getAppOpTimeMill());
        }

        return true;
    }
    @Override
    public boolean notifyCreate(MDDataEvent event) {
        ManagedData mo=event.getSourceMO();
        if(mo==null || !(mo instanceof DCoreRoot) || mo instanceof ScheduleTaskMo) {
            return true;
        }
                
        FlowMgr.getInstance().updateFlowCache((DCoreRoot)mo,false);
        return true;
    }
    
}
