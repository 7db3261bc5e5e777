/*
 * Turns create, update and delete events on flow folders into FLOW_FOLDER_CREATED,
 * FLOW_FOLDER_UPDATED and FLOW_FOLDER_DELETED notifications. The folder's RDN is their only
 * payload. No base-listener check is made, and an event with no source object is accepted without
 * sending anything.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class FlowFolderListener extends DefaultChangeListener {

	static FlowFolderListener _instance = null;

	/**
	 * Creates the shared instance lazily on the first call and is synchronized, so concurrent
	 * first calls receive the same object.
	 */
	public static synchronized FlowFolderListener getInstance() {
		if (_instance == null)
			_instance = new FlowFolderListener();
		return _instance;
	}

	protected FlowFolderListener() {
	}

	@Override
	public boolean notifyDelete(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.FLOW_FOLDER_DELETED, new Object[] { mo.getRDN() });
		return true;
	}

	@Override
	public boolean notifyUpdate(MDUpdateEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.FLOW_FOLDER_UPDATED, new Object[] { mo.getRDN() });
		return true;
	}

	@Override
	public boolean notifyCreate(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.FLOW_FOLDER_CREATED, new Object[] { mo.getRDN() });
		return true;
	}

}
