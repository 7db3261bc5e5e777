/*
 * Stamps backlog objects with a modification time, renames their subject-view children when the
 * backlog title changes, lets DevMgr veto deletion, and announces deletions. The before hooks,
 * afterUpdate and canBeDelete defer to the superclass first and stop with false if it refuses.
 * afterUpdate reads the children through the event's own connection and writes each renamed
 * subject back through it.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.DevMgr;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import java.util.List;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;

public class DevBacklogMoListener extends DefaultChangeListener{
	public static final String LOG = "Backlog MO Listener";
	static DevBacklogMoListener _instance=null;
	public static synchronized DevBacklogMoListener getInstance() {
		if(_instance==null)
			_instance=new DevBacklogMoListener();
		return _instance;
	}
	
	/**
	 * Create and update both overwrite the modify time with System.currentTimeMillis(), so any
	 * value the caller set is replaced.
	 */
	@Override
	public boolean beforeCreate(MDDataEvent evt) throws Exception {
		if(!super.beforeCreate(evt))
			return false;
		
		ManagedData mo=evt.getSourceMO();
		if(mo instanceof DevBacklog){
			((DevBacklog) mo).setModifyTime(System.currentTimeMillis());
		}
		return true;
	}
	
	@Override
	public boolean beforeUpdate(MDUpdateEvent evt) throws Exception {
		if(!super.beforeUpdate(evt))
			return false;
		
		ManagedData mo=evt.getSourceMO();
		if(mo instanceof DevBacklog){
			((DevBacklog) mo).setModifyTime(System.currentTimeMillis());
		}
		return true;
	}
	
	@Override
	public boolean afterUpdate(MDUpdateEvent evt) throws Exception {
		if(!super.afterUpdate(evt))
			return false;
		
		// Non-backlog events and unchanged titles return false; true comes back only when child
		// subjects were found and each was updated.
		if(!(evt.getSourceMO() instanceof DevBacklog)) return false;
		if(!(evt.getOriginalMO() instanceof DevBacklog)) return false;

		DevBacklog orgMo=(DevBacklog) evt.getOriginalMO();
		DevBacklog srcMo=(DevBacklog) evt.getSourceMO();
		if(ToolUtilities.isStringEqual(orgMo.getTitle(), srcMo.getTitle()))
			return false;
		
		try{
			// Children are looked up under the original RDN, limited to the SVSubject class name.
			List<ManagedData> lstAllSubject=evt.getMoMgrConnection().getChildMOList(orgMo.getRDN(), MDUtil.getClassNameForMo(SVSubject.class));
			if(ToolUtilities.isObjectEmpty(lstAllSubject)) return false;
			for(ManagedData subMo:lstAllSubject){
				// Each child is cloned before setName so the listed object itself is not changed;
				// the rename event carries the subject RDN, the backlog RDN and the new title.
				SVSubject subject=(SVSubject) subMo.clone();
				subject.setName(srcMo.getTitle());
				evt.getMoMgrConnection().updateMO(subject);
				
				EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_SUBJECT_RENAME, new Object[]{subject.getRDN(),srcMo.getRDN(),srcMo.getTitle()});
			}
			return true;
		}catch(Exception exp){
			// Any failure in the lookup or an update is logged as fatal and reported as false.
			ToolUtilities.fatal(LOG, exp);
			return false;
		}
		
	}
    
    @Override
    public boolean canBeDelete(MDDataEvent evt) throws Exception {
    	if(!super.canBeDelete(evt))
    		return false;
    	
    	// The result of assertBacklogClean is ignored, so only an exception thrown by it can stop
    	// the delete.
    	DevMgr.getInstance().assertBacklogClean(evt.getSourceMO().getRDN());
    	return true;
    }
    
    @Override
    public boolean notifyDelete(MDDataEvent event) {
    	// The event carries both the RDN and the PDN of the deleted backlog.
    	EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DEV_BACKLOG_DELETED, new Object[]{event.getSourceMO().getRDN(),event.getSourceMO().getPDN()});
    	
    	return true;
    }
    
}
