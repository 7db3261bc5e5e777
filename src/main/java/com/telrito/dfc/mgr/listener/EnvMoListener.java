/*
 * Broadcasts creation and deletion of environment objects as ENV_MO_CREATED and ENV_MO_DELETED
 * notifications that carry the object's RDN and then its name. Events without a source object are
 * accepted without sending anything.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class EnvMoListener extends DefaultChangeListener {
	static EnvMoListener _instance = null;

	/**
	 * Creates the shared instance lazily on the first call and is synchronized, so concurrent
	 * first calls cannot build two.
	 */
	public static synchronized EnvMoListener getInstance() {
		if (_instance == null)
			_instance = new EnvMoListener();
		return _instance;
	}

	@Override
	public boolean notifyCreate(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.ENV_MO_CREATED, new Object[] { mo.getRDN(), mo.getName() });

		return true;
	}

	@Override
	public boolean notifyDelete(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.ENV_MO_DELETED, new Object[] { mo.getRDN(), mo.getName() });
		return true;
	}
}
