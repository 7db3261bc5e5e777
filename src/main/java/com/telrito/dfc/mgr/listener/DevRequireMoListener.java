/*
 * Turns requirement updates and deletions into server notifications that carry only the object's
 * RDN. Both handlers fire without checking the source's type and always return true.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class DevRequireMoListener extends DefaultChangeListener{
	public static final String LOG = "Requirement MO Listener";
	static DevRequireMoListener _instance=null;
	public static synchronized DevRequireMoListener getInstance() {
		if(_instance==null)
			_instance=new DevRequireMoListener();
		return _instance;
	}
	
    @Override
    public boolean notifyUpdate(MDUpdateEvent event) {
    	EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DEV_REQUIRE_MODIFIED, new Object[]{event.getSourceMO().getRDN()});
    	
        return true;
    }
    
    @Override
    public boolean notifyDelete(MDDataEvent event) {
    	EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DEV_REQUIRE_DELETED, new Object[]{event.getSourceMO().getRDN()});
    	
    	return true;
    }
}
