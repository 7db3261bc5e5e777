/*
 * When an SV environment object is deleted, sends SV_ENV_MO_DELETED with its RDN as the only
 * payload. Other events keep the base listener's handling, and a missing source object is accepted
 * without notifying.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class SvEnvMoListener extends DefaultChangeListener {

	static SvEnvMoListener _instance = null;

	public static synchronized SvEnvMoListener getInstance() {
		if (_instance == null)
			_instance = new SvEnvMoListener();
		return _instance;
	}

	@Override
	public boolean notifyDelete(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_ENV_MO_DELETED, new Object[] { mo.getRDN() });
		return true;
	}
}
