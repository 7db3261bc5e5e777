/*
 * Sends SV_FLOW_DELETED with the flow's RDN when an SV flow is deleted. Updates are accepted
 * without any notification, creation is left to the base listener, and events with no source
 * object are accepted without sending anything.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class SvFlowListener extends DefaultChangeListener {

	static SvFlowListener _instance = null;

	/**
	 * Creates the shared instance lazily on the first call and is synchronized, so two first
	 * callers cannot each build one.
	 */
	public static synchronized SvFlowListener getInstance() {
		if (_instance == null)
			_instance = new SvFlowListener();
		return _instance;
	}

	protected SvFlowListener() {
	}

	@Override
	public boolean notifyDelete(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_FLOW_DELETED, new Object[] { mo.getRDN() });
		return true;
	}

	@Override
	public boolean notifyUpdate(MDUpdateEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		return true;
	}

}
